package oracle.spatial.rdf.server;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelationalBGP implements SPARQLBGP {

    private String getExprFromArrays(String orig_pos_in_tp, int RRrowid, String subj_cvrExpr, List<List<String>> pExprArray,
            List<List<String>> oExprArray, List<String> graph_cvrExpr_noarray, List<Map<String, String>> GEs) {
        String expr = null;

        // Expects "position:index", e.g. "object:2" gives orig_pos "object" and orig_po_idx 2;
        // without a ':' the substring call throws, and a non-numeric index makes parseInt throw.
        String orig_pos = orig_pos_in_tp.substring(0, orig_pos_in_tp.indexOf(':'));
        int orig_po_idx = Integer.parseInt(orig_pos_in_tp.substring(orig_pos_in_tp.indexOf(':')+1, orig_pos_in_tp.length()));

        log("orig_pos_in_tp: " + orig_pos + " : orig_po_idx=" + orig_po_idx);
        // An unknown position only logs, and the method returns null.
        if (orig_pos.equals("graph")) {
            if (GEs == null) {
                expr = graph_cvrExpr_noarray.get(RRrowid);

            } else {
                // pick the graph expression whose '+'-separated index list contains orig_po_idx
                Map<String, String> tp_ges = GEs.get(RRrowid);
                // A later key whose range also matches overwrites an earlier pick; if none
                // matches, expr stays null.
                Iterator iter = tp_ges.keySet().iterator();
                while (iter.hasNext()) {
                    String g_expr = (String)iter.next();
                    String range = tp_ges.get(g_expr);
                    // The range is a '+'-separated index list. The appended '+' lets the last
                    // entry match, and the delimiters on both sides keep index 1 from matching 12.
                    if ((range + "+").indexOf("+" + orig_po_idx + "+") != -1) {
                        expr = g_expr;
                        log("picked gExpr=" + g_expr + " from TpGE: " + tp_ges);
                    }
                }
            }
        } else if (orig_pos.equals("subject")) {
            expr = subj_cvrExpr;

        } else if (orig_pos.equals("predicate")) {
            // Predicate and object arrays are indexed first by term position, then by the RR row.
            List<String> orig_pExprArray = pExprArray.get(orig_po_idx);
            log("orig_pExprArray.size()=" + orig_pExprArray.size() + " : " + orig_pExprArray);
            expr = orig_pExprArray.get(RRrowid);

        } else if (orig_pos.equals("object")) {
            List<String> orig_oExprArray = oExprArray.get(orig_po_idx);
            log("orig_oExprArray.size()=" + orig_oExprArray.size() + " : " + orig_oExprArray);
            expr = orig_oExprArray.get(RRrowid);

        } else {
            log("getExprFromArrays: Exception: unknown orig_pos_in_tp=" + orig_pos);

        }
        log("getExprFromArrays: returning: " + expr);
        return expr;
    }


    private String genLikeFilterCond_new(RelExpr e, String lhs, String likeOp, String pattern,
            RRTabRowInfo rowInfo, int term_idx, String lexCol, String rr_col) throws RDFException {

        boolean optimizable = true; // determine from pattern
        String condStr = "";

        List<String> valList;
        List<String> symbolList = null;
        List<Integer> map_refCompTypeList = null;

        log("genLikeFilterCond_new: INPUT: pattern=" + pattern + " RRrowid=" + rowInfo.rowid + " | comp_idx=" +
                term_idx + " | alias=" + rr_col + " | sqlExpr=" + lexCol);

        String rdfTerm;
        String map_rdfTerm = "";

        /* extract rr columns */
        String map_termType = rowInfo.termTypes.get(term_idx);
        Integer map_exprType = rowInfo.exprTypes.get(term_idx);
        valList = rowInfo.strLists.get(term_idx);
        symbolList = rowInfo.colLists.get(term_idx);
        map_refCompTypeList = rowInfo.colTypeLists.get(term_idx);

        log("genLikeFilterCond_new: map_exprType=" + map_exprType + " | map_termType=" + map_termType);

        int first_pct_pos = -1;
        int second_pct_pos = -1;
        int pattern_type = -1;

        /* Get the % or _ positions and determine if optimizable */
        if (pattern.indexOf('_') != -1) {
            optimizable = false;
            log("LIKE filter optimization: could not optimize b/c pattern contains underscore (_)");
        } else {
            first_pct_pos = pattern.indexOf('%');
            if (first_pct_pos != -1) {
                second_pct_pos = pattern.indexOf('%', first_pct_pos + 1);
            }
            log("first_pct_pos=" + first_pct_pos + " second_pct_pos=" + second_pct_pos + " pattern.length()=" + pattern.length());

            if (first_pct_pos == -1) {
                pattern_type = 0; // non-SQL-wildcard comparison
            } else if (first_pct_pos == 0 && second_pct_pos == -1) {
                pattern_type = 1; // %str
            } else if (first_pct_pos == (pattern.length() - 1)) {
                pattern_type = 2; // str%
            } else if (first_pct_pos == 0 && second_pct_pos == (pattern.length() - 1)) {
                pattern_type = 3; // %str%
            } else {
                // Interior or repeated wildcards, e.g. "a%b" or "ab%%", end up here.
                optimizable = false;
                log("LIKE filter optimization: could not optimize b/c pattern has wildcard (%) not just at left and/or right ends");
            }
        }

        log("optimizable=" + optimizable + " pattern_type=" + pattern_type);
        if (!optimizable) {
            log("generating unoptimized LIKE condition");
            // Single quotes are doubled so the pattern can be embedded as an SQL string literal.
            condStr = condStr + " AND " + lexCol + " " + likeOp + " '" + pattern.replace("'", "''") + "'";
            return condStr;
        }

        // From here on, we know it is optimizable

        /* For CONSTANT term maps, check if pattern matches. */
        if (map_exprType == RRTabRowInfo.MapExprType_CONSTANT) {
            boolean matched = false;
            String value = valList.get(0);

            if (map_termType.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                map_rdfTerm = "<" + value + ">";
            } else if (map_termType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                map_rdfTerm = "_:" + value;
            } else if (map_termType.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                // The value gets the same term syntax as a stored lexical value. The ^^datatype
                // suffix is left off only for xsd:string.
                map_rdfTerm = "\"" + value + "\"";
                if (!rowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#string>")) {
                    map_rdfTerm += "^^" + rowInfo.oDataType;
                }
            } else {
                throw new RDFException("unknown map_termType=" + map_termType);
            }
            rdfTerm = map_rdfTerm;
            log("map_rdfterm=" + rdfTerm);

            // check matchability
            if (pattern_type == 0) {
                if (rdfTerm.equals(pattern)) {
                    matched = true;
                }
            } else if (pattern_type == 1) {
                // %str
                int p = rdfTerm.lastIndexOf(pattern.substring(1));
                // The suffix must end the term. For example, "<a/b>" with "%b>" gives p=3, and
                // 5-(3-1)=3.
                if (p != -1 && p == rdfTerm.length() - (pattern.length() - 1)) {
                    matched = true;
                }
            } else if (pattern_type == 2) {
                // str%
                if (rdfTerm.indexOf(pattern.substring(0, pattern.length() - 1)) == 0) {
                    matched = true;
                }
            } else if (pattern_type == 3) {
                // %str%
                log("pattern is %str% case");
                if (rdfTerm.indexOf(pattern.substring(1, pattern.length() - 1)) != -1) {
                    matched = true;
                }
            } else {
                throw new RDFException("constant-valued case: pattern_type=" + pattern_type);
            }
            // We have the matchability; now put out a condition for e
            String e_z_cond = gen_e_z_filter_cond(e, matched, false);
            // An empty condition is treated as an error rather than falling back to LIKE.
            if (e_z_cond.length() > 0) {
                condStr += e_z_cond;
                log("optimized LIKE or NOT LIKE condition: [" + condStr + "]");
                return condStr;
            }
            String debugStr = "We couldn't get an easy condition e_z_cond from gen_e_z_filter_cond for relExpr=" + e + " and matchability=" + matched;
            throw new RDFException(debugStr);
        }

        // At this point, we know it's an optimizable pattern and we know the map_type is: TEMPLATE or COLUMN.
        if (map_exprType == RRTabRowInfo.MapExprType_TEMPLATE) {
            log("template map: optimization not implemented");
        } else if (map_exprType == RRTabRowInfo.MapExprType_COLUMN) {
            log("column map: optimization not implemented");
        } else {
            throw new RDFException("unknown map_exprType=" + map_exprType);
        }

        log("generating unoptimized LIKE condition");
        return condStr + " AND " + lexCol + " " + likeOp + " '" + pattern.replace("'", "''") + "'";
    }

    /* -----------------------------------------------------------------
     * Quotes a constant for native comparison, unescaping the RDF value
     * where it is URL-encoded or contains backslash escapes
     */
    private static String const_for_native_comparison(String orig_c, boolean decode, boolean short_str) {
        // Doubling quotes gives a valid SQL literal, e.g. a'b becomes 'a''b'.
        String s = "'" + (orig_c.indexOf("'") >= 0 ? orig_c.replace("'", "''") : orig_c) + "'";
        // URL unescaping is applied only when decode is set and a '%' is present.
        if (decode    &&    orig_c.indexOf('%') >= 0) {
            s ="sys.utl_url.unescape(" + s + ")";
        }
        // Backslash escapes are unescaped in SQL; the short form passes NO_TC=T.
        if (orig_c.indexOf('\\') >= 0)
            if (!short_str)   s ="sem_apis.unescape_rdf_value(" + s + ")";
            else         s ="sem_apis.unescape_rdf_value(" + s + ", options=>'NO_TC=T')";
        return s;
    }
}
