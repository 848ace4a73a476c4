package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 *  This class represents a basicGraphPattern against a relational representation of
 *  RDF data through RDF views.  
 */
public class RelationalBGP implements SPARQLBGP {
	private long time_start;

	/**
	 *  The [relational] BasicGraphPattern
	 */
	private BasicGraphPattern bgp;

	/**
	 * List of varaibles used in the triple patterns
	 */
	private Map<String, String> varset;

	/**
	 * List of rdf terms used in the triple patterns
	 */
	private Map<String, String> rdfTermSet;

	/**
	 * List of filters to be applied to this BGP
	 */
	private List<Filter> filters;

	private SQLGenContext ctx = null;

	/**
         * mapping of start-with clause information of sql
         */
	private Map<String, String> withMap;

	/**
         *which are global to all Tmaps
         */
	private List<String> TFTglobalList;

        /**
         *which are global to all Tmaps
         */
	private List<String> noTFTglobalList;
	private ArrayList<TFTinfo> TFTinfoGlobalList;

        /** 
         * class to store the RRTab row's info .  
            given a rowId(key) easily obtain RRTabRowinfo for the row corresponding to that rowId     
         */
	private HashMap<String,RRTabRowInfo> RRrowInfo_for_MatchingRow;


	/**
	 * class to keep the matching rowset of rowids for a  triple pattern 
	   HashMap is used for mapping triple pattern to rrrowsetlist 
	 */
	private HashMap<String,Set<String>> RRrowSet_for_BGPconst;
	private HashMap<String,Set<String>> RRrowSet_for_TriplePattern;
	private HashMap<String,ArrayList<Filter>> FilterList_for_Var;
	private HashSet<RelExpr> RelExprFilterList_for_BGP;

	/** for tpatcsrgroup */
	private HashMap<String,String> Subj_for_TpatCSRGroup;
	private HashMap<String,Set<String>> TmapSet_for_TpatCSRGroup;
	private HashMap<String,Set<String>> TpatSet_for_TpatCSRGroup;
	private HashMap<String,String> CSRAlias_for_TpatCSRGroup;
	private HashMap<String,List<String>> predList_for_CSRAlias;
	private HashMap<String,List<String>> objeList_for_CSRAlias;
	
	
	private HashMap<String,List<List<String>>> TrueMatchingRRrowListList_for_CSRAliasPlusTmap ; 

	private Map<String, Map<String,Set<String>>> occPosSet_for_CSRAlias_for_var;
	private HashMap<String,Set<String>> TypeInfoSet_for_VarPlusCSRAlias;
	private HashMap<String,String> LtabExpr_for_Tmap;
	private HashMap<String,String> SubjExpr_for_Tmap;
	private HashMap<String,Integer> sTFT_idx_for_Tmap;
	private HashMap<String,String> SubjRRrowid_for_Tmap;
	/** 
	 * dummy TB list used by graph in the case of empty bgp evaluation
	 */

	private List<TriplesBlock>  dummyTBList;
	private String criri_network_storage_form_arg;
	private int use_varchar2_size_limit;

	/**
	 * This stays empty unless the strict default graph condition applies, so appending it is then
	 * a no-op.
	 */
	private String cond_strict_default_graph = "";

	private int graph_use_mode;
	private boolean graphMatchUnnamed;
	/**
	 * This holds "<iri>" when the graph is constant and the variable name when it is a variable;
	 * the two flags below record which case applies.
	 */
	private String bgp_graph;
	private boolean is_bgp_graph_const;//true=>const
	private boolean is_bgp_graph_a_var;//true=>var

	private int id;
	private int model_id;
	private String rr_tab_qname;
	private String Ltc_tab_qname;
	private String rr_tab_dummy_query;
	private ASTTripleAtom activeGraph = null;
	private String graphVar = null; // null => the active graph (if any) is a constant IRI
	/**
	 * Insertion order is kept so the per-row timings print in the order they were recorded.
	 */
	private Map<String, Long> time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum = new LinkedHashMap<>();
	private ElapsedTimeInfoHandler elapsedTimeInfoHandler;

	@Override
	public Set<String> getDefiniteBoundVars() {
		// This is a fresh copy, so adding graphVar never changes varset.
		Set<String> vSet = getTriplePatternVars();

	    // Bit 4 of contextFlags also sets graphMatchUnnamed in toSQL; while it is set, the graph
	    // variable is not reported as definitely bound.
	    if (graphVar != null && (ctx.contextFlags & 4) == 0) {
			vSet.add(graphVar);
	    }
		log("getDefiniteBoundVars: returning vSet: " + vSet);
		return vSet;
	}

	@Override
	public Set<String> getDefiniteBoundAndPushedVars() {
		return getDefiniteBoundVars();
	}

	@Override
	public Set<String> getProjectVars() {
		return getAllLexVars();
	}

	@Override
	public Set<String> getHintVars() {
		return new HashSet<String>();
	}

	@Override
	public Set<String> getLobVars() {
		// Called by generator to determine which vars are BLOBs.
		// In relational (as in triple), all vars are BLOBs
		return getAllLexVars();
	}

	@Override
	public Set<String> getVcVars() {
		return Collections.emptySet();
	}

	@Override
	public boolean refsNonExistingTerm() {
		return false;
	}

	@Override
	public void setLocalSelectivity() {
	}

	@Override
	public int getLocalSelectivity() {
		return 0;
	}

	@Override
	public void setGlobalSelectivity(int selectivity) {
	}

	@Override
	public String toSQL() throws RDFException {
		time_start = System.currentTimeMillis();
		// Bit 8 of R2RFlags is set only while this translation runs; the finally block clears it
		// on success and on every exception.
		ctx.R2RFlags |= 8L;
		String sql = new String();

		criri_network_storage_form_arg = 
			(ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) ?
			", p_network_storage_form=>'"  + ctx.networkStorageForm + "'"
			: "";
                // For the UNESC storage form the usable VARCHAR2 length is a quarter of the
                // network maximum; a 4000 limit gives 1000, and any other form keeps 4000.
                use_varchar2_size_limit = (ctx.networkStorageForm.equals("UNESC")) ? ctx.networkMaxStringSize / 4 : ctx.networkMaxStringSize;

		log("toSQL(): entered RDB2RDF java translation code ctx.networkMaxStringSize=" + ctx.networkMaxStringSize);

		if (filters.size() > 0)
		{
			log("filters ["+filters.size()+"]: " + filters.toString());
			log(FilterList_for_Var.toString());
		}
		log("toSQL: RelExprFilterList_for_BGP=> "+RelExprFilterList_for_BGP.toString());

		log("toSQL(): activeGraph="+activeGraph+" graphVar="+graphVar+" ctx.allGraphsDefault="+ctx.allGraphsDefault);
		if (ctx.defaultGraphList != null && ctx.defaultGraphList.size() > 0) {
			// graph_use_mode is built as bit flags: 1 means a FROM list is present, 2 a FROM NAMED
			// list, 4 a GRAPH clause. FROM NAMED alone gives 2; GRAPH with FROM gives 5.
			graph_use_mode += 1;
			log("defaultGraphList: " + ctx.defaultGraphList);
		}
		if (ctx.namedGraphsList != null && ctx.namedGraphsList.size() > 0) {
			graph_use_mode += 2;
			log("namedGraphsList: " + ctx.namedGraphsList);
		}
		if (activeGraph != null) {
			graph_use_mode += 4;
			if (graphVar == null) {
				is_bgp_graph_const = true;
				bgp_graph = "<" + activeGraph.name + ">";
			}
			else { 
				is_bgp_graph_a_var = true;
				bgp_graph = graphVar;
			}
			log("------------- bgp_graph=" + bgp_graph);

		}
		if ((ctx.contextFlags & 4) > 0) {
			graphMatchUnnamed = true;
		}
		//
		//Identify a proper harmless TB for use in writing default graph if bgp is empty
		//
		if (bgp.TBList.size() == 0 && activeGraph != null) {
			String random_varnm_s = "dummyS";
			String random_varnm_p = "dummyP";
			String random_varnm_o = "dummyO";
			if (dummyTBList.size() == 0) {
				//dummyTB is not yet populated
				TriplesBlock dummyTBwithQVARS = 
				composeTripleBlock(random_varnm_s,random_varnm_p,random_varnm_o);
				dummyTBList.add(dummyTBwithQVARS);
				log("dummyTBList populated: " + dummyTBList);
			}
			else {
				log("dummyTBList ALREADY populated: " + dummyTBList);
			}
		}

		// Compute a conjunctive cond expression for 'strict_default_graph':
		// stops the system from treating the default graph as a wild-card
		// when rows in RRtab have a null graph spec.
		if (activeGraph == null && ctx.allGraphsDefault == false && (graph_use_mode & 2) == 0) {
			// strict_default_graph is active and FROM NAMED not specified
			log("no graph-clause, no FROM clause, no FROM NAMED clause, STRICT_DEFAULT=T: MUST skip all RR rows that would produce a non-null or non-rr:defaultGraph graph IRI");
			cond_strict_default_graph = 
			" AND ("+
			" (rr.POmapGraphConstant is NULL OR rr.POmapGraphConstant = '<http://www.w3.org/ns/r2rml#defaultGraph>') AND "+
			" (rr.POmapGraphTemplate is NULL OR rr.POmapGraphTemplate = '<http://www.w3.org/ns/r2rml#defaultGraph>') AND "+
			" (rr.Pomapgraphcol is NULL)"+
			" )";
			log("cond_strict_default_graph: " + cond_strict_default_graph);
		}
		else {
			cond_strict_default_graph = "";
		}

		long time_bef_importLtcTabRowInfo = 0;
		long time_aft_importLtcTabRowInfo = 0;
		long time_bef_BGPconstants = 0;
		long time_aft_BGPconstants = 0;
		long time_aft_TriplePatterns = 0;
		try {
		/* We must find the model_id (internal to to RDF_RR$LTC) 
		 * based on RDFM_ model_name
		 * given a user-specified modelname
		 */
		findModelId_for_RDFView();
		// The model id becomes an upper-case hex table suffix; id 26 gives "1A", as in
		// RDF_RR$TAB1A and RDF_RR$LTC1A.
		String model_id_hex = Integer.toHexString(model_id).toUpperCase();

		// Construct a dynamic qualified table name from standard RDFM_ view parts
		rr_tab_qname  = QueryUtils.enquoteNameSQLName(ctx.clnNetworkOwner) + "." + QueryUtils.simpleSQLName(
			QueryUtils.getNetworkNamePfx(ctx.clnNetworkName)+"RDF_RR$TAB"+model_id_hex,128);
		Ltc_tab_qname  = QueryUtils.enquoteNameSQLName(ctx.clnNetworkOwner) + "." + QueryUtils.simpleSQLName(
			QueryUtils.getNetworkNamePfx(ctx.clnNetworkName)+"RDF_RR$LTC"+model_id_hex,128);

		rr_tab_dummy_query = "select null from " + rr_tab_qname; 

		log("toSQL(): name of rr_tab : " + rr_tab_qname);
		boolean  no_matching_rows_found = false;

		// Exactly 2 or 5 means the pattern can match nothing, so the row-set finders are skipped
		// and the later steps run with whatever the maps already hold.
		if (graph_use_mode == 2) {
			// only FROM NAMED clause specified, no GRAPH keyword
			// => skip default graph
			no_matching_rows_found = true;
			log("NoRows case: 010: / - / FROM NAMED / - / : default graph is EMPTY");
		} else if (graph_use_mode == 5) {
			// GRAPH with FROM (no NAMED)
			// => skip all named graphs => empty
			no_matching_rows_found = true;
			log("NoRows case: 101: / GRAPH / - / FROM / : list of named graphs is EMPTY");
		} else if ((graph_use_mode & 6) == 6
			&& graphVar == null
			&& ! matchableSqlTemplate_in_list("<"+activeGraph.name+">",ctx.namedGraphsList,ctx)
			) {
			// GRAPH <iri> with FROM NAMED list not matching the iri => nomatch
			no_matching_rows_found = true;
			log("NoRows case: GRAPH constant [<"+activeGraph.name+">] NOT IN named graphs list: " + ctx.namedGraphsList);
		}
		
		if (no_matching_rows_found == false) {
			log("toSQL(): invoking routines to find matching RRrowSets");
			time_bef_importLtcTabRowInfo=System.currentTimeMillis();
			importLtcTabRowInfo();
			time_aft_importLtcTabRowInfo = System.currentTimeMillis();
			log("time_delta time_aft_importLtcTabRowInfo: " + (time_aft_importLtcTabRowInfo - time_bef_importLtcTabRowInfo));
			//
			time_bef_BGPconstants=System.currentTimeMillis();
			findMatchingRRrowSets_for_BGPconstants();
			log("RRrowSet_for_BGPconst: " + RRrowSet_for_BGPconst);
			time_aft_BGPconstants = System.currentTimeMillis();
			log("time_delta time_aft_BGPconstants: " + (time_aft_BGPconstants - time_bef_BGPconstants));
			//
			log("==>RRROWSET_FOR_BGPCONST="+RRrowSet_for_BGPconst.toString());
			//
			findMatchingRRrowSets_for_TriplePatterns(1);
			time_aft_TriplePatterns = System.currentTimeMillis();
			log("time_delta time_aft_TriplePatterns: " + (time_aft_TriplePatterns - time_aft_BGPconstants));
			log("toSQL(): DONE invoking routines to find matching RRrowSets");
		}

		// printing rows for triple patterns

		log("\n \n");
		log("RRrowSet_for_TriplePattern is : \n");
		 printMapSet(RRrowSet_for_TriplePattern, ctx);

		log("\n\n");
		log("RRrowInfo_for_MatchingRows is :\n");

		for (String tpat : RRrowSet_for_TriplePattern.keySet()) {
			log(" \n \n RRTabRowInfo defined for Triple Pattern " + tpat + "\n");
			Set<String> rowidlist = RRrowSet_for_TriplePattern.get(tpat);
			for (String rowid: rowidlist) {
				log("\n rowid info for rowid "+rowid+" :\n " + RRrowInfo_for_MatchingRow.get(rowid));
			}
			log("\n");
		}

		long t4 = System.currentTimeMillis();
		prepareForBuildSQL();
		long t5 = System.currentTimeMillis();
		log("time_delta time_aft_prepare: " + (t5 - t4));

		log("==>LTABEXPR_FOR_TMAP="+LtabExpr_for_Tmap);
		log("==>SUBJEXPR_FOR_TMAP="+SubjExpr_for_Tmap);
		log("==>STFT_IDX_FOR_TMAP="+sTFT_idx_for_Tmap);
		log("==>SUBJRRROWID_FOR_TMAP="+SubjRRrowid_for_Tmap);
		//
		log("==>TMAPSET_FOR_TPATCSRGROUP="+TmapSet_for_TpatCSRGroup);
		log("==>TPATSET_FOR_TPATCSRGROUP="+TpatSet_for_TpatCSRGroup);
		log("==>SUBJ_FOR_TPATCSRGROUP="+Subj_for_TpatCSRGroup);

		buildSQLNew();
		long t6 = System.currentTimeMillis();
		log("time_delta time_aft_analyze: " + (t6-t5));

		log("==>CSRALIAS_FOR_TPATCSRGROUP="+CSRAlias_for_TpatCSRGroup);
		log("==>PREDLIST_FOR_CSRALIAS="+predList_for_CSRAlias);
		log("==>OBJELIST_FOR_CSRALIAS="+objeList_for_CSRAlias);
		log("==>OCCPOSSET_FOR_CSRALIAS_FOR_VAR="+occPosSet_for_CSRAlias_for_var);
		log("==>TYPEINFOSET_FOR_VARPLUSCSRALIAS="+TypeInfoSet_for_VarPlusCSRAlias);
		log("==>TRUEMATCHINGRRROWLISTLIST_FOR_CSRALIASPLUSTMAP="+TrueMatchingRRrowListList_for_CSRAliasPlusTmap );

		log("final TFTglobalList: " + TFTglobalList);
		log("final noTFTglobalList: " + noTFTglobalList);
		log("final TFTinfoGlobalList: " + TFTinfoGlobalList.toString());

		prepareForGenerateSQL();
		sql=generateSQL();
		long t8 = System.currentTimeMillis();
		log("time_delta time_aft_generate: " + (t8-t6));
		log("\n NEW Generated relational sql in bgpToSQLAgainstRelationa : "+ sql +" \n");
		long t9 = System.currentTimeMillis();
		log("time_delta time_aft_importLtcTabRowInfo: " + (time_aft_importLtcTabRowInfo - time_bef_importLtcTabRowInfo));
		log("time_delta time_aft_BGPconstants:   " + (time_aft_BGPconstants - time_bef_BGPconstants));
		log("time_delta time_aft_TriplePatterns: " + (time_aft_TriplePatterns - time_aft_BGPconstants));
		log("time_delta time_aft_prepare:        " + (t5 - t4));
		log("time_delta time_aft_build:          " + (t6 - t5));
		log("time_delta time_aft_generate:       " + (t8 - t6));
		log("+-- time_delta buildSQL_for_UArow_of_MCSR:");
		for (String mcsr_plus_UArowNum: time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum.keySet()) {
			log(String.format("   +-- mcsr_plus_UArowNum=%10s          %10d\n", mcsr_plus_UArowNum, time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum.get(mcsr_plus_UArowNum)));
		}
		log("time_delta Total time taken for translation: " + (t9 - time_start));
		elapsedTimeInfoHandler.finishElapsedTime();
		log(elapsedTimeInfoHandler.toString());

	}
	catch (RDFException e) {
		throw e;
	}
	catch (Exception e) {
		e.printStackTrace();
		throw new RDFException("toSQL(): Error processing RDB2RDF query. See trace file for details.");
	} finally {
		ctx.R2RFlags &= ~8L;
	}
	return sql;

	}

	private Set<String> getTriplePatternVars() {

		Set<String> triplePatternVarsOnly = new HashSet<String>(varset.keySet());
		return triplePatternVarsOnly;
	}

	/**
	 * This returns an empty string when withMap is null or empty. Entries are separated by a comma
	 * and newline, in map order; {a=q1, b=q2} gives "WITH a AS (q1),\nb AS (q2)\n".
	 */
	public String buildWithClause() {
		StringBuffer sb = new StringBuffer("");
		if (withMap != null && !withMap.isEmpty()) {
			sb.append("WITH ");
			int i = 0;
			for (Map.Entry<String, String> item : withMap.entrySet()) {
				if (i != 0) {
					sb.append(",\n");
				}
				i = 1;
				sb.append(item.getKey()).append(" AS (").append(item.getValue()).append(")");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Variables are extracted first, so extractRDFTerms can overwrite the "object" position stored
	 * for a constant with its position in BGPelements.
	 */
	private void populateFromTBs() {
		// Only extract vars and constants.
		varset = new HashMap<String, String>();
		rdfTermSet = new HashMap<String, String>();

		extractVariables();
		extractRDFTerms();

	}

	private void extractVariables() {
		// ec is the slot index: 0 subject, 1 predicate, 2 object. BGPelements keys are
		// "name,slot".
		for (TriplesBlock tb : bgp.TBList) {
			int ec = 0;
			TriplesBlock.Element[] els = {tb.getSubject(), tb.getPredicate(), tb.getObject()};
			for (TriplesBlock.Element elem: els) {
				String name = elem.getName();
				if (elem.isVariable()) {
					// Only the first occurrence of a variable records its position.
					if (!varset.containsKey(name))
						varset.put(name, bgp.BGPelements.get(name + "," + ec).position);
				} else {
					// Constant predicates are skipped here; extractRDFTerms adds them.
					if (ec != 1) { // not the predicate
						if (elem.getType() == 1) { // URI
							name = "<" +name+ ">";
						}
						if (!rdfTermSet.containsKey(name))
							rdfTermSet.put(name, "object");
					}
				}
				ec++;
			}
		}
	}

	private void extractRDFTerms() {
		// add all urls and literals from the bgp to predicates, subjects and objects
		for (String key : bgp.BGPelements.keySet()) {
			// Entries whose type is "0" and object-position entries are skipped; object constants
			// were already added with their brackets by extractVariables.
			if (bgp.BGPelements.get(key).type.equalsIgnoreCase("0") || bgp.BGPelements.get(key).position.equalsIgnoreCase("object"))
				continue;
			String t = key.substring(0, key.lastIndexOf(','));
			rdfTermSet.put(t, bgp.BGPelements.get(key).position);
			log("extractRDFTerms: rdfTerm=" + key + " (used substr-till-last-comma) name=" + t);
			log("extractRDFTerms: " + bgp.BGPelements.get(key).toString());
		}
	}

	/**
	 * This builds a single triple block whose subject, predicate and object atoms all carry the
	 * given names.
	 */
	private TriplesBlock composeTripleBlock(String subj,String prop,String obj) {
	
		ASTTripleAtom triple_array[] = new ASTTripleAtom[3];
		triple_array[0] = new ASTTripleAtom(73);
		triple_array[0].type = 0;
		triple_array[0].name = subj;
		triple_array[1] = new ASTTripleAtom(73);
		triple_array[1].type= 0;
		triple_array[1].name= prop;
		triple_array[2] = new ASTTripleAtom(73);
		triple_array[2].type = 0;
		triple_array[2].name = obj;

		TriplesBlock onetriple = new TriplesBlock(triple_array,ctx);
		return onetriple;

	}

	private void findModelId_for_RDFView() throws SQLException, RDFException {
		
		Connection conn = ctx.conn;
		PreparedStatement prepStmt = null;
	    ResultSet rset = null;
		String[] models = ctx.models;

		String model_name_table = 
			QueryUtils.enquoteNameSQLName(ctx.clnNetworkOwner) + "." +
			QueryUtils.simpleSQLName(QueryUtils.getNetworkNamePfx(ctx.clnNetworkName)+"RDFM_"+
			models[0].toUpperCase(),128);

		// rownum < 2 returns at most one row, so the loop sets model_id once at most.
		String query_find_model_id = "SELECT model_id MOD_ID FROM " 
			+ model_name_table
			+ " WHERE rownum < 2";
		log("query_find_model_id: " + query_find_model_id);
		String qt = "";
		int ret_code = 0;
		boolean found = false;
		try {
			prepStmt = conn.prepareStatement(query_find_model_id);
			log("query_find_model_id: " + query_find_model_id);
			rset = prepStmt.executeQuery();

			while(rset.next()) {
				found = true;
				model_id      = rset.getInt("MOD_ID");
				log("model_name (given): " + models[0].toUpperCase() + " found model_id=" + model_id);
			}
		}
		catch (SQLException e) {
			ret_code = e.getErrorCode();
			log("ret_code="+ret_code);
			// Only error 1403 is rethrown. Other SQL errors are not propagated here; found stays
			// false and the RDFException below is raised instead.
			if (Math.abs(ret_code) == 1403)
			{
				if (null != rset) {
					rset.close();
				}
				if (null != prepStmt) {
					prepStmt.close();
				}
				throw e;
			}
		}
		finally {
			if (null != rset) {
				rset.close();
			}
			if (null != prepStmt) {
				prepStmt.close();
			}
		}
		// A missing RDFM_ view row and a swallowed query error both end here.
		if ( !found) throw new RDFException("model is not associated with any relational data");

	}


	/**
	 * Variables are returned by name unchanged. Constants become RDF term text whose form depends
	 * on position and type.
	 */
	private String findTerm_for_Element(TriplesBlock.Element elem, String pos, boolean isRevJoinUse) throws RDFException {
		String elemTerm = null;
		int elemType = elem.getType();
		String elemTxt = elem.getName();

		String litType = elem.getLitType();
		String litLang = elem.getLitLang();
	log("findTerm_for_Element: [name="+elemTxt+" type="+elemType+" litType="+litType+" id="+elem.getCanonicalID()+"]"
		+" elem.toString(): " + elem.toString());

		if (elem.isVariable()) {
			return elem.getName();
		}
		else if (pos.equalsIgnoreCase("subject")
			|| pos.equalsIgnoreCase("predicate")
			|| pos.equalsIgnoreCase("graph")            ) {
			// In subject, predicate and graph position a constant is always written as an IRI in
			// angle brackets.
			elemTerm = "<" + elem.getName() + ">";
		}
		else if (pos.equalsIgnoreCase("object")) {
			// In object position the text depends on the type code. Type 1 gives <iri>, type 3
			// gives "v", type 2 gives "v"^^<dt>, and type 4 gives "v"@lang.
			if (elemType == 1) { // URI
				elemTerm = "<" +elemTxt+ ">";
			}
			else if (elemType == 3) { // plain literal
				elemTerm = "\"" + elemTxt + "\"";
			}
			else if (elemType == 2) { // typed literal
				elemTerm = "\"" + elemTxt + "\"^^<" + litType + ">";
			}
			else if (elemType == 4) { // literal with language tag
				elemTerm = "\"" + elemTxt + "\"@" + litLang;
			}
			else if (elemType == 5) {
				// For type 5 an xsd:string datatype is dropped, so "a"^^xsd:string and plain "a"
				// yield the same term "a".
				if (litType.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#string"))
					elemTerm = "\"" + elemTxt + "\"";
				else 
					elemTerm = "\"" + elemTxt + "\"^^<" + litType + ">";
			}
			else if (elemType == 6) {
				// Types 6 and unknown codes are rejected instead of producing a term.
				throw new RDFException("Feature not supported: Typed-Literal with Language-Tag: elemType="+elemType+" name="+elemTxt + " litType=" + litType + " litLang=" + litLang);
			}
			else {
				throw new RDFException("Feature not supported: non-URI and non-PlainLiteral: elemType="+elemType+" name="+elemTxt);
			}

			// Only object terms are checked for a canonical form. When a canonical value exists it
			// replaces the composed text.
			String canon_subst = getCanonVal(elemTerm);
			if (canon_subst != null) {
				elemTerm = canon_subst;
			}
		}
		else {
			// Any position other than subject, predicate, object or graph is an internal error.
			throw new RDFException("INTERNAL ERROR: findTerm_for_Element: position=" + pos);
		}
    	log("returning elemTerm="+elemTerm);
		return elemTerm;
	}

}
