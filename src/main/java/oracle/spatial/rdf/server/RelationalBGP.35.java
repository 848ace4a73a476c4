package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Manages a basic graph pattern for the RDF to Relational
 * approach to answering SPARQL queries.
 *
 * A BGP is a collection of triple patterns which are connected
 * to one another by variables.
 *
 */

public class RelationalBGP implements SPARQLBGP
{
  /**
   * Result of the natVarOptInfo lookup for a multi-MCSR var: the expression to project and the
   * condition appended to the outer WHERE. Both default to empty strings.
   */
  private class COptNatCondition
  {
    public String notOptChosenExpr;
    public String optNatCondition;
    public COptNatCondition()
    {
      notOptChosenExpr = "";
      optNatCondition = "";
    }

    public String
    toString()
    {
      return
        "notOptChosenExpr=" + notOptChosenExpr + "\n   optNatCondition=" + optNatCondition + "\n";
    }
  }

  private SQLGenContext ctx = null;

  private Map<String, Set<Long> >                  Geometry_VarSRID;

  private Map<String,  CSRinfo>                    CSRinfo_for_CSRkey;
  private HashMap<String, RRTabRowInfo>            RRrowInfo_for_MatchingRow;
  private HashSet<RelExpr>                         RelExprFilterList_for_BGP;
  private HashSet<String>                          VarSet_filter2vCond_outer;
  private HashSet<String>                          Tmaps_with_nonUnique_Smaps;
  private HashMap<String, Set<String> >            TmapSet_for_TpatCSRGroup;
  private HashMap<String, Set<String> >            TpatSet_for_TpatCSRGroup;
  private HashMap<String, String>                  CSRAlias_for_TpatCSRGroup;   // k=CSR_key, v=CSR_Alias
  private Map<String, MCSR>               MCSR_for_MCSRkey;                     // k=MCSR_key, v=MCSR

  private HashMap<String, List<String> >           predList_for_CSRAlias;
  private HashMap<String, List<String> >           objeList_for_CSRAlias;
  private HashMap<String, List<String> >           varsList_for_CSRAlias;

  private HashMap<String, List<List<String> > >    TrueMatchingRRrowListList_for_CSRAliasPlusTmap;

  private HashMap<String, String>                  FullOccInfo_for_VarPlusCSRAlias;
  private Map<String, Map<String, Set<String>> >          occPosSet_for_CSRAlias_for_var;

  private HashMap<String, Set<String>>             TypeInfoSet_for_VarPlusCSRAlias;
  private HashMap<String, List<String> >           NativeVarList_for_CSRAlias;
  private HashSet<String>                          CLOBVarPlusMCSRAlias_Set_for_BGP;
  private HashMap<String, String>                  LtabExpr_for_Tmap;
  private HashMap<String, Integer>                 RRrowFlags_for_Tmap;

  private List<TriplesBlock>                       dummyTBList;

  /**
   * This only adds "-- CNF mode ON" comment lines to the generated SQL.
   */
  private boolean                   running_in_cnf_mode = false;

  /* PL/SQL declarations of the orardf$ value-part functions */
  private static final String FUNC_DECL;

  private int     graph_use_mode;
  private boolean graphMatchUnnamed;
  private String  bgp_graph;
  private boolean is_bgp_graph_const;
  private boolean is_bgp_graph_a_var;
  private String  rr_tab_dummy_query;

  private String graphVar = null;

  /**
   * Insertion order keeps the timings in processing order. Keys are "<MCSR alias>+<UArowNum>",
   * e.g. "M1+3", and values are elapsed milliseconds.
   */
  private Map<String, Long>   time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum = new LinkedHashMap<String, Long>();

  private ElapsedTimeInfoHandler elapsedTimeInfoHandler;

/*----------------------------------------------------------------------------*/
/* generation of the SQL for this BGP */
/*----------------------------------------------------------------------------*/

  private String generateSQL() throws RDFException, SQLException
  {
    log("Entered generateSQL");

    log("Structures involved here are:");

    log("===============================================:");

    log("[Use] FullOccInfo_for_VarPlusCSRAlias:    Map => <Var+CSRAlias, formatted string => e.g., S:0+O:3+O:12>");
    log("[Pop] occPosSet_for_CSRAlias_for_var:     Map => Var => {CSRAlias => {occPos, occPos,...}, ... }");

    log("[Use] TypeInfoSet_for_VarPlusCSRAlias:    Map => <Var+CSRAlias, Set<TypeInfo (formatted string => objeDataType RDFdatatype_DBColType>>");

    log("[Use] Tmaps_with_nonUnique_Smaps:         Map => <Tmaps>");
    log("[Use] TpatSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key (CSR key), TpatSet (triple-patterns in this CSR>");
    log("[Use] Subj_for_TpatCSRGroup:              Map => <SubjTmapSet_key, Subj>");
    log("[Use] TmapSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key, TmapSet (set of Tmaps from matching RR rows)>");
    log("[Use] LtabExpr_for_Tmap:                  Map => <Tmap, rowsrc>");
    log("[Use] SubjExpr_for_Tmap:                  Map => <Tmap, sTermType+RRrowInfo.sExprType+RRrowInfo.sExpr>");
    log("[Use] RRrowSet_for_TriplePattern:         Map => <tp_key, RRrowSet(actually, RRrowidSet)>");

    log("-----");
    log("[Pop] NativeVarList_for_CSRAlias:         Map => <CSRAlias, list-of-native-vars (allow direct use of DB cols)>");
    log("[Pop] CLOBVarPlusMCSRAliasSet_for_BGP:    Map => <Var+MCSRAlias (occurrences of CLOB)>");

    log("[P/U] FirstOccPos_for_tuple (local: CSR): Map => <Var, FirstOcc (position:idx of pred-obje pair, e.g., object:3)>");
    log("[P/U] RRrowList_for_Tmap (local: CSR-Tmap): List => <truly matching RRrowids (matchable based on data)>");

    log("===============================================:");

    log("    varsList_for_CSRAlias: " + varsList_for_CSRAlias);
    log("    predList_for_CSRAlias: " + predList_for_CSRAlias);
    log("    objeList_for_CSRAlias: " + objeList_for_CSRAlias);

/* ============== */
/* build the NativeVarList for each CSR */
/* ============== */

    for (MCSR MCSR : MCSR_for_MCSRkey.values())
    {
      log("mcsrKey: " + MCSR.getMCSRKey());

      List<String>                                CSRKeyList = MCSR.getCSRKeyList();
      for (String CSRKey : CSRKeyList)
      {
        log("  CSRKey: " + CSRKey);
        String CSRAlias = CSRAlias_for_TpatCSRGroup.get(CSRKey);

        List<String> tpatGrp_vars = varsList_for_CSRAlias.get(CSRAlias);
        for (String var1 : tpatGrp_vars)
        {
          log("              var: " + var1);
          // Every var listed for a CSR alias must have an entry in occPosSet_for_CSRAlias_for_var.
          Set<String> csrAliasSet = occPosSet_for_CSRAlias_for_var.get(var1).keySet();

          log("      CSRAliasSet: " + csrAliasSet);

          for (String CSRAlias2 : csrAliasSet)
          {
            log("        CSRAlias: " + CSRAlias2);
            String tmpKey = var1 + "+" + CSRAlias2;
            List<String> NativeVarList = NativeVarList_for_CSRAlias.get(CSRAlias2);
            String FullOccInfo = FullOccInfo_for_VarPlusCSRAlias.get(tmpKey);

            int iCandidateNativeCol = 0;
            if ((FullOccInfo.indexOf("subject") >= 0) ||
                (FullOccInfo.indexOf("predicate") >= 0) ||
                (FullOccInfo.indexOf("graph") >= 0))
              iCandidateNativeCol = 0;
            else
              iCandidateNativeCol = 1;

            // OVERRIDE: as TypeInfoSet not created for some paths
            iCandidateNativeCol = 1;

            // Only a var with exactly one type info can become native; a var with none or with
            // several is never added.
            Set<String> typeInfoSet = TypeInfoSet_for_VarPlusCSRAlias.get(tmpKey);
            if (iCandidateNativeCol == 1 && typeInfoSet != null && typeInfoSet.size() == 1)
            {
              // The type info must contain a space and then " DB_TYPE=", or substring throws. "A B
              // DB_TYPE=C" gives objeDataType A and RDFdatatype B.
              String typeInfo = (String)((String [])typeInfoSet.toArray(new String[0]))[0];
              if (typeInfo.equals("NO_DB_COL_TYPE")) 
              {
                log("SKIP adding var=" + var1 + " to NativeVarList for CSRAlias=" + CSRAlias2 + " (TypeInfo=" + typeInfo + ")");
                continue;
              }

              /* format: "<objeDataType> <RDFdatatype> DB_TYPE=<DBColType>" */
              int pos = typeInfo.indexOf(" ");
              String objeDataType   = typeInfo.substring(0, pos);

              int dbTypePos = typeInfo.indexOf(" DB_TYPE=");
              String rdfDatatype = typeInfo.substring(pos + " ".length(), dbTypePos);

              log("comparing actual and ideal data types: objeDataType=" + objeDataType + " RDFdatatype=" + rdfDatatype);

              // The var is native only when the object's data type equals the RDF datatype.
              if (objeDataType.equals(rdfDatatype))
              {
                log("add var=" + var1 + " to NativeVarList for CSRAlias=" + CSRAlias2);

                // The list is created lazily, so a CSR alias without native vars has no map entry;
                // the null check further down relies on this.
                if (NativeVarList == null)
                {
                  NativeVarList = new ArrayList<String>();
                  NativeVarList_for_CSRAlias.put(CSRAlias2, NativeVarList);
                }
                NativeVarList.add(var1);
              }
              else
              {
                log("SKIP adding var=" + var1 + " to NativeVarList for CSRAlias=" + CSRAlias2 + " (Type mismatch)");
              }
            }
          }
        }
      }
    }

    log("NativeVarList_for_CSRAlias: " + NativeVarList_for_CSRAlias);
    log("Tmaps_with_nonUnique_Smaps: " + Tmaps_with_nonUnique_Smaps);

    List<String>   sqlArray  = new ArrayList<String>();
    NatVarOpt_Info natVarOptInfo = new NatVarOpt_Info();
    Map<String, List<UArowNatSelectInfo> > UArowNatSelectInfoArray_for_MCSRKey = new HashMap<String, List<UArowNatSelectInfo> >();       /* array of UArowNatSelectInfo structures */

    String NoRows_sql_str_BGP = buildSQL_NoRows_for_BGP();
    log("NoRows_sql_str_BGP (to be used in case we get at least one MCSR that gets UAnumTrueRows=0): " + NoRows_sql_str_BGP);
    List<Integer> NoRows_MCSRid_list = new ArrayList<Integer>();
    int iskip = 0;

    /********************************************** ITERATE MCSR OUTER-LOOP ******************************************************************/

    elapsedTimeInfoHandler.startLoopElapsedTime("MCSR_loop");

    for (MCSR curr_MCSR : MCSR_for_MCSRkey.values())
    {
      log("mcsrKey: " + curr_MCSR.getMCSRKey());

      elapsedTimeInfoHandler.startIterationElapsedTime("MCSR=" + curr_MCSR.getMCSRAlias());

      // Each MCSR starts with a one-row block, so its first CSR's row counts are just products of
      // RR match counts.
      int rowBlock_size_atEndOfLastCSR = 1;
      List<String> CSRKeyList = curr_MCSR.getCSRKeyList();

      /*----------------------------------- ITERATE over this MCSR --------------------------------------------*/
      for (String CSRKey : CSRKeyList)
      {
        List<String>                     fromArray;
        Map<String, List<String> >       native_oExprSetArray_for_Var;
        List<List<String>>               oExprArrays;
        List<List<String>>               clobExprArrays;
        List<List<String>>               pExprArrays;
        ArrayList<String>                CSR_TmapList; /* Tmap arrays of a CSR */

        log("ENTER new CSR: rowBlock_size_atEndOfLastCSR: " + rowBlock_size_atEndOfLastCSR);

        CSRinfo RInfo = CSRinfo_for_CSRkey.get(CSRKey);
        String CSR_subj = ((CSRinfo) RInfo).CSR_subj;

        log("**taking a snapshot of the current vTaMArray**");
        // This is taken before any row of this CSR is written, so populate_vTaMArray copies
        // content from the earlier CSRs only.
        curr_MCSR.take_vTaMArray_snapshot();

        String CSRAlias = ((CSRinfo) RInfo).getCSRAlias();

        Map<String, Integer> FirstOccPos_for_tuple = new HashMap<String, Integer>();
        RInfo.set_FirstOccPos_for_tuple(FirstOccPos_for_tuple);

        populate_FirstOccPos_for_TpatCSRgroup(FirstOccPos_for_tuple, CSRAlias);

        int rowBlock_size         = 0;

        if (graphVar != null) log("graphVar=" + graphVar);

        log("=================================================== TpatCSR=" + CSRKey + " common_subj=" + CSR_subj);

        List<String> predList = predList_for_CSRAlias.get(CSRAlias);
        List<String> objeList = objeList_for_CSRAlias.get(CSRAlias);

        Set<String> TmapSet = TmapSet_for_TpatCSRGroup.get(CSRKey);

        log("--> predList="   + predList);
        log("==> objeList="   + objeList);
        log("==> tmapSet="    + TmapSet);

        String tmpstr=null;
        String generatedFromExpr = null;
        String generatedSAlias = null;

        /* arrays for union-ed tables */
        if (graph_use_mode > 0) {
          RInfo.GeesArray = new ArrayList<String>();
          RInfo.TpGEArray = new ArrayList<String>();
          if (is_bgp_graph_a_var) {
            RInfo.gExprArray = new ArrayList<String>(); 
          }
        }

        RInfo.RRrLArray = new ArrayList<RRTabRowInfo>();
        RInfo.fromArray = new ArrayList<String>();
        fromArray = RInfo.fromArray;

        RInfo.condArray = new ArrayList<String>();
        RInfo.sAliasArray = new ArrayList<String>();

        // There is one expression list per pred-obje pair, so predList and objeList must have the
        // same length.
        oExprArrays = new ArrayList<List<String>>(); /* one per pred-obje pair */
        for (Integer i1 = 0; i1 < objeList.size(); i1++) oExprArrays.add(new ArrayList<String>());
        RInfo.oExprArrays = oExprArrays;

        clobExprArrays = new ArrayList<List<String>>(); /* one per pred-obje pair */
        for (Integer i1 = 0; i1 < objeList.size(); i1++) clobExprArrays.add(new ArrayList<String>());
        RInfo.clobExprArrays = clobExprArrays;

        pExprArrays            = new ArrayList<List<String>>();
        for (int i1 = 0; i1 < predList.size(); i1++) pExprArrays.add(new ArrayList<String>());
        RInfo.pExprArrays = pExprArrays;

        ArrayList<UArowNatSelectInfo> uarowNatSelectInfoArray = new ArrayList<UArowNatSelectInfo>();
        RInfo.UArowNatSelectInfoArray = uarowNatSelectInfoArray;

        native_oExprSetArray_for_Var = new HashMap<String, List<String> >();

        List<String>   var_plus_mcsr_array  = NativeVarList_for_CSRAlias.get(CSRAlias);

        if (var_plus_mcsr_array != null)
          for (String var2 : var_plus_mcsr_array)
            native_oExprSetArray_for_Var.put(var2, new ArrayList<String>());

        log("[CSRAlias=" + CSRAlias + "] => native_oExprSetArray_for_Var: " + native_oExprSetArray_for_Var);
        RInfo.native_oExprSetArray_for_Var = native_oExprSetArray_for_Var;

        Map<String, Integer> UAstartPos_for_Tmap           = new HashMap<String, Integer>();       /* row-num in union array where Tmap's rows start */
        Map<String, Integer> UAnumRows_for_Tmap            = new HashMap<String, Integer>();       /* number of union-array rows of the Tmap */
        Map<String, String>  iUriExpr_for_Tmap    = new HashMap<String, String>();
        Map<String, Integer> iUriExprType_for_Tmap = new HashMap<String, Integer>();
        Map<String, String > fromLtabPlusAlias_for_Tmap    = new HashMap<String, String >();

        RInfo.set_UAstartPos_for_Tmap(UAstartPos_for_Tmap);

        RInfo.set_UAnumRows_for_Tmap(UAnumRows_for_Tmap);
        RInfo.set_iUriExpr_for_Tmap(iUriExpr_for_Tmap);
        RInfo.set_iUriExprType_for_Tmap(iUriExprType_for_Tmap);
        RInfo.set_fromLtabPlusAlias_for_Tmap(fromLtabPlusAlias_for_Tmap);

        String pred;
        String obje;

        CSR_TmapList        = new ArrayList<String>();
        RInfo.CSR_TmapList  = CSR_TmapList;

        RRTabRowInfo rrrowInfo=null;
        int po_idx=0;

        for (String Tmap : TmapSet)
        {

/*----------------------------------- iterate over all Tmaps of "this CSR" (from Tpat-RR matching set) --------------------------------------------*/

          log("----------------- processing Tmap=" + Tmap);

          CSR_TmapList.add(Tmap);

          log("UAstartPos for the Tmaps processed so far: " + UAstartPos_for_Tmap);

          int RRrowFlags=0;

          int UAnumRows  = 0;

          // The Tmap's rows begin at the current end of the union arrays. UAnumRows below is the
          // number of rows added since this position.
          int UAstartPos = fromArray.size();

          UAstartPos_for_Tmap.put(Tmap, new Integer(UAstartPos));

          if (RRrowFlags_for_Tmap.containsKey(Tmap)) RRrowFlags = RRrowFlags_for_Tmap.get(Tmap);
          log("RRrowFlags=" + RRrowFlags);

          List<List<String>>      trueMatchingRRrowListList =
            TrueMatchingRRrowListList_for_CSRAliasPlusTmap.get(CSRAlias + "+" + Tmap);

          String ltabExpr = LtabExpr_for_Tmap.get(Tmap);

          log("LtabExpr=" + ltabExpr);

          String  act_iUriExpr  = null;
          UArowNatSelectInfo uarowNatSelectInfo = new UArowNatSelectInfo();
    
          // Every Tmap of this CSR starts from the block size left by the previous CSR, so Tmaps
          // stack their rows one after another instead of multiplying with each other.
          rowBlock_size = rowBlock_size_atEndOfLastCSR;
          int Tmap_sAliasPos = 0;

          int multiply_writePos=0;

          /*----------------------------------- iterate over all pred-obje pairs for this CSR+Tmap --*/

          for (po_idx = 0; po_idx < predList.size(); po_idx++)
          {  
            pred = (String) predList.get(po_idx);
            obje = (String) objeList.get(po_idx);

            // There is one match list per pred-obje pair, indexed in step with predList and
            // objeList.
            List<String> RRrowIdList = trueMatchingRRrowListList.get(po_idx);

            log("  \n");
            log("\n========== BEGIN pred-obje pair: " + pred + " " + obje);
            log("  \n");

            boolean is_pred_okv = false;
            boolean is_obj_okv = false;
            // Pred and obje must be non-empty here. The flags mark terms written as an IRI, a
            // quoted literal or a blank-node label rather than a variable.
            if (pred.charAt(0) == '<') is_pred_okv = true;
            if (obje.charAt(0) == '<' || obje.charAt(0) == '"' || obje.charAt(0) == '_') is_obj_okv = true;

            /* sub, pred, obj */
            String tp_key = CSR_subj + "+" + pred + "+" + obje;

            log("TrueMatchingRRrowList for tp_key=" + tp_key + " size=" + RRrowIdList.size() + " : " + RRrowIdList);

            // An empty match list for any pair aborts SQL generation with RDFException.
            if (RRrowIdList.size() == 0)
            {
              log("SKIP Tmap=" + Tmap + " (empty TrueMatchingRRrowList): tp_key=" + tp_key);
              throw new RDFException("EXCEPTION: $$$TBD$$$ this case should not arise after Tmap eliminatins during analysis: crash");
            }

            /* multiply phase: each further matching RR row adds a copy of the current row block */
            int RRrow_match_count=0;
            for (String RRrId : RRrowIdList)
            {
              RRTabRowInfo RRrInfo = RRrowInfo_for_MatchingRow.get(RRrId);

              log("  \n");
              log("checking RRrowid=" + RRrId);

              log("generateSQL: FOUND RRrowid=" + RRrId + " : Tmap=" + RRrInfo.Tmap);

              RRrow_match_count++;
              log("if (" + po_idx + " > 0 && " + RRrow_match_count + " > 1) {");

              // Each further RR row matching a pair after the first appends one more copy of the
              // current row block. Example: the block is 2 rows after pair 0 and pair 1 matches 3
              // RR rows, so the 2nd and 3rd matches write copies at offsets 2 and 4 and
              // multiply_writePos ends at 6.
              if (po_idx > 0 && RRrow_match_count > 1) {
                log("  need to multiply: RRrow_match_count=" + RRrow_match_count + " po_idx=" + po_idx);

                multiplyUnionArrays(RInfo, po_idx, rowBlock_size, multiply_writePos, bgp_graph, is_bgp_graph_const, natVarOptInfo, UAstartPos, RInfo.UArowNatSelectInfoArray);
                multiply_writePos += rowBlock_size;

                log("  updated multiply_writePos (increased by " + rowBlock_size + "): new value=" + multiply_writePos);
              }
            } // End-RRrowIdList-Loop

            if (po_idx > 0 && RRrow_match_count > 1) {
              log("  natVarOptInfo: need to multiply: RRrow_match_count=" + RRrow_match_count + " po_idx=" + po_idx);
              natVarOptInfo.multiply(UAstartPos, rowBlock_size, RRrow_match_count);
            }
            log("po_idx=" + po_idx + ": multiply (if any) is now done: multiply_writePos=" + multiply_writePos);

            /* do copy-over phase */
            log("po_idx=" + po_idx + ": going to populate phase: RRrowList_for_Tmap.size()=" + RRrowIdList.size() + " :\n " + RRrowIdList);

            // Each matching RR row fills its own block of rowBlock_size rows, so writePos ends at
            // rowBlock_size times the match count. For pairs after the first this is the same
            // count multiply_writePos reached (2 x 3 = 6 in the example above).
            int writePos = 0;
            for (int RRrowidx = 0; RRrowidx < RRrowIdList.size(); RRrowidx++) {

              String RRrId = (String)(RRrowIdList.get(RRrowidx));
              rrrowInfo = RRrowInfo_for_MatchingRow.get(RRrId);
  
              // vTaM and sAlias entries are written only for the first pair. Later pairs add their
              // columns to rows created here or to the copies made by multiplyUnionArrays.
              if (po_idx == 0) {
                log("calling populate_vTaMArray: uses content from snapshop-from-before-current-CSR, if any");
                curr_MCSR.populate_vTaMArray(UAstartPos + writePos, rowBlock_size);
                log("AFTER populate_vTaMArray");
                log("calling populate_sAliasArray");
                populate_sAliasArray(RInfo, Tmap, UAstartPos + writePos, RRrId, rowBlock_size, natVarOptInfo);
                log("AFTER populate_sAliasArray");
              }
              populateUnionArrays(curr_MCSR, RInfo, Tmap, po_idx, writePos, rrrowInfo, rowBlock_size, is_pred_okv, is_obj_okv, bgp_graph, 
                is_bgp_graph_const, graphMatchUnnamed, RRrowFlags, natVarOptInfo, UAstartPos, uarowNatSelectInfo);

              log("po_idx=" + po_idx + ": populated " + rowBlock_size + " (identical) rows starting from rownum=" + writePos);

              log("-> pExprArrays.get(" + po_idx + ").size()=" + pExprArrays.get(po_idx).size());
              log("-> oExprArrays.get(" + po_idx + ").size()=" + oExprArrays.get(po_idx).size());
              log("-> clobExprArrays.get(" + po_idx + ").size()=" + clobExprArrays.get(po_idx).size());

              writePos = writePos + rowBlock_size;

              log("updated writePos (increased by " + rowBlock_size + "): new value=" + writePos);

              log("===> NATVAROPTINFO=" + natVarOptInfo);
              log("===> UArowNatSelectInfoArray=");
              for (int atmp1 = 0; atmp1 < uarowNatSelectInfoArray.size(); atmp1++) log("  " + uarowNatSelectInfoArray.get(atmp1));
            }
            log("===> UArowNatSelectInfoArray=");
            for (int atmp1 = 0; atmp1 < uarowNatSelectInfoArray.size(); atmp1++) log("  " + uarowNatSelectInfoArray.get(atmp1));

            if (po_idx == 0) {
              multiply_writePos = writePos;

              log("initalized multiply_writePos (to same value as writePos=" + writePos + "): new value=" + multiply_writePos);
            } else {  // [po_idx > 0] => it HAS been initialized earlier
              if (writePos != multiply_writePos) {
                log("EXCEPTION: po_idx=" + po_idx + "(>0) BUT: writePos (" + writePos + ") != multiply_writePos (" + multiply_writePos + ")");
              }
            }

            // The block now covers every row this Tmap has written, so the next pair multiplies
            // all of them.
            rowBlock_size = writePos;

            log("updated rowBlock_size (same as writePos=" + writePos + "): new value=" + rowBlock_size + "\n");

            log("\nEND pred-obje pair: " + pred + " " + obje);
            log("  \n");

          }   // predList iterator

          log("===> UArowNatSelectInfoArray=");
          for (int atmp1 = 0; atmp1 < uarowNatSelectInfoArray.size(); atmp1++) log("  " + uarowNatSelectInfoArray.get(atmp1));

          UAnumRows = fromArray.size() - UAstartPos;
          UAnumRows_for_Tmap.put(Tmap, new Integer(UAnumRows));

          log("++++++++++++++++++++++++++++++++++ Tmap=" + Tmap + " +++++++++++++++++++++++++++++++++++++++");

          RInfo.dumpUnionArray();

        }  // Tmap loop

/*----------------------------------- enditerate over Tmaps of "this CSR" --------------------------------------------*/

        int csr_size = RInfo.RRrLArray.size();
        // The next CSR of this MCSR starts from this CSR's total row count, so CSRs combine as a
        // cross product. With 2 rows here and a next CSR whose single pair matches 3 RR rows, that
        // CSR writes 6 rows.
        rowBlock_size_atEndOfLastCSR = csr_size;
        log("BEFORE EXITING CSR: rowBlock_size_atEndOfLastCSR: " + rowBlock_size_atEndOfLastCSR);

      }   // all CSRs of this MCSR

      int UArowsCount = curr_MCSR.getUArowsCount();
      log("max_UArowCount: " + UArowsCount);

      int UAnumTrueRows = 0;
      long time_delta_buildSQL_for_UArow_of_MCSR = 0;
      long time_delta_filter2vCond = 0;
      long time_delta_filterScalarCond = 0;
      long time_delta_buildSQL_for_UArow_of_MCSR_total = 0;

      elapsedTimeInfoHandler.startLoopElapsedTime("UArowNum_loop");

      for (int UArowNum = 0; UArowNum < UArowsCount; UArowNum++)
      {

        elapsedTimeInfoHandler.startIterationElapsedTime("UArowNum=" + UArowNum);

        long startTime = System.currentTimeMillis();

        boolean to_be_included_UArow = buildSQL_for_UArow_of_MCSR(curr_MCSR, UArowNum, natVarOptInfo, CLOBVarPlusMCSRAlias_Set_for_BGP);

        long endTime = System.currentTimeMillis();

        long time_delta = endTime - startTime;

        String key =  String.format("%s+%d", curr_MCSR.getMCSRAlias(), UArowNum); 

        log("MCSR+UArowNum=" + key + " --> time_delta_buildSQL_for_UArow_of_MCSR=" + time_delta);

        time_delta_buildSQL_for_UArow_of_MCSR_total += time_delta;

        time_delta_for_buildSQL_for_UArow_of_MCSR_for_mcsr_plus_UArowNum.put(
          key, new Long(time_delta));

        if (to_be_included_UArow) {
          UAnumTrueRows = UAnumTrueRows + 1;
          curr_MCSR.setLastValidUArowNum(UArowNum);
        } else {
          log("No subquery generated for UArowNum=" + UArowNum);
          curr_MCSR.setLastInvalidUArowNum(UArowNum);
        }  

        elapsedTimeInfoHandler.finishIterationElapsedTime();
      }  // UArow loop

      elapsedTimeInfoHandler.finishLoopElapsedTime();

      // An MCSR with no usable UArow produces no subquery. Its key maps to null and its id
      // switches the whole BGP to the NoRows query. The null entry is never read, because
      // subqueries are emitted only while NoRows_MCSRid_list is empty.
      if (UAnumTrueRows == 0) {
        NoRows_MCSRid_list.add(new Integer(curr_MCSR.getMCSRid()));
        log("added MCSR to NoRows_MCSRid_list: " + NoRows_MCSRid_list);
        UArowNatSelectInfoArray_for_MCSRKey.put(curr_MCSR.getMCSRKey(), null);
      } else {
        // The local state is reset only after an MCSR that produced rows.
        natVarOptInfo.resetLocalStructure();

        // Appending ") <MCSR alias>" after the last valid UArow closes the MCSR's parenthesised
        // subquery.
        UArowNatSelectInfo last_uarowNatSelectInfo = 
          ((List<UArowNatSelectInfo>) curr_MCSR.getUArowNatSelectInfoArray()).get(curr_MCSR.getLastValidUArowNum());

        /* close the MCSR subquery after its last valid UArow */
        last_uarowNatSelectInfo.sqlSubq += "\n) " + curr_MCSR.getMCSRAlias();

        UArowNatSelectInfoArray_for_MCSRKey.put(curr_MCSR.getMCSRKey(), curr_MCSR.getUArowNatSelectInfoArray());
      }

      elapsedTimeInfoHandler.finishIterationElapsedTime();
    
    }   // MCSR processing loop 

    elapsedTimeInfoHandler.finishLoopElapsedTime();


    // A BGP with no triple-pattern groups returns a single row from SYS.DUAL, plus the BGP$ id
    // column when topDownOpt is set. Such a BGP under a non-constant graph throws instead.
    if (TpatSet_for_TpatCSRGroup.size() == 0) {

      log("EMPTY TpatSet_for_TpatCSRGroup: bgp_graph=" + bgp_graph + " graphVar=" + graphVar);

      if (bgp_graph != null && (is_bgp_graph_const == false)) {
        throw new RDFException("EXCEPTION: we should not reach here => special case: EMPTY-BGP-with-GRAPH-clause");
      }

      String bgpIdCol = "";
      if (ctx.topDownOpt)
        bgpIdCol = ", 1 AS BGP$" + getId();
      String retVal = "SELECT null" + bgpIdCol + " FROM SYS.DUAL";

      return retVal;
    }

    StringBuffer ps_selectClause_This_BGP = new StringBuffer();
    StringBuffer outer_where_clause_tmp   = new StringBuffer();

    StringBuffer cnf_inner_outer_select_clause_tmp      = new StringBuffer();
    StringBuffer no_clob_select_clause_tmp     = new StringBuffer();

    String funcDeclStr = "";
    String no_clob_from_select_clause_b4Flag = "SELECT ";
    // When bit 0x2000 is clear, a NO_MERGE hint is added to the outer SELECT.
    if ((ctx.R2RFlags & 0x2000L) == 0L)
      no_clob_from_select_clause_b4Flag = no_clob_from_select_clause_b4Flag + " /*+ NO_MERGE */ ";

    String where_clause_b4Flag = "WHERE ";
    String no_clob_inner_select_clause_b4Flag = "SELECT /*+ NO_MERGE(T) */ ";

    StringBuffer no_clob_unionSelect_clause_selectList_tmp  = new StringBuffer("");
    StringBuffer no_clob_select_clauseList_inner_from_tmp_tmp = new StringBuffer("");

    String clobCastToClobStr = "$SRT";
    int clobNumIsProjected = 0;

    int varsWithVarInfoIdx = 0;
    int cnf_mode = 1;

    log("==>[NEW_CODE]");

    /* vars whose native columns are needed by the outer-level conditions */
    Set<String> varsNeededInOuterCond = new HashSet<String>();

    for (String var1 : occPosSet_for_CSRAlias_for_var.keySet())
    {
      log("multiocc outer join cond processing: var=" + var1);

      // SKIP DUMMY vars
      if (dummyTBList.size() > 0 && (var1.equals("dummyS") || var1.equals("dummyP") || var1.equals("dummyO")))
        continue;

      Set<String> MCSRAliasSet = get_MCSRAliasSet_for_CSRAliasSet(occPosSet_for_CSRAlias_for_var.get(var1).keySet());

      String srtAlias     = var1 + clobCastToClobStr;
      String chosen_expr = "";

      log("var=" + var1 + " : outer_where_clause_tmp:" + outer_where_clause_tmp + "***");

      // A var tracked by natVarOptInfo that occurs in more than one MCSR takes both its projected
      // expression and its join condition from natVarOptInfo. All other vars are equated through
      // their term column below.
      if (natVarOptInfo.containsVar(var1) && MCSRAliasSet.size() > 1)
      {
        log("var=" + var1 + ": multiocc outer join cond required because it occurs in more than one MCSR: " + MCSRAliasSet);

        COptNatCondition optNatCond = natVarOptInfo.get_optOutNatCond_ForVar(var1, MCSRAliasSet);

        chosen_expr = optNatCond.notOptChosenExpr;

        outer_where_clause_tmp.append(optNatCond.optNatCondition);

        log("optNatCondition=" + optNatCond.toString() + "***");

        // A geometry var used by an outer condition needs its native columns projected out of the
        // MCSR subqueries; see the check before NATSELLIST is built.
        if (optNatCond.optNatCondition.length() > 0 && 
            Geometry_VarSRID.containsKey(var1)) {

          log("This geometry var is needed in the outer condition");
          varsNeededInOuterCond.add(var1);
        }
      }
      else
      {
        /* equate the var across all MCSRs it occurs in */
        String notOptExpr = "";
        boolean is_first_mcsrAlias = true;

        for (String MCSRAlias : MCSRAliasSet)
        {
          if (is_first_mcsrAlias)
          {
            chosen_expr = MCSRAlias + "." + var1;
            is_first_mcsrAlias = false;
            continue;
          }

          notOptExpr += " AND " + chosen_expr + "=" + MCSRAlias + "." + var1;
        }

        outer_where_clause_tmp.append(notOptExpr);

        log("notOptExpr=" + notOptExpr.toString());
      }

      // Once any MCSR has no rows, the gathered conditions are dropped and every value becomes
      // NULL. This runs for each var and the later filters are skipped, so the final WHERE holds
      // only the EXISTS term.
      if (NoRows_MCSRid_list.size() > 0) {
        outer_where_clause_tmp.setLength(0);
        chosen_expr = "NULL";
      }

      varsWithVarInfoIdx = varsWithVarInfoIdx + 1;

      if (cnf_mode == 1) {
        String vFuncPkgPfx = "sdo_rdf.";

        // Bit 0x400 selects the orardf$ functions and puts their declarations in front of the
        // SELECT. Otherwise bit 0x800 builds the expressions with the local vname()/vtype()/...
        // helpers, and with neither bit sdo_rdf is used. If both bits are set, 0x400 wins.
        if ((ctx.R2RFlags & 0x400L) > 0L) {
          vFuncPkgPfx = "orardf$";
          funcDeclStr = FUNC_DECL + "\n";
        } else if ((ctx.R2RFlags & 0x800L) > 0L) { 
          vFuncPkgPfx = null;
        }

        String valueNameExpr;
        String valueTypeExpr;
        String vnamePrefixExpr;
        String vnameSuffixExpr;
        String literalTypeExpr;
        String languageTypeExpr;

        if (NoRows_MCSRid_list.size() > 0) {

          valueNameExpr = "NULL";
          valueTypeExpr = "NULL";
          vnamePrefixExpr = "NULL";
          vnameSuffixExpr = "NULL";
          literalTypeExpr = "NULL";
          languageTypeExpr = "NULL";
        } else if (vFuncPkgPfx != null) {

          valueNameExpr = vFuncPkgPfx + "vname(" + chosen_expr + ")";
          valueTypeExpr = vFuncPkgPfx + "vtype(" + chosen_expr + ")";
          vnamePrefixExpr = vFuncPkgPfx + "vnpfx(" + chosen_expr + ")";
          vnameSuffixExpr = vFuncPkgPfx + "vnsfx(" + chosen_expr + ")";
          literalTypeExpr = vFuncPkgPfx + "ltype(" + chosen_expr + ")";
          languageTypeExpr = vFuncPkgPfx + "latag(" + chosen_expr + ")";

        } else {

          valueNameExpr = vname(chosen_expr);
          valueTypeExpr = vtype(chosen_expr);
          vnamePrefixExpr = vnpfx(chosen_expr);
          vnameSuffixExpr = vnsfx(chosen_expr);
          literalTypeExpr = ltype(chosen_expr);
          languageTypeExpr = latag(chosen_expr);
        }

        log ("chosen_expr=" + chosen_expr);

        String value_long_expr = "NULL";

        if (!chosen_expr.equals("NULL")) {
          // Here chosen_expr has the form alias.column, and the text before the first dot is the
          // MCSR alias. If var+alias was recorded as a CLOB occurrence, RDFCLOB reads
          // alias.var$RDFCLOB (var x in M1 gives M1.x$RDFCLOB); otherwise it is TO_CLOB(NULL).
          String outerPkPfx = chosen_expr.substring(0, chosen_expr.indexOf("."));
          String opc       = var1 + "+" + outerPkPfx;
          if (CLOBVarPlusMCSRAlias_Set_for_BGP.contains(opc)) {
            String clobCol = opc.substring(0, opc.indexOf("+"));
            clobCol += "$" + "RDFCLOB";
            value_long_expr = outerPkPfx + "." + clobCol;
          }
        }

        log("running_in_cnf_mode=" + running_in_cnf_mode);

        if (running_in_cnf_mode)
          no_clob_select_clause_tmp.append("-- CNF mode ON \n");

        // Each var projects nine columns: VID (always NULL), TERM, value name, type, prefix,
        // suffix, literal type, language and CLOB. The first var is preceded by "SELECT " plus the
        // optional hint, and each later var by ", ".
        no_clob_select_clause_tmp.append(no_clob_from_select_clause_b4Flag + "\n" +
            "CAST(NULL AS NUMBER)" + " AS " + var1 + "$" + "RDFVID, " + 
            chosen_expr + " AS " + var1 + "$" + "RDFTERM, " + 
            valueNameExpr   + " AS " + var1                + ", " +
            valueTypeExpr   + " AS " + var1 + "$" + "RDFVTYP, " + 
            vnamePrefixExpr   + " AS " + var1 + "$" + "_PREFIX, " + 
            vnameSuffixExpr   + " AS " + var1 + "$" + "_SUFFIX, " + 
            literalTypeExpr + " AS " + var1 + "$" + "RDFLTYP, " + 
            languageTypeExpr + " AS " + var1 + "$" + "RDFLANG, " +
            "TO_CLOB(" + value_long_expr + ")" + " AS " + var1 + "$" + "RDFCLOB");
        no_clob_from_select_clause_b4Flag = ", ";

      } else {

        log("running_in_cnf_mode=" + running_in_cnf_mode);

        if (running_in_cnf_mode)
          cnf_inner_outer_select_clause_tmp.append("-- CNF mode ON \n");

        cnf_inner_outer_select_clause_tmp.append(no_clob_from_select_clause_b4Flag + "sem_apis.sdo_rdf_term(" + chosen_expr + ") AS " + srtAlias);
        no_clob_from_select_clause_b4Flag = ", ";
        cnf_inner_outer_select_clause_tmp.append(no_clob_from_select_clause_b4Flag + chosen_expr + " AS " + var1 + "$RDFTERM");

        no_clob_select_clauseList_inner_from_tmp_tmp.append("\n" + no_clob_inner_select_clause_b4Flag +
            "CAST(NULL AS NUMBER) AS " + var1 + "$RDFVID, T." + var1 + "$RDFTERM, T." + srtAlias +
            ".value_name AS " + var1 + ", (CASE when T." + srtAlias +
            ".value_type IS NULL then NULL when T." + srtAlias +
            ".value_type IN ('UR','URI') then 'URI' when T." + srtAlias +
            ".value_type IN ('BN','BLN') then 'BLN' else 'LIT' END) AS " + var1 + "$RDFVTYP, T." + srtAlias +
            ".vname_prefix AS " + var1 + "$_PREFIX, T." + srtAlias + ".vname_suffix AS " + var1 + "$_SUFFIX, T." + srtAlias +
            ".literal_type AS " + var1 + "$RDFLTYP, T." + srtAlias + ".language_type AS " + var1 + "$RDFLANG, T." + srtAlias +
            ".long_value AS " + var1 + "$RDFCLOB");
        no_clob_inner_select_clause_b4Flag = ", ";
      }
    }
/*-- iterate over vars done --*/

    log("2: outer_where_clause_tmp:" + outer_where_clause_tmp + "***");

    if (NoRows_MCSRid_list.size() > 0) {  
      log("NoRows_MCSRid_list =" + NoRows_MCSRid_list + " : SKIP filter2vdco_condExpr generation");
    } else {
      String filter2vdco_condExpr = genFilter2vCond_outer(natVarOptInfo);

      outer_where_clause_tmp.append(filter2vdco_condExpr);

      log("after 2vdco: outer_where_clause_tmp :" + outer_where_clause_tmp.toString());
    }

    if (NoRows_MCSRid_list.size() > 0) { 
      log("SKIP processing of GEOMETRY filters at OUTER level: NoRows_MCSRid_list=" + NoRows_MCSRid_list);
    } else {

      log("going to process GEOMETRY filters at OUTER level");

      String condExpr_geometry_filter = "";

      for (RelExpr relExpr : RelExprFilterList_for_BGP)
      {
        log("checking relExpr for GEOMETRY filter NOT processed in TPAT or UAROW level: " + relExpr.toString()); 

        /* 2 = GEOMETRY filter */
        if (relExpr.RelExprFlags != 2L)
        {
          log("buildSQL_for_TpatCSRgroup_Tmap: skipping non-GEOMETRY filter at OUTER level");
          continue;
        }

        // A filter already handled at a lower level is not repeated. Marking it OUTER_LEVEL below
        // keeps later passes from applying it again.
        if (relExpr.procAtLevel != null) 
        {
          log("buildSQL_for_TpatCSRgroup_Tmap: skipping filter at OUTER level b/c it has already been processed at level: " +
              relExpr.procAtLevel);
          continue;
        }

        log("going to process GEOMETRY filters at OUTER level");

        // The filter's vars are recorded before the condition is generated, so their native
        // columns get projected from the subqueries.
        varsNeededInOuterCond.addAll(relExpr.filterExprTree.getVars());

        log("varsNeededInOuterCond_geo: " + varsNeededInOuterCond);

        String condExpr_geo = genFilter_v3(null, "OUTER_LEVEL", null, -1, null, null,
                natVarOptInfo, relExpr, varsNeededInOuterCond, null, null);

        log("condExpr_geo :" + condExpr_geo);

        // " AND 1=0 " replaces all geometry conditions gathered so far and ends the scan, since
        // the BGP then returns no rows.
        if (condExpr_geo.equals(" AND 1=0 ")) {
          condExpr_geometry_filter = " AND 1=0 ";
          break;
        } else if (condExpr_geo.equals("")) {
          log("ERROR: It MUST be handled in outer condition -- check the code"); 
        } else {
          relExpr.procAtLevel = "OUTER_LEVEL";
          log("processed this filter at OUTER level: relExpr.procAtLevel=" + relExpr.procAtLevel);
          condExpr_geometry_filter += " AND " + condExpr_geo;
        }
      }

      log("finally, OUTER level: condExpr_geometry_filter: " + condExpr_geometry_filter);

      outer_where_clause_tmp.append(condExpr_geometry_filter);
    }

    log("[COND] " + outer_where_clause_tmp.toString());

    log("UArowNatSelectInfoArray_for_MCSRKey.size()=" + UArowNatSelectInfoArray_for_MCSRKey.size());

    // The first MCSR subquery is preceded by a space and later ones by a comma. This gives a
    // comma-separated FROM list that is joined by the outer WHERE.
    String BC = " ";

    for (String MCSRKey : UArowNatSelectInfoArray_for_MCSRKey.keySet())
    {
      MCSR curr_MCSR = MCSR_for_MCSRkey.get(MCSRKey);
      int curr_MCSR_Id = curr_MCSR.getMCSRid();
      int csr_count_thisMCSR = curr_MCSR.getCSRKeyList().size();

      log("processing MCSRid=" + curr_MCSR_Id + " MCSRkey [CSRKey_count=" + csr_count_thisMCSR + "]: " + MCSRKey);

      if (NoRows_MCSRid_list.size() == 0)
      {
        sqlArray.add("\n-- BEGIN MCSRid=" + curr_MCSR_Id + " MCSRkey [CSRKey_count=" + csr_count_thisMCSR + "]=" + MCSRKey + "\n" + BC + "(");
        BC = ",";

        List<UArowNatSelectInfo> uArowNatSelectInfoArray = UArowNatSelectInfoArray_for_MCSRKey.get(MCSRKey);

        log("[HERE] UArowNatSelectInfoArray=" + uArowNatSelectInfoArray);

        for (int atmp = 0; atmp < uArowNatSelectInfoArray.size(); atmp++)
        {
          UArowNatSelectInfo uarowNatSelectInfo = uArowNatSelectInfoArray.get(atmp);
          String SQLSUBQ = uarowNatSelectInfo.sqlSubq;
          int selListEndpos = uarowNatSelectInfo.selListEndpos;

          log("SQLSUBQ=" + SQLSUBQ);

          // A negative selListEndpos means there is no insertion point. Otherwise the native
          // columns are spliced into the subquery's select list at that character offset.
          if (selListEndpos < 0)
          { 
            /* no native columns to splice into the select list */
            sqlArray.add(SQLSUBQ);
            continue;
          }

          String SQL_STR1  = SQLSUBQ.substring(0, uarowNatSelectInfo.selListEndpos.intValue());
          String SQL_STR2  = SQLSUBQ.substring(uarowNatSelectInfo.selListEndpos.intValue(), SQLSUBQ.length());

          log("BEG_SQLSUBQ=" + SQL_STR1);
          log("END_SQLSUBQ=" + SQL_STR2);

          String NATSELLIST = "";

          for (String natVar : uarowNatSelectInfo.colList_for_var.keySet())
          {
            log("var=" + natVar + ": checking if native-cols need to be projected");

            // Native columns are left out for a var that occurs under one CSR alias only and is
            // needed neither by a two-var filter nor by an outer condition.
            if (occPosSet_for_CSRAlias_for_var.get(natVar).keySet().size() == 1 && 
                !VarSet_filter2vCond_outer.contains(natVar) && !varsNeededInOuterCond.contains(natVar))
            {
              log("--> var=" + natVar + ": not projecting native-cols b/c it appears in 1 CSR and not needed in two-var filter");
              continue;
            }

            List<String> colList = uarowNatSelectInfo.colList_for_var.get(natVar);
            NATSELLIST += natVarOptInfo.get_natVarListStr_ForVar(natVar, curr_MCSR.getMCSRAlias(), colList, varsNeededInOuterCond);

            log("NATSELLIST=" + NATSELLIST);
          }

          String SQLSTR = SQL_STR1 + NATSELLIST + SQL_STR2;
          
          log("SQL_STR=" + SQLSTR);

          sqlArray.add(SQLSTR);
        }

        sqlArray.add("\n-- END MCSRkey=" + MCSRKey);

        log("SQLARRAY_TMP=");
        for (int atmp = 0; atmp < sqlArray.size(); atmp++) log(sqlArray.get(atmp));

      } else {

        if (!NoRows_MCSRid_list.contains(curr_MCSR_Id)) {

          String commentStr1 = "\n-- Skipped subquery: MCSRid=" + curr_MCSR_Id + " MCSRkey=" + MCSRKey;
          sqlArray.add(commentStr1);
        } else {
          String commentStr1 = "\n-- NoRows: MCSRid=" + curr_MCSR_Id + " MCSRkey=" + MCSRKey;
          sqlArray.add(commentStr1);
        }
      }

    }

    // The NoRows query becomes the only inline view; each MCSR then contributes just a SQL
    // comment.
    if (NoRows_MCSRid_list.size() > 0) {
      String NoRows_str = "\n (" + NoRows_sql_str_BGP + "\n ) ";
      sqlArray.add(NoRows_str);
    }

    log("no_clob_outer_select_clause_tmp :" + no_clob_select_clause_tmp.toString());
    log ("outer_where_clause_tmp :" + outer_where_clause_tmp.toString());

    // With no projected var, a NULL column keeps the select list non-empty.
    if (occPosSet_for_CSRAlias_for_var.size() == 0 || varsWithVarInfoIdx == 0) {

      log("EMPTY variable-list");

      if (cnf_mode == 1) {
        no_clob_select_clause_tmp.append(no_clob_from_select_clause_b4Flag + "NULL");
      } else {
        no_clob_select_clauseList_inner_from_tmp_tmp.append("\n" + no_clob_inner_select_clause_b4Flag + "NULL");
        cnf_inner_outer_select_clause_tmp.append(no_clob_from_select_clause_b4Flag + "NULL");
      }
    }

    if (cnf_mode == 1)
      ps_selectClause_This_BGP.append(funcDeclStr + no_clob_select_clause_tmp.toString());
    else {
      ps_selectClause_This_BGP.append(no_clob_select_clauseList_inner_from_tmp_tmp + " FROM (\n");
      ps_selectClause_This_BGP.append(cnf_inner_outer_select_clause_tmp.toString());
    } 

    // The BGP$<id> marker column follows the var columns.
    if (ctx.topDownOpt)
      ps_selectClause_This_BGP.append(", 1 AS BGP$" + getId());

    ps_selectClause_This_BGP.append("\n  FROM ");

    for (int j = 0; j < sqlArray.size(); j++)
      ps_selectClause_This_BGP.append(sqlArray.get(j));

    log("3: outer_where_clause_tmp:" + outer_where_clause_tmp + "***");

    outer_where_clause_tmp.append(" AND EXISTS(" + rr_tab_dummy_query + ")");
    log("4: outer_where_clause_tmp:" + outer_where_clause_tmp + "***");

    // Every fragment appended to outer_where_clause_tmp starts with " AND ", and the EXISTS term
    // above ensures there is at least one. So dropping the first five characters leaves a valid
    // condition list, and a fragment without that prefix would lose its first word here.
    ps_selectClause_This_BGP.append("\nWHERE " + 
        outer_where_clause_tmp.substring(" AND ".length()));

    if (cnf_mode != 1) {
      ps_selectClause_This_BGP.append("\n) T");
    }

    log("\n \n FINAL tmp SQL String is [length=" + ps_selectClause_This_BGP.toString().length() + "]: \n");

    log(ps_selectClause_This_BGP.toString());

    return ps_selectClause_This_BGP.toString();
  }

}
