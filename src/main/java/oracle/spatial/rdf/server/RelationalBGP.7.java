package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class RelationalBGP implements SPARQLBGP {

	private SQLGenContext ctx = null;
	private String userHint = "";

	private Set<String> projectVars; /* subset of vars to be projected */
	private Set<String> leftJoinVars;
	private Map<String, String> varAliases;
	private Map<String, String> withMap;

	private HashMap<String, DBDictionaryInfo> relPredSet;
	private HashMap<String, TPOmap> predMapSet;
	private HashSet<String> VarSet_for_BGP;
	private Map<String, String> DatatypeFam_for_var;
	private Map<String, Set<Long>> Geometry_VarSRID;
	private Map<String, String> Geometry_VarDimension;
	private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;

	private List<String> TFTglobalList;
	private List<String> noTFTglobalList;
	private ArrayList<TFTinfo> TFTinfoGlobalList;
	private int null_TFTidx;

	private Map<String, TmapInfo> TmapInfo_for_Tmap;
	private List<String> breakTpatCSRList = new ArrayList<String>();
	private Map<String, CSRinfo> CSRinfo_for_CSRkey;
	private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
	private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
	private HashMap<String, Set<String>> RRrowSet_for_BGPconst;
	private HashMap<String, Set<String>> RRrowSet_for_BGPvar;
	private HashMap<String, Set<String>> RRrowSet_for_TriplePattern;

	private HashMap<String, List<String>> OccPosList_for_Var;

	private HashMap<String, ArrayList<Filter>> FilterList_for_Var;
	private HashMap<String, List<String>> SimpleConstraintList_for_Var;
	private HashSet<RelExpr> RelExprFilterList_for_BGP;

	private HashSet<RelExpr> TwoVarRelExprFilterList_for_BGP;

	private HashSet<String> VarSet_filter2vCond_outer;
	private HashMap<String, Set<String>> TmapSet_for_svar;

	private HashSet<String> Tmaps_with_nonUnique_Smaps;

	private HashMap<String, Set<String>> PredConstSet_for_pvar;
	private HashMap<String, String> Subj_for_TpatCSRGroup;
	private HashMap<String, Set<String>> TmapSet_for_TpatCSRGroup;
	private HashMap<String, Set<String>> TpatSet_for_TpatCSRGroup;
	private HashMap<String, String> CSRAlias_for_TpatCSRGroup;

	private Map<String, MCSR> MCSR_for_MCSRkey;
	private Map<Integer, MCSR> MCSR_for_MCSRid;
	private List<Long> time_bSUM_List;
	private List<Long> time_bSTT_List;

	private HashMap<String, List<String>> predList_for_CSRAlias;
	private HashMap<String, List<String>> objeList_for_CSRAlias;
	private HashMap<String, List<String>> varsList_for_CSRAlias;
	private HashMap<String, List<List<String>>> TrueMatchingRRrowListList_for_CSRAliasPlusTmap;
	private List<String> RRrowList_All;

	private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
	private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;
	private HashMap<String, Set<String>> TypeInfoSet_for_VarPlusCSRAlias;
	private Map<String, String> mcc_for_var;
	private HashMap<String, List<String>> NativeVarList_for_CSRAlias;

	private HashSet<String> CLOBVarPlusMCSRAlias_Set_for_BGP;

	private HashMap<String, TriplesBlock> TpatInfo_for_TpatKey;
	private HashMap<String, String> LtabExpr_for_Tmap;
	private HashMap<String, String> SubjExpr_for_Tmap;
	private HashMap<String, Integer> sTFT_idx_for_Tmap;
	private HashMap<String, String> SubjRRrowid_for_Tmap;
	private HashMap<String, Integer> RRrowFlags_for_Tmap;
	private List<TriplesBlock> dummyTBList;

	private List<String> condForNullSkipping;
	private boolean running_in_cnf_mode = false;
	private String criri_network_storage_form_arg;
	private int use_varchar2_size_limit;
	private final static String NATIVE_SUFFIX = "$";
	private final static String FUNC_DECL;

	private String cond_strict_default_graph = "";

	/**
	 * Starts with a comma, so it can only be appended after at least one selected column.
	 */
	private static final String RRrowSelList = ", Tmap, tabName, qry, sqlv, subjTemplate, subjCol, subjConstant"
			+ ", subjTermType, subjUnique, POmapGraphTemplate, "
			+ "POmapGraphCol, POmapGraphConstant, predTemplate, predCol, predConstant"
			+ ", Omap, objeTemplate, objeCol, objeConstant"
			+ ", objeTermType, objeDataType, objeLanguage, parentTmap, flags, RDFdatatype_DBColType"
			+ ", paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, refJoinStr";
	private static final String LtcRowSelList = "Tmap, col_Name, col_type, col_type_name, col_max_len, col_precision, col_scale";
	/**
	 * R2RML term-type and default-graph IRIs, written in angle brackets as they appear in SPARQL
	 * text.
	 */
	private static final String rrIRI = "<http://www.w3.org/ns/r2rml#IRI>";
	private static final String rrBlankNode = "<http://www.w3.org/ns/r2rml#BlankNode>";
	private static final String rrLiteral = "<http://www.w3.org/ns/r2rml#Literal>";
	private static final String rrDefaultGraph = "<http://www.w3.org/ns/r2rml#defaultGraph>";
	private static final String BASE_PREFIX_COLNAME_SEP = " ";
	private static final String BASE_PREFIX_BEGMARK = " BASE=";
	private static final String ESC_SBYTE_OFF = " ESC_SBYTE_OPT=F ";
	/**
	 * Text placed between URL_ESCAPE_BEG and one of the URL_ESCAPE_END variants becomes the first
	 * argument of the call; each END variant supplies the closing parenthesis itself.
	 */
	private static final String URL_ESCAPE_BEG = "sdo_rdf.pencd(";
	private static final String URL_ESCAPE_END = ",1)";
	private static final String URL_ESCAPE_END_NETWORK_STORAGE_FORM_UNESC = ",1,p_network_storage_form=>'UNESC')";
	private static final String URL_ESCAPE_END_NETWORK_STORAGE_FORM_ESC = ",1,p_network_storage_form=>'ESC')";
	private static final String URL_UNESCAPE_BEG = "sys.utl_url.unescape(";
	private static final String URL_UNESCAPE_END = ")";
	private static final String URL_ESCAPE_END_SBOFF = ", options=>' ESC_SBYTE_OPT=F ')";
	private static final String TTL_ESCAPE_BEG = "sem_apis.escape_rdf_value(";
	private static final String TTL_ESCAPE_END = ")";
	private static final String TTL_ESCAPE_CLOB_BEG = "sdo_rdf.escape_clob_value(";
	private static final String TTL_ESCAPE_CLOB_END = ")";
	private static final String TTL_CONVERT_TO_WKT_BEG = "sdo_rdf.convert_to_wkt_literal(";
	/**
	 * The %TABLE_NAME%, %COLUMN_NAME%, %DBCOLTYPE_SRID%, %P_NETWORK_OWNER% and %P_NETWORK_NAME%
	 * markers are literal text that must be replaced before this suffix forms valid SQL.
	 */
	private static final String TTL_CONVERT_TO_WKT_END = ",col_SRID=>NVL(%TABLE_NAME%.%COLUMN_NAME%.SDO_SRID, %DBCOLTYPE_SRID%),options=>' VNAME=T ',p_network_owner=>'%P_NETWORK_OWNER%',p_network_name=>'%P_NETWORK_NAME%')";
	private static final String TTL_COMPARE_CLOB_BEG = "dbms_lob.compare(";
	private static final String TTL_COMPARE_CLOB_END = ")";
	private static final String TTL_ESCAPE_UNI_ONLY_END = ")";
	private static final String TTL_ESCAPE_END_SBOFF = ", options=>' ESC_SBYTE_OPT=F ')";
	private static final String TTL_UNESCAPE_BEG = "sem_apis.unescape_rdf_value(";
	private static final String TTL_UNESCAPE_END = ")";
	private static final String TTL_UNESCAPE_CLOB_BEG = "sdo_rdf.unescape_clob_value(";
	private static final String TTL_UNESCAPE_CLOB_END = ")";
	private static final HashMap<String, String> sqlcompOper_clobCompare_map;

	private static HashMap<String, String> create_map_of_strings(
			String[] k, String[] v) {
		HashMap<String, String> mp = new HashMap<String, String>();
		int i = 0;
		for (String s : k) {
			// Pairs each key with the value at the same index, so v must be at least as long as k
			// or an ArrayIndexOutOfBoundsException follows; extra values are ignored and a
			// repeated key keeps its last value.
			mp.put(s, v[i++]);
		}
		return mp;
	}

	final String GRAPH_CLAUSE_CONSTANT_MISMATCH = "0";

	private static final String NO_DB_COL_TYPE = "NO_DB_COL_TYPE";
	private static final String ALIAS_SEP = " AS ";
	private int graph_use_mode; // 1 : from clause (default graph), 2 : from
								// named clause, 4: graph clause
	private static final int FROM_CLAUSE = 1;
	private static final int FROM_NAMED_CLAUSE = 2;
	private static final int GRAPH_CLAUSE = 4;

	private boolean graphMatchUnnamed;
	private String bgp_graph;
	private boolean is_bgp_graph_const;
	private boolean is_bgp_graph_a_var;

	private int id;
	private boolean m_bLog = false;
	private HintGenerator hintG;
	private String sqlHint;

	private boolean rtyp_pred_only;
	private Integer alias;
	private int model_id;
	private String rr_tab_qname;
	private String Ltc_tab_qname;
	private String rr_tab_dummy_query;
	private int queryOptions = 0;
	private String defaultOwner;

	private String subjectCol = "START_NODE_ID";
	private String predicateCol = "P_VALUE_ID";
	private String canonObjCol = "CANON_END_NODE_ID";
	private String exactObjCol = "END_NODE_ID";
	private String vname_col = "VALUE_NAME";
	private String vid_col = "VALUE_ID";
	private String vtype_col = "VALUE_TYPE";
	private String prefix_col = "VNAME_PREFIX";
	private String suffix_col = "VNAME_SUFFIX";
	private String litType_col = "LITERAL_TYPE";
	private String langType_col = "LANGUAGE_TYPE";
	private String longLit_col = "LONG_VALUE";

	private String vid_alias = "$RDFVID";
	private String vtype_alias = "$RDFVTYP";
	private String prefix_alias = "$_PREFIX";
	private String suffix_alias = "$_SUFFIX";
	private String litType_alias = "$RDFLTYP";
	private String langType_alias = "$RDFLANG";
	private String longLit_alias = "$RDFCLOB";

	private boolean graphQuery = false;
	private ASTTripleAtom activeGraph = null;
	private String graphVar = null;
	private String rdftyp_pred = "834132227519661324";

	private String ini_delimiter = "{";
	private String fnl_delimiter = "}";

	/**
	 * A single backslash character.
	 */
	private static final String delim = "\\";

	private static Set<String> spcl_chars;

	/**
	 * A LinkedHashMap keeps entries in insertion order, so timings are reported in the order they
	 * were recorded.
	 */
	private Map<String, Long> time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum = new LinkedHashMap<String, Long>();
	private ElapsedTimeInfoHandler elapsedTimeInfoHandler;

	/**
	 * A non-static inner class, so every instance holds a reference to the enclosing
	 * RelationalBGP.
	 */
	private class Pair_IntInt {
		public int num1, num2;
	}

	private class Pair_IntString {
		public int num;
		public String str;
	}

	/**
	 * Per-Tmap data; toString prints only the fields this constructor sets.
	 */
	private class TmapInfo {
		public String Tmap;
		public String LtabExpr;
		public String SubjExpr;
		public int sTFT_idx;
		public String SubjRRrowid;
		public int RRrowFlags;
		public String sRRexpr;
		public List<String> sColList;

		/**
		 * LtabExpr, SubjExpr and SubjRRrowid are left null by this constructor.
		 */
		TmapInfo(String Tmap,
				int rrRowFlags,
				String sRRexpr, List<String> sColList, int sTFT_idx) {
			this.Tmap = Tmap;
			this.RRrowFlags = rrRowFlags;
			this.sRRexpr = sRRexpr;
			this.sColList = sColList;

			this.sTFT_idx = sTFT_idx;
		}

		public String toString() {
			return "TmapInfo: Tmap=" + this.Tmap + ": RRrowFlags="
					+ this.RRrowFlags + " sRRexpr=" + this.sRRexpr
					+ " sColList=" + this.sColList + " sTFT_idx=" + this.sTFT_idx;
		}
	}

	private class LtcTabRowInfo {
		public String Tmap;
		public String colName;
		public int colType;
		public String colTypeName;
		public Integer colMaxLen;
		public Integer colPrecision;
		public Integer colScale;

		private String srid;
		private ColDimInfoMetadata colDimInfoMetadata;

		// colMaxLen is accepted but not stored
		public LtcTabRowInfo(String tmap, String colName, Integer colType,
				String colTypeName, Integer colMaxLen, Integer colPrecision,
				Integer colScale) {
			super();
			this.Tmap = tmap;
			this.colName = colName;
			// colType is unboxed here, so a null colType throws NullPointerException, while the
			// other Integer fields may stay null.
			this.colType = colType;
			this.colTypeName = colTypeName;
			this.colPrecision = colPrecision;
			this.colScale = colScale;

			colDimInfoMetadata = null;
		}

		public void setGeomMetadata(String srid, String sdoDimname,
				String sdoLb, String sdoUb, String sdoTolerance) {

			// Metadata is kept only for SDO_GEOMETRY columns; calls for any other column type are
			// dropped without notice.
			if (!"SDO_GEOMETRY".equals(this.colTypeName)) {
				return;
			}
			// Only the first call for a geometry column fixes the SRID; later calls add one more
			// dimension and their srid argument is ignored.
			if (this.colDimInfoMetadata == null) {
				this.colDimInfoMetadata = new ColDimInfoMetadata(srid);
			}
			this.colDimInfoMetadata.addDimInfo(sdoDimname, sdoLb, sdoUb,
					sdoTolerance);
		}

		/**
		 * Returns null for a non-geometry column or when no metadata has been set, so callers must
		 * handle null.
		 */
		public String getSRID() {
			if (!"SDO_GEOMETRY".equals(this.colTypeName)
					|| this.colDimInfoMetadata == null) {
				return null;
			}
			return this.colDimInfoMetadata.srid;
		}

		public String getDimArrayConstructor() {
			if (!"SDO_GEOMETRY".equals(this.colTypeName)
					|| this.colDimInfoMetadata == null) {
				return null;
			}
			return this.colDimInfoMetadata.getDimArrayConstructor();
		}

		/**
		 * Same as the no-argument form, but yields dflt instead of null when there is no geometry
		 * metadata.
		 */
		public String getDimArrayConstructor(String dflt) {
			if (!"SDO_GEOMETRY".equals(this.colTypeName)
					|| this.colDimInfoMetadata == null) {
				return dflt;
			}
			return this.colDimInfoMetadata.getDimArrayConstructor();
		}

		public String toString() {
			StringBuffer strBuf = new StringBuffer();

			strBuf.append("\n  *[Tmap=" + this.Tmap + " colName=" + this.colName
					+ "]");
			strBuf.append("\n  colType=" + this.colType + " colTypeName="
					+ this.colTypeName);
			strBuf.append("\n  colPrecision=" + this.colPrecision + " colScale="
					+ this.colScale);

			if ("SDO_GEOMETRY".equals(this.colTypeName)) {
				strBuf.append("\n  SDO_GEOMETRY metadata: "
						+ (colDimInfoMetadata == null ? "NO SDO_GEOMETRY metadata"
								: colDimInfoMetadata.toString()));
			}

			return strBuf.toString();
		}

		/**
		 * Dimension metadata of one SDO_GEOMETRY column: an SRID plus parallel lists holding one
		 * entry per dimension.
		 */
		public class ColDimInfoMetadata {
			private String srid;
			private List<String> sdo_dimnames;
			private List<String> sdo_lbs;
			private List<String> sdo_ubs;
			private List<String> sdo_tolerances;

			ColDimInfoMetadata(String srid) {
				// A null SRID falls back to the fixed value 8307.
				this.srid = (srid == null) ? "8307" : srid;
				sdo_dimnames = new ArrayList<String>();
				sdo_lbs = new ArrayList<String>();
				sdo_ubs = new ArrayList<String>();
				sdo_tolerances = new ArrayList<String>();
			}

			public boolean addDimInfo(String sdoDimname, String sdoLb,
					String sdoUb, String sdoTolerance) {
				// The four lists grow together, so index i across them always describes one
				// dimension.
				sdo_dimnames.add(sdoDimname);
				sdo_lbs.add(sdoLb);
				sdo_ubs.add(sdoUb);
				sdo_tolerances.add(sdoTolerance);

				return true;
			}

			/**
			 * Builds one element per stored dimension in insertion order; with no dimensions the
			 * result is sdo_dim_array(). For example dimensions X (0, 100, 0.5) and Y (0, 50, 0.5)
			 * give sdo_dim_array(sdo_dim_element('X','0','100','0.5'),
			 * sdo_dim_element('Y','0','50','0.5')).
			 */
			public String getDimArrayConstructor() {
				StringBuffer strBuf = new StringBuffer();
				strBuf.append("sdo_dim_array(");
				for (int i = 0; i < sdo_dimnames.size(); i++) {
					strBuf.append(String.format(
							"sdo_dim_element('%s','%s','%s','%s')",
							sdo_dimnames.get(i), sdo_lbs.get(i),
							sdo_ubs.get(i), sdo_tolerances.get(i)));

					if (i < sdo_dimnames.size() - 1) {
						strBuf.append(", ");
					}
				}
				strBuf.append(")");

				return strBuf.toString();
			}

			public String toString() {
				StringBuffer strBuf = new StringBuffer("DIMINFO: ");
				strBuf.append(String.format("SRID: %s\n", srid));
				// The index is padded to two characters, so lines stay aligned for up to 99
				// dimensions.
				for (int i = 0; i < sdo_dimnames.size(); i++) {
					strBuf.append(String.format(
							"\t[%2d] SDO_DIMNAME: %s, SDO_LB: %s, SDO_UB: %s, SDO_TOLERANCE: %s\n",
							i, sdo_dimnames.get(i),
							sdo_lbs.get(i), sdo_ubs.get(i),
							sdo_tolerances.get(i)));
				}
				return strBuf.toString();
			}
		}

	}

	private class UnionRow {

		public List<String> RRrowList;
		public String fromCommon;

		public ArrayList<Pair_IntString> oFromList;

		public HashMap<String, ArrayList<Integer>> TpCE_colNotNull;
		public HashMap<String, ArrayList<Integer>> TpCE_colEqConst;

		public HashMap<String, ArrayList<Integer>> TpCE_colPairEq;
		public HashMap<String, ArrayList<Pair_IntInt>> TpPairCE;

		public HashMap<String, ArrayList<Integer>> TpGE;

		public List<String> pExprList;
		public List<String> oExprList;

		public String toString() {
			return "UnionRow.toString(): not implemented yet";
		}
	}
}
