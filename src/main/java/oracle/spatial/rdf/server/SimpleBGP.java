/*
 * Translates one SPARQL basic graph pattern into a single SQL SELECT over link rows, SPM auxiliary
 * tables and the value table, together with its OPTIONAL triples, filters and a pushed-in BGP when
 * there is one. Callers first add triple blocks, and each one rebuilds the map of variable
 * occurrences. They then offer filters, projected and lexical variables, which are accepted only
 * when the pattern binds them for certain or does not mention them. toSQL runs in a fixed order:
 * it plans each triple's row source, picks the variables that need value rows and their aliases,
 * gets a hint and its options, orders the graph-id tables and fixes each variable's id column.
 * Only then does it build the WITH, WHERE, SELECT and FROM parts, append the filters and wrap the
 * result for CLOB columns if needed. The per-translation fields (varsToJoin, valueJoinVars,
 * valueAliases, varIDs, optConds, needCLOBVars and the SPM arrays) are the state these steps pass
 * along, each step reading what an earlier one wrote.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom.BindVar;

/**
 * The basic graph pattern of a query on an ordinary model. Each triple pattern becomes one row
 * source T<i> of the model's link rows (START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID,
 * END_NODE_ID, G_ID), numbered in the order of getTriplesBlocks: mandatory triples first, then
 * the OPTIONAL ones merged in by BgpMergeSPARQLTreeOptimizer. Constants are matched by value id,
 * shared variables by equal id columns, and the variables whose lexical values are needed are
 * joined to the value table under the alias V<n>. OPTIONAL triples are outer joined. With SPM
 * auxiliary tables available, triples of a star on one row key (SVP), of a property chain (PCN)
 * or of a multi-valued property (MVP) read those tables instead of the link rows; their rows are
 * keyed by START_NODE_ID, hold the object id of a property in the column P<pid> (R<pid> for the
 * reverse direction), and, for the tables and columns the context lists as value tables, the
 * value columns of the row key (S_VALUE_TYPE, S_VNAME_PREFIX, ...) or of a property column
 * (P<pid>_VALUE_TYPE, ...).
 * <p>
 * Every variable of getBGPAndPushedVars is projected as v$RDFVID; a projected one also as v,
 * v$RDFVTYP, v$_PREFIX, v$_SUFFIX, v$RDFLTYP, v$RDFLANG, v$RDFCLOB, and a lexical one as
 * v$RDFTERM.
 */
public class SimpleBGP implements SPARQLBGP {

    //-----------------------------------------------------------------------------------------
    // Defines
    //-----------------------------------------------------------------------------------------

    private static final String WITH_ALIAS = "BASIC_TRIPLES";

    /**
     * Alias of the pushed BGP's subquery in FROM; its columns are referenced as PBGP.<var><suffix>
     * in SELECT, in WHERE joins and in the graph id COALESCE.
     */
    private static final String PUSHED_BGP_ALIAS = "PBGP";

    /**
     * Value table alias for a graph variable that has no triple occurrence, and the alias of the
     * value rows joined in distinctGraphsQuery.
     */
    private static final String GRAPH_ALIAS = "VG";

    /**
     * spmAlias appends the number of SPM tables already chosen to one of these prefixes, so one
     * counter runs across all three kinds, e.g. SVP0, PCN1, MVP2.
     */
    private static final String SVP_ALIAS = "SVP";

    /**
     * Alias prefix of a table holding one multi-valued property; planMvp gives every qualifying
     * triple its own table.
     */
    private static final String MVP_ALIAS = "MVP";

    /**
     * Alias prefix of a property chain table, where all triples of one matched chain read the same
     * row.
     */
    private static final String PCN_ALIAS = "PCN";

    // Value columns read from an SPM auxiliary table are named by a prefix: S_ for the row key
    private static final String SUBJ_VALUE_PFX = "S_";

    //-----------------------------------------------------------------------------------------
    // Triple patterns
    //-----------------------------------------------------------------------------------------

    private int id;

    /**
     * Translation settings and catalog data; toSQL also writes back into it, setting varBGPIDs and
     * spmUsedInQuery.
     */
    private SQLGenContext ctx;

    // Mandatory triples in TBList[0, optionalTbStartIdx), OPTIONAL ones after them
    private BasicGraphPattern bgp;

    /**
     * Kept apart from bgp so shallowClone can re-add each block with its own kind, mandatory
     * before OPTIONAL.
     */
    private List<SPARQLTriplesBlock> mandTrips;

    private List<SPARQLTriplesBlock> optTrips;

    // Variable (or bind variable name) -> its occurrences {triple index, position 0/1/2}
    private Map<String, List<int[]>> varOccs;

    // Bind variables of the triples and of the active graph
    private Set<BindVar> bindVars;

    //-----------------------------------------------------------------------------------------
    // Filters, projections, lexical variables
    //-----------------------------------------------------------------------------------------

    private List<Filter> filters;

    /**
     * Variables accepted for projection; getProjectVars adds the accepted lexical variables to a
     * copy of this set.
     */
    private Set<String> projectVars;

    /**
     * Variables needed by their lexical value (RDF term) and not only by their id; they get a
     * v$RDFTERM column.
     */
    private Set<String> lexVars;

    // Join vars for HINT4 left side
    private Set<String> leftJoinVars;

    //-----------------------------------------------------------------------------------------
    // Hints
    //-----------------------------------------------------------------------------------------

    private HintGenerator hintG;

    /**
     * Last hint given through addUserHint; toSQL starts from it when it adds the automatic
     * all-hash options.
     */
    private String userHint;

    /**
     * Hint text produced by the generator in toSQL and placed right after SELECT; empty until the
     * first translation.
     */
    private String sqlHint;

    /**
     * Options parsed from the hint: USE_WITH moves the link source into a WITH clause, and
     * NO_OPT_TRANS_FOR_LEADING keeps the hinted order out of id selection.
     */
    private Map<Hint.QueryOption, String> queryOptions;

    // Hinted leading position of table aliases
    private Map<String, Integer> hint0leadPosMap;

    // Mandatory T aliases in hinted order, for the graph id expression
    private List<String> optLinkAliasList;

    /**
     * Set by setLocalSelectivity from the mandatory triples alone.
     */
    private int localSelectivity;

    /**
     * Set from outside; only UNSELECTIVE turns on the automatic all-hash hints in toSQL.
     */
    private int globalSelectivity;

    //-----------------------------------------------------------------------------------------
    // Pushed BGP, graph, row sources
    //-----------------------------------------------------------------------------------------

    private SPARQLBGP pushedBGP = null;

    /**
     * Name of the pushed BGP's row source, placed in FROM under the PBGP alias.
     */
    private String pushedBGPAlias = "";

    private boolean hasPushedBGP = false;

    /**
     * True for a pattern inside GRAPH: the link rows then come from the named graphs, the graph
     * variable counts as a BGP variable, and buildGraphWhere ties the triples' graph ids together.
     */
    private boolean graphQuery = false;

    private ASTTripleAtom activeGraph = null;

    // Graph variable name -- if any
    private String graphVar = null;

    /**
     * Set in toSQL before the graph id expression is built; a disconnected pattern coalesces graph
     * ids only under ngJoinFlags bit 2.
     */
    private boolean disconnected = false;

    /**
     * Row source of each plain triple: the graph subquery or view itself, or WITH_ALIAS when
     * USE_WITH is set.
     */
    private String linkTab;

    /**
     * WITH entries as alias to subquery; initLinkTab clears and refills it each time it runs.
     */
    private Map<String, String> withMap;

    /**
     * Value table joined once for each variable in valueJoinVars, and used by the CLOB lookups of
     * the wrapping queries.
     */
    private String valuesTab;

    //-----------------------------------------------------------------------------------------
    // Per translation
    //-----------------------------------------------------------------------------------------

    // Variables whose values are joined or projected, and the bind variables to put in FROM
    private Set<String> varsToJoin;

    /**
     * The triples' bind variables plus those the filters use; each one is put in FROM under its
     * own alias.
     */
    private Set<BindVar> bindVarsToJoin;

    // Variables joined to the value table
    private Set<String> valueJoinVars;

    // Variable -> value table alias
    private Map<String, String> valueAliases;

    // Variable -> id column
    private Map<String, String> varIDs;

    // Conditions local to one OPTIONAL triple, applied inside its row source
    private Map<Integer, StringBuffer> optConds;

    // Projected variables whose CLOB column is added around a DISTINCT query
    private Set<String> needCLOBVars;

    //-----------------------------------------------------------------------------------------
    // SPM auxiliary tables (filled by popSPMAuxTabsInfo)
    //-----------------------------------------------------------------------------------------

    // Per triple: row source alias and the columns of subject, predicate (null when the table
    // fixes the predicate) and object
    private String[] srcAlias;

    private String[] subjCols;

    /**
     * A null entry means the SPM column itself selects the property, so buildWhere adds no
     * predicate condition for that triple.
     */
    private String[] predCols;

    private String[] objCols;

    // SPM alias -> table name
    private Map<String, String> spmTabs;

    /**
     * Aliases grouped by kind; auxValuePrefix uses them to decide which value settings of the
     * context apply to a table.
     */
    private Set<String> svpAliases;

    private Set<String> mvpAliases;

    private Set<String> pcnAliases;

    // Variable -> "alias.prefix" of its value columns in an SPM table
    private Map<String, String> auxValuePfx;

    /**
     * Starts with empty pattern state and unselective selectivity. The hint generator is chosen by
     * ctx.useOldHintGenerator and given a link back to this BGP so it can read the pattern.
     * initLinkTab runs last because it reads queryOptions, which must already be the empty map.
     */
    public SimpleBGP(int id, SQLGenContext c) {
        this.id = id;
        ctx = c;

        bgp = new BasicGraphPattern();
        mandTrips = new ArrayList<SPARQLTriplesBlock>();
        optTrips = new ArrayList<SPARQLTriplesBlock>();
        varOccs = new LinkedHashMap<String, List<int[]>>();
        bindVars = new HashSet<BindVar>();
        filters = new ArrayList<Filter>();
        projectVars = new HashSet<String>();
        lexVars = new HashSet<String>();
        leftJoinVars = new HashSet<String>();
        queryOptions = new HashMap<Hint.QueryOption, String>();
        hint0leadPosMap = new HashMap<String, Integer>();
        optLinkAliasList = new ArrayList<String>();
        withMap = new HashMap<String, String>();
        needCLOBVars = new HashSet<String>();
        spmTabs = new LinkedHashMap<String, String>();
        svpAliases = new HashSet<String>();
        mvpAliases = new HashSet<String>();
        pcnAliases = new HashSet<String>();
        auxValuePfx = new HashMap<String, String>();
        userHint = null;
        sqlHint = "";
        localSelectivity = HintGenerator.UNSELECTIVE;
        globalSelectivity = HintGenerator.UNSELECTIVE;

        if (ctx.useOldHintGenerator) {
           hintG = new HintZeroHintGenerator(ctx, true);
        } else {
           hintG = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
        }
        hintG.setSPARQLBGP(this);

        // Same value table as the tree nodes that join values around this BGP
        valuesTab = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
        // A local value table name set in the context overrides the name derived from the
        // object-name prefix.
        if (ctx.localValues != null)
            valuesTab = ctx.localValues;

        initLinkTab();
    }

    @Override
    public SPARQLBGP shallowClone() throws RDFException {
        // Re-adds the same block objects to a fresh instance, mandatory before OPTIONAL, so the
        // indices keep their order. Filters, projected and lexical variables, hints and the graph
        // settings are not copied. A pushed BGP is cloned the same shallow way.
        SimpleBGP retval = new SimpleBGP(id, ctx);

        for (SPARQLTriplesBlock stp : mandTrips)
            retval.addTriplesBlock(stp);
        for (SPARQLTriplesBlock stp : optTrips)
            retval.addOptionalTriplesBlock(stp);

        if (hasPushedBGP)
            retval.pushBGP(pushedBGP.shallowClone(), pushedBGPAlias);

        return retval;
    }

    @Override
    public void setIsGraphQuery(boolean b) {
        this.graphQuery = b;
        // The link rows come from the named graphs in a graph query
        initLinkTab();
    }

    @Override
    public boolean isGraphQuery() {
        return graphQuery;
    }

    @Override
    public void setActiveGraph(ASTTripleAtom graphName) {
        // Expects a non-null atom, since its type is read right away; the graph variable counts in
        // getBGPVars only when graphQuery is also set.
        this.activeGraph = graphName;

        // Type 0 is a graph variable, type 9 a bind variable; a URI leaves graphVar unset
        if (activeGraph.type == 0) {
            graphVar = activeGraph.name.toUpperCase();
        } else if (activeGraph.type == 9) {
            // Adding it to bindVars puts the graph bind variable in FROM and lets getBindVar find
            // it by graphVar later.
            BindVar bvObj = new BindVar(graphName.bindId, graphName.name);
            bindVars.add(bvObj);
            graphVar = bvObj.bvName;
        }
    }

    //-----------------------------------------------------------------------------------------
    // Hints
    //-----------------------------------------------------------------------------------------

    @Override
    public void addUserHint(String hint) {
        // Kept here as well as passed on, because toSQL rebuilds the generator's hint from this
        // value when it adds automatic options.
        this.userHint = hint;
        hintG.setUserHint(hint);
    }

    @Override
    public String getJoinHint(String e1, String e2) {
        // Hint generation is delegated: these methods only forward to the generator chosen in the
        // constructor, which reads this BGP through setSPARQLBGP.
        return hintG.generateJoinHint(e1, e2);
    }

    @Override
    public String getAntiJoinHint() {
        return hintG.generateAntiJoinHint();
    }

    @Override
    public String getValueJoinHint(Collection<String> tabAliases, String lastOrdTab) {
        return hintG.generateValueJoinHint(tabAliases, lastOrdTab);
    }

    @Override
    public Set<String> getHintVars() {
        return hintG.getHintVars();
    }

    @Override
    public void addJoinVarsForHint(Set<String> vars) {
        // The set only grows here; nothing in this class clears it.
        leftJoinVars.addAll(vars);
    }

    @Override
    public Set<String> getJoinVarsForHint() {
        // A read-only view of the live set, so later addJoinVarsForHint calls still show through
        // it.
        return Collections.unmodifiableSet(leftJoinVars);
    }

    //-----------------------------------------------------------------------------------------
    // Triples
    //-----------------------------------------------------------------------------------------

    @Override
    public void addTriplesBlock(SPARQLTriplesBlock sp) {
        // The block goes to both lists: mandTrips keeps it for cloning and listing, while bgp
        // gives it its index and element ids. The occurrence map is then rebuilt from scratch.
        mandTrips.add(sp);
        bgp.addTriplesBlock(sp, ctx);
        populateFromTBs();
    }

    @Override
    public void addOptionalTriplesBlock(SPARQLTriplesBlock sp) {
        optTrips.add(sp);
        // The block's index in bgp.TBList, not in optTrips, becomes its T alias.
        bgp.addOptionalTriplesBlock(sp, ctx);
        populateFromTBs();
    }

    /**
     * Mandatory blocks first, then the OPTIONAL ones: the index of a block is its T alias.
     */
    @Override
    public List<SPARQLTriplesBlock> getTriplesBlocks() {
        List<SPARQLTriplesBlock> retval = new ArrayList<SPARQLTriplesBlock>(mandTrips);
        retval.addAll(optTrips);
        return retval;
    }

    @Override
    public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
        return Collections.unmodifiableList(mandTrips);
    }

    @Override
    public List<SPARQLTriplesBlock> getOptionalTriplesBlocks() {
        return Collections.unmodifiableList(optTrips);
    }

    @Override
    public int getNumTriples() {
        return bgp.numTriples();
    }

    // Rebuilds the variable occurrences after each added block
    private void populateFromTBs() {
        // Rebuilt rather than extended, because occurrences hold positions in bgp.TBList. The
        // LinkedHashMap keeps variables in first-occurrence order, and each list starts with the
        // earliest occurrence, which extractVarAliases and isDisconnected rely on.
        varOccs = new LinkedHashMap<String, List<int[]>>();

        for (int i = 0; i < bgp.TBList.size(); i++) {
            TriplesBlock tb = bgp.TBList.get(i);
            TriplesBlock.Element comps[] = { tb.getSubject(), tb.getPredicate(), tb.getObject() };

            for (int t = 0; t < 3; t++) {
                String vname = null;
                if (comps[t].isVariable()) {
                    vname = comps[t].getName();
                } else if (comps[t].isBindVariable()) {
                    // A bind variable is keyed by its BindVar name, so its occurrences are tracked
                    // like those of plain variables; bindVars is only added to and is not cleared
                    // by the rebuild.
                    BindVar bv = new BindVar(comps[t].getName());
                    bindVars.add(bv);
                    vname = bv.bvName;
                }
                if (vname != null) {
                    if (!varOccs.containsKey(vname))
                        varOccs.put(vname, new ArrayList<int[]>());
                    // Each occurrence is {block index, position}, with position 0 the subject, 1
                    // the predicate and 2 the object; e.g. ?x as subject of T0 and object of T2
                    // gives [[0,0],[2,2]].
                    varOccs.get(vname).add(new int[] { i, t });
                }
            }
        }
    }

    private boolean isOptional(int tbIdx) {
        // True for OPTIONAL triples, which sit at or after optionalTbStartIdx in bgp.TBList.
        return tbIdx >= bgp.optionalTbStartIdx;
    }

    //-----------------------------------------------------------------------------------------
    // Filters, projections, lexical variables
    //-----------------------------------------------------------------------------------------

    @Override
    public boolean addFilter(Filter f) {
        // With allRejectFilter every filter is refused, and the false result tells the caller that
        // this BGP did not take it.
        if (ctx.allRejectFilter)
            return false;

        // A filter on a variable that an OPTIONAL triple may leave unbound stays outside
        for (String lv : f.getVars())
            if (shouldRejectVar(lv))
                return false;

        // Accepted filters are translated in toSQL after the WHERE clause, in the order they were
        // added.
        filters.add(f);
        return true;
    }

    @Override
    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public Set<String> addProjectVars(Set<String> pvars) {
        // Returns the rejected ones
        Set<String> retval = new HashSet<String>();
        // A variable this BGP does not mention at all is accepted; only BGP variables that may be
        // unbound come back as rejected.
        for (String s : pvars) {
            if (shouldRejectVar(s))
                retval.add(s);
            else
                projectVars.add(s);
        }
        return retval;
    }

    @Override
    public boolean addProjectVar(String pvar) {
        if (shouldRejectVar(pvar))
            return false;
        projectVars.add(pvar);
        return true;
    }

    @Override
    public Set<String> getProjectVars() {
        // A copy: lexical variables also count as projected because their values must be selected,
        // except those that may be unbound.
        Set<String> retval = new HashSet<String>(projectVars);

        for (String lv : getAllLexVars())
            if (!shouldRejectVar(lv))
                retval.add(lv);

        return retval;
    }

    @Override
    public Set<String> getAllLexVars() {
        // Union of the lexical variables added explicitly, those required by join-lex, and all
        // lexical variables of the pushed BGP.
        Set<String> retval = new HashSet<String>(lexVars);

        retval.addAll(getRequiredLexVars());

        if (hasPushedBGP)
            retval.addAll(pushedBGP.getAllLexVars());

        return retval;
    }

    @Override
    public Set<String> getRequiredLexVars() {
        Set<String> retval = new HashSet<String>();

        // With join-lex every BGP variable is joined by its lexical value
        if ((ctx.lexJoinFlags & 1) == 1) {
            // getBGPVars includes the graph variable of a graph query, so under join-lex it is
            // joined by value as well.
            retval.addAll(getBGPVars());
            if (hasPushedBGP)
                retval.addAll(pushedBGP.getRequiredLexVars());
        }

        return retval;
    }

    @Override
    public boolean addLexVar(String lvar) {
        // Rejection follows shouldRejectVar, so only BGP variables bound for certain are kept as
        // lexical.
        if (shouldRejectVar(lvar))
            return false;
        lexVars.add(lvar);
        return true;
    }

    @Override
    public Set<String> addLexVars(Set<String> lvars) {
        Set<String> retval = new HashSet<String>();
        for (String lv : lvars) {
            if (shouldRejectVar(lv))
                retval.add(lv);
            else
                lexVars.add(lv);
        }
        return retval;
    }

    // Variables of this BGP that may be unbound are left to the wrapping query
    private boolean shouldRejectVar(String vname) {
        // Example: ?o that occurs only in an OPTIONAL triple is a BGP variable without a certain
        // binding, so it is rejected; ?z from another pattern is in neither set and is accepted.
        return !getDefiniteBoundVars().contains(vname) && getBGPVars().contains(vname);
    }

    //-----------------------------------------------------------------------------------------
    // Variable sets
    //-----------------------------------------------------------------------------------------

    private Set<String> getTriplePatternVars() {
        // Includes bind variable names, since varOccs keys them too.
        return new HashSet<String>(varOccs.keySet());
    }

    // Variables with an occurrence in a mandatory triple
    private Set<String> getMandatoryTripleVars() {
        // One mandatory occurrence is enough, even if the variable also occurs in OPTIONAL
        // triples.
        Set<String> retval = new HashSet<String>();
        for (Map.Entry<String, List<int[]>> e : varOccs.entrySet())
            for (int[] o : e.getValue())
                if (!isOptional(o[0]))
                    retval.add(e.getKey());
        return retval;
    }

    @Override
    public Set<String> getBGPVars() {
        Set<String> retval = getTriplePatternVars();
        // The graph variable counts only inside GRAPH, even when setActiveGraph has already set
        // it.
        if (graphQuery && graphVar != null)
            retval.add(graphVar);
        return retval;
    }

    @Override
    public Set<String> getMandatoryBGPVars() {
        Set<String> retval = getMandatoryTripleVars();
        if (graphQuery && graphVar != null)
            retval.add(graphVar);
        return retval;
    }

    @Override
    public Set<String> getOptionalBGPVars() {
        // BGP variables with no mandatory occurrence, so only OPTIONAL triples bind them.
        return QueryUtils.getDistinctVars(getBGPVars(), getMandatoryBGPVars());
    }

    @Override
    public Set<String> getBGPAndPushedVars() {
        Set<String> retval = getBGPVars();
        if (hasPushedBGP)
            retval.addAll(pushedBGP.getBGPAndPushedVars());
        return retval;
    }

    @Override
    public Set<String> getDefiniteBoundVars() {
        Set<String> retval = getMandatoryTripleVars();

        // The graph variable is bound unless unnamed triples match too
        if (graphVar != null && ((ctx.contextFlags & 4) == 0))
            retval.add(graphVar);

        return retval;
    }

    @Override
    public Set<String> getDefiniteBoundAndPushedVars() {
        Set<String> retval = getDefiniteBoundVars();
        if (hasPushedBGP)
            retval.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
        return retval;
    }

    @Override
    public Set<String> getBindVars() {
        // Names as used in varOccs and in the SQL, not the BindVar objects.
        Set<String> retval = new HashSet<String>();
        for (BindVar bv : bindVars)
            retval.add(bv.bvName);
        return retval;
    }

    /**
     * Variables with an object occurrence: their values may be long literals.
     */
    @Override
    public Set<String> getLobVars() {
        // Any object occurrence, mandatory or OPTIONAL, marks the variable; e.g. ?x as subject of
        // T0 and object of T1 is in the set.
        Set<String> retval = new HashSet<String>();
        for (Map.Entry<String, List<int[]>> e : varOccs.entrySet())
            for (int[] o : e.getValue())
                if (o[1] == 2)
                    retval.add(e.getKey());
        return retval;
    }

    /**
     * Subject, predicate and graph variables, whose values are never long literals.
     */
    @Override
    public Set<String> getVcVars() {
        return QueryUtils.getDistinctVars(getBGPVars(), getLobVars());
    }

    @Override
    public boolean refsNonExistingTerm() {
        // A missing term in an OPTIONAL triple only keeps that triple from matching
        for (int i = 0; i < bgp.optionalTbStartIdx; i++) {
            // Any absent term in a mandatory triple means the whole pattern can match nothing.
            TriplesBlock stp = bgp.TBList.get(i);
            if (!stp.getSubject().exists()
                || !stp.getPredicate().exists()
                || !stp.getObject().exists())
                return true;
        }
        return false;
    }

    private boolean isBindVar(String vname) {
        return getBindVar(vname) != null;
    }

    private BindVar getBindVar(String vname) {
        // Linear search by name; null when the name belongs to a plain variable.
        for (BindVar bv : bindVars)
            if (bv.bvName.equals(vname))
                return bv;
        return null;
    }

    //-----------------------------------------------------------------------------------------
    // Pushed BGP
    //-----------------------------------------------------------------------------------------

    @Override
    public void pushBGP(SPARQLBGP b, String alias) {
        // No checks here; verifyPushedBGP may later undo the push.
        this.hasPushedBGP = true;
        this.pushedBGP = b;
        this.pushedBGPAlias = alias;
    }

    @Override
    public boolean needsParentBGPPushDown() {
        // The hint decides whether this BGP wants its parent pattern pushed into it.
        return hintG.specifiesBGPPushDown();
    }

    @Override
    public boolean verifyPushedBGP() {
        // A graph variable that may be unbound and is needed by value cannot join the pushed BGP
        if ((ctx.contextFlags & 4) == 4) {
            if (graphVar != null && getAllLexVars().contains(graphVar)) {
                // The push is removed entirely and false tells the caller it no longer holds.
                this.hasPushedBGP = false;
                this.pushedBGP = null;
                this.pushedBGPAlias = "";
                return false;
            }
        }
        return true;
    }

    //-----------------------------------------------------------------------------------------
    // Selectivity
    //-----------------------------------------------------------------------------------------

    /**
     * Selective when a mandatory triple fixes its subject, or fixes its object under a property
     * other than an unselective one such as rdf:type.
     */
    @Override
    public void setLocalSelectivity() {
        // Reset first, so a repeated call reflects only the current mandatory triples; OPTIONAL
        // triples never make the pattern selective. Example: {?s ?p :o} counts as selective,
        // because a variable predicate is not an unselective property; {?s ?p ?o} does not.
        localSelectivity = HintGenerator.UNSELECTIVE;
        for (int i = 0; i < bgp.optionalTbStartIdx; i++) {
            TriplesBlock tb = bgp.TBList.get(i);
            TriplesBlock.Element p = tb.getPredicate();
            boolean unselectiveProp = p.isURI() && QueryUtils.isUnselectiveProperty(p.getName());
            if (!tb.getSubject().isVariable()
                || (!tb.getObject().isVariable() && !unselectiveProp)) {
                localSelectivity = HintGenerator.SELECTIVE;
                break;
            }
        }
    }

    @Override
    public int getLocalSelectivity() {
        return localSelectivity;
    }

    @Override
    public void setGlobalSelectivity(int s) {
        globalSelectivity = s;
    }

    //-----------------------------------------------------------------------------------------
    // SPM auxiliary tables
    //-----------------------------------------------------------------------------------------

    /**
     * Chooses the row source of each triple: the link rows, or an SVP, PCN or MVP table.
     */
    @Override
    public void popSPMAuxTabsInfo() {
        // Every triple is first reset to its own link rows T<i>, so each call starts over and any
        // triple the planners leave alone reads the link rows.
        int n = bgp.TBList.size();
        // Plain triples match objects on this column; triples moved to SPM tables use the table's
        // property columns instead.
        String effObjCol = ctx.useExactValue ? RDFConstants.OID_COL : RDFConstants.CID_COL;

        srcAlias = new String[n];
        subjCols = new String[n];
        predCols = new String[n];
        objCols = new String[n];
        for (int i = 0; i < n; i++) {
            srcAlias[i] = "T" + i;
            subjCols[i] = RDFConstants.SID_COL;
            predCols[i] = RDFConstants.PID_COL;
            objCols[i] = effObjCol;
        }
        // Clearing here numbers the aliases from 0 again on each call, since spmAlias numbers them
        // by spmTabs.size().
        spmTabs.clear();
        svpAliases.clear();
        mvpAliases.clear();
        pcnAliases.clear();
        auxValuePfx.clear();

        // The auxiliary tables hold the triples of the whole model, no graph or context
        if (!QueryUtils.isValidForSPMOpt(ctx) || graphQuery || (ctx.contextFlags & 3) != 0
            || !ctx.allGraphsDefault
            || (ctx.defaultGraphList != null && !ctx.defaultGraphList.isEmpty()))
            return;

        // done marks triples no planner may take: OPTIONAL ones, property paths, non-URI or
        // unknown predicates, predicates without a canonical id, and triples whose subject or
        // object term is absent.
        boolean done[] = new boolean[n];
        for (int i = 0; i < n; i++) {
            TriplesBlock tb = bgp.TBList.get(i);
            TriplesBlock.Element p = tb.getPredicate();
            done[i] = isOptional(i) || tb.hasPropertyPath()
                || !p.isURI() || !p.exists() || p.getCanonicalID() == null
                || !tb.getSubject().exists() || !tb.getObject().exists();
        }

        // The planners run in turn, and each skips triples an earlier one took. preferPcn
        // therefore decides whether a triple that fits both a chain and a star goes to PCN or SVP,
        // and MVP gets only what both leave.
        if (ctx.preferPcn) {
            planPcn(done);
            planSvp(done);
        } else {
            planSvp(done);
            planPcn(done);
        }
        planMvp(done);

        // Value columns are looked up only once every source is fixed, because they depend on each
        // triple's table and column.
        if (ctx.spmValuesEnabled)
            findAuxValues();
    }

    @Override
    public Set<String> getSPMAuxValueVars() {
        // Empty unless both value reading and value projection are enabled; otherwise a copy of
        // the variables found by findAuxValues.
        if (!ctx.spmValuesEnabled || !ctx.spmValueProjEnabled)
            return Collections.emptySet();
        return new HashSet<String>(auxValuePfx.keySet());
    }

    private String pidOf(int i) {
        // Called only for triples not marked done, whose predicate is a URI with a canonical id;
        // the id's text is the pid used in SPM column names.
        return bgp.TBList.get(i).getPredicate().getCanonicalID().toString();
    }

    private String spmAlias(String kind, String tab, Set<String> aliases) {
        // Alias kind plus the running count, e.g. the third SPM table chosen becomes SVP2 if it is
        // an SVP table.
        String alias = kind + spmTabs.size();
        spmTabs.put(alias, tab);
        aliases.add(alias);
        return alias;
    }

    private void setSource(int i, String alias, String sCol, String oCol) {
        srcAlias[i] = alias;
        subjCols[i] = sCol;
        // Predicate column null: the property column read as subject or object already selects the
        // property.
        predCols[i] = null;
        objCols[i] = oCol;
    }

    // Triples on one row key whose properties are columns of one SVP table share a row
    private void planSvp(boolean done[]) {
        // svpPropSetMap maps each SVP table to its property columns, forward and reverse.
        if (!ctx.svpEnabled || ctx.svpPropSetMap == null)
            return;

        for (Map.Entry<String, Set<String>> e : ctx.svpPropSetMap.entrySet()) {
            Set<String> cols = e.getValue();
            // row key -> triples, reverse ones marked by a negative index - 1
            Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();

            for (int i = 0; i < done.length; i++) {
                if (done[i])
                    continue;
                TriplesBlock tb = bgp.TBList.get(i);
                String key = null;
                int entry = i;
                // A forward column groups the triple by its subject, a reverse one by its object.
                // Example: with columns P7 and R9, {?a <7> ?b} at index 0 and {?c <9> ?a} at index
                // 1 both group under ?a, the second as entry -2.
                if (cols.contains(QueryUtils.getForwardPredCol(pidOf(i)))) {
                    key = tb.getSubject().toString();
                } else if (cols.contains(QueryUtils.getReversePredCol(pidOf(i)))) {
                    key = tb.getObject().toString();
                    entry = -i - 1;
                }
                if (key != null) {
                    if (!groups.containsKey(key))
                        groups.put(key, new ArrayList<Integer>());
                    groups.get(key).add(entry);
                }
            }

            for (List<Integer> group : groups.values()) {
                // A group smaller than minSvpClusterSize stays on the link rows and remains open
                // to the later planners, since done is not set.
                if (group.size() < ctx.minSvpClusterSize)
                    continue;
                String alias = spmAlias(SVP_ALIAS, e.getKey(), svpAliases);
                for (int entry : group) {
                    // Decodes the entry, e.g. -2 gives index 1.
                    int i = entry >= 0 ? entry : -entry - 1;
                    done[i] = true;
                    // Forward: the row key is the subject and the property column the object.
                    // Reverse: the reverse column holds the subject and the row key is the object.
                    if (entry >= 0)
                        setSource(i, alias, RDFConstants.SID_COL,
                                  QueryUtils.getForwardPredCol(pidOf(i)));
                    else
                        setSource(i, alias, QueryUtils.getReversePredCol(pidOf(i)),
                                  RDFConstants.SID_COL);
                }
            }
        }
    }

    // A chain of triples matching all the property columns of a PCN table shares a row
    private void planPcn(boolean done[]) {
        if (!ctx.pcnEnabled || ctx.sortedPcnPropList == null)
            return;

        // Tables are tried in the order of sortedPcnPropList; each column list gives the chain's
        // properties in hop order.
        for (Map.Entry<String, List<String>> e : ctx.sortedPcnPropList) {
            List<String> cols = e.getValue();
            if (cols.isEmpty())
                continue;

            // Every triple is tried as a chain start; once a chain is taken its triples are done,
            // so later starts and later tables cannot reuse them.
            for (int start = 0; start < done.length; start++) {
                int chain[] = new int[cols.size()];
                String node = null;
                int hop = 0;
                for (; hop < cols.size(); hop++) {
                    int next = -1;
                    // Picks the first open triple, not yet in this chain, whose predicate matches
                    // this hop's column and that continues from the node reached so far; hop 0
                    // accepts only the start triple.
                    for (int i = 0; i < done.length && next < 0; i++) {
                        if (done[i] || (hop == 0 && i != start) || contains(chain, hop, i)
                            || !QueryUtils.predMatchesSpmPid(pidOf(i), cols.get(hop)))
                            continue;
                        TriplesBlock tb = bgp.TBList.get(i);
                        // For a reverse column the chain walks from object to subject, so the node
                        // reached is the subject.
                        boolean fwd = QueryUtils.isForwardPred(cols.get(hop));
                        String from = (fwd ? tb.getSubject() : tb.getObject()).toString();
                        // Example with columns (Pa, Pb): the start {?x a ?y} sets node to ?y, then
                        // {?y b ?z} continues because its subject is ?y, and node becomes ?z.
                        if (hop == 0 || from.equals(node)) {
                            next = i;
                            node = (fwd ? tb.getObject() : tb.getSubject()).toString();
                        }
                    }
                    if (next < 0)
                        break;
                    chain[hop] = next;
                }
                // An incomplete chain is dropped whole; none of its triples has been marked yet.
                if (hop < cols.size())
                    continue;

                String alias = spmAlias(PCN_ALIAS, e.getKey(), pcnAliases);
                for (hop = 0; hop < cols.size(); hop++) {
                    // Each hop reads the previous hop's column as its start node, the first hop
                    // the row key; e.g. a forward hop 1 reads subject from Pa and object from Pb.
                    String prev = (hop == 0) ? RDFConstants.SID_COL : cols.get(hop - 1);
                    done[chain[hop]] = true;
                    if (QueryUtils.isForwardPred(cols.get(hop)))
                        setSource(chain[hop], alias, prev, cols.get(hop));
                    else
                        setSource(chain[hop], alias, cols.get(hop), prev);
                }
            }
        }
    }

    /**
     * Checks only the first len entries, which are the hops already fixed.
     */
    private static boolean contains(int arr[], int len, int val) {
        for (int k = 0; k < len; k++)
            if (arr[k] == val)
                return true;
        return false;
    }

    // A triple of a multi-valued property reads its own MVP table
    private void planMvp(boolean done[]) {
        if (!ctx.mvpEnabled || ctx.mvpPropSet == null)
            return;

        for (int i = 0; i < done.length; i++) {
            // Each qualifying triple gets its own table, named by the table prefix and the pid, so
            // two triples with the same property get two aliases.
            if (done[i] || !ctx.mvpPropSet.contains(pidOf(i)))
                continue;
            String alias = spmAlias(MVP_ALIAS, ctx.qualifiedMvpTabPrefix + pidOf(i), mvpAliases);
            done[i] = true;
            setSource(i, alias, RDFConstants.SID_COL, QueryUtils.getForwardPredCol(pidOf(i)));
        }
    }

    // Definite variables whose value columns one of their SPM tables holds
    private void findAuxValues() {
        // Bind variables are skipped. For the rest, the first mandatory occurrence in an SPM table
        // whose column carries value columns gives the prefix, and the break stops the search
        // there.
        for (Map.Entry<String, List<int[]>> e : varOccs.entrySet()) {
            if (isBindVar(e.getKey()))
                continue;
            for (int[] o : e.getValue()) {
                String alias = srcAlias[o[0]];
                if (isOptional(o[0]) || !spmTabs.containsKey(alias))
                    continue;
                // Only subject and object positions can carry values, since the table column
                // itself fixes the predicate.
                String col = (o[1] == 0) ? subjCols[o[0]] : objCols[o[0]];
                String pfx = auxValuePrefix(alias, col);
                if (pfx != null) {
                    // Stored as alias plus dot plus prefix, so valueCol can append a value column
                    // name, e.g. SVP0.S_ followed by the value type column.
                    auxValuePfx.put(e.getKey(), alias + "." + pfx);
                    break;
                }
            }
        }
    }

    private String auxValuePrefix(String alias, String col) {
        String tab = spmTabs.get(alias);
        // The SID column is the row key; any other column is a property column.
        boolean isKey = col.equals(RDFConstants.SID_COL);
        boolean hasValues = false;

        if (svpAliases.contains(alias)) {
            // Row key values are listed per table, property values per table and column, except
            // for MVP, whose value properties are listed without the SPM prefix.
            hasValues = isKey ? contains(ctx.svpSubjValTabs, tab)
                : ctx.svpValuePropSetMap != null && contains(ctx.svpValuePropSetMap.get(tab), col);
        } else if (pcnAliases.contains(alias)) {
            hasValues = isKey ? contains(ctx.pcnSubjValTabs, tab)
                : ctx.pcnValuePropSetMap != null && contains(ctx.pcnValuePropSetMap.get(tab), col);
        } else if (mvpAliases.contains(alias)) {
            hasValues = isKey ? contains(ctx.mvpSubjValTabs, tab)
                : contains(ctx.mvpValuePropSet, QueryUtils.removeSpmPfxFromPred(col));
        }

        if (!hasValues)
            return null;
        // Example: property column P7 gives prefix P7_.
        return isKey ? SUBJ_VALUE_PFX : col + "_";
    }

    private static boolean contains(Set<String> s, String v) {
        // A null set counts as empty.
        return s != null && s.contains(v);
    }

    /**
     * The SVP clusters (constant properties sharing a subject) and the PCN sequences (constant
     * properties chained through an object variable) of the mandatory triples, as property IRIs.
     */
    @Override
    public SPMComponents extractSPMComponents() {
        SPMComponents retval = new SPMComponents();
        // Candidates are mandatory triples with a URI predicate and no property path; unlike
        // popSPMAuxTabsInfo, this does not check whether terms exist or what the context and graph
        // settings are.
        List<Integer> cands = new ArrayList<Integer>();
        for (int i = 0; i < bgp.optionalTbStartIdx; i++) {
            TriplesBlock tb = bgp.TBList.get(i);
            if (!tb.hasPropertyPath() && tb.getPredicate().isURI())
                cands.add(i);
        }

        // Stars group by the subject's text, and each property is listed once per star, so two
        // triples with the same subject and property give one entry.
        Map<String, List<String>> stars = new LinkedHashMap<String, List<String>>();
        for (int i : cands) {
            TriplesBlock tb = bgp.TBList.get(i);
            String key = tb.getSubject().toString();
            if (!stars.containsKey(key))
                stars.put(key, new ArrayList<String>());
            if (!stars.get(key).contains(tb.getPredicate().getName()))
                stars.get(key).add(tb.getPredicate().getName());
        }
        // Only stars with two or more distinct properties become clusters.
        for (List<String> star : stars.values())
            if (star.size() > 1)
                retval.addSvpCluster(star);

        // A chain starts at a triple whose subject no other candidate reaches
        Set<Integer> used = new HashSet<Integer>();
        for (int i : cands) {
            String subj = bgp.TBList.get(i).getSubject().toString();
            boolean reached = false;
            // A variable object of another candidate equal to this subject means the triple is
            // mid-chain; constant objects never link triples.
            for (int j : cands)
                if (j != i && bgp.TBList.get(j).getObject().isVariable()
                    && bgp.TBList.get(j).getObject().toString().equals(subj))
                    reached = true;
            if (reached || used.contains(i))
                continue;

            List<String> seq = new ArrayList<String>();
            // Follows the object variable to the first unused candidate with that subject, and
            // used stops cycles; e.g. {?a p ?b} and {?b q ?c} give the sequence [p, q].
            for (int cur = i; cur >= 0; ) {
                used.add(cur);
                TriplesBlock tb = bgp.TBList.get(cur);
                seq.add(tb.getPredicate().getName());
                int next = -1;
                if (tb.getObject().isVariable())
                    for (int j : cands)
                        if (next < 0 && !used.contains(j)
                            && bgp.TBList.get(j).getSubject().toString()
                                   .equals(tb.getObject().toString()))
                            next = j;
                cur = next;
            }
            // A single triple is not reported as a sequence.
            if (seq.size() > 1)
                retval.addPcnSequence(seq);
        }
        return retval;
    }

    //-----------------------------------------------------------------------------------------
    // Value and CLOB lookups for the wrapping queries
    //-----------------------------------------------------------------------------------------

    @Override
    public void genOuterSelectComponents(Set<String> pVars,
                                         Set<String> lVars,
                                         Map<String, List<String>> optVarMap,
                                         String selComponents[], String fromComponents[],
                                         Map<String, String> colmap,
                                         Set<String> clobVars) throws SQLException {
        // The wrapping queries look up values in the same value table this BGP joins.
        QueryUtils.genOuterSelectComponents(pVars, lVars, optVarMap,
                                            selComponents, fromComponents,
                                            colmap, valuesTab, clobVars, false,
                                            ctx.clnNetworkName);
    }

    @Override
    public String buildSubQForCLOB(String var, String vidCol, String prefixCol)
        throws SQLException {
        return QueryUtils.buildSubQForCLOB(var, vidCol, prefixCol, valuesTab,
                                           ctx.clnNetworkName);
    }

    @Override
    public String buildSubQForCLOB(String var, String vidCol, String prefixCol,
                                   Set<String> lobVars) throws SQLException {
        // The LOB variable set does not change the lookup; the three-argument form is used.
        return buildSubQForCLOB(var, vidCol, prefixCol);
    }

    /**
     * Lists each distinct graph ID; with joinWValues also its value columns.
     */
    @Override
    public String distinctGraphsQuery(String varPrefix, boolean joinWValues) {
        String vid = RDFConstants.valueIdSuffix;
        StringBuffer retval = new StringBuffer("");

        // A precomputed distinct-graph query is used as it is, without DISTINCT or a NULL check.
        if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt) {
            retval.append("SELECT ").append(RDFConstants.GID_COL);
            retval.append(" AS ").append(varPrefix).append(vid).append("\n");
            retval.append("FROM (").append(ctx.optDistinctGQuery).append(")");
        } else {
            retval.append("SELECT DISTINCT ").append(RDFConstants.GID_COL);
            retval.append(" AS ").append(varPrefix).append(vid).append("\n");
            retval.append("FROM ").append(graphSource()).append("\n");
            // Rows without a graph id are left out.
            retval.append("WHERE ").append(RDFConstants.GID_COL).append(" IS NOT NULL");
        }

        // The id query becomes the subquery R, joined to the value table under VG to add value
        // columns, named with the same suffixes as buildSelectListForVar uses.
        if (joinWValues) {
            String g = GRAPH_ALIAS + ".";
            String main = g + RDFConstants.v_prefix_Suffix + " || " + g + RDFConstants.v_suffix_Suffix;
            String vtyp = QueryUtils.buildVTYPCaseForVar(GRAPH_ALIAS);
            String lit = g + RDFConstants.v_litTypeSuffix;
            String lang = g + RDFConstants.v_litLangSuffix;

            // insert(0, ...) places the outer SELECT before the id query built above, which then
            // sits inside FROM ( ... ) R.
            retval.insert(0, "SELECT " + main + " AS " + varPrefix
                          + ", R." + varPrefix + vid + " AS " + varPrefix + vid
                          + ", " + vtyp + " AS " + varPrefix + RDFConstants.valTypeSuffix
                          + ", " + g + RDFConstants.v_prefix_Suffix + " AS " + varPrefix
                          + RDFConstants.prefix_Suffix
                          + ", " + g + RDFConstants.v_suffix_Suffix + " AS " + varPrefix
                          + RDFConstants.suffix_Suffix
                          + ", " + lit + " AS " + varPrefix + RDFConstants.litTypeSuffix
                          + ", " + lang + " AS " + varPrefix + RDFConstants.litLangSuffix
                          + ", " + g + RDFConstants.v_longLitSuffix + " AS " + varPrefix
                          + RDFConstants.longLitSuffix
                          + ", " + buildRDFTerm(main, vtyp, lit, lang) + " AS " + varPrefix
                          + RDFConstants.termSuffix + "\n"
                          + "FROM (");
            retval.append(") R,\n").append(valuesTab).append(" ").append(GRAPH_ALIAS).append("\n");
            retval.append("WHERE R.").append(varPrefix).append(vid);
            retval.append("=").append(g).append(RDFConstants.v_valueIdSuffix);
        }

        return retval.toString();
    }

    //-----------------------------------------------------------------------------------------
    // SQL generation
    //-----------------------------------------------------------------------------------------

    @Override
    public String toSQL() throws RDFException {
        if (!ctx.disableLocalLexFilterOpt)
            for (Filter f : filters)
                if (!f.containsExists())
                    f.clearLexVars();

        // SPM sources are planned once and reused unless the triple count has changed; the arrays
        // must exist before any column name is built.
        if (srcAlias == null || srcAlias.length != bgp.TBList.size())
            popSPMAuxTabsInfo();
        // Refilled by buildSelect during this translation.
        needCLOBVars.clear();

        // Order matters: varsToJoin feeds the value aliases, these and the SPM aliases feed the
        // hint, the hint's options and order feed the link source and graph-id table list, and
        // those feed the id columns used by WHERE and SELECT.
        popVarsToJoin();
        extractVarAliases();

        // Hints: automatic all-hash options for an unselective pattern, SPM table aliases
        if (ctx.useAutoHints && globalSelectivity == HintGenerator.UNSELECTIVE
            && (ctx.useAutoLinkHints || ctx.useAutoValueHints)) {
            String h = userHint;
            if (ctx.useAutoLinkHints)
                h = QueryUtils.updateLinkHintForAllHash(h);
            if (ctx.useAutoValueHints)
                h = QueryUtils.updateValueHintForAllHash(h);
            hintG.setUserHint(h);
        }
        // The generator learns which T aliases read SPM tables and which value aliases an SPM
        // table replaces.
        hintG.setSPMInfo(getSpmTripleTabs(), getSpmValueTabs(),
                         svpAliases, mvpAliases, pcnAliases);
        sqlHint = hintG.generateHint();

        // Link rows depend on the query options of the hint
        queryOptions = hintG.getQueryOptions();
        initLinkTab();
        // Without NO_OPT_TRANS_FOR_LEADING the hinted leading order decides home occurrences and
        // the graph-id table order; with it, the map keeps its earlier contents, empty on a first
        // run.
        if (!queryOptions.containsKey(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING))
            hint0leadPosMap = hintG.getTransOrderMap();

        disconnected = isDisconnected();
        genOptGIDJoinList();

        extractVarIDs();
        // Shares the variable to id column map through the context with code that runs outside
        // this class.
        ctx.varBGPIDs = varIDs;

        if (ctx.startPPOpt)
            optimizePPStartEndNodes();

        // Each entry becomes a SELECT column ax[0](ax[1]) named ANC$ followed by ax[1].
        List<String[]> ancInfo = new ArrayList<String[]>();
        for (Filter f : filters)
            ancInfo.addAll(f.extractAncInfoForPrim());

        // A graph query without triples lists distinct graphs
        boolean distinct = isGraphQuery() && getNumTriples() == 0
            && (ctx.optDistinctGQuery == null || ctx.disableGMVOpt);

        // buildWhere must run before buildFrom, since it fills optConds, which buildFrom places
        // inside the row sources of OPTIONAL triples; buildSelect fills needCLOBVars for the wrap
        // below.
        String w = buildWithClause();
        String wh = buildWhere();
        String s = buildSelect(distinct, ancInfo);
        String f = buildFrom();
        String subQ = w + s + "\n" + f + "\n" + wh;

        // The filter text is appended after WHERE, and each filter first receives the query built
        // so far.
        String q = subQ + applyFilters(subQ);

        // Without triples and graph variable one row shows that the graph pattern matches
        if (isGraphQuery() && getNumTriples() == 0 && graphVar == null)
            q += " AND ROWNUM < 2";

        // Only a DISTINCT select collects CLOB variables, and an outer query then adds their long
        // values.
        if (!needCLOBVars.isEmpty()) {
            try {
                q = wrapForClobs(q);
            } catch (SQLException e) {
                throw new RDFException(e.getMessage(), e);
            }
        }

        if (!spmTabs.isEmpty())
            ctx.spmUsedInQuery = true;

        return q;
    }

    private void popVarsToJoin() {
        // Projected BGP variables plus the filters' join variables are the ones needed; a variable
        // an SPM table already gives values for joins the value table only when a filter needs it.
        Set<String> filterJoinVars = new HashSet<String>();
        varsToJoin = QueryUtils.getCommonVars(getProjectVars(), getBGPVars());
        bindVarsToJoin = new HashSet<BindVar>(bindVars);

        for (Filter f : filters) {
            filterJoinVars.addAll(f.getfJoinVars());
            bindVarsToJoin.addAll(f.getBindVarObjs());
        }
        varsToJoin.addAll(filterJoinVars);

        // Definite variables whose values are needed, unless an SPM table holds the projected ones
        valueJoinVars = new HashSet<String>();
        Set<String> definite = getDefiniteBoundVars();
        // Example: projected, definite ?n with SPM values at SVP0.P7_ reads its values from SVP0
        // and gets no value table; if a filter also joins ?n, V<n> is joined as well and valueCol
        // then prefers it.
        for (String v : varsToJoin)
            if (definite.contains(v)
                && (!auxValuePfx.containsKey(v) || filterJoinVars.contains(v)))
                valueJoinVars.add(v);
    }

    // Value table aliases: V plus the element id of the first occurrence, VG for the graph
    private void extractVarAliases() {
        valueAliases = new HashMap<String, String>();

        for (Map.Entry<String, List<int[]>> e : varOccs.entrySet()) {
            String v = e.getKey();
            // The alias uses the element id bgp gave the variable's first occurrence, looked up as
            // name comma position; e.g. a variable first seen as an object uses the key for
            // position 2.
            int pos = e.getValue().get(0)[1];
            valueAliases.put(v, "V" + bgp.BGPelements.get(v + "," + pos).uniqueId);
        }
        if (graphVar != null && !valueAliases.containsKey(graphVar))
            valueAliases.put(graphVar, GRAPH_ALIAS);

        // Only variables that will actually be joined are announced to the hint generator.
        for (Map.Entry<String, String> e : valueAliases.entrySet())
            if (varsToJoin.contains(e.getKey()))
                hintG.addVarAlias(e.getKey(), e.getValue());
    }

    // T aliases of triples read from SPM tables
    private Set<String> getSpmTripleTabs() {
        Set<String> retval = new HashSet<String>();
        // A triple reads an SPM table when its alias is no longer its own T<i>; the set names the
        // T aliases it replaced.
        for (int i = 0; i < srcAlias.length; i++)
            if (!srcAlias[i].equals("T" + i))
                retval.add("T" + i);
        return retval;
    }

    // Value aliases of the variables whose values an SPM table gives
    private Set<String> getSpmValueTabs() {
        Set<String> retval = new HashSet<String>();
        for (String v : varsToJoin)
            if (auxValuePfx.containsKey(v) && !valueJoinVars.contains(v))
                retval.add(valueAliases.get(v).toUpperCase());
        return retval;
    }

    private String graphSource() {
        // With a view name set the context's named or default view is used by name; otherwise its
        // graph subquery is wrapped in parentheses.
        if (ctx.vmViewName != null)
            return graphQuery ? ctx.vmNamed : ctx.vmDefault;
        return "(" + (graphQuery ? ctx.namedGraphs : ctx.defaultGraph) + ")";
    }

    private void initLinkTab() {
        withMap.clear();
        linkTab = graphSource();

        // USE_WITH moves the subquery into the WITH clause under BASIC_TRIPLES; views are always
        // used directly.
        if (ctx.vmViewName == null && queryOptions.containsKey(Hint.QueryOption.USE_WITH)) {
            withMap.put(WITH_ALIAS, linkTab);
            linkTab = WITH_ALIAS;
        }
    }

    private String buildWithClause() {
        StringBuffer retval = new StringBuffer("");
        for (Map.Entry<String, String> withE : withMap.entrySet())
            QueryUtils.appendToList(retval, withE.getKey() + " AS " + withE.getValue(), ",\n",
                                    "");
        if (retval.length() > 0)
            retval.insert(0, "WITH ").append("\n");
        return retval.toString();
    }

    //-----------------------------------------------------------------------------------------
    // Variable columns
    //-----------------------------------------------------------------------------------------

    private String colOf(int tbIdx, int pos) {
        // Example: the subject of triple 3 read from SVP0 gives SVP0 followed by the row key
        // column, and on the link rows it gives T3 followed by the subject id column.
        String col = (pos == 0) ? subjCols[tbIdx] : (pos == 1) ? predCols[tbIdx] : objCols[tbIdx];
        return srcAlias[tbIdx] + "." + col;
    }

    /**
     * The occurrence that gives a variable its id: a mandatory one first, then the one whose
     * table comes first in the hinted leading order, then the first one.
     */
    private int[] homeOcc(String v) {
        int best[] = null;
        int bestPos = Integer.MAX_VALUE;

        // Example: ?x in mandatory T0 (not hinted), mandatory T1 (hinted first) and OPTIONAL T3
        // gets its id from T1; ties keep the earlier occurrence, since the position test is
        // strict.
        for (int[] o : varOccs.get(v)) {
            // Hint positions are keyed by upper-cased alias.
            Integer hp = hint0leadPosMap.get(("T" + o[0]).toUpperCase());
            int pos = (hp == null) ? Integer.MAX_VALUE : hp.intValue();
            if (best == null
                || (isOptional(best[0]) && !isOptional(o[0]))
                || (isOptional(best[0]) == isOptional(o[0]) && pos < bestPos)) {
                best = o;
                bestPos = pos;
            }
        }
        return best;
    }

    private boolean isOptionalVar(String v) {
        // A plain variable with no mandatory occurrence, since homeOcc prefers mandatory ones.
        return varOccs.containsKey(v) && !isBindVar(v) && isOptional(homeOcc(v)[0]);
    }

    private void extractVarIDs() {
        varIDs = new HashMap<String, String>();

        // Bind variables use their bind id column, variables with triple occurrences their home
        // column, and a graph variable without any triple occurrence the graph id expression in
        // its SELECT form.
        for (String v : getBGPVars()) {
            if (isBindVar(v))
                varIDs.put(v, getBindVar(v).getIdCol());
            else if (varOccs.containsKey(v))
                varIDs.put(v, colOf(homeOcc(v)[0], homeOcc(v)[1]));
            else
                varIDs.put(v, buildGidExpr(false));
        }
    }

    // A column of the value row of a variable: from its value table or its SPM table
    private String valueCol(String v, String col) {
        if (valueJoinVars.contains(v))
            return valueAliases.get(v) + "." + col;
        // Otherwise the SPM prefix, which already holds the alias and dot, e.g. SVP0.S_ followed
        // by the column name.
        return auxValuePfx.get(v) + col;
    }

    private boolean hasValueCols(String v) {
        return valueJoinVars.contains(v) || auxValuePfx.containsKey(v);
    }

    private String vtypExpr(String v) {
        // The value type CASE is built for a placeholder alias and the placeholder column is
        // swapped for the real one, so it works for value table and SPM columns alike.
        return QueryUtils.buildVTYPCaseForVar("#")
            .replace("#." + RDFConstants.v_valTypeSuffix, valueCol(v, RDFConstants.v_valTypeSuffix));
    }

    private String buildRDFTerm(String prefix, String vtyp, String lityp, String langTyp) {
        return AbstractSPARQLTreeNode.RDFT_FUNC + "(" + prefix + "," + vtyp + "," + lityp
            + "," + langTyp + ")";
    }

    // Only object values can be long literals
    private String longValueCol(String v) {
        // Subject, predicate and graph values get a typed NULL in place of a CLOB column.
        if (getLobVars().contains(v))
            return valueCol(v, RDFConstants.v_longLitSuffix);
        return RDFConstants.NULL_CLOB;
    }

    // The lexical RDF term of a variable of this BGP
    private String buildRDFTermForVar(String v) {
        String lit = valueCol(v, RDFConstants.v_litTypeSuffix);
        String lang = valueCol(v, RDFConstants.v_litLangSuffix);
        String main = QueryUtils.genVNameSubstr(valueCol(v, RDFConstants.v_prefix_Suffix) + " || "
                                                + valueCol(v, RDFConstants.v_suffix_Suffix),
                                                longValueCol(v), lang, lit, ctx);
        return buildRDFTerm(main, vtypExpr(v), lit, lang);
    }

    //-----------------------------------------------------------------------------------------
    // SELECT
    //-----------------------------------------------------------------------------------------

    private String buildSelect(boolean distinct, List<String[]> ancInfo) {
        StringBuffer retval = new StringBuffer("");
        int m = bgp.optionalTbStartIdx;

        // Every variable, pushed ones included, contributes at least its id column.
        for (String v : getBGPAndPushedVars())
            QueryUtils.appendToList(retval, buildSelectListForVar(v, distinct), ",\n", "");

        // Context flag 1 takes the context of T0, flag 2 the first one set
        if ((ctx.contextFlags & 1) > 0) {
            // Flag 1 keeps T0's context, or NULL when there are no mandatory triples.
            QueryUtils.appendToList(retval, (m > 0 ? " T0.CTXT2" : " NULL") + " as T0_CTXT2 ",
                                    ",\n", "");
        } else if ((ctx.contextFlags & 2) > 0) {
            // Flag 2 example: three mandatory triples give COALESCE(T0.CTXT2, T1.CTXT2, T2.CTXT2).
            StringBuffer sb = new StringBuffer(" NULL ");
            if (m > 1) {
                sb = new StringBuffer(" COALESCE(T0.CTXT2");
                for (int k = 1; k < m; k++)
                    sb.append(", T" + k + ".CTXT2");
                sb.append(") ");
            } else if (m == 1) {
                sb = new StringBuffer(" T0.CTXT2 ");
            }
            QueryUtils.appendToList(retval, sb.toString() + " as T0_CTXT2 ", ",\n", "");
        }

        for (String[] ax : ancInfo)
            QueryUtils.appendToList(retval, ax[0] + "(" + ax[1] + ") as " + "ANC$" + ax[1], ",\n",
                                    "");

        // An otherwise empty list selects the constant 1, so the SELECT stays valid.
        if (retval.length() == 0)
            retval.append(" 1\n");

        if (ctx.topDownOpt) {
            // topDownOpt adds a marker column BGP$<id>: the first triple's subject column, or 1
            // without triples.
            String marker = (bgp.TBList.size() > 0) ? colOf(0, 0) : "1";
            QueryUtils.appendToList(retval, marker + " AS BGP$" + getId(), ",\n", "");
        }

        return "SELECT " + sqlHint + (distinct ? "DISTINCT " : "") + retval.toString();
    }

    // Columns of one variable: only the id, or all value columns when projected
    private String buildSelectListForVar(String v, boolean distinct) {
        boolean local = getBGPVars().contains(v);
        String pushedRef = PUSHED_BGP_ALIAS + "." + v;
        // Local variables use their id column, pushed ones the PBGP id column.
        String idCol = local ? varIDs.get(v) : pushedRef + RDFConstants.valueIdSuffix;
        // Slots follow the suffix array below: 0 name, 1 value type, 2 id, 3 prefix, 4 suffix, 5
        // literal type, 6 language, 7 CLOB, 8 term.
        String col[] = new String[9];

        // A projected local variable without value columns falls through to the id-only branch.
        if (getProjectVars().contains(v) && local && hasValueCols(v)) {
            col[3] = valueCol(v, RDFConstants.v_prefix_Suffix);
            col[4] = valueCol(v, RDFConstants.v_suffix_Suffix);
            col[0] = col[3] + " || " + col[4];
            col[1] = vtypExpr(v);
            col[5] = valueCol(v, RDFConstants.v_litTypeSuffix);
            col[6] = valueCol(v, RDFConstants.v_litLangSuffix);
            col[7] = longValueCol(v);
            col[8] = buildRDFTermForVar(v);
        } else if (getProjectVars().contains(v) && !local) {
            col[0] = pushedRef;
            col[1] = pushedRef + RDFConstants.valTypeSuffix;
            col[3] = pushedRef + RDFConstants.prefix_Suffix;
            col[4] = pushedRef + RDFConstants.suffix_Suffix;
            col[5] = pushedRef + RDFConstants.litTypeSuffix;
            col[6] = pushedRef + RDFConstants.litLangSuffix;
            col[7] = pushedRef + RDFConstants.longLitSuffix;
            col[8] = pushedRef + RDFConstants.termSuffix;
        } else {
            return idCol + " AS " + v + RDFConstants.valueIdSuffix;
        }
        col[2] = idCol;

        String suffix[] = { "", RDFConstants.valTypeSuffix, RDFConstants.valueIdSuffix,
                            RDFConstants.prefix_Suffix, RDFConstants.suffix_Suffix,
                            RDFConstants.litTypeSuffix, RDFConstants.litLangSuffix,
                            RDFConstants.longLitSuffix, RDFConstants.termSuffix };

        // DISTINCT takes no CLOB: wrapForClobs adds it around the query
        if (distinct) {
            needCLOBVars.add(v);
            col[7] = null;
        }
        // The term column is kept only for lexical variables.
        if (!getAllLexVars().contains(v))
            col[8] = null;

        StringBuffer retval = new StringBuffer("");
        // Null slots are skipped; e.g. a projected, non-lexical x under DISTINCT yields seven
        // columns: x, x$RDFVTYP, x$RDFVID, x$_PREFIX, x$_SUFFIX, x$RDFLTYP, x$RDFLANG.
        for (int i = 0; i < col.length; i++)
            if (col[i] != null)
                QueryUtils.appendToList(retval, col[i] + " AS " + v + suffix[i], ", ", "");
        return retval.toString();
    }

    private String wrapForClobs(String q) throws SQLException {
        StringBuffer retval = new StringBuffer("SELECT R.*");
        Set<String> lobVars = getLobVars();
        // Object variables and pushed variables get a subquery that fetches the CLOB by R's id and
        // prefix columns; variables that are never objects here get a typed NULL.
        for (String v : needCLOBVars) {
            String clob = RDFConstants.NULL_CLOB;
            if (lobVars.contains(v) || !getBGPVars().contains(v))
                clob = buildSubQForCLOB(v, "R." + v + RDFConstants.valueIdSuffix,
                                        "R." + v + RDFConstants.prefix_Suffix);
            retval.append("\n, ").append(clob).append(" AS ").append(v)
                .append(RDFConstants.longLitSuffix);
        }
        retval.append("\nFROM (").append(q).append(") R");
        return retval.toString();
    }

    //-----------------------------------------------------------------------------------------
    // FROM
    //-----------------------------------------------------------------------------------------

    /**
     * Each triple is the link rows (or its property path) under T<i>, or shares an SPM table.
     * An OPTIONAL triple's row source applies its own conditions, from buildWhere.
     */
    private String buildFrom() throws RDFException {
        StringBuffer fromClause = new StringBuffer("");

        // The pushed BGP comes first in FROM.
        if (hasPushedBGP)
            QueryUtils.appendToList(fromClause, pushedBGPAlias + " " + PUSHED_BGP_ALIAS, ", ", "");

        Set<String> spmDone = new HashSet<String>();
        for (int i = 0; i < bgp.TBList.size(); i++) {
            String alias = srcAlias[i];
            if (spmTabs.containsKey(alias)) {
                // Triples sharing an SPM alias put that table in FROM only once.
                if (spmDone.add(alias))
                    QueryUtils.appendToList(fromClause, qualifySpmTab(spmTabs.get(alias)) + " "
                                            + alias, ", ", "");
                continue;
            }

            TriplesBlock atom = bgp.TBList.get(i);
            String src = linkTab;
            if (atom.hasPropertyPath()) {
                // A property path becomes its own subquery, with its WITH clauses, built over the
                // same link source and query options.
                PPSQLTransVisitor ppSqlTrans =
                    new SimplePPSQLTransVisitor(activeGraph, ctx, queryOptions, linkTab);
                String pp = atom.getPath().accept(ppSqlTrans);
                src = "\n(" + ppSqlTrans.getWITHClauses() + "\n" + pp + ")";
            }
            // An OPTIONAL triple's own conditions filter its rows inside the subquery, before the
            // outer join, so they cannot turn the outer join into an inner one.
            if (optConds.containsKey(i))
                src = "(SELECT * FROM " + src + " " + alias + " WHERE " + optConds.get(i) + ")";
            QueryUtils.appendToList(fromClause, src + " " + alias, ", ", "");
        }

        // Graph query without triples still needs a graph source
        if (isGraphQuery() && bgp.TBList.size() == 0) {
            if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt)
                QueryUtils.appendToList(fromClause, "(" + ctx.optDistinctGQuery + ") T0", ", ", "");
            else
                QueryUtils.appendToList(fromClause, linkTab + " T0", ", ", "");
        }

        for (BindVar bv : bindVarsToJoin)
            QueryUtils.appendToList(fromClause, bv.getAlias() + " " + bv.getAlias(), ", ", "");

        for (String v : valueJoinVars)
            QueryUtils.appendToList(fromClause, valuesTab + " " + valueAliases.get(v), ", ", "");

        // DUAL keeps the FROM clause valid when nothing else is in it.
        if (fromClause.length() == 0)
            fromClause.append("DUAL");

        return "FROM " + fromClause.toString();
    }

    /**
     * Owner-qualified, quoted table name; a quoting failure is rethrown as RDFException.
     */
    private String qualifySpmTab(String tab) throws RDFException {
        try {
            return ctx.clnNetworkOwner + "." + QueryUtils.enquoteNameSQLName(tab);
        } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
        }
    }

    //-----------------------------------------------------------------------------------------
    // WHERE
    //-----------------------------------------------------------------------------------------

    // A condition of one triple: in WHERE, or in the row source of an OPTIONAL triple
    private void addTripleCond(StringBuffer whereClause, int tbIdx, String cond) {
        // Mandatory conditions go straight into WHERE; OPTIONAL ones collect per triple for
        // buildFrom to apply inside that triple's row source.
        if (!isOptional(tbIdx)) {
            QueryUtils.appendToList(whereClause, cond, " AND\n", "");
        } else {
            if (!optConds.containsKey(tbIdx))
                optConds.put(tbIdx, new StringBuffer(""));
            QueryUtils.appendToList(optConds.get(tbIdx), cond, " AND ", "");
        }
    }

    // The id of a constant: by value id, or the id column of a bind value
    private String constExpr(TriplesBlock.Element c) {
        // Bind variables and those marked by isOraBindVariable yield an id column, system context
        // functions their own text, and other constants the canonical id as a number literal.
        if (c.isBindVariable())
            return new BindVar(c.getName()).getIdCol();
        if (c.isOraBindVariable())
            return c.getName() + "." + RDFConstants.v_valueIdSuffix;
        if (c.isSysCtxFunction())
            return c.getName();
        return String.valueOf(c.getCanonicalID());
    }

    private String badConst() {
        // A subquery with no rows, so col IN (...) is never true and a triple with an unknown
        // constant matches nothing.
        return " IN (SELECT NULL FROM "
            + QueryUtils.getLocalNamespaceDollarName(ctx.clnPfxForRdfObjName)
            + " WHERE ROWNUM < 1)";
    }

    private String buildWhere() throws RDFException {
        StringBuffer whereClause = new StringBuffer("");
        // optConds is reset here, so buildFrom must follow buildWhere in every translation.
        optConds = new HashMap<Integer, StringBuffer>();
        int m = bgp.optionalTbStartIdx;

        Set<String> aliasedVars = new HashSet<String>();
        if (hasPushedBGP)
            aliasedVars.addAll(pushedBGP.getBGPAndPushedVars());
        Set<String> allLexVar = getAllLexVars();

        // Variables shared with the pushed BGP: by term when needed by value, else by id
        for (String s : QueryUtils.getCommonVars(getTriplePatternVars(), aliasedVars)) {
            // The graph variable's link to the pushed BGP is made in buildGraphWhere.
            if (s.equals(graphVar))
                continue;
            // Example: shared lexical ?x with value columns gives PBGP.x$RDFTERM = the term of ?x;
            // otherwise PBGP.x$RDFVID = its id column, with (+) when only OPTIONAL triples bind
            // ?x.
            if (allLexVar.contains(s) && hasValueCols(s))
                QueryUtils.appendToList(whereClause, PUSHED_BGP_ALIAS + "." + s
                                        + RDFConstants.termSuffix + " = "
                                        + buildRDFTermForVar(s), " AND\n", "");
            else
                QueryUtils.appendToList(whereClause, PUSHED_BGP_ALIAS + "." + s
                                        + RDFConstants.valueIdSuffix + " = " + varIDs.get(s)
                                        + (isOptionalVar(s) ? "(+)" : ""), " AND\n", "");
        }

        // Constants
        Set<String> setCols = new HashSet<String>();
        for (int i = 0; i < bgp.TBList.size(); i++) {
            TriplesBlock atom = bgp.TBList.get(i);
            TriplesBlock.Element comps[] = {
                atom.getSubject(), atom.getPredicate(), atom.getObject()
            };

            for (int t = 0; t < 3; t++) {
                TriplesBlock.Element c = comps[t];
                // Variables, predicates of type 8 and predicates fixed by an SPM column get no
                // constant condition.
                if (c.isVariable() || (t == 1 && (c.getType() == 8 || predCols[i] == null)))
                    continue;
                // A constant missing from the model gets the empty IN, which keeps the SQL valid
                // while matching nothing.
                if (c.exists())
                    addTripleCond(whereClause, i, colOf(i, t) + " = " + constExpr(c));
                else
                    addTripleCond(whereClause, i, colOf(i, t) + badConst());
            }

            // An SPM row has the property when its column is set
            if (spmTabs.containsKey(srcAlias[i]))
                for (int t = 0; t <= 2; t += 2)
                    if (comps[t].isVariable()
                        && !(t == 0 ? subjCols[i] : objCols[i]).equals(RDFConstants.SID_COL)
                        && setCols.add(colOf(i, t)))
                        addTripleCond(whereClause, i, colOf(i, t) + " IS NOT NULL");
        }

        // Shared variables: every occurrence equals the one giving the id
        for (String v : varOccs.keySet()) {
            if (isBindVar(v))
                continue;
            // Every other occurrence is equated to the home column, as a local condition within
            // the home triple and in WHERE across triples. Example: ?x at T0 subject and OPTIONAL
            // T2 object gives T0 subject column = T2 object column(+).
            int home[] = homeOcc(v);
            String homeCol = colOf(home[0], home[1]);

            for (int[] o : varOccs.get(v)) {
                // Occurrences on one SPM row may read the same column
                if (o == home || colOf(o[0], o[1]).equals(homeCol))
                    continue;
                String cond = homeCol + " = " + colOf(o[0], o[1]);
                if (o[0] == home[0])
                    addTripleCond(whereClause, o[0], cond);
                else
                    QueryUtils.appendToList(whereClause, cond + (isOptional(o[0]) ? "(+)" : ""),
                                            " AND\n", "");
            }
        }

        if (graphQuery)
            buildGraphWhere(whereClause, aliasedVars, allLexVar);

        // Context columns
        if ((ctx.contextFlags & 1) > 0 && m > 1) {
            for (int t = 1; t < m; t++)
                QueryUtils.appendToList(whereClause, "T0.CTXT2 = T" + t + ".CTXT2 ", " AND\n", "");
        } else if ((ctx.contextFlags & 2) > 0 && m > 1) {
            // Flag 2: each mandatory triple's context, when set, must equal the first context set
            // among them; a NULL context passes through NVL, and all NULL gives the marker string.
            StringBuffer compLine = new StringBuffer(" COALESCE(");
            for (int t = 0; t < m; t++)
                compLine.append("T" + t + ".CTXT2,");
            compLine.append("'RDFCTX$NULLCTX')");

            for (int t = 1; t < m; t++)
                QueryUtils.appendToList(whereClause, compLine.toString() + " = NVL(T" + t
                                        + ".CTXT2, " + compLine.toString() + ") ", " AND\n", "");
        }

        // Value rows of the variables needed by value
        for (String v : valueJoinVars)
            QueryUtils.appendToList(whereClause, valueAliases.get(v) + "."
                                    + RDFConstants.v_valueIdSuffix + " = " + varIDs.get(v),
                                    " AND\n", "");

        // An empty condition list still yields a valid WHERE.
        if (whereClause.length() == 0)
            whereClause.append("(1=1)");

        return "WHERE " + whereClause.toString();
    }

    // All triples of the pattern in one graph: the graph variable, URI or bind value
    private void buildGraphWhere(StringBuffer whereClause, Set<String> aliasedVars,
                                 Set<String> allLexVar) {
        // mainG is the WHERE form of the graph id: one table's G_ID, or a COALESCE ending in the
        // non-existing graph id under flag 4.
        String mainG = buildGidExpr(true);

        // The first table is the graph id itself unless the id is a COALESCE
        int beg = ((ctx.contextFlags & 4) > 0 || wantGIDCoalesce()) ? 0 : 1;
        // Conditions equal to mainG itself are skipped; under flag 4 buildGidNVL lets a NULL graph
        // id pass.
        for (int k = beg; k < optLinkAliasList.size(); k++) {
            String gid = buildGidNVL(optLinkAliasList.get(k) + "." + RDFConstants.GID_COL, mainG);
            if (!gid.equals(mainG))
                QueryUtils.appendToList(whereClause, mainG + " = " + gid, " AND\n", "");
        }
        // OPTIONAL triples are outer joined on the graph id, so they must match in the same graph
        // when they match at all.
        for (int k = bgp.optionalTbStartIdx; k < bgp.TBList.size(); k++)
            QueryUtils.appendToList(whereClause, mainG + " = "
                                    + buildGidNVL(srcAlias[k] + "." + RDFConstants.GID_COL
                                                  + "(+)", mainG), " AND\n", "");

        if (activeGraph == null)
            return;
        if (activeGraph.type == 0) {
            // A graph variable shared with the pushed BGP is compared by term when needed by
            // value, else by id.
            if (aliasedVars.contains(graphVar)) {
                String pushedG = PUSHED_BGP_ALIAS + "." + graphVar;
                if (allLexVar.contains(graphVar) && hasValueCols(graphVar))
                    QueryUtils.appendToList(whereClause, buildRDFTermForVar(graphVar) + " = "
                                            + pushedG + RDFConstants.termSuffix, " AND\n", "");
                else
                    QueryUtils.appendToList(whereClause, buildGidNVL(pushedG
                                            + RDFConstants.valueIdSuffix, mainG) + " = " + mainG,
                                            " AND\n", "");
            }

            // A graph variable that also occurs in a triple
            if (varOccs.containsKey(graphVar)) {
                // A graph variable that also occurs in a triple must equal the pattern's graph id;
                // (+) when that occurrence is OPTIONAL.
                int home[] = homeOcc(graphVar);
                String homeCol = colOf(home[0], home[1]) + (isOptional(home[0]) ? "(+)" : "");
                QueryUtils.appendToList(whereClause, buildGidNVL(homeCol, mainG) + " = " + mainG,
                                        " AND\n", "");
            }
        } else if (activeGraph.type == 1 || activeGraph.type == 9) {
            // A URI graph uses its id from URImap, a bind graph its id column; a URI missing from
            // the map makes the pattern match nothing through the empty IN.
            String fixedG = (activeGraph.type == 1) ? ctx.URImap.get(activeGraph.name)
                : getBindVar(graphVar).getIdCol();

            if (fixedG != null)
                QueryUtils.appendToList(whereClause, buildGidNVL(fixedG, mainG) + " = " + mainG,
                                        " AND\n", "");
            else
                QueryUtils.appendToList(whereClause, "T0." + RDFConstants.GID_COL + badConst(),
                                        " AND\n", "");
        }
    }

    private String applyFilters(String currSQL) throws RDFException {
        StringBuffer filterS = new StringBuffer("");
        // Filters see only the aliases of value-joined variables; variables read from SPM tables
        // are absent from varTabs.
        Map<String, String> varTabs = new HashMap<String, String>();
        for (String v : valueJoinVars)
            varTabs.put(v, valueAliases.get(v));

        for (Filter f : filters) {
            // Each filter receives the query built so far and the variable sets before it is
            // translated.
            f.setCurrSQL(currSQL, getBGPAndPushedVars(), getProjectVars(), getAllLexVars(),
                         getBGPVars());
            QueryUtils.appendToList(filterS, f.toSQL(varTabs, varIDs, ctx.funcTypeMap,
                                                     ctx.funcHandMap), " AND\n", "dummy");
        }

        return filterS.toString();
    }

    // Start and end node constants of the filters restrict the property paths
    private void optimizePPStartEndNodes() throws RDFException {
        Map smap = new HashMap();

        // smap is keyed by the element text the loop below compares with each path's subject and
        // object.
        for (Filter f : filters)
            f.updateSubMap(smap, valueAliases, varIDs);

        for (TriplesBlock curTP : bgp.TBList) {
            if (!curTP.hasPropertyPath())
                continue;

            String canonSubName = curTP.getSubject().toString();
            if (smap.containsKey(canonSubName))
                curTP.getPath().setStartNodes((Set) smap.get(canonSubName));

            String canonObjNam = curTP.getObject().toString();
            if (smap.containsKey(canonObjNam))
                curTP.getPath().setEndNodes((Set) smap.get(canonObjNam));
        }
    }

    //-----------------------------------------------------------------------------------------
    // Graph id
    //-----------------------------------------------------------------------------------------

    // Whether the mandatory triples fall into more than one group of shared variables
    private boolean isDisconnected() {
        // Maps each mandatory triple to its variables; a walk from the first mandatory variable
        // through shared triples must reach every mandatory variable. Example: {?a p ?b} and {?c q
        // ?d} reach only ?b from ?a, so the pattern is disconnected.
        Map<Integer, Set<String>> tbVars = new HashMap<Integer, Set<String>>();
        for (Map.Entry<String, List<int[]>> e : varOccs.entrySet())
            for (int[] o : e.getValue())
                if (!isOptional(o[0])) {
                    if (!tbVars.containsKey(o[0]))
                        tbVars.put(o[0], new HashSet<String>());
                    tbVars.get(o[0]).add(e.getKey());
                }

        Set<String> mandVars = getMandatoryTripleVars();
        // A pattern without mandatory variables counts as connected.
        if (mandVars.isEmpty())
            return false;

        Set<String> seen = new HashSet<String>();
        Deque<String> fringe = new ArrayDeque<String>();
        String start = null;
        for (String v : varOccs.keySet())
            if (start == null && mandVars.contains(v))
                start = v;
        fringe.push(start);
        seen.add(start);

        while (!fringe.isEmpty()) {
            String cur = fringe.pop();
            for (int[] o : varOccs.get(cur)) {
                if (isOptional(o[0]))
                    continue;
                for (String u : tbVars.get(o[0]))
                    if (seen.add(u))
                        fringe.push(u);
            }
        }

        return !seen.containsAll(mandVars);
    }

    // Mandatory T aliases, in the hinted leading order when the hint gives one
    private void genOptGIDJoinList() {
        int m = bgp.optionalTbStartIdx;
        optLinkAliasList = new ArrayList<String>(m);

        boolean concise = false;
        SortedMap<Integer, String> orderedMap = new TreeMap<Integer, String>();

        // A repeated hinted position stops the scan and drops the hinted order; only aliases of
        // mandatory triples are kept.
        for (Map.Entry<String, Integer> e : hint0leadPosMap.entrySet()) {
            if (orderedMap.containsKey(e.getValue())) {
                concise = true;
                break;
            }
            String alias = e.getKey().toUpperCase();
            if (alias.matches("T[0-9]+") && Integer.parseInt(alias.substring(1)) < m)
                orderedMap.put(e.getValue(), alias);
        }

        // Bit 4 of ngJoinFlags turns off the hinted ordering
        if (!concise && (ctx.ngJoinFlags & 4) == 0)
            optLinkAliasList.addAll(orderedMap.values());

        // The remaining mandatory aliases follow in index order; e.g. three mandatory triples with
        // T2 hinted first give [T2, T0, T1].
        for (int i = 0; i < m; i++)
            if (!optLinkAliasList.contains("T" + i))
                optLinkAliasList.add("T" + i);
    }

    // Graph ids are coalesced unless bit 1 of ngJoinFlags is set; disconnected ones need bit 2
    private boolean wantGIDCoalesce() {
        return ((ctx.ngJoinFlags & 1) == 0
                && (!disconnected || (ctx.ngJoinFlags & 2) > 0));
    }

    /**
     * The graph id of the mandatory triples: one table's G_ID, or a COALESCE over the places it
     * can come from. Under context flag 4 unnamed triples match too: the WHERE form then ends in
     * the non-existing graph id, the SELECT form in NULL.
     */
    private String buildGidExpr(boolean addCoalesce) {
        String g = (graphVar != null) ? graphVar : "##";
        String gIdForBind = null;
        boolean unnamed = (ctx.contextFlags & 4) > 0;
        int m = bgp.optionalTbStartIdx;

        if (graphVar == null && isGraphQuery() && activeGraph != null && activeGraph.type == 1)
            gIdForBind = ctx.URImap.get(activeGraph.name);

        Set<String> aliasedVars = new HashSet<String>();
        if (hasPushedBGP)
            aliasedVars = pushedBGP.getBGPAndPushedVars();

        // Counts where a graph id can come from: each mandatory triple, the pushed BGP's graph
        // variable, and the unnamed fallback. Example: two mandatory triples under flag 4 give
        // three places and a COALESCE.
        int numPlaces = m + (aliasedVars.contains(g) ? 1 : 0) + (unnamed ? 1 : 0);

        // A single place, or no coalescing outside flag 4, gives the first ordered table's G_ID,
        // or T0's when there are no mandatory triples.
        if ((!unnamed && (!wantGIDCoalesce() || !addCoalesce)) || numPlaces <= 1) {
            String first = optLinkAliasList.isEmpty() ? "T0" : optLinkAliasList.get(0);
            return first + "." + RDFConstants.GID_COL;
        }

        StringBuffer retval = new StringBuffer("COALESCE(");
        // Under coalescing the T aliases go in index order, not the hinted order.
        for (int i = 0; i < m; i++)
            QueryUtils.appendToList(retval, "T" + i + "." + RDFConstants.GID_COL, ", ", "COALESCE(");

        if (aliasedVars.contains(g))
            QueryUtils.appendToList(retval, PUSHED_BGP_ALIAS + "." + g + RDFConstants.valueIdSuffix,
                                    ", ", "COALESCE(");
        else if (gIdForBind != null)
            QueryUtils.appendToList(retval, gIdForBind, ", ", "COALESCE(");

        if (unnamed)
            QueryUtils.appendToList(retval, addCoalesce ? QueryUtils.getNonExistingGidQ(ctx) : "NULL",
                                    ", ", "COALESCE(");

        retval.append(")");
        return retval.toString();
    }

    // Under context flag 4 a NULL graph id falls back to the given one
    private String buildGidNVL(String actGid, String zeroGid) {
        if ((ctx.contextFlags & 4) > 0)
            return "NVL(" + actGid + "," + zeroGid + ")";
        return actGid;
    }

    //-----------------------------------------------------------------------------------------
    // Description
    //-----------------------------------------------------------------------------------------

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString(String indent) {
        String retval = "";

        // Debug description; the graph line is shown only inside GRAPH with an active graph.
        if (isGraphQuery() && activeGraph != null)
            retval += indent + "BGP [" + id + "] GRAPH: [" + activeGraph.name + "]\n";

        retval += bgp.toString(indent);
        retval += "\n";
        if (!optTrips.isEmpty())
            retval += indent + "Optional Triples from: [T" + bgp.optionalTbStartIdx + "]\n";
        retval += indent + "User Hint [" + userHint + "]\n";
        retval += indent + "Required Lex Vars: [";
        for (String r : getRequiredLexVars())
            retval += r + " ";
        retval += "]\n";
        retval += indent + "Lex Vars: [";
        for (String r : getAllLexVars())
            retval += r + " ";
        retval += "]\n";
        if (!spmTabs.isEmpty())
            retval += indent + "SPM Tables: " + spmTabs + "\n";

        return retval;
    }
}
