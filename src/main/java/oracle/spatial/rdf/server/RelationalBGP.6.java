package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {

    /**
     * Holds two SQL fragments built for an optional variable. Both default to "", so callers can
     * concatenate them without null checks.
     */
    private class COptNatCondition {
        public String notOptChosenExpr = "";
        public String optNatCondition = "";

        public COptNatCondition() {}

        @Override
        public String toString() {
            return "notOptChosenExpr=" + notOptChosenExpr + "\n   optNatCondition=" + optNatCondition + "\n";
        }
    }

    private ArrayList<TFTinfo> TFTinfoGlobalList;
    /**
     * Keyed by CSR alias. Every alias found in an MCSR's alias set must be present here.
     */
    private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
    /**
     * Maps a Tmap to the subject RR rowid. This rowid is used to look up the subject ACR
     * expression for a UNION ALL row.
     */
    private HashMap<String, String> SubjRRrowid_for_Tmap;

    // Per variable name, holds the information used for native join optimization
    private class NatVarOpt_Info {
        private HashMap<String, NatVarOpt_Structure> natVarOptInfo_for_var = new HashMap<>();

        public NatVarOpt_Info() {}

        public NatVarOpt_Structure get_NatVarOpt_Structure(String var) {
            return natVarOptInfo_for_var.get(var);
        }

        public String noVa_compose_multiOccVar_joinCond_for_UArow(String var, String csrAlias, int uaRowAbsNum,
                String alias, int pos, List<List<String>> exprLists1, List<List<String>> exprLists2,
                List<String> exprList1, List<String> exprList2, SQLGenContext context)
                throws RDFException, SQLException {
            RelationalBGP.this.log("Entering: noVa_compose_multiOccVar_joinCond_for_UArow: var=" + var
                    + " UArowAbsNum=" + uaRowAbsNum + " CSRAlias=" + csrAlias);
            String optOutNatCond = "";
            // A variable without stored info yields "" rather than an error.
            if (natVarOptInfo_for_var.containsKey(var)) {
                optOutNatCond = natVarOptInfo_for_var.get(var).noVa_compose_multiOccVar_joinCond_for_UArow(csrAlias,
                        uaRowAbsNum, alias, pos, exprLists1, exprLists2, exprList1, exprList2, context);
            } else {
                RelationalBGP.this.log("natVarOptInfo_for_var does NOT contain var=" + var);
            }
            RelationalBGP.this.log("Exiting: noVa_compose_multiOccVar_joinCond_for_UArow: optOutNatCond="
                    + optOutNatCond);
            return optOutNatCond;
        }

        // Builds the join condition between the CSRs in which a variable occurs
        public String noVa_compose_multiOccVar_joinCond_for_UArow_across_CSRs(MCSR mcsr, int uaRowNum_for_MCSR,
                SQLGenContext context) throws RDFException, SQLException {
            RelationalBGP.this.log("[NatVarOpt_Info noVa_compose_multiOccVar_joinCond_for_UArow_across_CSRs]  ENTERING UArowNum_for_MCSR="
                    + uaRowNum_for_MCSR);
            StringBuffer buffer = new StringBuffer();
            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  mcsr.CSRAliasSet_for_var:"
                    + mcsr.CSRAliasSet_for_var);
            for (String var : mcsr.getMCSRvarsList()) {
                String optOutNatCond = "";
                String exprJoinCond = "";
                Set<String> csrAliasSet_for_var = mcsr.getCSRAliasSet_for_var(var);
                RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  var=" + var
                        + " CSRAliasSet:" + csrAliasSet_for_var);
                // A variable found in fewer than two CSRs needs no cross-CSR join.
                if (csrAliasSet_for_var.size() < 2) {
                    RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  JOIN not required for var:"
                            + var);
                    continue;
                }
                String[] csrAliases = csrAliasSet_for_var.toArray(new String[csrAliasSet_for_var.size()]);
                String csrAlias1 = csrAliases[0];
                RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  CSRAlias1=" + csrAlias1);
                CSRinfo csrInfo1 = RelationalBGP.this.CSRinfo_for_CSRAlias.get(csrAlias1);
                // The MCSR row number is folded onto this CSR's own row count, so CSRs with fewer
                // UNION ALL rows repeat cyclically. For example, MCSR row 5 over a CSR with 2 rows
                // gives row 1. A CSR with zero rows would make this a division by zero.
                int uaRowNum1 = uaRowNum_for_MCSR % csrInfo1.getUArowsCount();
                int firstTFTIdx = csrInfo1.getFirstTFTIdx(uaRowNum1, var);
                String sAlias1 = csrInfo1.sAliasArray.get(uaRowNum1);
                String firstOccPos = csrInfo1.getFirstOccPos(var);
                String tmap1 = csrInfo1.get_Tmap_for_UArowNum(uaRowNum1);
                String acrExpr1 = mcsr.getACRinfo_for_AliasComponentRRrowid(sAlias1, "subject",
                        RelationalBGP.this.SubjRRrowid_for_Tmap.get(tmap1)).get_ACRexpr();
                String expr1 = RelationalBGP.this.getExprFromArrays(firstOccPos, uaRowNum1, acrExpr1,
                        csrInfo1.pExprArrays, csrInfo1.oExprArrays, csrInfo1.gExprArray, null);
                for (int aliasIdx = 1; aliasIdx < csrAliases.length; aliasIdx++) {
                    String csrAlias2 = csrAliases[aliasIdx];
                    CSRinfo csrInfo2 = RelationalBGP.this.CSRinfo_for_CSRAlias.get(csrAlias2);
                    int uaRowNum2 = uaRowNum_for_MCSR % csrInfo2.getUArowsCount();
                    int firstTFTIdx1 = csrInfo2.getFirstTFTIdx(uaRowNum2, var);
                    String sAlias2 = csrInfo2.sAliasArray.get(uaRowNum2);
                    String firstOccPos1 = csrInfo2.getFirstOccPos(var);
                    RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  CSRAlias2=" + csrAlias2);
                    RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  sAlias1:" + sAlias1);
                    RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  sAlias2:" + sAlias2);
                    // A pair of subject aliases already joined is skipped, so the same predicate
                    // is not emitted twice.
                    if (mcsr.isPairOfCSRsAlreadyJoined(sAlias1, sAlias2)) {
                        RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  ... CSRs already joined!");
                        RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs] ");
                    } else {
                        if (!RelationalBGP.this.isCompatibleTFTpair(firstTFTIdx, firstTFTIdx1)) {
                            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs] The TFTs "
                                    + firstTFTIdx + " and " + firstTFTIdx1 + " are not compatible");
                            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs] RETURNING  AND 1=0 ");
                            // One incompatible pair makes the whole join unsatisfiable. The method
                            // returns at once, and the conditions already built for other
                            // variables are dropped.
                            return " AND 1=0 ";
                        }
                        String compatibility = "UNKNOWN";
                        TFTinfo tftInfo = RelationalBGP.this.TFTinfoGlobalList.get(firstTFTIdx);
                        // When both indexes match, tftInfo1 stays the same object as tftInfo, so
                        // the geometry check below compares a TFT with itself.
                        TFTinfo tftInfo1 = tftInfo;
                        if (firstTFTIdx == firstTFTIdx1) {
                            compatibility = "YES";
                        } else {
                            tftInfo1 = RelationalBGP.this.TFTinfoGlobalList.get(firstTFTIdx1);
                            // Matching string layouts (strList) allow a column-by-column
                            // comparison, with or without casting. Differing layouts fall back to
                            // comparing the full expressions.
                            if (!tftInfo.strList.equals(tftInfo1.strList)) {
                                compatibility = "NO";
                            } else {
                                compatibility = "YES_AFTER_TYPE_CASTING";
                            }
                        }
                        if (compatibility.equals("NO")) {
                            // different column layouts: compare the full expressions
                            String tmap2 = csrInfo2.get_Tmap_for_UArowNum(uaRowNum2);
                            String acrExpr2 = mcsr.getACRinfo_for_AliasComponentRRrowid(sAlias1, "subject",
                                    RelationalBGP.this.SubjRRrowid_for_Tmap.get(tmap2)).get_ACRexpr();
                            String expr2 = RelationalBGP.this.getExprFromArrays(firstOccPos1, uaRowNum2, acrExpr2,
                                    csrInfo2.pExprArrays, csrInfo2.oExprArrays, csrInfo2.gExprArray, null);
                            exprJoinCond = exprJoinCond + " AND " + expr1 + " = " + expr2;
                        } else {
                            // same column layout: compare column by column
                            String component1 = firstOccPos.split(":")[0];
                            String component2 = firstOccPos1.split(":")[0];
                            int rrRowIdx1 = Integer.valueOf(firstOccPos.split(":")[1]);
                            int rrRowIdx2 = Integer.valueOf(firstOccPos1.split(":")[1]);
                            RRTabRowInfo rrRowInfo1 = csrInfo1.getRRrowInfo(uaRowNum1, rrRowIdx1);
                            RRTabRowInfo rrRowInfo2 = csrInfo2.getRRrowInfo(uaRowNum2, rrRowIdx2);
                            List colList1 = null;
                            List colList2 = null;
                            // Slots in colLists: 0 is subject, 1 is predicate, 2 is object, 3 is
                            // graph (pogExpr), and 4 is object built from psExpr. The loop below
                            // expects a branch to have matched on each side, and expects colList2
                            // to be at least as long as colList1.
                            if (component1.equals("subject") && rrRowInfo1.sExpr != null) {
                                colList1 = rrRowInfo1.colLists.get(0);
                            } else if (component1.equals("predicate") && rrRowInfo1.pExpr != null) {
                                colList1 = rrRowInfo1.colLists.get(1);
                            } else if (component1.equals("object") && rrRowInfo1.oExpr != null) {
                                colList1 = rrRowInfo1.colLists.get(2);
                            } else if (component1.equals("object") && rrRowInfo1.psExpr != null) {
                                colList1 = rrRowInfo1.colLists.get(4);
                            } else if (component1.equals("graph") && rrRowInfo1.pogExpr != null) {
                                colList1 = rrRowInfo1.colLists.get(3);
                            }
                            if (component2.equals("subject") && rrRowInfo2.sExpr != null) {
                                colList2 = rrRowInfo2.colLists.get(0);
                            } else if (component2.equals("predicate") && rrRowInfo2.pExpr != null) {
                                colList2 = rrRowInfo2.colLists.get(1);
                            } else if (component2.equals("object") && rrRowInfo2.oExpr != null) {
                                colList2 = rrRowInfo2.colLists.get(2);
                            } else if (component2.equals("object") && rrRowInfo2.psExpr != null) {
                                colList2 = rrRowInfo2.colLists.get(4);
                            } else if (component2.equals("graph") && rrRowInfo2.pogExpr != null) {
                                colList2 = rrRowInfo2.colLists.get(3);
                            }
                            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  colList1:"
                                    + colList1);
                            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  colList2:"
                                    + colList2);
                            boolean isGeometry = false;
                            // Geometry columns are compared with sdo_equal rather than "=". Mixing
                            // a geometry variable with a non-geometry one is rejected with an
                            // exception.
                            if ("SDO_GEOMETRY".equals(tftInfo.datatype_family)
                                    || "SDO_GEOMETRY".equals(tftInfo1.datatype_family)) {
                                if (!"SDO_GEOMETRY".equals(tftInfo.datatype_family)
                                        || !"SDO_GEOMETRY".equals(tftInfo1.datatype_family)) {
                                    throw new RDFException("LH and RH vars should be both of type SDO_GEOMETRY");
                                }
                                isGeometry = true;
                                RelationalBGP.this.log("multiOcc join cond for geometry var");
                            }
                            for (int colIdx = 0; colIdx < colList1.size(); colIdx++) {
                                String col1 = (String) colList1.get(colIdx);
                                String col2 = (String) colList2.get(colIdx);
                                String colCond;
                                if (isGeometry) {
                                    colCond = new StringBuilder().append("( sdo_equal(").append(sAlias1).append(".")
                                            .append(col1).append(", ").append(sAlias2).append(".").append(col2)
                                            .append(") = 'TRUE' ").append(" )").toString();
                                } else {
                                    colCond = "(" + sAlias1 + "." + col1 + "=" + sAlias2 + "." + col2 + ")";
                                }
                                // A column compared with itself adds nothing, so that predicate is
                                // left out.
                                if (sAlias1.equals(sAlias2) && col1.equals(col2)) {
                                    RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  unnecesary expression optOutNatCond:"
                                            + colCond);
                                } else {
                                    optOutNatCond = optOutNatCond + " AND " + colCond;
                                }
                            }
                            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs]  optOutNatCond:"
                                    + optOutNatCond);
                        }
                    }
                }
                // Appended for every variable. An empty contribution leaves the buffer unchanged.
                buffer.append(optOutNatCond + exprJoinCond);
            }
            String joinCond = "";
            if (buffer.length() > 0) {
                joinCond = " AND (/**/" + buffer.toString().replaceFirst(" AND ", "") + ")";
            } else {
                RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs] Empty JOIN condition!");
            }
            RelationalBGP.this.log("[NatVarOpt_Info noVa_c...Var_join..._UArow_across_CSRs] RETURNING:" + joinCond);
            return joinCond;
        }

        public boolean containsVar(String var) {
            return natVarOptInfo_for_var.containsKey(var);
        }

        public COptNatCondition get_optOutNatCond_ForVar(String var, Set<String> set) throws RDFException, SQLException {
            COptNatCondition condition = null;
            // A condition is produced only when the variable occurs in more than one place and has
            // stored info. Otherwise null is returned, and callers must handle null.
            if (set.size() > 1 && natVarOptInfo_for_var.containsKey(var)) {
                condition = natVarOptInfo_for_var.get(var).get_optOutNatCond_ForVar(var, set);
            }
            return condition;
        }

        // Builds the native condition for a two-variable filter, e.g. ?x = ?y or ?x != ?y
        public String get_optOutNatCond_For_Filter2v(String var1, String var2, String operator) {
            RelationalBGP.this.log("==>get_optOutNatCond_For_Filter2v");
            String optOutNatCond = "";
            String prefix = "";
            if (natVarOptInfo_for_var.containsKey(var1) && natVarOptInfo_for_var.containsKey(var2)) {
                NatVarOpt_Structure structure1 = natVarOptInfo_for_var.get(var1);
                NatVarOpt_Structure structure2 = natVarOptInfo_for_var.get(var2);
                Integer tftIdx1 = new Integer(-1);
                // Only the first TFT index in the map's iteration order is used. The value -1
                // means the variable has no TFT entries.
                Iterator<Integer> tftIterator1 = structure1.natVarCountForAlias_for_TFTidx.keySet().iterator();
                if (tftIterator1.hasNext()) {
                    tftIdx1 = tftIterator1.next();
                }
                Integer tftIdx2 = new Integer(-1);
                Iterator<Integer> tftIterator2 = structure2.natVarCountForAlias_for_TFTidx.keySet().iterator();
                if (tftIterator2.hasNext()) {
                    tftIdx2 = tftIterator2.next();
                }
                // The native filter is only built when both variables share the same TFT index, so
                // their columns line up by position.
                if (tftIdx1.intValue() != -1 && tftIdx1.equals(tftIdx2)) {
                    String optExprs = "";
                    List<String> optChosenExpr = new ArrayList<>();
                    String connector = " AND ";
                    // For "!=" the per-column comparisons are OR-ed, because any differing column
                    // makes the values differ. For "=" they are AND-ed.
                    if (operator.equals("!=")) {
                        connector = "  OR ";
                    }
                    HashMap<String, Integer> natVarNo_for_Alias1 = structure1.natVarCountForAlias_for_TFTidx.get(tftIdx1);
                    Iterator<String> aliasIterator1 = natVarNo_for_Alias1.keySet().iterator();
                    // Only the first alias of each variable is used.
                    if (aliasIterator1.hasNext()) {
                        String alias = aliasIterator1.next();
                        for (int i = 0; i < natVarNo_for_Alias1.get(alias).intValue(); i++) {
                            // Native column names take the form alias.var$i. For example, alias
                            // t1, variable x and count 2 give t1.x$0 and t1.x$1.
                            optChosenExpr.add(alias + "." + var1 + "$" + i);
                        }
                        RelationalBGP.this.log("optChosenExpr: " + optChosenExpr);
                    }
                    TFTinfo tftInfo = RelationalBGP.this.TFTinfoGlobalList.get(tftIdx2);
                    int condCount = 0;
                    HashMap<String, Integer> natVarNo_for_Alias = structure2.natVarCountForAlias_for_TFTidx.get(tftIdx2);
                    RelationalBGP.this.log("natVarNo_for_Alias=" + natVarNo_for_Alias);
                    Iterator<String> aliasIterator2 = natVarNo_for_Alias.keySet().iterator();
                    if (aliasIterator2.hasNext()) {
                        String alias = aliasIterator2.next();
                        for (int i = 0; i < natVarNo_for_Alias.get(alias).intValue(); i++) {
                            // Column i is compared only when the isolated strings at positions i
                            // and i+1 are both present.
                            if (tftInfo.strIsolList.get(i) != null && tftInfo.strIsolList.get(i + 1) != null) {
                                condCount++;
                                optExprs = optExprs + connector + optChosenExpr.get(i) + operator + alias + "." + var2
                                        + "$" + i;
                            }
                        }
                    }
                    String allOptExpr = prefix + optExprs;
                    RelationalBGP.this.log("allOptExpr=" + allOptExpr);
                    if (condCount > 0) {
                        // drop the leading connector
                        allOptExpr = " AND (" + allOptExpr.substring(5) + ")";
                        RelationalBGP.this.log("allOptExpr=" + allOptExpr);
                    }
                    optOutNatCond = allOptExpr;
                    // Unless every column is isolated (numIsolStrs must be at least numCols + 1),
                    // the condition is discarded. The method then returns "".
                    if (tftInfo.numIsolStrs < tftInfo.numCols + 1) {
                        RelationalBGP.this.log("partial opt native cond (this will be discarded for now): "
                                + optOutNatCond);
                        optOutNatCond = "";
                    }
                }
            }
            RelationalBGP.this.log("<==get_optOutNatCond_For_Filter2v");
            return optOutNatCond;
        }

        public String get_natVarListStr_ForVar(String var, String csrAlias, List<String> colList, Set<String> set)
                throws RDFException {
            RelationalBGP.this.log(toString());
            RelationalBGP.this.log("=>get_natVarListStr_ForVar: var=" + var + " : CSRAlias=" + csrAlias
                    + " : colList=" + colList);
            String natVarListStr = "";
            RelationalBGP.this.log("NATVAROPTINFO_FOR_VAR.CONTAINSKEY(" + var + ")="
                    + natVarOptInfo_for_var.containsKey(var));
            if (natVarOptInfo_for_var.containsKey(var)) {
                natVarListStr = natVarOptInfo_for_var.get(var).get_natVarListStr_ForVar(var, csrAlias, colList, set);
            }
            return natVarListStr;
        }

        /**
         * Returns null when the variable has no stored structure.
         */
        public HashSet<String> get_occInfoSet_inUArow(String var, Integer uaRowNum) {
            NatVarOpt_Structure structure = natVarOptInfo_for_var.get(var);
            HashSet<String> occInfoSet = null;
            if (structure != null) {
                occInfoSet = structure.get_optOccInfoSet_inUArow(uaRowNum);
            }
            return occInfoSet;
        }

        public void set(String var, NatVarOpt_Structure structure) {
            natVarOptInfo_for_var.put(var, structure);
        }

        /**
         * Records inter-CSR join info. The variable's structure is created on first use and
         * extended afterwards.
         */
        public void set(String var, int tftIdx, String csrAlias, String occPos, int count) {
            RelationalBGP.this.log("var=" + var + ": adding info for inter-CSR join optimization ...");
            NatVarOpt_Structure structure;
            if (!natVarOptInfo_for_var.containsKey(var)) {
                structure = new NatVarOpt_Structure(var);
                natVarOptInfo_for_var.put(var, structure);
                RelationalBGP.this.log("var=" + var + ": CREATED NEW NatVarOpt structure");
            } else {
                structure = natVarOptInfo_for_var.get(var);
                RelationalBGP.this.log("var=" + var + ": ADDING to existing NatVarOpt structure");
            }
            structure.set(tftIdx, csrAlias, occPos, count);
            RelationalBGP.this.log("var=" + var + ": adding info for inter-CSR join optimization ... DONE");
        }

        /**
         * Records local-join info for one UNION ALL row. The variable's structure is created on
         * first use, as above.
         */
        public void set(String var, Integer uaRowNum, int tftIdx, String occInfo) {
            RelationalBGP.this.log("var=" + var + ": adding info for LOCAL JOIN optimization ...");
            NatVarOpt_Structure structure;
            if (!natVarOptInfo_for_var.containsKey(var)) {
                structure = new NatVarOpt_Structure(var);
                natVarOptInfo_for_var.put(var, structure);
                RelationalBGP.this.log("var=" + var + ": CREATED NEW NatVarOpt structure");
            } else {
                structure = natVarOptInfo_for_var.get(var);
                RelationalBGP.this.log("var=" + var + ": ADDING to existing NatVarOpt structure");
            }
            structure.set(uaRowNum, tftIdx, occInfo);
            RelationalBGP.this.log("var=" + var + ": adding info for LOCAL JOIN optimization ... DONE");
        }

        /**
         * Passes the same start, count and factor to every variable's structure.
         */
        public void multiply(int start, int count, int factor) {
            for (String var : natVarOptInfo_for_var.keySet()) {
                natVarOptInfo_for_var.get(var).multiply(start, count, factor);
            }
        }

        public void resetLocalStructure() {
            for (String var : natVarOptInfo_for_var.keySet()) {
                natVarOptInfo_for_var.get(var).resetLocalStructure();
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            for (String var : natVarOptInfo_for_var.keySet()) {
                buffer.append("\n NatVarOpt_Structure for variable name=" + var + "-----------------------");
                buffer.append(natVarOptInfo_for_var.get(var).toString());
            }
            return buffer.toString();
        }
    }
}
