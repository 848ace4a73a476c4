/*
 * Translates a property path expression tree into Oracle SQL text. The path nodes call the visit
 * methods bottom-up, and each call receives the SQL already built for its children. Each visit
 * returns a SELECT whose columns are START_NODE_ID, the end column held in linkObjCol, and G_ID.
 * Option flags are read once in the constructor and steer later generation: hints, DISTINCT,
 * CONNECT BY versus recursive WITH versus a chain of per-hop joins, and BFS/DFS search. The
 * per-hop join strategy stores named HOP subqueries in a list kept across visits. The returned SQL
 * refers to those names, so the text from getWITHClauses must be placed in front of the final
 * query.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.Hint.QueryOption;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Holds no SQL between calls except the shared WITH-clause list and its counter. All other fields
 * are fixed once the constructor finishes.
 */
public class SimplePPSQLTransVisitor implements PPSQLTransVisitor {

    /**
     * When null, no graph column is joined and every G_ID is emitted as NULL. When set, hop joins
     * also compare G_ID. If its type is 1, the graph filter value is looked up in ctx.URImap.
     */
    private ASTTripleAtom activeGraph = null;
    private SQLGenContext ctx = null;
    /**
     * SQL text for the link rows. It is placed directly into FROM clauses and is expected to
     * expose START_NODE_ID, P_VALUE_ID, G_ID and the end column named by linkObjCol.
     */
    private String linkTab = "";
    private Map<QueryOption, String> queryOptions;
    /**
     * The default of 10 is replaced in the constructor by the value from the query options. It
     * serves as the hop limit whenever a path has no positive upper bound.
     */
    private int ppMaxDepth = 10;
    private String joinType = null;
    /**
     * Set by DISABLE_PP_SJ. When true, unbounded paths use CONNECT BY or recursive WITH instead of
     * the per-hop join chain.
     */
    private boolean disableSJ = false;
    /**
     * Set by DISABLE_PP_SJ_DIST. When true, the per-hop join chain omits DISTINCT, so duplicate
     * reachability pairs are kept at every hop.
     */
    private boolean disableSJdist = false;
    /**
     * With useRW, bounded-traversal paths become a recursive WITH instead of CONNECT BY.
     * distinctRW then adds DISTINCT to the recursive branch.
     */
    private boolean useRW = false;
    private boolean distinctRW = false;
    /**
     * Null means no SEARCH clause is written. BREADTH wins over DEPTH when both options are
     * present.
     */
    private String searchType = null;
    /**
     * Definitions of the HOP subqueries added by buildPlainJoinUnbound. They build up over every
     * visit on this instance and are joined by getWITHClauses.
     */
    private List<String> wList = null;
    /**
     * Numbers each unbounded path that takes the join-chain route, so names stay unique, for
     * example HOP0_1..HOP0_3 and then HOP1_1.
     */
    private int wCount = 0;
    // When ctx.useExactValue is false, VID=CANON_END_NODE_ID
    // When true, VID=END_NODE_ID
    private String linkObjCol = "CANON_END_NODE_ID";

    /**
     * The options map must be non-null because containsKey is called on it directly. ctx must also
     * be non-null because useExactValue is read from it.
     */
    public SimplePPSQLTransVisitor(ASTTripleAtom activeGraph,
                                   SQLGenContext ctx,
                                   Map<QueryOption,String> queryOptions,
                                   String linkTab)
    {
        this.activeGraph = activeGraph;
        this.ctx = ctx;
        this.queryOptions = queryOptions;
        this.linkTab = linkTab;
        // Set option flags
        ppMaxDepth = QueryUtils.getMaxPPDepth(queryOptions);
        if (queryOptions.containsKey(QueryOption.USE_PP_HASH))
            joinType = "USE_HASH";
        else if (queryOptions.containsKey(QueryOption.USE_PP_NL))
            joinType = "USE_NL";
        if (queryOptions.containsKey(QueryOption.DISABLE_PP_SJ))
            disableSJ = true;
        if (queryOptions.containsKey(QueryOption.DISABLE_PP_SJ_DIST))
            disableSJdist = true;
        if (queryOptions.containsKey(QueryOption.USE_PP_RW))
            useRW = true;
        if (queryOptions.containsKey(QueryOption.RW_PP_DISTINCT))
            distinctRW = true;
        if (queryOptions.containsKey(QueryOption.USE_PP_BFS))
            searchType = "BREADTH";
        else if (queryOptions.containsKey(QueryOption.USE_PP_DFS))
            searchType = "DEPTH";
        
        // Each new instance starts with an empty WITH list, so HOP numbering restarts at 0 per
        // visitor.
        wCount = 0;
        wList = new ArrayList<String>();
        
        // After this point linkObjCol is fixed, and every generated column name and join condition
        // uses the same end column.
        if (ctx.useExactValue)
            linkObjCol = "END_NODE_ID";
    }

    /**
     * Convert the results projected from the children under node into columns
     * START_NODE_ID, END_NODE_ID and G_ID The aliases START_NODE_ID,
     * END_NODE_ID and G_ID are assigned to implement query composition.
     */
    @Override
    public String visit(PPModNode node, String[] subQueries) throws RDFException {
        // The single child's SQL is subQueries[0]. Any other child count is rejected before any
        // SQL is built.
        if (node.getNumChildren() != 1)
            throw new RDFException("Unexpected number of children under PPModNode");
        
        StringBuffer sb = new StringBuffer("");
        // Values 0 to 3 are handled. Any other modifier value matches no case and returns an empty
        // string.
        switch (node.getModifier()) {
        case 0:
            // Zero or one hop
            sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
            sb.append("\n");
            sb.append("FROM (\n");
            sb.append(buildZeroLengthQuery(node));
            sb.append("\nUNION ALL\n");
            sb.append("(");
            // The one-hop branch is built with direction 0 and with start/end bindings applied
            // inside it. The outer SELECT then applies the node's own direction.
            sb.append(buildNHopQuery(node, subQueries[0], 0, 1, true));
            sb.append(")) T0");
            break;
        case 1:
            // Zero or more hops
            // Select
            sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
            // From
            sb.append("\n");
            sb.append("FROM (\n");
            sb.append(buildZeroLengthQuery(node));
            sb.append("\nUNION ALL\n");
            // Re-projects the three columns by name. This drops the extra LVL column from the
            // CONNECT BY form and restores the column order when traversal ran backward.
            sb.append("(SELECT START_NODE_ID, " + linkObjCol + ", G_ID\n");
            sb.append("FROM (");
            // Passing -1 for both bounds means "no bounds". buildBasicUnbound then uses ppMaxDepth
            // as the hop limit, and the schema-property shortcut may apply.
            sb.append(buildBasicUnbound(node, subQueries[0], -1, -1));
            sb.append(")\n");
            sb.append(")) T0");
            break;
        case 2:
            // One or more hops
            // Select
            sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
            // From
            sb.append("\n");
            sb.append("FROM (\n");
            // One or more hops uses the unbounded builder without a zero-length branch. Its LVL
            // column, if any, passes through the outer SELECT unused.
            sb.append(buildBasicUnbound(node, subQueries[0], -1, -1));
            sb.append(") T0");
            break;
        case 3: {
            // Hop count range
            int maxOcc = node.getMaxOcc();
            int minOcc = node.getMinOcc();
            // Fixed count: for example, {3} joins three copies of the child as T0, T1 and T2. The
            // inner query already applies the node direction and bindings, so the outer SELECT
            // uses direction 0.
            if (node.isExactRange() || maxOcc == minOcc) {
                // Select
                sb.append(buildPPSelect("T0", "T0", 0, true));
                // From
                sb.append("\n");
                sb.append("FROM (\n");
                sb.append(buildNHopQuery(node, subQueries[0], node.getDirection(), minOcc, true));
                sb.append(") T0");
            } else {
                // Select
                sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
                // From
                sb.append("\n");
                sb.append("FROM (\n");
                // Bounds are traced as follows. {0,0} gives only zero-length rows. {0,3} gives
                // zero-length rows UNION ALL paths of 1 to 3 hops. {2,5} skips the zero-length
                // part and asks for 2 to 5 hops.
                if (minOcc <= 0) {
                    sb.append(buildZeroLengthQuery(node));
                    if (maxOcc != 0)
                        sb.append("\nUNION ALL\n");
                }
                if (maxOcc != 0) {
                    sb.append("(SELECT START_NODE_ID, " + linkObjCol + ", G_ID\n");
                    sb.append("FROM (");
                    // The real bounds are passed, so the schema-property shortcut is off. A
                    // non-positive maxOcc falls back to ppMaxDepth.
                    sb.append(buildBasicUnbound(node, subQueries[0], minOcc, maxOcc));
                    sb.append(")\n");
                    sb.append(")");
                }
                sb.append(") T0");
            }
            break;
        }
        }
        return sb.toString();
    }

    @Override
    public String visit(PPSeqNode node, String[] subQueries) throws RDFException {
        // Child i's SQL becomes table alias Ti. The path start comes from T0 and the end from the
        // last alias. When a join hint is configured, it names every alias.
        StringBuffer sb = new StringBuffer("");
        // Select
        sb.append(buildPPSelect("T0", "T" + (node.getNumChildren() - 1), node
                .getDirection(), false, node.getNumChildren()));
        // From
        sb.append("\n");
        sb.append(buildPPFrom(subQueries));
        // Where
        sb.append("\n");
        StringBuffer where = new StringBuffer("WHERE ");
        // For three children this appends T0.end=T1.START_NODE_ID AND T1.end=T2.START_NODE_ID. In
        // graph mode it also appends matching G_ID equalities.
        appendPathJoin(where, node.getNumChildren());
        sb.append(where);
        return sb.toString();
    }

    @Override
    public String visit(PPAltNode node, String[] subQueries) throws RDFException {
        int i;
        StringBuffer sb = new StringBuffer("");
        // Select
        sb.append(buildPPSelect("T0", "T0", node.getDirection()));
        sb.append("\n");
        StringBuffer from = new StringBuffer("FROM (");
        for (i = 0; i < node.getNumChildren(); i++) {
            // Each branch re-projects its child's three columns by name before the branches are
            // joined with the UNION ALL separator, so children with different column orders line
            // up.
            QueryUtils.appendToList(from, new StringBuilder("(SELECT START_NODE_ID, ")
                    .append(linkObjCol).append(", G_ID").append(
                    "\nFROM (").append(subQueries[i]).append("))").toString(),
                    "\nUNION ALL\n", "FROM (");
        }
        from.append(") T0\n");
        sb.append(from);
        return sb.toString();
    }

    @Override
    public String visit(PPNegatedNode node, String[] subQueries) throws RDFException {
        int i;
        List<PPIRINode> fwd = new ArrayList<PPIRINode>();
        List<PPIRINode> bwd = new ArrayList<PPIRINode>();
        // Every child is cast to PPIRINode. Forward predicates (direction 0) and inverse
        // predicates are split, because they read the link table's columns in opposite roles.
        for (i = 0; i < node.getNumChildren(); i++) {
            PPIRINode child = (PPIRINode) node.getChild(i);
            if (child.getDirection() == 0)
                fwd.add(child);
            else
                bwd.add(child);
        }
        StringBuffer fwdQ = new StringBuffer("");
        int nUnion = 0;
        if (fwd.size() > 0) {
            // Forward group: link rows whose P_VALUE_ID is not among the listed predicates, with
            // start/end bindings on the raw columns.
            fwdQ.append(buildBasicIRIQuery(fwd, 0, false));
            appendStartEndConstraint(fwdQ, "T0", node);
            nUnion++;
        }
        StringBuffer bwdQ = new StringBuffer("");
        if (bwd.size() > 0) {
            // Inverse group: the base SELECT swaps the columns. A path start therefore lies on the
            // link's end column when the node runs forward, and on START_NODE_ID when it runs
            // backward.
            bwdQ.append(buildBasicIRIQuery(bwd, 1, false));
            if (node.hasConstrainedStart())
                applyIDConstraint(bwdQ, "T0", (node.getDirection() == 0) ? linkObjCol : "START_NODE_ID", true, node.getStartNodes());
            if (node.hasConstrainedEnd())
                applyIDConstraint(bwdQ, "T0", (node.getDirection() == 0) ? "START_NODE_ID" : linkObjCol, true, node.getEndNodes());
            nUnion++;
        }
        StringBuffer sb = new StringBuffer("");
        // Select
        sb.append(buildPPSelect("T0", "T0", node.getDirection()));
        sb.append("\n");
        // From
        sb.append("FROM (\n");
        if (fwdQ.length() > 0) {
            sb.append("(").append(fwdQ).append(")");
        }
        // UNION ALL is written only when both groups exist. With one group, the FROM holds just
        // that branch.
        if (nUnion > 1) {
            sb.append("\nUNION ALL\n");
        }
        if (bwdQ.length() > 0) {
            sb.append("(").append(bwdQ).append(")");
        }
        sb.append(") T0");
        return sb.toString();
    }

    @Override
    public String visit(PPIRINode node, String[] subQueries) throws RDFException {
        // A single predicate is treated as a one-element list. The result filters P_VALUE_ID by
        // that predicate's ID and then adds start/end bindings on the raw link columns.
        StringBuffer sb = new StringBuffer("");
        List<PPIRINode> pList = new ArrayList<PPIRINode>(1);
        pList.add(node);
        sb.append(buildBasicIRIQuery(pList, node.getDirection(), true));
        appendStartEndConstraint(sb, "T0", node);
        return sb.toString();
    }
    
    @Override
    public String getWITHClauses() throws RDFException{
        
        StringBuffer sb = new StringBuffer();
               
        // Returns an empty string when no join-chain path was generated. Entries are never
        // removed, so each call returns every definition collected so far on this instance.
        if (wList.size() > 0){
           sb.append("WITH\n");
                for (String strWith: wList)
                    QueryUtils.appendToList(sb,strWith,",\n","WITH\n");
        }
        return sb.toString();        
    }

    private boolean isGraphQuery() {
        // True when an active graph was supplied to the constructor.
        return activeGraph != null;
    }

    /*
     * Build a SELECT clause for converting propertyPath result rows into actual
     * IRIs
     */
    private String buildPPSelect(String startTAlias, String endTAlias, int direction)
            throws RDFException {
        return buildPPSelect(startTAlias, endTAlias, direction, false);
    }

    private String buildPPSelect(String startTAlias, String endTAlias, int direction, boolean distinct)
            throws RDFException {
        return buildPPSelect(startTAlias, endTAlias, direction, distinct, 0);
    }

    /**
     * Direction 0 keeps start and end as they are. Direction 1 swaps them by reading START_NODE_ID
     * from the end alias's end column, and the end from the start alias. G_ID is always taken from
     * the start alias.
     */
    private String buildPPSelect(String startTAlias, String endTAlias, int direction,
                                 boolean distinct, int nTables) throws RDFException {
        StringBuffer sb = new StringBuffer("SELECT ");
        StringBuffer hint = new StringBuffer("");
        if (nTables > 1 && joinType != null) {
            hint.append("/*+ "+joinType+"(");
            for (int i = 0; i < nTables; i++)
                hint.append(" T"+i);
            hint.append(") */ ");
        }
        sb.append(hint.toString());
        // DISTINCT is written only when the caller asks for it and ctx.allowPPDup is false.
        if (distinct && !ctx.allowPPDup)
            sb.append("DISTINCT ");
        switch (direction) {
        case 0:
            sb.append(QueryUtils.buildAliasExpr(ctx, startTAlias + ".START_NODE_ID",
                                                "START_NODE_ID"));
            sb.append(",\n");
            sb.append(QueryUtils.buildAliasExpr(ctx, endTAlias + "." +linkObjCol,linkObjCol));
            break;
        case 1:
            sb.append(QueryUtils.buildAliasExpr(ctx, endTAlias + "." + linkObjCol, "START_NODE_ID"));
            sb.append(",\n");
            sb.append(QueryUtils.buildAliasExpr(ctx, startTAlias + ".START_NODE_ID",
                                                linkObjCol));
            break;
        default:
            throw new RDFException("Unexpected property path direction");
        }
        sb.append(",\n");
        sb.append(QueryUtils.buildAliasExpr(ctx, startTAlias + ".G_ID",
                                            "G_ID"));
        return sb.toString();
    }

    /**
     * Aliases follow array position, for example {a, b} gives "FROM (a) T0, (b) T1". This matches
     * the Ti names used by buildPPSelect and appendPathJoin. The flag named stop marks that a
     * previous entry exists, so a comma is needed.
     */
    private String buildPPFrom(String[] subQueries) {
        int i;
        boolean stop = false;
        StringBuffer sb = new StringBuffer("FROM ");
        for (i = 0; i < subQueries.length; i++) {
            if (stop)
                sb.append(", ");
            stop = true;
            sb.append("(").append(subQueries[i]).append(") T").append(i);
        }
        return sb.toString();
    }

    private void appendPathJoin(StringBuffer sb, int nTables) {
        // n tables yield n-1 end-to-start equalities. The caller's buffer must already begin with
        // "WHERE ". In graph mode each hop must also stay within one G_ID.
        for (int i = 1; i < nTables; i++) {
            QueryUtils.appendToList(sb, "T" + (i - 1) + "." + linkObjCol + "=T" + i + "."
                    + "START_NODE_ID", " AND ", "WHERE ");
            if (activeGraph != null) {
                QueryUtils.appendToList(sb, "T" + (i - 1) + ".G_ID=T" + i + "."
                        + "G_ID", " AND ", "WHERE ");
            }
        }
    }

    /**
     * The query reads the link table directly as T0. positive chooses between "=" / IN and "<>" /
     * NOT IN on P_VALUE_ID.
     */
    private String buildBasicIRIQuery(List<PPIRINode> preds, int direction, boolean positive)
            throws RDFException {
        StringBuffer buffer = new StringBuffer("");
        buffer.append(buildPPSelect("T0", "T0", direction));
        buffer.append("\n");
        buffer.append(buildPPFrom(new String[] { linkTab }));
        buffer.append("\n");
        StringBuffer where = new StringBuffer("WHERE ");
        // A single predicate goes through applyIDConstraint, which handles a missing ID. Several
        // predicates become a literal ID list.
        if (preds.size() == 1) {
            applyIDConstraint(where, "T0", "P_VALUE_ID", positive, 
                                  Collections.singleton(preds.get(0).getPredAtom()));
            
        } else {
            // Create a LIST of VIDS
            String list = buildVIDinList(preds);
            where.append("T0.P_VALUE_ID");
            if (positive)
                where.append(" IN ");
            else
                where.append(" NOT IN ");
            where.append(list);
        }
        buffer.append(where);
        return buffer.toString();
    }

    /**
     * For direction 0, start bindings apply to START_NODE_ID and end bindings to the end column.
     * Direction 1 swaps them, because the link is walked from its end to its start.
     */
    private void appendStartEndConstraint(StringBuffer where, String tAlias, PPNode node)
            throws RDFException {
        String specVar = "";
        if (node.hasConstrainedStart()) {
            if (node.getDirection() == 0)
                specVar = "START_NODE_ID";
            else
                specVar = linkObjCol;
            
            applyIDConstraint(where, tAlias, specVar, true, node.getStartNodes());
        }
        if (node.hasConstrainedEnd()) {
            if (node.getDirection() == 0)
                specVar = linkObjCol;
            else
                specVar = "START_NODE_ID";
            
            applyIDConstraint(where, tAlias, specVar, true, node.getEndNodes());
        }
    }

    /**
     * One node: if it has a canonical ID, adds col=id or col<>id. If it has no ID and the element
     * does not exist, adds (1=0) or (1<>0), so an equality match yields no rows. Several nodes:
     * the IN or NOT IN list is added only when the number of distinct IDs equals the number of
     * nodes. Otherwise no filter is added at all.
     */
    private void applyIDConstraint(StringBuffer where, String tAlias, String col, boolean equality,
            Set<ASTTripleAtom> nodes) throws RDFException {
        if (nodes.size() == 1) {
            ASTTripleAtom node = (ASTTripleAtom) nodes.iterator().next();
            // Atoms of type 7 are rejected with the SYS_CONTEXT message before any ID lookup is
            // attempted.
            if (node.type == 7)
                throw new RDFException("SYS_CONTEXT functions not allowed within "
                        + "property path expressions");
            
            TriplesBlock.Element e = TriplesBlock.getElementForNode(node, ctx);
            Long id = e.getCanonicalID();
            String op = "=";
            if (!equality)
                op = "<>";
            if (id != null)
                QueryUtils.appendToList(where, tAlias+"."+col+op+id.toString(), " AND ", "WHERE ");
            else if (!e.exists()) {
                QueryUtils.appendToList(where, "(1" + op + "0)", " AND ", "WHERE ");
            }
        } else {
            // Check if all values are valid
            Set<Long> ids = new HashSet<Long>();
            Iterator<ASTTripleAtom> it = nodes.iterator();
            while (it.hasNext()) {
                ASTTripleAtom node = (ASTTripleAtom) it.next();
                if (node.type == 7)
                    throw new RDFException("SYS_CONTEXT functions not allowed within "
                            + "property path expressions");
                
                TriplesBlock.Element e = TriplesBlock.getElementForNode(node, ctx);
                Long id = e.getCanonicalID();
                if (id != null)
                    ids.add(id);
            }
            if (ids.size() == nodes.size()) {
                // Every node in set has a valid ID
                // Build start node constraint
                String list = buildIDInList(ids);
                String eq = " IN ";
                if (!equality)
                    eq = " NOT IN ";
                QueryUtils.appendToList(where, tAlias+"."+col+eq+list, " AND ", "WHERE ");
            }
        }
    }

    /**
     * Builds the predicate list in the iteration order of preds, for example "(101, 205)". Atoms
     * of type 7 stop generation with an exception.
     */
    private String buildVIDinList(List<PPIRINode> preds) throws RDFException {
        Iterator<PPIRINode> it = preds.iterator();
        PPIRINode iri;
        ASTTripleAtom pNode;
        StringBuffer buffer = new StringBuffer("(");
        while (it.hasNext()) {
            iri = (PPIRINode) it.next();
            pNode = iri.getPredAtom();
            
            if (pNode.type == 7)
                throw new RDFException("SYS_CONTEXT functions not allowed within " +
                                       "property path expressions");
            
            TriplesBlock.Element elem = TriplesBlock.getElementForNode(pNode, ctx);
            // Predicates without an ID are listed as 0
            buffer.append((elem.getCanonicalID() != null) ? elem.getCanonicalID() : new Long(0));
            if (it.hasNext())
                buffer.append(", ");
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Self-joins nHops copies of the same child SQL. When bindConstraint is set, start bindings
     * sit on T0.START_NODE_ID, or on the last alias's end column when the node runs backward. End
     * bindings sit on the opposite side. nHops 0 returns the zero-length query instead.
     */
    private String buildNHopQuery(PPNode node, 
                                  String subQuery, 
                                  int direction, 
                                  int nHops, 
                                  boolean bindConstraint)
            throws RDFException 
    {
        StringBuffer sb = new StringBuffer("");
        // The zero-length branch ignores direction and bindConstraint and uses only the node's
        // bound sets.
        if (nHops == 0) {
            sb.append(buildZeroLengthQuery(node));
        } else {
            sb.append(buildPPSelect("T0", "T" + (nHops - 1), direction, false, nHops));
            sb.append("\n");
            String[] subQs = new String[nHops];
            for (int i = 0; i < nHops; i++) {
                subQs[i] = subQuery;
            }
            sb.append(buildPPFrom(subQs));
            // WHERE
            StringBuffer where = new StringBuffer("WHERE ");
            if (nHops > 1) {
                appendPathJoin(where, nHops);
            }
            String col = "";
            String tAlias = "";
            if (bindConstraint && node.hasConstrainedStart()) {
                col = "START_NODE_ID";
                tAlias = "T0";
                if (node.getDirection() == 1) {
                    col = linkObjCol;
                    tAlias = "T" + (nHops - 1);
                }
                    
                applyIDConstraint(where, tAlias, col, true, node.getStartNodes());
            }
            if (bindConstraint && node.hasConstrainedEnd()) {
                col = linkObjCol;
                tAlias = "T" + (nHops - 1);
                if (node.getDirection() == 1) {
                    col = "START_NODE_ID";
                    tAlias = "T0";
                }
                
                applyIDConstraint(where, tAlias, col, true, node.getEndNodes());
            }
            // Only append when something follows "WHERE "
            if (where.length() > 6) {
                sb.append("\n");
                sb.append(where);
            }
        }
        return sb.toString();
    }

    /**
     * Pairs each node with itself. A bound set is null when it is unconstrained or when any of its
     * atoms lacks a canonical ID. Both bound: for each start ID, one dual row filtered by "id IN
     * ends". For example, starts {5,9} and ends {9} emit two branches, and only the 9 branch
     * returns a row.
     */
    private String buildZeroLengthQuery(PPNode node) throws RDFException {
        StringBuffer sb = new StringBuffer("");
        int i;
        // Get a list of start and end canonical node IDs
        Set<Long> sVals = getStartNodeIDs(node);
        Set<Long> oVals = getEndNodeIDs(node);
        // Without a graph, G_ID is NULL in every zero-length row.
        if (activeGraph == null) {
            if (sVals != null && oVals != null) {
                // Convert oVals to a LIST
                String list = buildIDInList(oVals);
                i = 0;
                Iterator<Long> it = sVals.iterator();
                while (it.hasNext()) {
                    Long id = (Long) it.next();
                    if (i > 0)
                        sb.append("\nUNION ALL\n");
                    // Generate a subquery with sVal x oVals
                    addZeroLengthSubQuery(sb, id, list);
                    i++;
                }
            } else if (sVals != null) {
                // With only starts bound, each start ID becomes its own one-row branch. The same
                // holds for ends when only ends are bound.
                i = 0;
                Iterator<Long> it = sVals.iterator();
                while (it.hasNext()) {
                    Long id = (Long) it.next();
                    if (i > 0)
                        sb.append("\nUNION ALL\n");
                    // Generate a subquery with sVal
                    addZeroLengthSubQuery(sb, id, null);
                    i++;
                }
            } else if (oVals != null) {
                i = 0;
                Iterator<Long> it = oVals.iterator();
                while (it.hasNext()) {
                    Long id = (Long) it.next();
                    if (i > 0)
                        sb.append("\nUNION ALL\n");
                    // Generate a subquery with oVal
                    addZeroLengthSubQuery(sb, id, null);
                    i++;
                }
            } else {
                // Use unbounded subject/object case
                sb.append("(SELECT VID AS START_NODE_ID, VID AS " + linkObjCol + ", NULL AS G_ID");
                sb.append("\nFROM (");
                sb.append("SELECT VID");
                sb.append("\nFROM (");
                sb.append("(SELECT START_NODE_ID AS VID");
                sb.append(" FROM (");
                sb.append(linkTab);
                sb.append("))");
                sb.append(" UNION ALL ");
                // Second sub query for object branch
                sb.append("(");
                sb.append("SELECT " + linkObjCol + " AS VID");
                sb.append(" FROM (");
                sb.append(linkTab);
                sb.append(")");
                sb.append("))))");
            }
        } else {
            String uri = "";
            // Only an active graph of type 1 adds a G_ID filter, using the value mapped from its
            // name in ctx.URImap. Other graph types leave the filter empty.
            if (activeGraph.type == 1) {
                // Multigraph query
                String uriVal = (String) ctx.URImap.get(activeGraph.name);
                uri = " AND G_ID=" + uriVal;
            }
            // With nothing bound, the subject and object branches carry their own G_ID, so a node
            // gets one row per graph it appears in.
            if (sVals == null && oVals == null) {
                sb.append("(SELECT VID AS START_NODE_ID, VID AS " + linkObjCol + ", "
                        + QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"));
                sb.append("\nFROM (");
                sb.append("SELECT VID, G_ID");
                sb.append("\nFROM (");
                sb.append("(SELECT START_NODE_ID AS VID, "
                        + QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"));
                sb.append(" FROM (");
                sb.append(linkTab);
                sb.append(") WHERE 1=1").append(uri).append(") UNION ALL ");

                // Build second subquery (for object branch)
                sb.append("(");
                sb.append("SELECT " + linkObjCol + " AS VID , "
                        + QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"));
                sb.append(" FROM (");
                sb.append(linkTab);
                sb.append(") WHERE 1=1").append(uri).append(") )))");
            } else {
                // Bound subject and/or object
                if (sVals != null && oVals != null ) {
                        // Convert oVals to a LIST
                        String list = buildIDInList(oVals);
                        i = 0;
                        Iterator<Long> it = sVals.iterator();
                        while (it.hasNext()) {
                                Long id = (Long) it.next();
                                if (i > 0) {
                                        sb.append("\nUNION ALL\n");
                                }
                                // Generate a subquery with sVal x oVals
                                addZeroLengthSubQueryForNG(sb, id, list);
                                i++;
                        }
                } else if (sVals != null) {
                        i = 0;
                        Iterator<Long> it = sVals.iterator();
                        while (it.hasNext()) {
                                Long id = (Long) it.next();
                                if (i > 0) {
                                        sb.append("\nUNION ALL\n");
                                }
                                // Generate a subquery with sVal x all objects.
                                addZeroLengthSubQueryForNG(sb, id, null);
                                i++;
                        }
                } else if (oVals != null) {
                        i = 0;
                        Iterator<Long> it = oVals.iterator();
                        while (it.hasNext()) {
                                Long id = (Long) it.next();
                                if (i > 0) {
                                        sb.append("\nUNION ALL\n");
                                }
                                // Generate a subquery with all subjects x oVals
                                addZeroLengthSubQueryForNG(sb, id, null);
                                i++;
                        }
                }
                                        
                // Prepend the SELECT and FROM clause to sb
                sb.insert(0, "(SELECT "
                        + QueryUtils.buildAliasExpr(ctx, "T0.START_NODE_ID", "START_NODE_ID") + ", "
                        + QueryUtils.buildAliasExpr(ctx, "T0."+linkObjCol, linkObjCol) + ", "
                        + QueryUtils.buildAliasExpr(ctx, "G.G_ID", "G_ID")
                        + "\nFROM (");
                
                // Append the second part of the FROM-WHERE clause to sb
                sb.append(") T0,\n");
                sb.append(linkTab+" G\n");
                // Each bound node is joined to the link rows where it appears as start or end,
                // taking G_ID from those rows. A bound node missing from the link table therefore
                // produces no row in graph mode.
                sb.append("WHERE (G.START_NODE_ID = T0.START_NODE_ID OR G."+linkObjCol+ " = T0.START_NODE_ID)");
                sb.append(uri);
                sb.append(")");
            }
        }
        return sb.toString();
    }

    // Use strictPPNodeSet if we cannot guarantee that the zero length query
    // does not introduce extraneous results
    private void addZeroLengthSubQuery(StringBuffer sb, Long id, String list) {
        // Returns one row of id, id and NULL from sys.dual. A non-empty list adds "id IN list", so
        // the row survives only when the start ID is also an end ID.
        sb.append("(");
        sb.append("SELECT " + QueryUtils.buildAliasExpr(ctx, id.toString(), "START_NODE_ID") + ", "
                + QueryUtils.buildAliasExpr(ctx, id.toString(), linkObjCol) + ", NULL AS G_ID");
        sb.append("\nFROM sys.dual");
        if (list != null && list.length() > 0)
            sb.append("\nWHERE " + id.toString() + " IN " + list);

        // When ctx.strictPPNodeSet is set, the row also requires the ID to occur as a link start
        // or end. The connector switches to AND when a WHERE was already written.
        if (ctx.strictPPNodeSet) {
            String and = "\nWHERE\n";
            if (list != null && list.length() > 0)
                and = "\nAND\n";

            sb.append(and);
            sb.append("((");
            // Do an EXISTS check on start nodes
            sb.append("EXISTS (");
            sb.append("SELECT START_NODE_ID FROM " + linkTab + " WHERE "
                    + "START_NODE_ID=" + id.toString() + ")) OR\n(EXISTS (");
            // Do an EXISTS check on end nodes
            sb.append("SELECT " + linkObjCol + " FROM " + linkTab + " WHERE " + linkObjCol
                    + "=" + id.toString() + ")))");
        }
        sb.append(")");
    }

    private void addZeroLengthSubQueryForNG(StringBuffer sb, Long id, String list) {
        // Emits only the two ID columns. G_ID comes from the join to the link table that
        // buildZeroLengthQuery wraps around these rows.
        sb.append("(");
        sb.append("SELECT " + QueryUtils.buildAliasExpr(ctx, id.toString(), "START_NODE_ID") + ", "
                + QueryUtils.buildAliasExpr(ctx, id.toString(), linkObjCol));
        sb.append("\nFROM sys.dual\n");
        if (list != null && list.length() > 0)
            sb.append("WHERE " + id.toString() + " IN " + list);
        sb.append(")");
    }

    private String buildIDInList(Set<Long> ids) {
        // Joins the IDs in set iteration order, for example {3,8} becomes "(3,8)". The set removes
        // duplicate IDs.
        StringBuffer buff = new StringBuffer("(");
        boolean start = false;
        Iterator<Long> it = ids.iterator();
        while (it.hasNext()) {
            if (start)
                buff.append(",");
            buff.append(((Long) it.next()).toString());
            start = true;
        }
        buff.append(")");
        return buff.toString();
    }

    /**
     * Returns null both when the start is unconstrained and when any start atom has no canonical
     * ID, so callers treat both cases as unbound.
     */
    private Set<Long> getStartNodeIDs(PPNode node) {
        Set<Long> sIDs = null;
        if (node.hasConstrainedStart()) {
            sIDs = getIDsForNodeSet(node.getStartNodes());
        }
        return sIDs;
    }

    private Set<Long> getEndNodeIDs(PPNode node) {
        Set<Long> eIDs = null;
        if (node.hasConstrainedEnd()) {
            eIDs = getIDsForNodeSet(node.getEndNodes());
        }
        return eIDs;
    }

    /**
     * An empty node set also returns null, because the result set is only created when the first
     * ID is found.
     */
    private Set<Long> getIDsForNodeSet(Set<ASTTripleAtom> nodes) {
        Set<Long> oVals = null;
        Iterator<ASTTripleAtom> it = nodes.iterator();
        // Check if all nodes have a canonical ID
        ASTTripleAtom node;
        while (it.hasNext()) {
            node = (ASTTripleAtom) it.next();
            TriplesBlock.Element elem = TriplesBlock.getElementForNode(node, ctx);
            Long id = elem.getCanonicalID();
            if (id != null) {
                if (oVals == null)
                    oVals = new HashSet<Long>();
                oVals.add(id);
            } else {
                // A node without an ID leaves the set unbound
                return null;
            }
        }
        return oVals;
    }

    /**
     * buildUnbound
     * Build unbounded subject and/or object query
     */
    private String buildBasicUnbound(PPModNode node, 
                                     String subQuery, 
                                     int minOcc, 
                                     int maxOcc) 
    {
        // The schema-property shortcut is checked only when ctx.disableSPPOpt is off. It is then
        // cancelled whenever either bound is non-negative.
        String ret = "";
        boolean isSchemaPP = false;
        if (!ctx.disableSPPOpt)
            isSchemaPP = isSchemaPropertyPath(node);
        
        // Schema property optimization only applies without occurrence bounds
        if (maxOcc >= 0 || minOcc >= 0)
            isSchemaPP = false;

        // For example, maxOcc -1 with ppMaxDepth 10 gives a limit of 10 hops. maxOcc 4 gives 4.
        int lMaxOcc = (maxOcc > 0) ? maxOcc : ppMaxDepth;
        Set<Long> eids = null;
        Set<Long> sids = null;
        
        // When the node runs backward, its end bindings constrain the START_NODE_ID side of the
        // child rows, so the two sets are swapped before traversal is planned.
        if (node.getDirection() == 0) {
            sids = getStartNodeIDs(node);
            eids = getEndNodeIDs(node);
        } else {
            sids = getEndNodeIDs(node);
            eids = getStartNodeIDs(node);
        }

        // The join chain needs a positive limit and no schema shortcut. Otherwise, and whenever
        // disableSJ is set, a hierarchical query is built. useRW chooses recursive WITH over
        // CONNECT BY.
        if (disableSJ || lMaxOcc <= 0 || isSchemaPP) {
            String graphPart = ", G_ID";
            if (activeGraph == null)
                graphPart = ", NULL AS G_ID";
            StringBuffer buff = new StringBuffer("");
            if (!useRW)
                buff.append(buildConnectBy(node, subQuery, graphPart, sids,
                                           eids, isSchemaPP, minOcc, lMaxOcc));
            else 
                buff.append(buildRecursiveWith(node, subQuery, graphPart, sids,
                                               eids, isSchemaPP, minOcc, lMaxOcc));
                
            
            ret = buff.toString();
        } else
            ret = buildPlainJoinUnbound(node, subQuery, sids, eids, minOcc,
                                        lMaxOcc);
        
        return ret;
    }

    private StringBuffer buildConnectBy(PPModNode node, 
            String subQuery, 
            String graphPart, 
            Set<Long> sids,
            Set<Long> eids, 
            boolean isSchemaPP, 
            int minOcc, 
            int maxOcc) 
    {
        StringBuffer buff = new StringBuffer("");
        // Traversal starts from the bound side. If start IDs are known, they seed START WITH on
        // the start column. If only end IDs are known, the walk runs from the end column backward,
        // and the output columns come out named in reverse order. The calling visit re-selects
        // them by name.
        PPEvalInfo evalInfo = getPPEvalInfo(sids, eids);
        String sIVExpr = evalInfo.startCol;
        String eIVExpr = evalInfo.endCol;
        Set<Long> optIds = evalInfo.optStartIDs;
        
        // Prepend lvl filter if minOcc >= 0
        if(minOcc>=0)
            buff.append("SELECT * FROM (\n");
        
        // CONNECT_BY_ROOT records where each path began, and LEVEL, exposed as LVL, counts its
        // hops.
        buff.append("SELECT "
                + QueryUtils.buildAliasExpr(ctx, "CONNECT_BY_ROOT T0." + sIVExpr, sIVExpr)
                + ", "
                + QueryUtils.buildAliasExpr(ctx, "T0." + eIVExpr, eIVExpr)
                + ", "
                + QueryUtils.buildAliasExpr(ctx, "T0.G_ID",
                                            "G_ID")
                + ", "
                + QueryUtils.buildAliasExpr(ctx, "LEVEL", "LVL") 
                + "\n");
        buff.append("FROM (SELECT " + sIVExpr + ", " + eIVExpr + graphPart + "\n");
        buff.append("FROM (" + subQuery + ")\n) T0\n");
        if (optIds != null) {
            if(optIds.size()==1)
                buff.append("START WITH (" + sIVExpr + "=" + optIds.iterator().next().toString() + ")\n");
            else{
                // Create list
                String inList = buildIDInList(optIds);
                buff.append("START WITH (" + sIVExpr + " IN " + inList+ ")\n");
            }
        }
        // NOCYCLE stops revisiting a node already on the current path. In graph mode PRIOR
        // G_ID=G_ID keeps a path inside one graph.
        buff.append("CONNECT BY NOCYCLE PRIOR " + eIVExpr + "=" + sIVExpr);
        if (activeGraph != null)
            buff.append(" AND PRIOR G_ID=G_ID");
        // No depth limit for schema property paths
        if (maxOcc > 0 && !isSchemaPP)
            buff.append(" AND LEVEL <= " + maxOcc);
        // Add clause to retrieve paths of correct length if minOcc>=0
        if(minOcc>=0)
            buff.append("\n) WHERE LVL >= " + minOcc);
        
        return buff;
    }
    
    private StringBuffer buildRecursiveWith(PPModNode node, 
            String subQuery, 
            String graphPart, 
            Set<Long> sids,
            Set<Long> eids, 
            boolean isSchemaPP, 
            int minOcc, 
            int maxOcc) 
    {
        StringBuffer buff = new StringBuffer("");
        // The start and end columns are chosen as in buildConnectBy. ROOT_ID carries each path's
        // origin through the recursion.
        PPEvalInfo evalInfo = getPPEvalInfo(sids, eids);
        String sIVExpr = evalInfo.startCol;
        String eIVExpr = evalInfo.endCol;
        Set<Long> optIds = evalInfo.optStartIDs;
        String tAliasGraph = "R.G_ID";
        String whereNewPP = "";
        
        if (activeGraph == null)
            tAliasGraph = "NULL AS G_ID";
        else
            whereNewPP = "\nAND RW.G_ID =  "+tAliasGraph;
        
        buff.append("WITH RW (ROOT_ID, "+eIVExpr+", G_ID");
        
        // The LVL column is carried only when a bound exists and the schema shortcut is off. The
        // same condition must hold at every place that writes LVL, or the column lists would
        // differ.
        if((maxOcc > 0 || minOcc >=0) && !isSchemaPP){
            buff.append(", LVL");
        }
        
        buff.append(") AS\n");
        buff.append("(SELECT ROOT_ID, " + eIVExpr + graphPart);
        if((maxOcc > 0 || minOcc >=0) && !isSchemaPP)
            buff.append(", LVL ");
        
        buff.append(" FROM\n");
        // Anchor member: every child row, or only those starting at the bound IDs, at level 1.
        buff.append("(SELECT " + sIVExpr + " ROOT_ID, " + eIVExpr + ", G_ID");
        if((maxOcc > 0 || minOcc >=0) && !isSchemaPP)
            buff.append(", 1 LVL");
        buff.append("\nFROM(" + subQuery+")\n");
        if (optIds != null){
            if(optIds.size()==1)
                buff.append("WHERE " + sIVExpr + "=" + optIds.iterator().next().toString());
            else{
                // Create list
                String inList = buildIDInList(optIds);
                buff.append("WHERE " + sIVExpr + " IN " + inList);
            }
        }
        buff.append(")\n");
        buff.append("UNION ALL\n");
        buff.append("SELECT ");
        if(distinctRW)
            buff.append("DISTINCT ");
        buff.append("RW.ROOT_ID, "+"R."+eIVExpr+", "+tAliasGraph);
        if((maxOcc > 0 || minOcc >=0) && !isSchemaPP)
            buff.append(", RW.LVL+1");
        
        // Recursive member: extends each RW row by one child row whose start equals the row's
        // current end. In graph mode the graph must also match.
        buff.append("\nFROM ("+subQuery+") R, RW\n");
        buff.append("WHERE RW."+eIVExpr + " = R." + sIVExpr);
        buff.append(whereNewPP);
        // RW.LVL <= maxOcc still lets rows one level past maxOcc be produced. The outer WHERE
        // below removes them.
        if (maxOcc > 0 && !isSchemaPP)
            buff.append(" AND RW.LVL <= "+maxOcc);
        buff.append(")\n");
        
        // Add Search Type if defined
        if(searchType!=null)
            buff.append("SEARCH "+searchType+" FIRST BY "+eIVExpr+" SET SEM$ROWNUM\n");
        
        // Add CYCLE check clause
        buff.append("CYCLE "+eIVExpr+" set y_cycle to 1 default 0\n");
        
        // Create outer most select
        buff.append("SELECT ROOT_ID "+sIVExpr+", "+eIVExpr+", G_ID FROM RW\n");
        // Add clause to retrieve paths of correct length if minOcc>=0
        if(maxOcc>0 && minOcc>=0 &&!isSchemaPP)
            buff.append(" WHERE LVL <= "+maxOcc+" AND LVL >= "+minOcc);
        else if(minOcc>=0 && !isSchemaPP)
            buff.append(" WHERE LVL >= " + minOcc);
        else if(maxOcc>0 && !isSchemaPP)
            buff.append(" WHERE LVL <= "+maxOcc);
                
        return buff;
    }
    
    /**
     * True only for a single PPIRINode child whose predicate name QueryUtils.isSchemaProperty
     * accepts.
     */
    private boolean isSchemaPropertyPath(PPModNode node) {
        boolean schemaPP = false;
        
        PPNode child;
        
        if (node.getNumChildren() == 1) {
            child = node.getChild(0);
            if (child instanceof PPIRINode) {
                // Is child a schema property?
                if(QueryUtils.isSchemaProperty(((PPIRINode)child).getPredAtom().name))
                    schemaPP = true;
            }
        }
        
        return schemaPP;
    }

    /**
     * Builds HOPw_1 to HOPw_maxOcc, where HOPw_i holds the pairs reachable in exactly i hops. Each
     * level joins the previous level's ends to the child's starts. The definitions go to wList,
     * and the returned SQL only refers to them by name.
     */
    private String buildPlainJoinUnbound(PPModNode node, String subQuery,
            Set<Long> sids, Set<Long> eids, int minOcc, int maxOcc) {
        StringBuffer buff = new StringBuffer("");
        String HashHint = "";
        if (joinType != null)
            HashHint = ("/*+ " + joinType + "(T0 T1) */ ");
        String dist = "";
        if (!disableSJdist)
            dist = "DISTINCT ";

        String graphPart = ",T0.G_ID";
        
        if (activeGraph == null)
            graphPart = ",NULL AS G_ID";
        
        PPEvalInfo evalInfo = getPPEvalInfo(sids, eids);
        String sCol = evalInfo.startCol;
        String eCol = evalInfo.endCol;
        Set<Long> optIds = evalInfo.optStartIDs;
        
        StringBuffer startQry = new StringBuffer("");        
        startQry.append("HOP"+wCount+"_"+1+"("+sCol+","+eCol+",G_ID) AS\n(\n" +
                        "SELECT " + dist + "T0."+sCol +",T0."+ eCol + graphPart+"\n" +
                        "FROM (" + subQuery + ") T0\n");
                
        // Bound start IDs filter only the first hop. Later hops extend paths that begin at those
        // IDs.
        if (optIds != null){
            if(optIds.size()==1)
                startQry.append("WHERE (T0." + sCol + "=" + optIds.iterator().next().toString() + ")\n");
            else{
                // Create list
                String inList = buildIDInList(optIds);
                startQry.append("WHERE (T0." + sCol + " IN " + inList + ")\n");
            }
        }
        startQry.append(")");
        
        // Add query to WITH clause List
        wList.add(startQry.toString());
        
        for(int i=2;i<=maxOcc;i++){
            // Subsequent Iterations -- use add queries to evaluate property path
            StringBuffer addQry = new StringBuffer("");            
            addQry.append("HOP"+wCount+"_"+i+"("+sCol+","+eCol+",G_ID) AS\n(\n" +
                          "SELECT "
                    + HashHint + dist
                    + "T0."+sCol +",T1."+ eCol + graphPart+"\n" +
                    "FROM HOP"+wCount+"_"+(i-1)+" T0,("+subQuery+") T1\n" +
                    "WHERE T0."+eCol+"=T1."+sCol);
            if (activeGraph != null) {
                addQry.append("\nAND T0.G_ID=T1.G_ID");
            }
            
            addQry.append(")");
            
            // Add query to WITH clause List
            wList.add(addQry.toString());
        }
        
        // A minOcc of 0 or below starts the union at HOP1, because zero-length rows come from
        // buildZeroLengthQuery in visit. For example, minOcc 2 and maxOcc 3 return HOPw_2 UNION
        // ALL HOPw_3.
        int lMinOcc = (minOcc>0)?minOcc:1;
        
        buff.append("SELECT * FROM(\n");
        StringBuffer from = new StringBuffer(""); 
        
        for(int i=lMinOcc;i<=maxOcc;i++)
            QueryUtils.appendToList(from,"(SELECT * FROM HOP"+wCount+"_"+i+")", "\nUNION ALL\n", "");
        
        buff.append(from.toString());
        
        buff.append(")");
        // Incremented only after every name for this path is written, so the next path on this
        // visitor gets fresh names.
        wCount++;
        return buff.toString();
    }
    
    /**
     * Defaults to a forward walk from START_NODE_ID seeded by the start IDs. Reversing also
     * reverses the column roles and seeds from the end IDs.
     */
    private PPEvalInfo getPPEvalInfo(Set<Long> sids, Set<Long> oids) {        
        String startCol = "START_NODE_ID";
        String endCol = linkObjCol;
        Set<Long> optIDs = sids;
        if (getOptimalEvalDirection(sids, oids) == 1) {
            startCol = linkObjCol;
            endCol = "START_NODE_ID";
            optIDs = oids;
        }
        PPEvalInfo evalInfo = new PPEvalInfo(startCol,endCol,optIDs);
        return evalInfo;

    }
    
    /**
     * Start IDs win whenever present. End IDs are used only when the start is unbound. With
     * neither, the forward walk is used without seeding.
     */
    private int getOptimalEvalDirection(Set<Long> sids, Set<Long> oids) {
        if (sids != null)
            return 0;
        else if (oids != null)
            return 1;
        // Return default -- this might not be efficient
        return 0;
    }
    
    // Private helper class to capture basic fetch properties of a given Property Path
    private static class PPEvalInfo{
        /**
         * startCol and endCol are the column names the traversal walks from and to. optStartIDs
         * are the seed IDs, or null when the walk starts from every row.
         */
        String startCol;
        String endCol;
        Set<Long> optStartIDs;
        
        public PPEvalInfo(String sCol, String eCol, Set<Long> optIDs) {
            startCol = sCol;
            endCol = eCol;
            optStartIDs = optIDs;
        }
        
    }
}
