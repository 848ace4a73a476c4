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

    private SQLGenContext ctx = null;
    /**
     * Indexed by TFT index, as used in natVarCountForAlias_for_TFTidx keys.
     */
    private ArrayList<TFTinfo> TFTinfoGlobalList;
    private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
    private HashSet<RelExpr> TwoVarRelExprFilterList_for_BGP;
    private HashSet<String> VarSet_filter2vCond_outer;
    /**
     * Maps var to CSR alias to the occurrence positions of the var under that alias.
     */
    private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;
    private boolean is_bgp_graph_a_var;

    // Builds the SQL condition for two-var filters whose vars never occur in the same CSR
    private String genFilter2vCond_outer(NatVarOpt_Info info) throws RDFException {
        log("[genFilter2vCond_outer] ENTERING");
        new HashSet<String>();
        String filter2vdco_condExpr = "";
        for (RelExpr expr : TwoVarRelExprFilterList_for_BGP) {
            log("Two-var filter condition: " + expr.toString());
            // Both atoms must be of type 0 (variables); anything else here breaks the caller's
            // classification.
            if (expr.L_atom.type != 0 || expr.R_atom.type != 0) {
                throw new RDFException("Internal error: not a two-var filter: " + expr.toString());
            }
            String lvar = expr.L_atom.name;
            String rvar = expr.R_atom.name;
            // Every filter var must have an entry in occPosSet_for_CSRAlias_for_var, otherwise
            // get() returns null.
            Set<String> lvarCSRAliasSet = occPosSet_for_CSRAlias_for_var.get(lvar).keySet();
            Set<String> rvarCSRAliasSet = occPosSet_for_CSRAlias_for_var.get(rvar).keySet();
            log("Lvar=" + lvar + " CSRAliasSet: " + lvarCSRAliasSet);
            log("Rvar=" + rvar + " CSRAliasSet: " + rvarCSRAliasSet);
            Set<String> commonAliasSet = get_commonMCSRAliasSet_for_2vars(lvar, rvar);
            log("intersection=" + commonAliasSet);
            // Vars that share a CSR are filtered inside that CSR, so they are skipped here.
            if (!commonAliasSet.isEmpty()) {
                commonAliasSet.clear();
                continue;
            }
            log("this two-var filter needs processing: the two vars never occur in the same CSR");
            String relExprCond = "";
            NatVarOpt_Structure lvarStructure = info.get_NatVarOpt_Structure(lvar);
            NatVarOpt_Structure rvarStructure = info.get_NatVarOpt_Structure(rvar);
            log("for Lvar=" + lvar + ":\n" + lvarStructure.toString());
            log("for Rvar=" + rvar + ":\n" + rvarStructure.toString());
            // From here on, each var has at most one TFT, so the nested loops below run at most
            // once per var.
            if (lvarStructure.natVarCountForAlias_for_TFTidx.keySet().size() > 1
                    || rvarStructure.natVarCountForAlias_for_TFTidx.keySet().size() > 1) {
                log("filter2vdco native processing SKIPPED because of more than one TFTs for Lvar and/or Rvar (will be handled in SPARQL)");
                continue;
            }
            int lvarIdx = 0;
            int rvarIdx = 0;
            int lvarPos = 0;
            int rvarPos = 0;
            String lvarTermType = "";
            String lvarDatatype = "";
            for (Integer lvarKey : lvarStructure.natVarCountForAlias_for_TFTidx.keySet()) {
                int lvarTFTidx = lvarKey;
                TFTinfo lvarTFTinfo = TFTinfoGlobalList.get(lvarTFTidx);
                lvarTermType = lvarTFTinfo.termType;
                lvarDatatype = lvarTFTinfo.datatype;
                log("Lvar_TermType=" + lvarTermType + " Lvar_datatype=" + lvarDatatype);
                log("Lvar_TFTinfo=" + lvarTFTinfo);
                log("Lvar_TFTidx=" + lvarTFTidx);
                for (Integer rvarKey : rvarStructure.natVarCountForAlias_for_TFTidx.keySet()) {
                    int rvarTFTidx = rvarKey;
                    log("  Rvar_TFTidx=" + rvarTFTidx);
                    // Both vars coming from the same TFT gives no type-based reason to reject the
                    // pair.
                    if (lvarTFTidx == rvarTFTidx) {
                        continue;
                    }
                    TFTinfo rvarTFTinfo = TFTinfoGlobalList.get(rvarTFTidx);
                    log("Rvar_TFTinfo=" + rvarTFTinfo);
                    int mismatchCount = 0;
                    boolean datatype_mismatch = false;
                    boolean datatype_family_mismatch = false;
                    boolean datatype_family_incompatible = false;
                    if (!lvarTFTinfo.termType.equals(rvarTFTinfo.termType)) {
                        log("termType mismatch: Lvar_TFTinfo.termType=" + lvarTFTinfo.termType
                                + " Rvar_TFTinfo.termType=" + rvarTFTinfo.termType);
                        relExprCond = gen_e_z_termType_based_cond(expr, true);
                    } else if (lvarTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                        if (!lvarTFTinfo.datatype.equals(rvarTFTinfo.datatype)) {
                            datatype_mismatch = true;
                            if (!lvarTFTinfo.datatype_family.equals(rvarTFTinfo.datatype_family)) {
                                datatype_family_mismatch = true;
                                // Families that differ are incompatible only when at least one is
                                // not numeric/float/double. Two different numeric families count
                                // as a family mismatch but stay comparable.
                                if (!isNumFltDbl(lvarTFTinfo.datatype_family) || !isNumFltDbl(rvarTFTinfo.datatype_family)) {
                                    datatype_family_incompatible = true;
                                }
                            }
                        }
                        if (datatype_mismatch) {
                            log("non-identical datatype: datatype_mismatch=" + datatype_mismatch
                                    + " | datatype_family_mismatch=" + datatype_family_mismatch
                                    + " | datatype_family_incompatible=" + datatype_family_incompatible);
                            String datatypeCond = gen_e_z_datatype_based_cond(expr, datatype_mismatch,
                                    datatype_family_mismatch, datatype_family_incompatible);
                            // A null datatype condition leaves relExprCond empty, which sends this
                            // filter to the fallback below.
                            if (datatypeCond != null) {
                                relExprCond = datatypeCond;
                            }
                        }
                    }
                    if (relExprCond.length() > 0) {
                        break;
                    }
                }
                if (relExprCond.length() > 0) {
                    break;
                }
            }
            // In the fallback, each var is read from the first alias its CSR alias set yields.
            if (relExprCond.length() == 0) {
                log("no condition could be generated for current relExpr (termTypes match and datatypes compatible): fall back to SPARQL-generated condition");
                String lvarAlias = null;
                String rvarAlias = null;
                Iterator<String> lvarAliasIter = lvarCSRAliasSet.iterator();
                if (lvarAliasIter.hasNext()) {
                    lvarAlias = lvarAliasIter.next();
                }
                Iterator<String> rvarAliasIter = rvarCSRAliasSet.iterator();
                if (rvarAliasIter.hasNext()) {
                    rvarAlias = rvarAliasIter.next();
                }
                log("Lvar_CSRAliasSet=" + lvarCSRAliasSet + " chosen=" + lvarAlias);
                log("Rvar_CSRAliasSet=" + rvarCSRAliasSet + " chosen=" + rvarAlias);
                // SAMETERM and DIFFTERM become SQL "=" and "!="; other operators pass through
                // unchanged.
                String sql_compOperator = expr.compOperator.equals("SAMETERM") ? "="
                        : expr.compOperator.equals("DIFFTERM") ? "!=" : expr.compOperator;
                log("sql_compOperator=" + sql_compOperator);
                // lvarTermType stays "" when lvar has no TFT. Then neither branch matches and this
                // filter adds nothing.
                if (lvarTermType.equals("<http://www.w3.org/ns/r2rml#IRI>")
                        || lvarTermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                    log("[IRIorBN]");
                    if (!expr.compOperator.equals("SAMETERM") && !expr.compOperator.equals("DIFFTERM")
                            && !expr.compOperator.equals("=") && !expr.compOperator.equals("!=")) {
                        log("//CASE: <, >, <=, >=");
                        // Ordering comparisons on IRIs or blank nodes never hold. Unlike the
                        // COND_FALSE case below, this appends " AND 1=0 " and continues with the
                        // next filter.
                        filter2vdco_condExpr = filter2vdco_condExpr + " AND 1=0 ";
                        continue;
                    }
                    // When an optimized condition exists, both vars are recorded in
                    // VarSet_filter2vCond_outer as covered by this outer condition.
                    String optCond = info.get_optOutNatCond_For_Filter2v(lvar, rvar, sql_compOperator);
                    if (!optCond.equals("")) {
                        log("CASE: =, !=, SAMETERM, DIFFTERM [FILTER_OPTIMIZED]");
                        filter2vdco_condExpr = optCond;
                        VarSet_filter2vCond_outer.add(lvar);
                        VarSet_filter2vCond_outer.add(rvar);
                        log("VarSet_filter2vCond_outer: " + VarSet_filter2vCond_outer);
                    } else {
                        log("//CASE: =, !=, SAMETERM, DIFFTERM [NOT_FILTER_OPTIMIZED]");
                        filter2vdco_condExpr = filter2vdco_condExpr + " AND " + lvarAlias + "." + lvar + " "
                                + sql_compOperator + " " + rvarAlias + "." + rvar;
                    }
                    log("filter2vdco_condExpr=" + filter2vdco_condExpr);
                } else if (lvarTermType.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                    log("[Literal] datatype=" + lvarDatatype);
                    String optCond = "";
                    if (expr.compOperator.equals("SAMETERM") || expr.compOperator.equals("DIFFTERM")
                            || expr.compOperator.equals("=") || expr.compOperator.equals("!=")) {
                        optCond = info.get_optOutNatCond_For_Filter2v(lvar, rvar, sql_compOperator);
                        if (!optCond.equals("")) {
                            filter2vdco_condExpr = optCond;
                            VarSet_filter2vCond_outer.add(lvar);
                            VarSet_filter2vCond_outer.add(rvar);
                            log("VarSet_filter2vCond_outer: " + VarSet_filter2vCond_outer);
                        }
                    }
                    // Other operators, or no optimized condition, compare the lexical values. For
                    // example, a numeric family with "<" gives " AND to_number(sdo_rdf.vname(a.x))
                    // < to_number(sdo_rdf.vname(b.y))".
                    if (optCond.equals("")) {
                        String numPrefix = "";
                        String numSuffix = "";
                        log(TYPE_FAMILY(lvarDatatype));
                        // numeric values are compared as numbers, not as strings
                        if (isNumFltDbl(TYPE_FAMILY(lvarDatatype))) {
                            log(TYPE_FAMILY(lvarDatatype));
                            numPrefix = "to_number(";
                            numSuffix = ")";
                        }
                        filter2vdco_condExpr = filter2vdco_condExpr + " AND " + numPrefix + "sdo_rdf.vname("
                                + lvarAlias + "." + lvar + ")" + numSuffix + " " + sql_compOperator + " "
                                + numPrefix + "sdo_rdf.vname(" + rvarAlias + "." + rvar + ")" + numSuffix;
                    }
                    log("filter2vdco_condExpr=" + filter2vdco_condExpr);
                }
                continue;
            }
            // A single " AND 1=0 " from any filter makes the whole BGP condition false, so it
            // replaces everything gathered so far and the remaining filters are not examined.
            if (relExprCond.equals(" AND 1=0 ")) {
                log("COND_FALSE generated by relExpr: set global COND_FALSE and exit");
                filter2vdco_condExpr = " AND 1=0 ";
                break;
            }
            filter2vdco_condExpr = filter2vdco_condExpr + relExprCond;
        }
        log("genFilter2vCond_outer: filter2vdco_condExpr: " + filter2vdco_condExpr);
        return filter2vdco_condExpr;
    }

    String getGraphCondition_for_UnionOperand(int graph_use_mode, String bgp_graph, boolean is_bgp_graph_const, int rowNum,
            List<Map<String, String>> TpGEArray, List<String> RRrLArray, String relAlias)
            throws RDFException, SQLException {
        String ret = "";
        String COND_FALSE = " AND 1=0";
        String ge_CondExpr = "";
        String graphInFrom_CondExpr = "";
        Map<String, String> TpGE = TpGEArray.get(rowNum); // for this row
        String RRrLInfo = RRrLArray.get(rowNum);

        log("... entered getGraphCondition_for_UnionOperand: graph_use_mode=" + graph_use_mode + " bgp_graph="
                + bgp_graph + " rowNum=" + rowNum);

        // graph_use_mode 0 means no graph restriction at all.
        if (graph_use_mode == 0) {
            return ret;
        }

        if (bgp_graph != null) { // GRAPH clause in bgp: may be const or a var
            // Mode 5 combined with a GRAPH clause can match nothing.
            if (graph_use_mode == 5) {
                return COND_FALSE;
            }
            log("===>[size=" + TpGEArray.size() + "] TpGEArray: " + TpGEArray);
            log("===>[size=" + RRrLArray.size() + "] RRrLArray: " + RRrLArray);

            // text for the graph in the SQL expression
            String ge_string = null;
            if (is_bgp_graph_const) {
                // Single quotes are doubled so the name is a valid SQL string literal.
                ge_string = "'" + bgp_graph.replace("'", "''") + "'";
                log("[const bgp_graph] chosen_gExpr=" + ge_string);
            }

            log("TpGE [for rowNum=" + rowNum + "]:" + TpGE);
            for (String tpat_GeCond : TpGE.keySet()) {
                String tpat_pldg = TpGE.get(tpat_GeCond);
                // For a graph variable, the first pattern's graph expression becomes the reference
                // and every later one is equated to it, so all patterns in the row share one
                // graph. For example, keys g1, g2, g3 give " AND g1 = g2 AND g1 = g3".
                if (ge_string == null) {
                    // graph var: the first graph expression is used for the comparisons
                    ge_string = tpat_GeCond;
                    log("chosen_gExpr=" + ge_string);
                    continue;
                }

                String condExpr = " AND " + ge_string + " = " + tpat_GeCond;

                // For a constant graph, ge_string is already set, so every pattern, including the
                // first, gets its own condition. The leading number of tpat_pldg (before "+")
                // selects a ':'-separated entry of RRrLInfo naming the matching row. The row's
                // pogExpr loses its first and last character before template conversion.
                if (is_bgp_graph_const) {
                    // try to replace the comparison by a condition on the matching row's graph template
                    String tpRow = get_subStringAtIndex(RRrLInfo,
                            Integer.parseInt(get_subStringAtIndex(tpat_pldg, 0, "+")), ":");
                    RRTabRowInfo RelInfo = RRrowInfo_for_MatchingRow.get(tpRow);
                    String pogExpr = RelInfo.pogExpr;
                    List<String> pogVarsList = new ArrayList<String>();
                    ArrayList<String> AliasArray = new ArrayList<String>();
                    StringBuffer ou = new StringBuffer("");
                    sqlTempl2sqlExpr(pogExpr.substring(1, pogExpr.length() - 1), "<http://www.w3.org/ns/r2rml#IRI>",
                            relAlias + ".", ou, pogVarsList, AliasArray, null, null, this.ctx);

                    Object optDagRes = null;
                    String optimizedBgpGraphCondExpr;
                    // A graph template with no column variables cannot be narrowed, so it yields
                    // "1=1". A null result from find_optimized_CondExpr keeps the plain equality
                    // instead.
                    if (pogVarsList.size() == 0) {
                        optimizedBgpGraphCondExpr = "1=1";
                    } else {
                        optimizedBgpGraphCondExpr = find_optimized_CondExpr(bgp_graph, pogVarsList, AliasArray,
                                relAlias, RelInfo.Tmap, null);
                    }
                    log("[bgp_graph is constant] gCondExpr: " + condExpr + " optimized_gCondExpr: "
                            + optimizedBgpGraphCondExpr);
                    if (optimizedBgpGraphCondExpr != null) {
                        condExpr = " AND " + optimizedBgpGraphCondExpr;
                    }
                }

                ge_CondExpr = ge_CondExpr + condExpr;

                log("===>COND (after considering TpGE gExpr=" + tpat_GeCond + ": " + ge_CondExpr);
            } // loop over TpGE

            // Bit 2 means FROM NAMED. For a constant graph, the loop stops at the first match, so
            // graph_names may be only a prefix of the list. It is used only in the log.
            if ((graph_use_mode & 2) == 2) {
                String sep = "";
                String graph_names = "";
                boolean matchingNamedFound = false;
                for (String namedGraph : ctx.namedGraphsList) {
                    graph_names = graph_names + sep + "'" + namedGraph.replace("'", "''") + "'";
                    if (is_bgp_graph_const && bgp_graph.equals(namedGraph)) {
                        matchingNamedFound = true;
                        break;
                    }
                    if (sep.length() == 0) {
                        sep = ", ";
                    }
                }

                if (is_bgp_graph_const) {
                    if (!matchingNamedFound) {
                        log("NO-MATCH for GRAPH clause constant (" + bgp_graph + ") in FROM NAMED list (" + graph_names + ")");
                        return COND_FALSE;
                    }
                    log("found GRAPH clause constant (" + bgp_graph + ") in (partial) FROM NAMED list (" + graph_names + ")");
                    graphInFrom_CondExpr = "";
                } else {
                    // Reaching here with a non-constant graph requires the graph to be a variable.
                    if (!is_bgp_graph_a_var) {
                        throw new RDFException("INTERNAL ERROR: SHOULD NEVER REACH THIS CODE: graph_use_mode=" + graph_use_mode
                                + " bgp_graph=" + bgp_graph + " is_bgp_graph_const=" + is_bgp_graph_const
                                + " is_bgp_graph_a_var=" + is_bgp_graph_a_var);
                    }
                    // both FROM NAMED and GRAPH ?var
                    graphInFrom_CondExpr = " AND " + ge_string + " IN (" + graph_names + ")";
                }
            }

            // The FROM NAMED restriction goes before the per-pattern graph conditions.
            ge_CondExpr = graphInFrom_CondExpr + ge_CondExpr;
        } else { // graph not specified
            // Without a GRAPH clause, named graphs alone contribute no triples.
            if (graph_use_mode == 2) { // FROM NAMED only
                return COND_FALSE;
            }

            // Without a GRAPH clause, bit 1 (default graph) must be set.
            if ((graph_use_mode & 1) != 1) {
                throw new RDFException("EXCEPTION: Internal Error: graph_use_mode=" + graph_use_mode);
            }

            String sep = "";
            String ge_cols_string = "";
            for (String uriStr : ctx.defaultGraphList) {
                ge_cols_string = ge_cols_string + sep + "'" + uriStr.replace("'", "''") + "'";
                if (sep.length() == 0) {
                    sep = ", ";
                }
            }
            // Every pattern's graph expression must be one of the default graphs.
            for (String tpat_gCond : TpGE.keySet()) {
                ge_CondExpr = ge_CondExpr + " AND " + tpat_gCond + " IN (" + ge_cols_string + ")";
            }
        }

        return ge_CondExpr;
    }

    // posInfo holds entries "+<pos>:<offset>L<length>$" ("S:" for pos -1) locating a substring of dataCol
    String get_po_CondExpr(int pos, String posInfo, String dataCol) {
        String key = "+" + pos + ":";
        if (pos == -1) {
            key = "S:";
        }
        int keyPos = posInfo.indexOf(key);
        if (keyPos == -1) {
            return "";
        }
        int lenPos = posInfo.indexOf("L", keyPos);
        log("str=" + key + " pos1=" + keyPos + " pos2=" + lenPos);
        int offset = Integer.parseInt(posInfo.substring(keyPos + key.length(), lenPos));
        return dataCol.substring(offset,
                offset + Integer.parseInt(posInfo.substring(lenPos + 1, posInfo.indexOf("$", lenPos))));
    }

    /**
     * Builds a query with the same column names that returns no rows. Each native var adds a
     * column named with a "$" suffix, but only when the tuple has at least one var.
     */
    String buildSQL_NoRows_for_TpatCSRgroup_Tmap(Map<String, String> FirstOccPos_for_tuple, List<String> native_var_list) {
        StringBuffer buffer = new StringBuffer("");
        log("FirstOccPos_for_tuple=" + FirstOccPos_for_tuple);
        buffer.append("\nSELECT ");
        boolean first = true;
        for (String var : FirstOccPos_for_tuple.keySet()) {
            log("var=" + var);
            if (!first) {
                buffer.append(", ");
            } else {
                first = false;
            }
            buffer.append("null AS " + var);
        }
        // With no vars, a single unnamed null column keeps the SELECT valid.
        if (first) {
            buffer.append("null");
        } else {
            log("native_var_list=" + native_var_list);
            if (native_var_list != null) {
                for (String native_var : native_var_list) {
                    log("native_var=" + native_var);
                    buffer.append(", null AS " + native_var + "$");
                }
            }
        }
        buffer.append("\n  FROM SYS.DUAL");
        buffer.append("\n WHERE 1=0");
        return buffer.toString();
    }

    /**
     * Returns a zero-row query carrying one null column per BGP var, or a single null column when
     * the BGP has none.
     */
    String buildSQL_NoRows_for_BGP() throws RDFException {
        StringBuffer buffer = new StringBuffer("");
        buffer.append("\nSELECT ");
        boolean first = true;
        List<String> varsList = get_BGPvarsList();
        if (varsList.size() > 0) {
            for (String var : varsList) {
                log("var=" + var);
                if (!first) {
                    buffer.append(", ");
                } else {
                    first = false;
                }
                buffer.append("null AS " + var);
            }
        } else {
            buffer.append("null");
        }
        buffer.append("\n  FROM SYS.DUAL");
        buffer.append("\n WHERE 1=0");
        return buffer.toString();
    }
}
