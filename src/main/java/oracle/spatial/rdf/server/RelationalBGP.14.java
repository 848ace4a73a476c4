package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/** Class RelationalBGP implements the BGP handling for the relational (native r2rml) data */
public class RelationalBGP implements SPARQLBGP 
{
  /**
   * Start time for the CUMULATIVE time figures in the log lines.
   */
  private long time_start;

  /** a TmapInfo holds the subject-related information of a triples map */
  private class TmapInfo {
    public String Tmap;
    public String LtabExpr;
    public String SubjExpr;
    public int sTFT_idx;
    public String SubjRRrowid;
    public int RRrowFlags;
    public String sRRexpr;
    public List<String> sColList;

    TmapInfo(String Tmap_in, int RRrowFlags_in, String sRRexpr, List<String> sColList, int sTFT_idx) {
      Tmap = Tmap_in;
      RRrowFlags = RRrowFlags_in;
      this.sRRexpr = sRRexpr;
      this.sColList = sColList;
      this.sTFT_idx = sTFT_idx;
    }

    @Override
    public String toString() {
      return "TmapInfo: Tmap="+Tmap+": RRrowFlags="+RRrowFlags+" sRRexpr="+sRRexpr+" sColList="+
             sColList+" sTFT_idx="+sTFT_idx;
    }
  } // class TmapInfo

  private SQLGenContext ctx = null;
  /**
   * Keyed "Tmap+colName", as built in importLtcTabRowInfo.
   */
  private HashMap<String,LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
  private ArrayList<TFTinfo> TFTinfoGlobalList;
  private Map<String,TmapInfo> TmapInfo_for_Tmap;
  private HashMap<String,RRTabRowInfo> RRrowInfo_for_MatchingRow;
  private HashSet<String> Tmaps_with_nonUnique_Smaps;
  private HashMap<String,Integer> RRrowFlags_for_Tmap;
  private boolean graphMatchUnnamed;
  private String Ltc_tab_qname;
  private ASTTripleAtom activeGraph = null;
  private String graphVar = null;

  private String findTerm_from_BGPNodeInfo(BGPNodeInfo nodeInfo) throws SQLException, RDFException {
    Connection conn = ctx.conn;
    String stmt = "";
    String ret = "";
    String value_id = nodeInfo.name;
    // Everything from the last comma on is dropped. The name must contain a comma and be
    // non-empty, or substring or charAt throws.
    value_id = value_id.substring(0, value_id.lastIndexOf(','));
    log("name="+value_id);
    // A leading '>' or '"' marks an inline term. One character is stripped from each end, so
    // "\"abc\"" gives abc.
    if(value_id.charAt(0) == '>' || value_id.charAt(0) == '"') {
      // already a term name
      String name = value_id.substring(1,value_id.length()-1);
      int type = Integer.parseInt(nodeInfo.type);
      log("type="+type);
      String litType = nodeInfo.litType;
      String litLang = nodeInfo.litLang;
      // Type codes: 1 is an IRI, 3 a plain literal, 2 a typed literal, 4 a language-tagged
      // literal, 5 a typed literal where xsd:string (any case) is written as plain. 6 and anything
      // else are rejected.
      if(type == 1) ret = "<"+name+">";
      else if(type == 3) ret = "\""+name+"\"";
      else if(type == 2) ret = "\""+name+"\"^^<"+litType+">";
      else if(type == 4) ret = "\""+name+"\"@"+litLang;
      else if(type == 5) {
        if(litType.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#string")) 
          ret = "\""+name+"\"";
        else
          ret = "\""+name+"\"^^<"+litType+">";
      } else if(type == 6) {
        throw new RDFException("Feature not supported: Typed-Literal with Language-Tag: type="+type+" name="+value_id+" litType="+litType+" litLang="+litLang);
      } else {
        throw new RDFException("Feature not supported: non-URI and non-PlainLiteral: type="+type+" name="+value_id);
      }
    } else {
      // got a numeric value_id: need to retrieve the term from DB
      stmt = "SELECT /*+ index(v,C_PK_VID) */ sem_apis.compose_rdf_term(value_name,value_type,literal_type,language_type) rdfterm "+
                  "  FROM "+(ctx.clnPfxForRdfObjName)+"rdf_value$ v "+
                  " WHERE v.value_id=:1";
      PreparedStatement ps_val = null;
      ResultSet rs_val = null;
      int count = 0;
      String debugProfileKey = "";
      try {
        ps_val = conn.prepareStatement(stmt); 
        ps_val.setString(1,value_id);
        rs_val = ps_val.executeQuery();
        while (rs_val.next()) {
          ret = rs_val.getString("RDFTERM");
          count++;          
          // Collects every fetched term with its ordinal, for the multiple-rows error only.
          debugProfileKey = debugProfileKey +" ["+count+"]: "+ret;
        } 
      } catch(Exception e) {
        // The finally block closes again; closing an already closed JDBC statement or result set
        // has no effect.
        if(rs_val != null) rs_val.close();
        if(ps_val != null) ps_val.close();
        e.printStackTrace();
        throw new RDFException("[see trace file for more details] Failed while trying to retrieve RDFTERM for value_id="+value_id);
      } finally {
        if(rs_val != null) rs_val.close();
        if(ps_val != null) ps_val.close();
      }
      // Returns without the term log below, which only inline terms reach.
      if(count == 1) { 
        return ret;
      } else if(count == 0) {
        throw new RDFException("No RDFTERM found for value_id="+value_id);
      } else if(count > 1) {
        throw new RDFException("Multiple RDFTERMs found for value_id="+value_id+debugProfileKey);
      } 
    }
    log("term="+ret);
    return ret;
  }

  /** return a key by concatenating the sterm, pterm and oterm of the triple pattern */
  private String constructKey_for_TriplePattern(TriplesBlock.Element sterm, TriplesBlock.Element pterm, TriplesBlock.Element oterm) 
                  throws RDFException
  {
    // The key is the three terms joined by '+', as "<s>+<p>+<o>".
    String key = findTerm_for_Element(sterm,"subject",true);
    key = key+"+"+findTerm_for_Element(pterm,"predicate",true);
    key = key+"+"+findTerm_for_Element(oterm,"object",true);
    return key;
  }

  private void processFetchedRRrow(ResultSet rs, Set<String> RRrowSet, List<String> RRrowList, 
                            String matchPosn, String matchVal) throws SQLException, RDFException
  {
    // Two slots: owner at 0, table name at 1.
    String[] tabOwnerTabNameSqlqSqlv = new String[2];
    String tabOwner  = null;
    String pexprType = null;
    Integer pexprTypeCode = 0;
    String graphExpr = null;
    Integer graphExprType = 0;
    String oexpr = null;
    Integer oExprType = 0;
    String psexpr = null;
    Integer psExprType = 0;
    String[] RRrefObjParentTabOwnerTabNameSqlqSqlv = new String[2];

    String RRrowid = rs.getString("ROWID");
    String RRtmap = rs.getString("Tmap");

    String RRtabName = rs.getString("tabName"); 
    String RRsqlq = rs.getString("qry");
    String RRsqlv = rs.getString("sqlv");


    String RRsubjTemplate = rs.getString("subjTemplate");
    String RRsubjCol = rs.getString("subjCol");
    String RRsubjConstant = rs.getString("subjConstant");
    String RRsubjTermType = rs.getString("subjTermType");

    // The flag must be non-null. Any value containing "false" marks the Tmap as having non-unique
    // subjects, and this runs before the matchability check, so even a skipped row marks it.
    String RRsubjUniqueFlag = rs.getString("subjUnique");
    boolean subjUniqueFlagBoolean= true;
    if(RRsubjUniqueFlag.indexOf("false")!=-1){
      Tmaps_with_nonUnique_Smaps.add(RRtmap);
      subjUniqueFlagBoolean = false;
    }
      
    String RRPOMapGraphTemplate = rs.getString("POmapGraphTemplate");
    String RRPOMapGraphCol = rs.getString("POmapGraphCol");
    String RRPOMapGraphConstant = rs.getString("POmapGraphConstant");

    String RRpredTemplate = rs.getString("predTemplate");
    String RRpredCol = rs.getString("predCol");
    String RRpredConstant = rs.getString("predConstant");        
    // no TermType for predicate i.e. will be always IRI

    String RRomap = rs.getString("Omap");
    String RRobjTemplate = rs.getString("objeTemplate");
    String RRobjCol = rs.getString("objeCol");
    String RRobjConstant = rs.getString("objeConstant");
    String RRobjTermType = rs.getString("objeTermType");
    String RRobjDataType = rs.getString("objeDataType");
    boolean RRobjConstIsPlainLit = false;
    String RRobjLanguage = rs.getString("objeLanguage");
    // Lower-cased so that language tags differing only in case compare equal.
    if(RRobjLanguage != null) RRobjLanguage = RRobjLanguage.toLowerCase();

    String RRrefObjParentTmap = rs.getString("parentTmap");
    int RRrowFlags = rs.getInt("flags");
    log("retrieved RRrowFlags="+RRrowFlags);
    // Recorded before the matchability check, so the last fetched row of a Tmap wins, skipped or
    // not. A SQL NULL flags column reads as 0.
    RRrowFlags_for_Tmap.put(RRtmap,RRrowFlags);

    String RDFdatatype_DBColType = rs.getString("RDFdatatype_DBColType");

    // these are "refobjectmap" components
    String RRrefObjParentTabName = rs.getString("paTabName");
    String RRrefObjParentSqlQ = rs.getString("paQry");
    String RRrefObjParentSqlV = rs.getString("paSqlV");

    String RRrefObjParentSubjTemplate = rs.getString("paSubjTemplate");
    String RRrefObjParentSubjCol = rs.getString("paSubjCol");
    String RRrefObjParentSubjConstant = rs.getString("paSubjConstant");
    String RRrefObjParentSubjTermType = rs.getString("paSubjTermType");      // rr:IRI or rr:BlankNode
    // no parent predicate map
    // no parent object map
    String RRrefObjJoinCol = rs.getString("refJoinStr");

    log("processFetchedRRrow: checking RRrowid="+RRrowid+
          " CUMULATIVE time: "+(System.currentTimeMillis()-time_start), 4L);
    // Only the object and graph positions filter here. For the object, the object template is
    // checked first and the parent subject template only when there is none. A row with no
    // template at the checked position is always kept.
    if(matchPosn != null) {
      String matchStr = null;
      if(matchPosn.equals("object") && RRobjTemplate != null) matchStr = RRobjTemplate;
      else if(matchPosn.equals("object") && RRrefObjParentSubjTemplate != null) matchStr = RRrefObjParentSubjTemplate;
      else if(matchPosn.equals("graph") && RRPOMapGraphTemplate != null) matchStr = RRPOMapGraphTemplate;
      if(matchStr != null) {
        log("checking matchability of pos+bgpConstVal=" + matchPosn+"+"+matchVal + " and template=" + matchStr);
        // check that pos and matchval are matchable with template
        {
          if(!matchableSqlTemplatePair(matchVal, matchStr, ctx)) {
            log("SKIP RRrowid="+RRrowid+": NO matchability of pos+bgpConstVal=" + matchPosn+"+"+matchVal +
                        " and template=" + matchStr);
            return;
          }
        }
      }
    }

    // The row is added to the caller's set and list before the duplicate check below, so a row
    // already in RRrowInfo_for_MatchingRow is still reported as matching this pattern.
    if(RRrowSet != null) {
      RRrowSet.add(RRrowid);
      log("ROWID="+RRrowid+" added to RRrowSet: size="+RRrowSet.size());
    }
    if(RRrowList != null) {
      RRrowList.add(RRrowid);
      log("ROWID="+RRrowid+" added to RRrowList: size="+RRrowList.size());
    }

    ArrayList<String> sTFTwork = new ArrayList<String>();
    List<String>  sTFTstrList = null;
    List<Integer> sTFTcolTypeList = null;
    ArrayList<String> psTFTwork = new ArrayList<String>();
    List<String>  psTFTstrList = null;
    List<Integer> psTFTcolTypeList = null;
    ArrayList<String> pTFTwork = new ArrayList<String>();
    List<String>  pTFTstrList = null;
    List<Integer> pTFTcolTypeList = null;
    ArrayList<String> pogTFTwork = new ArrayList<String>();
    List<String>  pogTFTstrList = null;
    List<Integer> pogTFTcolTypeList = null;
    ArrayList<String> oTFTwork = new ArrayList<String>();
    List<String>  oTFTstrList = null;
    List<Integer> oTFTcolTypeList = null;
    int sTFTid = -1;
    int pTFTid = -1;
    int oTFTid = -1;
    int psTFTid = -1;
    int pogTFTid=-1;

    // Runs before the duplicate-row check, so add_TFT is called for the parent subject even when
    // the row is later skipped.
    if(RRrefObjParentTmap != null) {
      log("REF CONSTRAINT processing logic");
      log("\n Parent tmap "+RRrefObjParentTmap+" found for tmap and pexpr(pexprtype) "+RRtmap+"+"+pexprType+"("+pexprTypeCode+") and rowid = "+RRrowid);

      if(RRrefObjParentTabName != null) {
        RRrefObjParentTabOwnerTabNameSqlqSqlv = resolveOwnTabNames(RRrefObjParentTabName);
      } 

      // TODO: check the logic of constructing the psexpr from the join_col (from rr_refobjectmaps table)
      if(RRrefObjParentSubjTemplate != null) {
        // Precedence is template, then constant, then column. Constants get single ticks doubled
        // so they can sit inside a SQL string literal; the subject, predicate and graph use the
        // same rule.
        psexpr = RRrefObjParentSubjTemplate;
        psExprType = RRTabRowInfo.MapExprType_TEMPLATE;
      } else {
        if(RRrefObjParentSubjConstant != null) {
          psexpr = RRrefObjParentSubjConstant.replace("'","''");
          psExprType = RRTabRowInfo.MapExprType_CONSTANT;
        } else if(RRrefObjParentSubjCol != null){
          psexpr = RRrefObjParentSubjCol;
          psExprType = RRTabRowInfo.MapExprType_COLUMN;
        }
      }
      // A refobjectmap parent needs a subject template, constant or column.
      if(psexpr == null) {
        throw new RDFException("processFetchedRRrow: psExpr is null for parenttmap="+RRrefObjParentTmap+" [tmap="+RRtmap+"]");
      }
      psTFTid = add_TFT(RRrefObjParentTmap, psexpr, psExprType, RRrefObjParentSubjTermType,null,
                  null, psTFTwork);
      TFTinfo psTFTinfo = TFTinfoGlobalList.get(psTFTid);
      psTFTstrList = psTFTinfo.strList;
      psTFTcolTypeList = psTFTinfo.colTypeList;
      log("psStrList="+psTFTstrList);
      log("psColTypeList="+psTFTcolTypeList);
    } 
    if(!RRrowInfo_for_MatchingRow.containsKey(RRrowid)) { // row not yet recorded
      if(RRtabName != null) { 
        // With no table name the pair stays {null, null}; index 0 is the owner and index 1 the
        // table name.
        tabOwnerTabNameSqlqSqlv = resolveOwnTabNames(RRtabName);
      } 
      String sexpr;
      Integer sExprType;
      if(RRsubjTemplate != null) {
        sexpr = RRsubjTemplate;
        sExprType = RRTabRowInfo.MapExprType_TEMPLATE;
      } else {
        // single ticks of a constant are doubled so that it can be used as a SQL string constant
        if(RRsubjConstant != null) {
          sexpr = RRsubjConstant.replace("'","''");
          sExprType = RRTabRowInfo.MapExprType_CONSTANT;
        } else if(RRsubjCol != null){
          sexpr = RRsubjCol;
          sExprType = RRTabRowInfo.MapExprType_COLUMN;
        }
        else {
          throw new RDFException("processFetchedRRrow: sexpr is null for tmap="+RRtmap);
        }
      } 
      sTFTid = add_TFT(RRtmap, sexpr, sExprType, RRsubjTermType,null,
                  null, sTFTwork);
      TFTinfo sTFTinfo = TFTinfoGlobalList.get(sTFTid);
      sTFTstrList = sTFTinfo.strList;
      sTFTcolTypeList = sTFTinfo.colTypeList;
      log("sStrList="+sTFTstrList);
      log("sColTypeList="+sTFTcolTypeList);
      String pexpr;
      Integer pExprType;
      if(RRpredTemplate != null) {
        pexpr = RRpredTemplate;
        pExprType = RRTabRowInfo.MapExprType_TEMPLATE;
      } else {
        if(RRpredConstant != null) {
          pexpr = RRpredConstant.replace("'","''");
          pExprType = RRTabRowInfo.MapExprType_CONSTANT;
        } else if(RRpredCol != null){
          pexpr = RRpredCol;
          pExprType = RRTabRowInfo.MapExprType_COLUMN;
        }
        else {
          throw new RDFException("processFetchedRRrow: pexpr is null for tmap="+RRtmap);
        }
      } 
      // request to add the predicate
      pTFTid = add_TFT(RRtmap, pexpr, pExprType, "<http://www.w3.org/ns/r2rml#IRI>", null, null, pTFTwork);
      TFTinfo pTFTinfo = TFTinfoGlobalList.get(pTFTid);
      pTFTstrList = pTFTinfo.strList;
      pTFTcolTypeList = pTFTinfo.colTypeList;
      log("pStrList="+pTFTstrList);
      log("pColTypeList="+pTFTcolTypeList);
      if(RRPOMapGraphTemplate != null) {
        graphExpr = RRPOMapGraphTemplate;
        graphExprType = RRTabRowInfo.MapExprType_TEMPLATE;
      } else {
        if(RRPOMapGraphConstant != null) {
          // rr:defaultGraph means no graph expression, and graph type 0 means none.
          if(RRPOMapGraphConstant.equals("<http://www.w3.org/ns/r2rml#defaultGraph>")) { // leave it as null
            graphExpr = null;
            graphExprType = 0; // if not present then no graph Expr type is there
          } else {
            graphExpr = RRPOMapGraphConstant.replace("'","''");
            graphExprType = RRTabRowInfo.MapExprType_CONSTANT;
          }
        } else if(RRPOMapGraphCol != null){
          graphExpr = RRPOMapGraphCol;
          graphExprType = RRTabRowInfo.MapExprType_COLUMN;
        }
      }
      // && binds tighter than ||, so a graph TFT is added when there is a graph expression, or
      // when an active graph with a graph variable must also match unnamed graphs. In the second
      // case the TFT has a null expression, so rows in the default graph can still bind the
      // variable. Otherwise pogTFTid stays -1 and the pog lists stay null.
      if(graphExpr != null || (activeGraph != null) && (graphVar != null) && (graphMatchUnnamed==true)){
        pogTFTid  = add_TFT(RRtmap, graphExpr, graphExprType,"<http://www.w3.org/ns/r2rml#IRI>", null, null, pogTFTwork);
        if(graphExpr == null)  log("add a dummy TFT with NULL as the template: to account for match with NULL graph");
        TFTinfo pogTFTinfo = TFTinfoGlobalList.get(pogTFTid);
        pogTFTstrList = pogTFTinfo.strList;
        pogTFTcolTypeList = pogTFTinfo.colTypeList;
        log("pogStrList="+pogTFTstrList);
        log("pogColTypeList="+pogTFTcolTypeList);
      }
      if(RRobjTemplate != null) {
        oexpr = RRobjTemplate;
        oExprType = RRTabRowInfo.MapExprType_TEMPLATE;
        // For a template object, a datatype or language forces the Literal term type and anything
        // else is an error. Without them the term type defaults to IRI.
        if((RRobjDataType != null) || (RRobjLanguage != null)){
          // this block is for processing the literal type
          if(RRobjTermType != null){
            // a datatype or language requires a Literal term type
            if(!RRobjTermType.equals("<http://www.w3.org/ns/r2rml#Literal>")){ 
              throw new RDFException("Found incorrect otermtype="+RRobjTermType+": must be "
                +"<http://www.w3.org/ns/r2rml#Literal> "+
                          "because: odatatype ("+RRobjDataType+") or olanguage ("+RRobjLanguage+") is non-null");
            }
          } else {
            RRobjTermType = "<http://www.w3.org/ns/r2rml#Literal>";
          }
        } else {
          // check the termtype to be IRI by default
          if(RRobjTermType == null){
            RRobjTermType = "<http://www.w3.org/ns/r2rml#IRI>";
          }
        }

        // A literal with neither datatype nor language is typed xsd:string.
        if(RRobjTermType.equals("<http://www.w3.org/ns/r2rml#Literal>")){ // check for term type to be literal
          if(RRobjDataType == null && RRobjLanguage == null){
            RRobjDataType = "<http://www.w3.org/2001/XMLSchema#string>";
          }
        }
      } else {
        if(RRobjConstant != null) {
          oexpr = RRobjConstant.replace("'","''");
          oExprType = RRTabRowInfo.MapExprType_CONSTANT;

          String[] oconstParts= new String[4];
          // Index 1 of the parts is the value type code: UR, BN, PL, TL or PL@. Literal codes take
          // their datatype from index 2 in angle brackets and their language from index 3. Only PL
          // is flagged as a plain literal.
          findComponents_of_RDFterm_simple(RRobjConstant, oconstParts);
          
          if(oconstParts[1].equals("UR")) { // URI
            RRobjTermType = "<http://www.w3.org/ns/r2rml#IRI>";
            // do not set the object datatype and lang
          } else if(oconstParts[1].equals("BN")) { // blank node
            RRobjTermType = "<http://www.w3.org/ns/r2rml#BlankNode>";
            // do not set the object datatype and lang
          } else if(oconstParts[1].equals("PL") || oconstParts[1].equals("TL") || oconstParts[1].equals("PL@")) { // literal
            RRobjTermType = "<http://www.w3.org/ns/r2rml#Literal>";
            RRobjDataType = "<"+oconstParts[2]+">";
            if(oconstParts[1].equals("PL")) RRobjConstIsPlainLit=true;
            RRobjLanguage = oconstParts[3];
          } else {
            throw new RDFException("Unknown Value_Type ("+oconstParts[1]+") extracted from oconst="+RRobjConstant);
          }
        } else if(RRobjCol != null){
          // a missing datatype of a literal column is taken from the LTC table entry for this Tmap and column

          String ocolName;
          // A column reference that carries a base prefix is reduced to its bare column name for
          // the LTC lookup; oexpr keeps the full reference.
          if(get_base_prefix_from_RR_table(RRobjCol) != null){
            ocolName = get_col_name_from_RR_table(RRobjCol);
          }
          else ocolName = RRobjCol;

          oexpr = RRobjCol;
          oExprType = RRTabRowInfo.MapExprType_COLUMN;

          // A column-valued object with no term type is a literal.
          if(RRobjTermType == null){
            // a column-valued object defaults to a literal
            RRobjTermType = "<http://www.w3.org/ns/r2rml#Literal>";
          }

          if(RRobjTermType.equals("<http://www.w3.org/ns/r2rml#Literal>") && RRobjDataType==null && RRobjLanguage==null){
            log("odatatype=null: setting it to the appropriate non-null value (otermtype="+RRobjTermType+")");
            String LtcRowInfoCol;
            // Quoted names keep their case without the quotes, and unquoted names are upper-cased,
            // matching how the LTC table stores them. For example, tmap T and column ename give
            // the key "T+ENAME".
            if(ocolName.charAt(0) == '"') LtcRowInfoCol = ocolName.substring(1,ocolName.length()-1);
            else LtcRowInfoCol = ocolName.toUpperCase();
            LtcTabRowInfo LtcRowInfo = LtcRowInfo_for_Tmap_plus_Col.get(RRtmap+"+"+LtcRowInfoCol);
            if(LtcRowInfo == null) {
              log("LtcRowInfo == null"+" [tmap="+RRtmap+", ocolName="+ocolName+", ocol="+RRobjCol+"]");
              throw new RDFException("LtcRowInfo == null"+" [tmap="+RRtmap+", ocolName="+ocolName+", ocol="+RRobjCol+"]");
            }
            // Only these column type names map to an XSD datatype; any other throws. This runs
            // only for literals with no datatype and no language.
            if (LtcRowInfo.colTypeName.equals("STRING")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#string>";
            } else if(LtcRowInfo.colTypeName.equals("NUMBER")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#decimal>";
            } else if(LtcRowInfo.colTypeName.equals("DATE")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#date>";
            } else if(LtcRowInfo.colTypeName.equals("TIMESTAMP")  
                    || LtcRowInfo.colTypeName.equals("TIMESTAMP_TZ")
                    || LtcRowInfo.colTypeName.equals("TIMESTAMP_LTZ")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#dateTime>";
            } else if(LtcRowInfo.colTypeName.equals("BFLOAT")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#float>";
            } else if(LtcRowInfo.colTypeName.equals("BDOUBLE")){
              RRobjDataType="<http://www.w3.org/2001/XMLSchema#double>";
            } else{
              throw new RDFException("Unsupported LtcRowInfo.colTypeName: "+LtcRowInfo.colTypeName);
            }
            log("odatatype changed from null to: "+RRobjDataType+")");
          }
        }
      }

      if(oexpr != null)  {
        oTFTid = add_TFT(RRtmap, oexpr, oExprType, RRobjTermType, RRobjDataType, RRobjLanguage, oTFTwork);
        TFTinfo oTFTinfo = TFTinfoGlobalList.get(oTFTid);
        oTFTstrList = oTFTinfo.strList;
        oTFTcolTypeList = oTFTinfo.colTypeList;
        log("oStrList="+oTFTstrList);
        log("oColTypeList="+oTFTcolTypeList);
      }

      // An object expression may be missing only when a refobjectmap supplies the parent subject.
      if(oexpr == null && psexpr == null) {
        throw new RDFException("processFetchedRRrow: oexpr is null AND psexpr is null for tmap="+RRtmap);
      }

      // create new TmapInfo record if one is not present for RRtmap
      TmapInfo tmapInfo = TmapInfo_for_Tmap.get(RRtmap);
      // Built once per Tmap from the first recorded row; later rows of the same Tmap never update
      // it. LtabExpr, SubjExpr and SubjRRrowid stay null.
      if(tmapInfo == null) {
        tmapInfo = new TmapInfo (RRtmap, RRrowFlags, sexpr, sTFTwork, sTFTid);
        TmapInfo_for_Tmap.put(RRtmap, tmapInfo);
        log("processFetchedRRrow: added new TmapInfo: for tmap="+RRtmap+": ["+tmapInfo.toString()+"]");
      }

      RRTabRowInfo tabrowinfo = new RRTabRowInfo (RRrowid, RRtmap, tabOwnerTabNameSqlqSqlv[0], tabOwnerTabNameSqlqSqlv[1], RRsqlq, RRsqlv, 
             sexpr, sExprType, 
             RRsubjTermType, sTFTid, sTFTwork, sTFTstrList, sTFTcolTypeList, 
             graphExpr,graphExprType, pogTFTid, pogTFTwork, pogTFTstrList, pogTFTcolTypeList,
             pexpr, pExprType, pTFTid, pTFTwork, pTFTstrList, pTFTcolTypeList, 
             RRomap, oexpr, oExprType, RRobjTermType, RRobjDataType, RRobjConstIsPlainLit, 
             RRobjLanguage, oTFTid, oTFTwork, oTFTstrList, oTFTcolTypeList, 
             RRrefObjParentTmap,RRrefObjParentTabOwnerTabNameSqlqSqlv[0],RRrefObjParentTabOwnerTabNameSqlqSqlv[1], 
             RRrefObjParentSqlQ, RRrefObjParentSqlV, psexpr, psExprType, RRrefObjParentSubjTermType, psTFTid, psTFTwork, psTFTstrList, 
             psTFTcolTypeList, RRrefObjJoinCol,RDFdatatype_DBColType, subjUniqueFlagBoolean, ctx);
      // Keyed by the mapping row's ROWID, so a later fetch of the same row takes the SKIPPED
      // branch.
      RRrowInfo_for_MatchingRow.put(RRrowid, tabrowinfo);
      log("after insertion of row " +RRrowid+" into tabrowinfo set "+tabrowinfo.toString() + 
           " CUMULATIVE time: "+(System.currentTimeMillis()-time_start), 4L);
    } else { 
      log("SKIPPED rowid: "+RRrowid+" CUMULATIVE time: "+(System.currentTimeMillis()-time_start), 4L);
    }
  }

  /**
   * Loads every LTC row into a map keyed "Tmap+colName"; on a duplicate key the last row wins. The
   * map is replaced before the loop, so a failure mid-fetch leaves it partly filled.
   */
  private void importLtcTabRowInfo() throws SQLException, RDFException {
    Connection conn = ctx.conn;
    PreparedStatement ps_LTCTab = null;
    ResultSet rs_LTCTab = null;
    String stmt = 
      "SELECT Tmap, col_Name, col_type, col_type_name, col_max_len, col_precision, col_scale "+
      "  FROM "+Ltc_tab_qname+" ltc";
    int ret_code=0;
    try {
      ps_LTCTab  = conn.prepareStatement(stmt);     
      rs_LTCTab = ps_LTCTab.executeQuery();
      LtcRowInfo_for_Tmap_plus_Col = new HashMap<String,LtcTabRowInfo>();
      while(rs_LTCTab.next()) {
        String Tmap = rs_LTCTab.getString("Tmap");
        String colName = rs_LTCTab.getString("col_name");
        // getInt returns 0 for a SQL NULL, so missing type, length, precision or scale read as 0.
        Integer colType = rs_LTCTab.getInt("col_type");
        String colTypeName = rs_LTCTab.getString("col_type_name"); 
        Integer colMaxLen = rs_LTCTab.getInt("col_max_len");
        Integer colPrecision = rs_LTCTab.getInt("col_precision");
        Integer colScale = rs_LTCTab.getInt("col_scale");

        LtcTabRowInfo ltcRowInfo = new LtcTabRowInfo(Tmap, colName, colType, colTypeName, 
                                         colMaxLen, colPrecision, colScale);
        String LTCRow_key=Tmap+"+"+colName;
        LtcRowInfo_for_Tmap_plus_Col.put(LTCRow_key,ltcRowInfo);
        log("after insertion of LtcRow: key (Tmap+colName)=" +LTCRow_key+" type info:\n"+ltcRowInfo.toString());
      }
      // Closed again in finally; repeated close has no effect.
      if(rs_LTCTab != null) rs_LTCTab.close();
    } catch (SQLException e) {
      ret_code = e.getErrorCode();
      log("ret_code="+ret_code);
      // 942 is Oracle's "table or view does not exist". Every SQLException still ends in the same
      // message; this test only adds the log line.
      if(Math.abs(ret_code) == 942) {
        if(rs_LTCTab != null) rs_LTCTab.close();
        if(ps_LTCTab != null) ps_LTCTab.close();
        log("LTC table ("+Ltc_tab_qname+") not present in the database");
      }
      e.printStackTrace();
      throw new RDFException("LTC table ("+Ltc_tab_qname+") for RDFView model ("+(ctx.models[0].toUpperCase())+") not present in the database.\n"+
      "To fix it, log in as the owner of this RDFView model and then use the following command:\n"+
      "sem_apis.create_rdfview_model('"+ctx.models[0].toUpperCase()+"',null,null,options => ' COL_DEFS_ONLY=T ');");
    } catch (Exception e) {
      if(rs_LTCTab != null) rs_LTCTab.close();
      if(ps_LTCTab != null) ps_LTCTab.close();
      e.printStackTrace();
      throw new RDFException("[see trace file for more details] Failed while fetching rows from LTC table ("+
                              Ltc_tab_qname+")");
    } finally {
      if(rs_LTCTab != null) rs_LTCTab.close();
      if(ps_LTCTab != null) ps_LTCTab.close();
    }
  }
} // class RelationalBGP
