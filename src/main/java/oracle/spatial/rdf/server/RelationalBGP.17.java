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

public class RelationalBGP implements SPARQLBGP {
  private BasicGraphPattern bgp;

  private SQLGenContext ctx = null;
  private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow; // row info for each matching RR table rowid
  private HashMap<String, Set<String>> RRrowSet_for_BGPconst; // set of RR rows matching each constant, keyed by position+term
  private HashMap<String, Set<String>> RRrowSet_for_TriplePattern; // set of RR rows that match each TP of BGP
  private HashMap<String, List<String>> OccPosList_for_Var; // list of occurrence-positions of each var
  private HashMap<String, Set<String>> TmapSet_for_svar;
  private HashMap<String, Set<String>> PredConstSet_for_pvar; // constant sets keyed by subject-var+"+"+predicate-var

  private List<String> RRrowList_All; // all RR table rows
  private Map<String, String> mcc_for_var; // Key: variable-name, Value: "subject", "predicate", "object" or "graph"

  private List<TriplesBlock> dummyTBList;
  private String cond_strict_default_graph = "";
  private String rr_tab_qname;
  private ASTTripleAtom activeGraph = null;
  private String graphVar = null;

  // Computes, for each triple pattern, the set of RR table rows that can match it,
  // then handles the variables that occur more than once.
  private void findMatchingRRrowSets_for_TriplePatterns(int processId) throws SQLException, RDFException {
    Map<String, Set<predVarMapping>> varMappings = new HashMap<String, Set<predVarMapping>>();

    List<TriplesBlock> tbList = bgp.TBList;
    // dummyTBList replaces bgp.TBList only when bgp.TBList is empty. If both hold patterns, the
    // mismatch is logged and bgp.TBList is kept.
    if (dummyTBList.size() > 0) {
      if (bgp.TBList.size() != 0) {
        log("EXCEPTION: [expected size=0 b/c dummyTBList.size()=" + dummyTBList.size() + "] bgp.TBList.size()="
            + bgp.TBList.size() + " : " + bgp.TBList);
      } else
        tbList = dummyTBList;
      log("findMatchingRRrowSets_for_TriplePatterns => TBList being used: " + tbList);
    }

    Set<String> graph_RRrowSet = null;
    // if there is an active named graph and that graph is a constant, grab the set
    if (activeGraph != null && graphVar == null) {
      // Constant keys in RRrowSet_for_BGPconst are position + "+" + term, and a graph term is the
      // name in angle brackets. Graph name g gives key "graph+<g>".
      String graphName = "<" + activeGraph.name + ">";
      graph_RRrowSet = RRrowSet_for_BGPconst.get("graph" + "+" + graphName);
      log("---->RRrowSet for graph=graph" + "+" + graphName + ": " + graph_RRrowSet);
      // The graph name is recorded with kind "graph". Later subject or object uses of the same
      // name cannot override it.
      putMcc_for_var(activeGraph.name, "graph");
    }

    for (TriplesBlock tb : tbList) {
      Set<String> sub_RRrowSet = null;
      Set<String> pred_RRrowSet = null;
      Set<String> obj_RRrowSet = null;
      TriplesBlock.Element subElem = tb.getSubject();
      TriplesBlock.Element predElem = tb.getPredicate();
      TriplesBlock.Element objElem = tb.getObject();

      putMcc_for_var(subElem.getName(), "subject");
      putMcc_for_var(predElem.getName(), "predicate");
      putMcc_for_var(objElem.getName(), "object");

      String key_for_tp = constructKey_for_TriplePattern(subElem, predElem, objElem);

      // processing subElem =================================================
      if (subElem.isVariable() == false) {
        String term = findTerm_for_Element(subElem, "subject", false);
        sub_RRrowSet = RRrowSet_for_BGPconst.get("subject" + "+" + term);
        log("---->RRrowSet for sub=subject" + "+" + term + ": " + sub_RRrowSet);
      } else {
        String var = subElem.getName();
        // Occurrence entries have the form var+position:tpKey. dumpMatchabilityStructures reads
        // back the text after the first ':' as the triple-pattern key.
        String how_to_use = var + "+" + "subject" + ":" + key_for_tp;
        List<String> occPosList = OccPosList_for_Var.get(var);
        if (occPosList == null) {
          occPosList = new ArrayList<String>();
          OccPosList_for_Var.put(var, occPosList);
        }
        log("adding subject OccPosInfo for var=" + var + " : " + how_to_use);
        occPosList.add(how_to_use);
      }

      // processing predElem ==================================================
      if (predElem.isVariable() == false) {
        String term = findTerm_for_Element(predElem, "predicate", false);
        pred_RRrowSet = RRrowSet_for_BGPconst.get("predicate" + "+" + term);
        log("---->RRrowSet for pred=predicate" + "+" + term + ": " + pred_RRrowSet);
      } else {
        String var = predElem.getName();
        String how_to_use = var + "+" + "predicate" + ":" + key_for_tp;
        List<String> occPosList = OccPosList_for_Var.get(var);
        if (occPosList == null) {
          occPosList = new ArrayList<String>();
          OccPosList_for_Var.put(var, occPosList);
        }
        log("adding predicate OccPosInfo for var=" + var + " : " + how_to_use);
        occPosList.add(how_to_use);
      }

      // processing objElem ==================================================
      if (objElem.isVariable() == false) {
        String term = findTerm_for_Element(objElem, "object", false);
        obj_RRrowSet = RRrowSet_for_BGPconst.get("object" + "+" + term);
        log("---->RRrowSet for obj=object" + "+" + term + ": " + obj_RRrowSet);
      } else {
        String var = objElem.getName();
        String how_to_use = var + "+" + "object" + ":" + key_for_tp;
        List<String> occPosList = OccPosList_for_Var.get(var);
        if (occPosList == null) {
          occPosList = new ArrayList<String>();
          OccPosList_for_Var.put(var, occPosList);
        }
        log("adding object OccPosInfo for var=" + var + " : " + how_to_use);
        occPosList.add(how_to_use);
      }

      // Row sets, Tmap sets and predicate constant sets are built only for processId 1. Any other
      // id records occurrences and kinds only, and every pattern then takes the all-rows default
      // below.
      if (processId == 1) {
        boolean do_case__rr_tab_all_rows = false;

        // && binds tighter than ||. So this branch runs when any position is a constant, and also
        // when the graph is a constant even if all three positions are variables.
        if (!subElem.isVariable() || !predElem.isVariable() || !objElem.isVariable() || activeGraph != null
            && graphVar == null) {
          Set<String> tp_RRrowSet = new HashSet<String>();
          // The set is stored before it is filled. The later steps change this same object, so the
          // map ends up with the final rows.
          RRrowSet_for_TriplePattern.put(key_for_tp, tp_RRrowSet);
          // The first contributing set is copied with addAll, and later ones are intersected with
          // retainAll. Starting with retainAll on the empty set would always leave it empty.
          // Example: graph {r1,r2,r3}, predicate {r2,r3,r4} and subject {r3,r5} give {r3}.
          boolean init_flag = false;

          // apply named graph if graph is a constant
          if (activeGraph != null && graphVar == null) {
            tp_RRrowSet.addAll(graph_RRrowSet);
            init_flag = true;
          }
          log("====>[after using graph_RRrowSet] RRrowSet for tp_key=" + key_for_tp + " is: " + tp_RRrowSet);

          // intersect with the row sets of the constant positions
          if (!predElem.isVariable()) {
            if (init_flag) {
              tp_RRrowSet.retainAll(pred_RRrowSet);
            } else {
              tp_RRrowSet.addAll(pred_RRrowSet);
              init_flag = true;
            }
          }
          log("====>[after using pred_RRrowSet] RRrowSet for tp_key=" + key_for_tp + " is: " + tp_RRrowSet);

          if (!subElem.isVariable()) {
            if (init_flag) {
              tp_RRrowSet.retainAll(sub_RRrowSet);
            } else {
              tp_RRrowSet.addAll(sub_RRrowSet);
              init_flag = true;
            }
          }
          log("====>[after using  sub_RRrowSet] RRrowSet for tp_key=" + key_for_tp + " is: " + tp_RRrowSet);

          if (!objElem.isVariable()) {
            if (init_flag) {
              tp_RRrowSet.retainAll(obj_RRrowSet);
            } else {
              tp_RRrowSet.addAll(obj_RRrowSet);
              init_flag = true;
            }
          }
          log("====>[after using  obj_RRrowSet] RRrowSet for tp_key=" + key_for_tp + " is: " + tp_RRrowSet);

          if (subElem.isVariable()) {
            Set<String> tmapSet = new HashSet<String>();
            Set<predVarMapping> predVarMappingSet = new HashSet<predVarMapping>();
            for (String rowid : tp_RRrowSet) {
              log("rowid for this subElem variable: " + rowid);
              // Every rowid in the pattern's set must have an entry in RRrowInfo_for_MatchingRow.
              // This check only logs; the next line then throws NullPointerException.
              if (RRrowInfo_for_MatchingRow.get(rowid) == null) {
                log("going to crash b/c rowid DOES NOT EXIST in RRrowInfo_for_MatchingRow: " + RRrowInfo_for_MatchingRow);
              }
              tmapSet.add(RRrowInfo_for_MatchingRow.get(rowid).Tmap);
              predVarMappingSet.add(new predVarMapping(rowid, RRrowInfo_for_MatchingRow.get(rowid).Tmap));
            }
            Set<String> tmapSet_for_this_svar = TmapSet_for_svar.get(subElem.getName());
            // Over the patterns where this variable is the subject, its Tmap set becomes the
            // intersection of their rows' Tmaps. retainAll changes the stored set in place.
            if (tmapSet_for_this_svar == null) { // first time for this var
              tmapSet_for_this_svar = new HashSet<String>();
              tmapSet_for_this_svar.addAll(tmapSet);
            } else
              tmapSet_for_this_svar.retainAll(tmapSet);

            // keep only the mappings whose Tmap is still in the Tmap set of this variable
            Set<predVarMapping> pvs = varMappings.get(subElem.getName());
            if (pvs == null) {
              pvs = new HashSet<predVarMapping>();
              pvs.addAll(predVarMappingSet);
            } else {
              // This pattern's mappings are added before filtering. A new mapping is therefore
              // kept only if its predName is still in the intersected Tmap set.
              pvs.addAll(predVarMappingSet);
              Set<predVarMapping> tmp = new HashSet<predVarMapping>();
              tmp.addAll(pvs);
              for (predVarMapping t : tmp) {
                String predName = t.predName;
                String subjVarName = t.subjVarName;
                if (tmapSet_for_this_svar.contains(predName) == false) {
                  pvs.remove(t);
                }
              }
            }

            varMappings.put(subElem.getName(), pvs);
            TmapSet_for_svar.put(subElem.getName(), tmapSet_for_this_svar);
          }

          if (predElem.isVariable()) {
            Set<String> ConstSet_for_this_pvar = new HashSet<String>();
            for (String rowid : tp_RRrowSet) {
              ConstSet_for_this_pvar.add(RRrowInfo_for_MatchingRow.get(rowid).pExpr);
            }
            // The key is subject name + "+" + predicate-variable name. The same predicate variable
            // under different subjects keeps separate constant sets. Example: pExpr sets {p1,p2}
            // then {p2,p3} under one key leave {p2}.
            Set<String> constSet_for_this_pvar = PredConstSet_for_pvar.get(subElem.getName() + "+" + predElem.getName());
            if (constSet_for_this_pvar == null) { // first time for this var
              constSet_for_this_pvar = new HashSet<String>();
              constSet_for_this_pvar.addAll(ConstSet_for_this_pvar);
            } else
              constSet_for_this_pvar.retainAll(ConstSet_for_this_pvar);
            PredConstSet_for_pvar.put(subElem.getName() + "+" + predElem.getName(), constSet_for_this_pvar);
          }

          // check if this var is in the obj place and it is in a RefObjMap and if so, extract the paTmap
          if (objElem.isVariable()) {
            Set<String> tmapSet = new HashSet<String>();
            Set<predVarMapping> predVarMappingSet = new HashSet<predVarMapping>();

            // Only rows with a non-null paTmap count for an object variable. If none match, this
            // pattern leaves the variable's Tmap set and mappings unchanged.
            for (String rowid : tp_RRrowSet) {
              String paTmap = RRrowInfo_for_MatchingRow.get(rowid).paTmap;
              if (paTmap != null) {
                tmapSet.add(paTmap);
                predVarMappingSet.add(new predVarMapping(rowid, paTmap));
              }
            }

            Set<String> tmapSet_for_this_svar = TmapSet_for_svar.get(objElem.getName());
            // if paTmap is not null for this guy
            if (tmapSet.size() > 0 && tmapSet != null) {
              if (tmapSet_for_this_svar == null) { // first time for this var
                tmapSet_for_this_svar = new HashSet<String>();
                tmapSet_for_this_svar.addAll(tmapSet);
              } else
                tmapSet_for_this_svar.retainAll(tmapSet);
              TmapSet_for_svar.put(objElem.getName(), tmapSet_for_this_svar);
            }

            Set<predVarMapping> pvs = varMappings.get(objElem.getName());
            if (predVarMappingSet.size() > 0 && predVarMappingSet != null) {
              if (pvs == null) {
                pvs = new HashSet<predVarMapping>();
                pvs.addAll(predVarMappingSet);
              } else {
                // remove the mappings whose Tmap is not in the Tmap set of this variable
                Set<predVarMapping> tmp = new HashSet<predVarMapping>();
                // Existing mappings are filtered first, and this pattern's mappings are added
                // afterwards without filtering.
                tmp.addAll(pvs);
                for (predVarMapping t : tmp) {
                  String predName = t.predName;
                  String subjVarName = t.subjVarName;
                  if (tmapSet_for_this_svar.contains(predName) == false) {
                    pvs.remove(t);
                  }
                }
                pvs.addAll(predVarMappingSet);
              }
              varMappings.put(objElem.getName(), pvs);
            }
          }
        } else {
          // all positions are variables and no constant graph: fetch all RR table rows
          if (!do_case__rr_tab_all_rows) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
              Connection conn = ctx.conn;
              // cond_strict_default_graph is appended after "(1=1)", so it must be empty or start
              // with AND.
              String query = "SELECT rr.rowid, Tmap, tabName, qry, sqlv, subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, predTemplate, predCol, predConstant, Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, parentTmap, flags, RDFdatatype_DBColType, paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, refJoinStr FROM "
                  + rr_tab_qname + " rr where (1=1) " + cond_strict_default_graph;
              log("query_for_rr_tab_all_rows: " + query);
              pstmt = conn.prepareStatement(query);
              rs = pstmt.executeQuery();
              log("before adding all RR tab rows: " + RRrowInfo_for_MatchingRow.keySet().size() + " : \n"
                  + RRrowInfo_for_MatchingRow.keySet());
              while (rs.next()) {
                // RRrowList_All is passed as the list argument for each fetched row. The logs
                // before and after show how many rowids RRrowInfo_for_MatchingRow gained.
                processFetchedRRrow(rs, null, RRrowList_All, null, null);
              }
            } catch (Exception e) {
              // Closing here and again in finally is allowed, because JDBC close on an already
              // closed ResultSet or Statement does nothing. The caught exception is only printed
              // and is not attached to the RDFException.
              if (rs != null) {
                rs.close();
              }
              if (pstmt != null) {
                pstmt.close();
              }
              e.printStackTrace();
              throw new RDFException("[see trace file for more details] Failed while adding all RR tab rows");
            } finally {
              if (rs != null) {
                rs.close();
              }
              if (pstmt != null) {
                pstmt.close();
              }
            }
            log("AFTER  adding all RR tab rows: " + RRrowInfo_for_MatchingRow.keySet().size() + " : \n"
                + RRrowInfo_for_MatchingRow.keySet() + "\nRRrowList_All.size()=" + RRrowList_All.size()
                + " : \n" + RRrowList_All);
            do_case__rr_tab_all_rows = true;
          }
        }
      }

      // a triple pattern without its own row set can match all rows
      if (RRrowSet_for_TriplePattern.get(key_for_tp) == null) {
        Set<String> tp_RRrowSet = new HashSet<String>();
        tp_RRrowSet.addAll(RRrowList_All);
        RRrowSet_for_TriplePattern.put(key_for_tp, tp_RRrowSet);
      }

    } // end of looping over triplePatterns

    log("RRrowSet_for_TriplePattern AFTER pass 1 BEFORE pass 2: " + RRrowSet_for_TriplePattern);
    log("--------------------------------------------------");

    // handle multiple-occurrence variables
    findMatchingRRrowSets_for_MultiOccVars();
    log("**************************************************");
  }

  // records the position kind of a variable; "predicate" and "graph" take precedence over "subject",
  // any kind replaces "object"; returns true if the entry was inserted or changed
  private boolean putMcc_for_var(String var, String val) {
    // Rank: object is lowest, subject is above it, and predicate and graph are highest and replace
    // each other. Example: object then subject gives subject (true), subject then object stays
    // subject (false), predicate then graph gives graph (true).
    boolean flag = false;
    String curr_val = mcc_for_var.get(var);
    if (curr_val == null) { // first entry for this var
      mcc_for_var.put(var, val);
      flag = true; // new entry inserted in the mcc
    } else if (curr_val.equals(val))
      flag = false; // entry unchanged
    else { // val and curr_val ARE NOT the SAME
      switch (curr_val) {
        case "subject":
          if (val.equals("predicate") || val.equals("graph")) { // change curr_val to val
            mcc_for_var.put(var, val);
            flag = true;
            break;
          } else
            break;
        case "predicate": // fall thru to share logic with case graph
        case "graph":
          if (val.equals("predicate") || val.equals("graph")) {
            mcc_for_var.put(var, val);
            flag = true;
            break;
          } else
            break;
        case "object":
          mcc_for_var.put(var, val);
          flag = true;
          break; // change curr_val to val
      }
    }
    return flag;
  }

  // logs the row sets, row lists and match info of each occurrence position
  private void dumpMatchabilityStructures(List<String> OccPosList, ArrayList<List<String>> RRrowList_for_Var_List,
      ArrayList<List<String>> MatchInfo_List) {
    // Both lists need an entry for each occurrence position, and each MatchInfoList must be at
    // least as long as its RRrowList. Each match-info string must have at least two characters, or
    // substring throws.
    log("---------- dump of Matchability Structures ----------------------------");
    Set<String> RRrowSet;
    List<String> RRrowList;
    List<String> MatchInfoList;
    String v;

    for (int i = 0; i < OccPosList.size(); i++) {
      log("===============> OccPosList.get(OccPos_idx=" + i + ")=" + OccPosList.get(i));
      v = OccPosList.get(i);
      v = v.substring(v.indexOf(":") + 1, v.length());
      RRrowSet = RRrowSet_for_TriplePattern.get(v);

      RRrowList = RRrowList_for_Var_List.get(i);
      MatchInfoList = MatchInfo_List.get(i);

      log("... RRrowSet=" + RRrowSet);
      log("... RRrowList=" + RRrowList);
      log("... MatchInfoList: " + MatchInfoList);
      if (RRrowSet != null)
        log("Sizes: RRrowSet=" + RRrowSet.size());
      if (RRrowList != null) {
        log("Sizes: RRrowList=" + RRrowList.size() + " MatchInfoList=" + MatchInfoList.size());
        for (int ii = 0; ii < RRrowList.size(); ii++) {
          log("[idx=" + ii + "] RRrowid=" + RRrowList.get(ii) + " MatchInfo: " + MatchInfoList.get(ii));
        }
        // Entries starting with "MI" are listed again, then their rowids alone.
        for (int ii = 0; ii < RRrowList.size(); ii++) {
          if (MatchInfoList.get(ii).substring(0, 2).equals("MI")) {
            log("[idx=" + ii + "] RRrowid=" + RRrowList.get(ii) + " MatchInfo: " + MatchInfoList.get(ii));
          }
        }
        for (int ii = 0; ii < RRrowList.size(); ii++) {
          if (MatchInfoList.get(ii).substring(0, 2).equals("MI")) {
            log(RRrowList.get(ii));
          }
        }
      }
    }
    log("---------- END: dump of Matchability Structures ----------------------------");
  }
}
