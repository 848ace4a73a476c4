package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

@SuppressWarnings("unchecked")

public class RelationalBGP implements SPARQLBGP {

    /**
     * This is the base time for the cumulative time_delta values in the logs.
     */
    private long time_start;

    private BasicGraphPattern bgp;
    private SQLGenContext ctx = null;

    /**
     * Holds one entry per mapping-table rowid that matched at least one constant, filled through
     * processFetchedRRrow.
     */
    private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow; // RR rowid -> RRTabRowInfo
    /**
     * The key is the position name, "+", then the constant text, for example "predicate+<p>".
     * Batched objects use the canonical value instead of the constant text. An empty set means no
     * mapping row can produce that constant.
     */
    private HashMap<String, Set<String>> RRrowSet_for_BGPconst;  // 'position+value' -> rowSet
    /**
     * This is appended verbatim after each WHERE clause except the graph query. It must therefore
     * be empty or start with a connector.
     */
    private String cond_strict_default_graph = "";
    private int graph_use_mode;
    private String rr_tab_qname;

    private ASTTripleAtom activeGraph = null;
    private String graphVar = null;

    /**
     * For each constant in the pattern, and for a constant active graph, this finds the
     * mapping-table rows that could produce it. The rowid sets are stored in RRrowSet_for_BGPconst
     * under "position+value". Predicates, subjects and objects with a canonical value each use one
     * IN query. Other objects use one query each. Rows that matched have their details recorded
     * through processFetchedRRrow.
     */
    private void findMatchingRRrowSets_for_BGPconstants() throws RDFException, SQLException {

        Connection conn = ctx.conn;
        PreparedStatement pstmt_findMatchPreds = null;
        PreparedStatement pstmt_findMatchSubjs = null;
        PreparedStatement pstmt_findMatchObjes = null;
        PreparedStatement pstmt_findMatchPOgraphs = null;
        ResultSet rs_phase1 = null;

        String rr_tab_qname = this.rr_tab_qname;

        // --- active graph translation ---
        String findPOgraphs_query = "SELECT rr.rowid, "
                + "Tmap, tabName, qry, sqlv, "
                + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                + "predTemplate, predCol, predConstant, "
                + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                + "parentTmap, flags, RDFdatatype_DBColType, "
                + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                + "refJoinStr "
                + "FROM " + rr_tab_qname
                + " rr WHERE rr.POmapGraphTemplate is NOT NULL "
                + "    OR rr.POmapGraphCol      is NOT NULL "
                + "    OR rr.POmapGraphConstant=:1 ";

        // The OR alternatives are parenthesised so that cond_strict_default_graph, appended after
        // them, restricts every alternative. It must be empty or begin with a connector such as
        // AND for the SQL to stay valid.
        String findMatchPreds_query = "SELECT rr.rowid, "
                + "Tmap, tabName, qry, sqlv, "
                + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                + "predTemplate, predCol, predConstant, "
                + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                + "parentTmap, flags, RDFdatatype_DBColType, "
                + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                + "refJoinStr "
                + "FROM " + rr_tab_qname
                + " rr WHERE (rr.predTemplate is NOT NULL "
                + "    OR rr.predCol is NOT NULL "
                + "    OR rr.predConstant=:1) "
                + cond_strict_default_graph;

        String findMatchSubjs_query = "SELECT rr.rowid, "
                + "Tmap, tabName, qry, sqlv, "
                + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                + "predTemplate, predCol, predConstant, "
                + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                + "parentTmap, flags, RDFdatatype_DBColType, "
                + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                + "refJoinStr "
                + "FROM " + rr_tab_qname
                + " rr WHERE (rr.subjTemplate is NOT NULL "
                + "    OR rr.subjCol is NOT NULL "
                + "    OR rr.subjConstant=:1) "
                + cond_strict_default_graph;

        // should match (term type of column/template) OR constant, or a parent triples map
        String findMatchObjes_query = " SELECT rr.rowid, "
                + "Tmap, tabName, qry, sqlv, "
                + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                + "predTemplate, predCol, predConstant, "
                + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                + "parentTmap, flags, RDFdatatype_DBColType, "
                + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                + "refJoinStr "
                + "FROM " + rr_tab_qname
                + " rr  WHERE (((rr.objeCol is NOT NULL OR rr.objeTemplate is NOT NULL) "
                + "AND rr.objeTermType=:1) "
                + "     OR rr.objeConstant=sdo_rdf.get_canon_val(:2,' GCVN_ALLOW_VALUE_ID ')) "
                + cond_strict_default_graph
                + " UNION  "
                + "SELECT rr.rowid, "
                + "Tmap, tabName, qry, sqlv, "
                + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                + "predTemplate, predCol, predConstant, "
                + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                + "parentTmap, flags, RDFdatatype_DBColType, "
                + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                + "refJoinStr "
                + "FROM " + rr_tab_qname
                + " rr  WHERE (parentTmap is NOT NULL "
                + "   and parentTmap in ( select distinct Tmap from " + rr_tab_qname + " rr  "
                + " where subjTemplate is NOT NULL or subjCol is NOT NULL or (subjConstant = :3))) "
                + cond_strict_default_graph;

        try {
            HashSet tmpRRrowSet = new HashSet();
            HashMap map = new HashMap<>();

            pstmt_findMatchPOgraphs = conn.prepareStatement(findPOgraphs_query);

            // --- active graph translation ---
            log("DEBUG: findMatchingRRrowSets_for_BGPconstants: graph clause check: "
                    + graph_use_mode + " " + activeGraph + " " + graphVar + " " + ctx.allGraphsDefault);

            // Only a constant active graph is translated here. When a graph variable is present
            // this step is skipped. The name is wrapped in angle brackets so it compares as an IRI
            // term with POmapGraphConstant. Rows with a graph template or column are always
            // fetched.
            if (activeGraph != null && graphVar == null) {
                String bgpConstVal = "<" + activeGraph.name + ">";
                String bgpConstPos = "graph";

                pstmt_findMatchPOgraphs.setString(1, bgpConstVal);
                rs_phase1 = pstmt_findMatchPOgraphs.executeQuery();

                // Fetched rows are added to this set whether it was just created or already held
                // rows.
                Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                boolean bfirst = false;
                if (RRrowSet == null) {
                    bfirst = true;
                    log("--------------- compute RRrowSet " + "pos+bgpConstVal=" + bgpConstPos + "+" + bgpConstVal);
                    RRrowSet = new HashSet();
                    RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                } else {
                    log("SKIP: RRrowSet already exists for "
                            + "bgpConstPos+bgpConstVal="
                            + bgpConstPos + "+" + bgpConstVal
                            + " RRrowSet:" + RRrowSet
                            + " tmp_RRrowSet: " + tmpRRrowSet);
                }
                while (rs_phase1.next()) {
                    processFetchedRRrow(rs_phase1, RRrowSet, null, bgpConstPos, bgpConstVal);
                }
                if (rs_phase1 != null) rs_phase1.close();
            } // -- end graph clause check --

            log("time_delta CUMULATIVE before Getting RRrowSet for subject, predicate, object component: "
                    + (System.currentTimeMillis() - time_start), 4L);

            // These collect constants for the three batch queries. objeStrList and
            // objetermTypeList stay index-aligned, so entry i of each belongs to the same object
            // constant.
            List<String> _predList = new ArrayList();
            List<String> subjList = new ArrayList();
            List<String> objeStrList = new ArrayList();
            List<String> objetermTypeList = new ArrayList();

            // --------------------------------------------------------
            // for all constant pattern elements:
            //   - predicate and subject constants are collected for one batch query each
            //   - object constants with a canonical value are collected for one batch query
            //   - other object constants are queried one by one here
            // --------------------------------------------------------

            // ----- for each BGP element -----
            for (String rdfTerm : bgp.BGPelements.keySet()) {
                BGPNodeInfo bgpNode = bgp.BGPelements.get(rdfTerm);
                log("findMatchingRRrowSets_for_BGPconstants: rdfTerm=" + rdfTerm + " : bgpNode=" + bgpNode.toString() + " time_delta CUMULATIVE: "
                        + (System.currentTimeMillis() - time_start), 4L);
                if (bgpNode.type.equals("0"))
                {
                    // not a constant -- skip
                    continue;
                }

                String bgpConstVal = findTerm_from_BGPNodeInfo(bgpNode);
                // IRI starts with '<', literal with '"', anything else is a blank node
                String bgpConstPos = bgpNode.position;
                // Precondition: the term text must be non-empty, because charAt(0) throws
                // otherwise.
                char cfi0 = bgpConstVal.charAt(0);
                // The chosen term type is bound against objeTermType for objects. For subjects and
                // predicates it is only logged.
                String bgpConstTermType = (cfi0 == '<' ? "<http://www.w3.org/ns/r2rml#IRI>" :
                        (cfi0 == '"' ? "<http://www.w3.org/ns/r2rml#Literal>" : "<http://www.w3.org/ns/r2rml#BlankNode>"));
                log("[bgpConstPos+bgpConstVal+bgpConstTermType]: " + bgpConstPos + "+" + bgpConstVal + "+" + bgpConstTermType);

                if (bgpConstPos.equalsIgnoreCase("predicate")) {
                    _predList.add(bgpConstVal);
                    continue;
                } else if (bgpConstPos.equalsIgnoreCase("subject")) {
                    subjList.add(bgpConstVal);
                    continue;
                } else if (bgpConstPos.equalsIgnoreCase("object")) {
                    // Objects with a canonical value go to the single batch query below. The rest
                    // are matched one at a time here, with the database computing the canonical
                    // value.
                    String bgpConstCanonVal = getCanonVal(bgpConstVal);
                    log("fmrrfbc: bgpConstVal=" + bgpConstVal + " bgpConstCanonVal=" + bgpConstCanonVal);

                    if (bgpConstCanonVal != null)
                    {
                        // add this canon val to the batch list of object constants
                        objeStrList.add(bgpConstCanonVal);
                        // The term type is added together with its canonical value so that the two
                        // lists keep the same length and order.
                        objetermTypeList.add(bgpConstTermType);
                        continue;
                    } else
                    {
                        // The statement is prepared on first use and reused, with new bind values,
                        // for every later unbatched object.
                        if (pstmt_findMatchObjes == null) pstmt_findMatchObjes = conn.prepareStatement(findMatchObjes_query);

                        // :1 is compared with objeTermType for column and template objects. :2 is
                        // canonicalised in the database before it is compared with objeConstant.
                        // :3 is compared unchanged with a parent map's subjConstant in the UNION
                        // branch.
                        pstmt_findMatchObjes.setString(1, bgpConstTermType);
                        pstmt_findMatchObjes.setString(2, bgpConstVal);
                        // --- parent triples maps ---
                        pstmt_findMatchObjes.setString(3, bgpConstVal);

                        rs_phase1 = pstmt_findMatchObjes.executeQuery();
                    }
                }

                // For an individually queried object, a set that already exists for this position
                // and value is kept unchanged and the fetched rows are not read. The map is a
                // field, so entries can come from earlier calls.
                Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                boolean bfirst = false;
                if (RRrowSet == null) {
                    bfirst = true;
                    log("--------------- compute RRrowSet " + "pos+bgpConstVal=" + bgpConstPos + "+" + bgpConstVal);
                    RRrowSet = new HashSet();
                    RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                } else {
                    log("SKIP: RRrowSet already exists for "
                            + "bgpConstPos+bgpConstVal="
                            + bgpConstPos + "+" + bgpConstVal
                            + " RRrowSet:" + RRrowSet
                            + " tmp_RRrowSet: " + tmpRRrowSet);
                    continue;
                }
                log("findMatchingRRrowSets_for_BGPconstants: Ready to processFetchedRRrow: rdfTerm=" + rdfTerm + " : bgpNode=" + bgpNode.toString() + " time_delta CUMULATIVE: "
                        + (System.currentTimeMillis() - time_start), 4L);

                while (rs_phase1.next()) {
                    log(" time_delta CUMULATIVE: [=>" + (System.currentTimeMillis() - time_start) + "] doing 1 processFetchedRRrow: rdfTerm=" + rdfTerm, 4L);
                    processFetchedRRrow(rs_phase1, RRrowSet, null, bgpConstPos, bgpConstVal);
                    log(" time_delta CUMULATIVE: [" + (System.currentTimeMillis() - time_start) + "<=] DONE  1 processFetchedRRrow: rdfTerm=" + rdfTerm, 4L);
                }
                if (rs_phase1 != null) rs_phase1.close();
            }

            // -----------------

            if (_predList.size() > 0) {
                log(Arrays.toString(_predList.toArray()));

                String bgpConstPos = "predicate";
                String query = "SELECT rr.rowid, "
                        + "Tmap, tabName, qry, sqlv, "
                        + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                        + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                        + "predTemplate, predCol, predConstant, "
                        + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                        + "parentTmap, flags, RDFdatatype_DBColType, "
                        + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                        + "refJoinStr "
                        + "FROM " + rr_tab_qname
                        + " rr WHERE (rr.predTemplate is NOT NULL "
                        + "    OR rr.predCol is NOT NULL "
                        + "    OR rr.predConstant IN ";

                {
                    String params = "";
                    String delim = "(";
                    // For three constants this builds "(:1,:2,:3)". The extra ")" added below
                    // closes the group opened before predTemplate.
                    for (int i = 1; i <= _predList.size(); i++) {
                        params += delim + ":" + i; // starts from ":1"
                        delim = ",";
                    }
                    params = params + ")";

                    query = query + params + ")" + cond_strict_default_graph;
                }

                // The previous result set and any earlier statement are closed before the
                // variables are reused, so the finally block is not left holding only the latest
                // ones.
                if (rs_phase1 != null) rs_phase1.close();
                if (pstmt_findMatchPreds != null) pstmt_findMatchPreds.close();

                pstmt_findMatchPreds = conn.prepareStatement(query);
                // Bind position i holds list element i-1, which matches the placeholder order
                // built above.
                for (int i = 1; i <= _predList.size(); i++) {
                    pstmt_findMatchPreds.setString(i, _predList.get(i - 1));
                }
                // ----- execute Query (of Matching RRrows for predicate value constants) -----
                rs_phase1 = pstmt_findMatchPreds.executeQuery();

                // ----- iterate ResultSet of Matching RRrows for predicate value constants ---
                int nrfetched = 0;
                // nrfetched only tells whether any row came back, which decides whether the empty
                // sets below are needed.
                while (rs_phase1.next()) {
                    nrfetched++;
                    String RRrowid = rs_phase1.getString("ROWID");
                    int nrRRrowMatches = 0;

                    for (String bgpConstVal : _predList) {
                        // The IN query returns a row if it fits any of the constants, so each
                        // fetched row is tested against every constant in the list. The set for a
                        // constant is created on the first fetched row even when that row does not
                        // match, so every listed constant ends up with an entry, possibly empty.
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        boolean bfirst = false;
                        if (RRrowSet == null) {
                            bfirst = true;
                            log("--------------- compute RRrowSet " + "pos+bgpConstVal=" + bgpConstPos + "+" + bgpConstVal);
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        } else {
                            log("SKIP: RRrowSet already exists for "
                                    + "bgpConstPos+bgpPredConstVal="
                                    + bgpConstPos + "+" + bgpConstVal
                                    + " RRrowSet:" + RRrowSet
                                    + " tmp_RRrowSet: " + tmpRRrowSet);
                        }

                        String o_col = rs_phase1.getString("predCol");
                        String o_val = rs_phase1.getString("predConstant");
                        String o_template = rs_phase1.getString("predTemplate");

                        // A column-valued predicate can produce any value, so it matches every
                        // constant. A constant matches only on exact string equality. A template
                        // is kept only if matchableSqlTemplatePair says it can yield the constant.
                        if (o_col != null || (o_val != null && o_val.equals(bgpConstVal))) {
                            // column or exactly matching constant
                            RRrowSet.add(RRrowid);
                            nrRRrowMatches++;
                        } else if (o_template != null) {
                            if (!matchableSqlTemplatePair(bgpConstVal, o_template, ctx)) {
                                log("SKIP rowid=" + RRrowid + ": NO matchability of pos+bgpConstVal="
                                        + "predicate" + "+" + bgpConstVal + " and template=" + o_template);
                                // This continue only moves on to the next constant, so the same
                                // row can still match others.
                                continue;
                            }
                            RRrowSet.add(RRrowid); // template can match the constant
                            nrRRrowMatches++;
                        }
                    }

                    // Row details are recorded only when at least one constant matched. A rowid
                    // already present in RRrowInfo_for_MatchingRow, from another position or an
                    // earlier call, is not processed again. A constant listed twice only raises
                    // the count, and the count is compared only against zero.
                    if (nrRRrowMatches > 0 && RRrowInfo_for_MatchingRow.get(RRrowid) == null) {
                        processFetchedRRrow(rs_phase1, null, null, "predicate", null);
                        RRTabRowInfo rdfinks_ax = RRrowInfo_for_MatchingRow.get(RRrowid);
                    }
                } // end while fetched rows

                // init RRrowSet for all constants still without one
                if (nrfetched == 0) {
                    // With no fetched rows the inner loop never ran, so empty sets are created
                    // here. An empty set records that no mapping row can produce that constant.
                    for (String bgpConstVal : _predList) {
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        if (RRrowSet == null) {
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        }
                    }
                }
            }

            if (subjList.size() > 0) {
                log("subjList [size="+subjList.size()+"]: " + Arrays.toString(subjList.toArray()));
                String bgpConstPos = "subject";
                String query = "SELECT rr.rowid, "
                        + "Tmap, tabName, qry, sqlv, "
                        + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                        + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                        + "predTemplate, predCol, predConstant, "
                        + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                        + "parentTmap, flags, RDFdatatype_DBColType, "
                        + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                        + "refJoinStr "
                        + "FROM " + rr_tab_qname
                        + " rr WHERE (rr.subjTemplate is NOT NULL "
                        + "    OR rr.subjCol is NOT NULL "
                        + "    OR rr.subjConstant IN ";

                {
                    String params = "";
                    String delim = "(";
                    for (int i = 1; i <= subjList.size(); i++) {
                        params += delim + ":" + i; // starts from ":1"
                        delim = ",";
                    }
                    params = params + ")";

                    query = query + params + ")" + cond_strict_default_graph;
                }

                if (rs_phase1 != null) rs_phase1.close();
                if (pstmt_findMatchSubjs != null) pstmt_findMatchSubjs.close();

                pstmt_findMatchSubjs = conn.prepareStatement(query);

                for (int i = 1; i <= subjList.size(); i++) {
                    pstmt_findMatchSubjs.setString(i, subjList.get(i - 1));
                }

                // ----- execute Query (of Matching RRrows for subject value constants) -----
                rs_phase1 = pstmt_findMatchSubjs.executeQuery();

                // ----- iterate ResultSet of Matching RRrows for subject value constants ---
                int nrfetched = 0;
                while (rs_phase1.next()) {
                    nrfetched++;
                    String RRrowid = rs_phase1.getString("ROWID");
                    int nrRRrowMatches = 0;

                    for (String bgpConstVal : subjList) {
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        boolean bfirst = false;
                        if (RRrowSet == null) {
                            bfirst = true;
                            log("--------------- compute RRrowSet " + "pos+bgpConstVal=" + bgpConstPos + "+" + bgpConstVal);
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        } else {
                            log("SKIP: RRrowSet already exists for "
                                    + "bgpConstPos+bgpSubjConstVal="
                                    + bgpConstPos + "+" + bgpConstVal
                                    + " RRrowSet:" + RRrowSet
                                    + " tmp_RRrowSet: " + tmpRRrowSet);
                        }

                        String o_col = rs_phase1.getString("subjCol");
                        String o_val = rs_phase1.getString("subjConstant");
                        String o_template = rs_phase1.getString("subjTemplate");

                        if (o_col != null || (o_val != null && o_val.equals(bgpConstVal))) {
                            // column or exactly matching constant
                            RRrowSet.add(RRrowid);
                            nrRRrowMatches++;
                        } else if (o_template != null) {
                            if (!matchableSqlTemplatePair(bgpConstVal, o_template, ctx)) {
                                log("SKIP rowid=" + RRrowid + ": NO matchability of pos+bgpConstVal="
                                        + "subject" + "+" + bgpConstVal + " and template=" + o_template);
                                continue;
                            }
                            RRrowSet.add(RRrowid); // template can match the constant
                            nrRRrowMatches++;
                        }
                    }

                    if (nrRRrowMatches > 0 && RRrowInfo_for_MatchingRow.get(RRrowid) == null) {
                        processFetchedRRrow(rs_phase1, null, null, "subject", null);
                        RRTabRowInfo rdfinks_ax = RRrowInfo_for_MatchingRow.get(RRrowid);
                    }
                } // end while fetched rows

                // init RRrowSet for all constants still without one
                if (nrfetched == 0) {
                    for (String bgpConstVal : subjList) {
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        if (RRrowSet == null) {
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        }
                    }
                }
            }

            if (objeStrList.size() > 0) {
                log("objeList [size="+objeStrList.size()+"]: " + Arrays.toString(objeStrList.toArray()));
                String bgpConstPos = "object";
                // The first branch matches rows by object term type or by canonical object
                // constant. The UNION branch adds rows whose parent triples map can generate the
                // constant as its subject. UNION also drops rows returned by both branches.
                String query = " SELECT rr.rowid, "
                        + "Tmap, tabName, qry, sqlv, "
                        + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                        + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                        + "predTemplate, predCol, predConstant, "
                        + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                        + "parentTmap, flags, RDFdatatype_DBColType, "
                        + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                        + "refJoinStr "
                        + "FROM " + rr_tab_qname
                        + " rr  WHERE (((rr.objeCol is NOT NULL OR rr.objeTemplate is NOT NULL) "
                        + "AND rr.objeTermType IN "
                        + ":::objectTermTypeListCSV:::"
                        + ")      OR rr.objeConstant IN "
                        + ":::objectCanonValListCSV_1:::"
                        + ") "
                        + cond_strict_default_graph
                        + " UNION  "
                        + "SELECT rr.rowid, "
                        + "Tmap, tabName, qry, sqlv, "
                        + "subjTemplate, subjCol, subjConstant, subjTermType, subjUnique, "
                        + "POmapGraphTemplate, POmapGraphCol, POmapGraphConstant, "
                        + "predTemplate, predCol, predConstant, "
                        + "Omap, objeTemplate, objeCol, objeConstant, objeTermType, objeDataType, objeLanguage, "
                        + "parentTmap, flags, RDFdatatype_DBColType, "
                        + "paTabName, paQry, paSqlV, paSubjTemplate, paSubjCol, paSubjConstant, paSubjTermType, "
                        + "refJoinStr "
                        + "FROM " + rr_tab_qname
                        + " rr  WHERE (parentTmap is NOT NULL "
                        + "   and parentTmap in ( select distinct Tmap from " + rr_tab_qname + " rr  "
                        + " where subjTemplate is NOT NULL or subjCol is NOT NULL or (subjConstant IN "
                        + ":::objectCanonValListCSV_2:::"
                        + "))) "
                        + cond_strict_default_graph;

                // ---- declare positions in query string
                // "objeTermType IN ..." -> "objeTermType IN (:1,.., :n)"
                String paramList1 = "";
                String paramList2 = "";
                String paramList3 = "";
                String delim = "(";
                for (int i = 1; i <= objeStrList.size(); i++) {
                    paramList1 += delim + ":" + i;
                    // Each object constant takes three bind positions. Term types take :1..:n,
                    // canonical values for the row's own object take :n+1..:2n, and canonical
                    // values for a parent map's subject take :2n+1..:3n. With two constants this
                    // gives (:1,:2), (:3,:4) and (:5,:6), so the three lists never share a
                    // position.
                    paramList2 += delim + ":" + (1 * objeStrList.size() + i);
                    paramList3 += delim + ":" + (2 * objeStrList.size() + i);
                    delim = ",";
                }
                paramList1 += ")";
                paramList2 += ")";
                paramList3 += ")";
                log(paramList1 + "\n" + paramList2 + "\n" + paramList3);
                log(query);
                // put the parameter lists into the SQL query string
                query = query.replaceAll(":::objectTermTypeListCSV:::", paramList1);
                query = query.replaceAll(":::objectCanonValListCSV_1:::", paramList2);
                query = query.replaceAll(":::objectCanonValListCSV_2:::", paramList3);

                log(query);
                if (rs_phase1 != null) rs_phase1.close();
                // The statement prepared for individually matched objects is closed here before
                // the variable is reassigned to the batch query.
                if (pstmt_findMatchObjes != null) pstmt_findMatchObjes.close();

                pstmt_findMatchObjes = conn.prepareStatement(query);

                // --- term types first, then the canonical values twice ---
                int bb = 0;
                for (int i = 1; i <= objeStrList.size(); i++) {
                    pstmt_findMatchObjes.setString(i, objetermTypeList.get(i - 1));
                }
                bb+=objeStrList.size();
                for (int i = 1; i <= objeStrList.size(); i++) {
                    pstmt_findMatchObjes.setString(bb + i, objeStrList.get(i - 1));
                }
                bb+=objeStrList.size();
                for (int i = 1; i <= objeStrList.size(); i++) {
                    pstmt_findMatchObjes.setString(bb + i, objeStrList.get(i - 1));
                }
                // ----- execute Query (of Matching RRrows for object value constants) -----
                rs_phase1 = pstmt_findMatchObjes.executeQuery();

                // ----- iterate ResultSet of Matching RRrows for object value constants ---
                int nrfetched = 0;
                while (rs_phase1.next()) {
                    nrfetched++;
                    String RRrowid = rs_phase1.getString("ROWID");
                    log("rowid="+ RRrowid + " .getString: " + rs_phase1.getString("ROWID"));
                    int nrRRrowMatches = 0;

                    // Batched objects are keyed by their canonical value, so the cache key is
                    // "object+" followed by that value. An object without a canonical value is
                    // keyed by its original text in the per-element loop above.
                    for (String bgpConstVal : objeStrList) {
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        boolean bfirst = false;
                        if (RRrowSet == null) {
                            bfirst = true;
                            log("--------------- compute RRrowSet " + "pos+bgpConstVal=" + bgpConstPos + "+" + bgpConstVal);
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        } else {
                            log("SKIP: RRrowSet already exists for "
                                    + "bgpConstPos+bgpObjeConstVal="
                                    + bgpConstPos + "+" + bgpConstVal
                                    + " RRrowSet:" + RRrowSet
                                    + " tmp_RRrowSet: " + tmpRRrowSet);
                        }

                        String o_col = rs_phase1.getString("objeCol");
                        String o_val = rs_phase1.getString("objeConstant");
                        String o_template = rs_phase1.getString("objeTemplate");
                        String paSubjTemplate = rs_phase1.getString("paSubjTemplate");

                        // Same rule as for predicates: an object column matches any constant, and
                        // a stored constant must equal the canonical value exactly.
                        if (o_col != null || (o_val != null && o_val.equals(bgpConstVal))) {
                            // column or exactly matching constant
                            RRrowSet.add(RRrowid);
                            nrRRrowMatches++;
                        } else if (o_template != null) {
                            if (!matchableSqlTemplatePair(bgpConstVal, o_template, ctx)) {
                                log("SKIP rowid=" + RRrowid + ": NO matchability of pos+bgpConstVal="
                                        + "object" + "+" + bgpConstVal + " and template=" + o_template);
                            } else {
                                RRrowSet.add(RRrowid); // template can match the constant
                                nrRRrowMatches++;
                            }

                        } else if (paSubjTemplate != null) {
                            if (!matchableSqlTemplatePair(bgpConstVal, paSubjTemplate, ctx)) {
                                log("SKIP rowid=" + RRrowid + ": NO matchability of pos+bgpConstVal="
                                        + "object" + "+" + bgpConstVal + " and template=" + paSubjTemplate);
                            } else {
                               RRrowSet.add(RRrowid); // parent subject template can match the constant
                               nrRRrowMatches++;
                            }
                        }
                        log("... matchCnt=" + nrRRrowMatches + ": RRrowSet: " + RRrowSet);
                    }
                    log("FINAL matchCnt for this RRrowid: " + nrRRrowMatches);
                    if (nrRRrowMatches > 0 && RRrowInfo_for_MatchingRow.get(RRrowid) == null) {
                        processFetchedRRrow(rs_phase1, null, null, "objectBatch", null);
                        RRTabRowInfo rdfinks_ax = RRrowInfo_for_MatchingRow.get(RRrowid);
                    }
                } // end while fetched rows

                // init RRrowSet for all constants still without one
                if (nrfetched == 0) {
                    for (String bgpConstVal : objeStrList) {
                        Set RRrowSet = RRrowSet_for_BGPconst.get(bgpConstPos + "+" + bgpConstVal);
                        if (RRrowSet == null) {
                            RRrowSet = new HashSet();
                            RRrowSet_for_BGPconst.put(bgpConstPos + "+" + bgpConstVal, RRrowSet);
                        }
                    }
                }
            }

            log("time_delta CUMULATIVE AFTER Getting RRrowSet for subject, predicate, object component: "
                    + (System.currentTimeMillis() - time_start), 4L);

            log("printing child table tmap and parent table tmap mappings");
            printMapSet(map, ctx);
        } // end try functional block
        finally {
            // Whatever is still open is closed on both normal and exceptional exit. Statements
            // replaced earlier were closed at the point of replacement.
            if (rs_phase1 != null) rs_phase1.close();
            if (pstmt_findMatchPreds != null) pstmt_findMatchPreds.close();
            if (pstmt_findMatchObjes != null) pstmt_findMatchObjes.close();
            if (pstmt_findMatchSubjs != null) pstmt_findMatchSubjs.close();
            if (pstmt_findMatchPOgraphs != null) pstmt_findMatchPOgraphs.close();
        }  // end finally clause

        // This lists every cached entry, including any that were present before this call.
        log("===>SUMMARY ");
        for (String bgpElement : RRrowSet_for_BGPconst.keySet()) {
            Set RRrowSet = RRrowSet_for_BGPconst.get(bgpElement);
            log("SUMMARY: [" + bgpElement + "] : RRrowSet.size()=" + RRrowSet.size() + " : " + RRrowSet);
        }
    } // ---- findMatchingRRrowSets_for_BGPconstants ----

}
