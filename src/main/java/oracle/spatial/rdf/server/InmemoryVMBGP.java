/*
 * Builds the SQL text for one SPARQL basic graph pattern over a link table of triples. Each triple
 * pattern becomes a table alias T0, T1, and so on, and shared variables become equality joins.
 * Triples blocks, filters, projected and lexical variables are collected first, and variables that
 * occur in the pattern but are not definitely bound are refused. toSQL then gathers joins,
 * aliases, connectivity, hint and leading order before it assembles the WITH, SELECT, FROM and
 * WHERE parts and the filter conditions. A second pattern can be pushed in and is joined as the
 * derived table PBGP.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom.BindVar;

/**
 * Each instance keeps mutable state that toSQL reads and rewrites (aliases, ID maps, hint, link
 * table, CLOB flags). Add all blocks, filters and variables first, then call toSQL. Only mandatory
 * triples are supported: the optional-block methods return empty results or throw.
 */
public class InmemoryVMBGP implements SPARQLBGP {

    private static void log(String s) {
        System.out.print("\n");
        System.out.print(s);
    }

    //*********************************************************************************************************
    // Data
    //*********************************************************************************************************

    //-----------------------------------------------------------------------------------------
    // Defines
    //-----------------------------------------------------------------------------------------

    private static final String BAD_CONST_QUERY =
        " IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1)";

    /**
     * Name of the WITH subquery that serves as the link table when the hint generator returns the
     * USE_WITH query option. It is also the starting value of link_tab before initLinkTab runs.
     */
    private static final String WITH_ALIAS = "BASIC_TRIPLES";

    /**
     * Alias the pushed-in pattern gets in FROM. Its columns are then read as PBGP.<var>,
     * PBGP.<var>$RDFVID, PBGP.<var>$RDFTERM and so on.
     */
    private static final String PUSHED_BGP_ALIAS = "PBGP";

    private static final String GRAPH_ALIAS = "VG";

    /**
     * NO_INDEX and PX_JOIN_FILTER are added per table alias in toSQL, only when ctx.useBloomFilter
     * is set and the triple's predicate is the owl sameAs URI.
     */
    private static final String NO_INDEX_HINT = "NO_INDEX";

    private static final String BLOOM_FILTER_HINT = "PX_JOIN_FILTER";

    //-----------------------------------------------------------------------------------------
    // Triple Patterns
    //-----------------------------------------------------------------------------------------

    // Overall set of triples in BGP
    private BasicGraphPattern bgp;

    // Variables used in TP
    private Map<String, String> varset;

    // List of Triples blocks in basic graph pattern
    private List<SPARQLTriplesBlock> myTrips;

    // Variables that must be join across TPs
    private Set<String> variablesToBeJoined;

    // BindVars that need to be put in FROM clause
    private Set<BindVar> bindVarsToJoin;

    //-----------------------------------------------------------------------------------------
    // Filters
    //-----------------------------------------------------------------------------------------

    // Filters in basic graph pattern
    private List<Filter> filters;

    // Hint zero leading table positions -- for join transitivity
    private Map<String, Integer> hint0leadPosMap;

    //-----------------------------------------------------------------------------------------
    // Bookkeeping and apparatus
    //-----------------------------------------------------------------------------------------

    private SQLGenContext ctx = null;

    /**
     * Set to null by the constructor and replaced by addUserHint; it is handed on to the hint
     * generator and is otherwise read only by toString.
     */
    private String userHint = "";

    // -----------------------------------------------------------------------------------------
    // Projected Vars and other mappings
    // -----------------------------------------------------------------------------------------

    // Variables projected by query
    private Set<String> projectVars;

    // Join vars for HINT4 left side
    private Set<String> leftJoinVars;

    // Variable alias mappings for current BGM
    // Maps from variable name to the alias of its value table
    private Map<String, String> varAliases;

    // Variable alias mappings for current BGM
    // Maps from variable name to column name of vid
    private Map<String, String> varIDs;

    // Variable alias mappings for current BGM
    // Maps from variable name to table alias of the triple in which variable occurs
    private Map<String, String> varTabs;

    // Mappings for BGM injection (between VMBGPs)
    private Map<String, String> varBGPIDs;

    // ------------------------------------------------------------------------------------------
    // Miscellaneous query translation data
    // ------------------------------------------------------------------------------------------

    // WITH clause mappings
    private Map<String, String> withMap;

    /**
     * Identifier passed in by the caller, kept by shallowClone and used in the BGP$<id> column
     * added under ctx.topDownOpt.
     */
    private int id;

    private boolean m_bLog = false;

    // Mappings for different query modifiers
    private Map<Hint.QueryOption, String> queryOptions;

    // --- Other Internal Book-keeping ---------------------------------------------------------

    // SQL Hint
    private HintGenerator hintG;

    /**
     * Filled by hintG.generateHint() in toSQL and possibly extended with per-table sameAs hints.
     * buildSelect places it after the MERGE/NO_MERGE hint and any DISTINCT.
     */
    private String sqlHint;

    // Set of variable names in BGP whose lexical values are needed
    private Set<String> lexVars;

    // Set of bindvars in BGP -- as parse objects
    private Set<BindVar> bindVars;

    // -----------------------------------------------------------------------------------------
    // Name and ID generation
    // -----------------------------------------------------------------------------------------

    // Alias for link table
    private String link_tab = WITH_ALIAS;

    // Column names
    private String subjectCol = "START_NODE_ID";

    private String predicateCol = "P_VALUE_ID";

    /**
     * Object joins and object constants use this canonical column unless ctx.useExactValue selects
     * END_NODE_ID instead. buildWhere and getLocalVIDCol both apply that switch, so the two stay
     * consistent.
     */
    private String canonObjCol = "CANON_END_NODE_ID";

    private String exactObjCol = "END_NODE_ID";

    /**
     * Graph ID column of the link table. buildGidExpr and the graph section of buildWhere equate
     * it across the triple aliases.
     */
    private String gidCol = "G_ID";

    private String gnameCol = "G_NAME";

    /**
     * Value lookup table name, derived in the constructor from the context prefix with single
     * quotes escaped. It appears in FROM lists built here and in QueryUtils.
     */
    private String values_tab;

    /**
     * Both are escaped because they are embedded inside single-quoted SQL literals, as in
     * GetPref(T0.START_NODE_ID,'<owner>','<name>').
     */
    private String netName, netOwner;

    // Column names of value lookup table
    private String vname_col = "VALUE_NAME";

    private String vid_col = "VALUE_ID";

    private String vtype_col = "VALUE_TYPE";

    private String prefix_col = "VNAME_PREFIX";

    private String suffix_col = "VNAME_SUFFIX";

    private String litType_col = "LITERAL_TYPE";

    private String langType_col = "LANGUAGE_TYPE";

    private String longLit_col = "LONG_VALUE";

    private String term_col = "RDFTERM";

    // Column names associated with order by but in value lookup table
    private String ordNum_col = "ORDER_NUM";

    private String ordDate_col = "ORDER_DATE";

    private String ordType_col = "ORDER_TYPE";

    // Value and Predicate suffixes added to value column names when we're getting ids for
    // subject, predicate and object sides.
    private String subjSuffix = "_S";

    private String predSuffix = "_P";

    /**
     * The link table carries per-position copies of value columns. For an object variable whose
     * first incoming table is T2, the prefix column becomes T2.VNAME_PREFIX_O and the type column
     * T2.VALUE_TYPE_O.
     */
    private String objSuffix = "_O";

    // Aliased renamed column names
    private String vid_alias = "$RDFVID";

    /**
     * Select list aliases are the variable name plus one of these suffixes. Variable X is exposed
     * as X, X$RDFVTYP, X$RDFVID, X$_PREFIX, X$_SUFFIX, X$RDFLTYP, X$RDFLANG and, where present,
     * X$RDFCLOB and X$RDFTERM.
     */
    private String vtype_alias = "$RDFVTYP";

    private String prefix_alias = "$_PREFIX";

    private String suffix_alias = "$_SUFFIX";

    private String litType_alias = "$RDFLTYP";

    private String langType_alias = "$RDFLANG";

    private String longLit_alias = "$RDFCLOB";

    private String term_alias = "$RDFTERM";

    // Order by column aliases
    private String onum_alias = "$RDFONUM";

    private String odate_alias = "$RDFODATE";

    private String otype_alias = "$RDFOTYP";

    // Pushed in BGP and supporting variables
    private SPARQLBGP pushedBGP = null;

    /**
     * FROM-clause text placed before PBGP when a pattern is pushed in. Like pushedBGP, it only
     * counts while hasPushedBGP is true.
     */
    private String pushedBGPAlias = "";

    private boolean hasPushedBGP = false;

    /**
     * Chooses between the named-graphs and default-graph expressions in initLinkTab, and turns on
     * the graph joins in buildWhere.
     */
    private boolean graphQuery = false;

    /**
     * Graph atom of the enclosing GRAPH clause. Several methods dereference it whenever graphQuery
     * is true, so it must be set before toSQL in that case.
     */
    private ASTTripleAtom activeGraph = null;

    // Graph variable name -- if any
    private String graphVar = null;

    // Flag that indicates whether this is a disconnected query
    private boolean disconnected = false;

    // Permutation of ordering of joins to best use WHERE clause hint; each SC T alias
    // across all BGPs
    private List<String> optLinkAliasList;

    // Whether CLOB columns must be fetched in a wrapping query
    private boolean distinctCLOB = false;

    // Set of vars whose CLOB columns are fetched in the wrapping query
    private Set<String> needCLOBVars = null;


    /**
     * Creates empty collections, picks the hint generator and computes the escaped table and
     * network names. initLinkTab runs last because it reads ctx, graphQuery and queryOptions, all
     * of which are set by then.
     */
    public InmemoryVMBGP(int id, SQLGenContext c) {
        // constructor initializations
        this.id = id;
        ctx = c;

        // ivar init started here
        bgp = new BasicGraphPattern();
        varset = new HashMap<String, String>();
        myTrips = new ArrayList<SPARQLTriplesBlock>();
        variablesToBeJoined = new HashSet<String>();
        bindVarsToJoin = new HashSet<BindVar>();
        leftJoinVars = new HashSet<String>();
        filters = new ArrayList<Filter>();
        hint0leadPosMap = new HashMap<String, Integer>();
        projectVars = new HashSet<String>();
        varAliases = new HashMap<String, String>();
        varIDs = new HashMap<String, String>();
        varTabs = new HashMap<String, String>();
        varBGPIDs = new HashMap<String, String>();
        withMap = new HashMap<String, String>();
        queryOptions = new HashMap<Hint.QueryOption, String>();
        userHint = null;

        // ctx.useOldHintGenerator selects the older hint-zero generator; otherwise an adapter
        // around the default HintEngine is used. Both are reached only through the HintGenerator
        // interface.
        if (ctx.useOldHintGenerator) {
           hintG = new HintZeroHintGenerator(ctx, true);
        } else {
           hintG = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
        }

        // Gives the generator a back reference to this pattern, which it may query while it
        // generates hints and query options.
        hintG.setSPARQLBGP(this);
        sqlHint = "";
        graphQuery = false;
        activeGraph = null;
        disconnected = false;
        optLinkAliasList = null;
        lexVars = new HashSet<String>();
        bindVars = new HashSet<BindVar>();
        distinctCLOB = false;
        needCLOBVars = new HashSet<String>();

        values_tab = QueryUtils.escapeSingleQuotes(
            QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName));
        netName = QueryUtils.escapeSingleQuotes(ctx.clnNetworkName);
        netOwner = QueryUtils.escapeSingleQuotes(ctx.clnNetworkOwner);

        // queryOptions is still empty here, so link_tab becomes either the VM default view or the
        // parenthesized default-graph expression. It is recomputed in toSQL once the hint
        // generator has supplied options.
        initLinkTab();
    }

    /**
     * Copies only the triples blocks (re-added through addTriplesBlock) and a shallow clone of any
     * pushed pattern. Filters, projected and lexical variables, hints, graph settings and bind
     * variables found outside the triples are not carried over.
     */
    @Override
    public SPARQLBGP shallowClone() throws RDFException {
        SPARQLBGP retval = new InmemoryVMBGP(id, ctx);

        for (SPARQLTriplesBlock stp : myTrips) {
            retval.addTriplesBlock(stp);
        }

        if (hasPushedBGP)
            retval.pushBGP(pushedBGP.shallowClone(), pushedBGPAlias);

        return retval;
    }

    /**
     * The link table differs between named-graph and default-graph queries, so it is rebuilt each
     * time this flag changes.
     */
    @Override
    public void setIsGraphQuery(boolean b) {
        this.graphQuery = b;

        // Depending on whether we're graph query or not, the link
        // table will be different
        initLinkTab();
    }

    @Override
    public boolean isGraphQuery() {
        return graphQuery;
    }

    /**
     * graphName must not be null. Type 0 stores the upper-cased atom name as the graph variable.
     * Type 9 registers a bind variable and uses its bvName. Any other type leaves graphVar as it
     * was.
     */
    @Override
    public void setActiveGraph(ASTTripleAtom graphName) {
        this.activeGraph = graphName;

        if (this.activeGraph.type == 0) {
            graphVar = this.activeGraph.name.toUpperCase();
        }
        else if (this.activeGraph.type == 9) {
            BindVar bvObj = new BindVar(graphName.bindId,
                                        graphName.name);
            bindVars.add(bvObj);
            graphVar = bvObj.bvName;
        }
    }

    /**
     * The hint is stored for toString and also passed to the generator, which uses it when
     * generateHint runs in toSQL.
     */
    @Override
    public void addUserHint(String hint) {
        this.userHint = hint;
        hintG.setUserHint(hint);
    }

    @Override
    public String getJoinHint(String e1, String e2) {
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

    /**
     * The subject, predicate and object atoms are captured before the block is added. After the
     * pattern is updated and varset rebuilt, their flags are raised by 16, 32 and 64 for the three
     * positions.
     */
    @Override
    public void addTriplesBlock(SPARQLTriplesBlock sp) {
        ASTTripleAtom comp[] = {sp.getSubject(), sp.getPredicate(), sp.getObject()};

        myTrips.add(sp);
        bgp.addTriplesBlock(sp, ctx);

        // varset is rebuilt from every block, not just the new one, so the recorded position of a
        // variable always reflects the first triple in which it occurs.
        populateFromTBs();
        comp[0].flags += 16;
        comp[1].flags += 32;
        comp[2].flags += 64;
    }

    /**
     * This implementation always throws, which is why the optional getters below return empty
     * collections and the mandatory getters return every block.
     */
    @Override
    public void addOptionalTriplesBlock(SPARQLTriplesBlock sp) throws RDFException {
        throw new RDFException("OPTIONAL inlining not supported for In-memory Virtual Column");
    }

    @Override
    public List<SPARQLTriplesBlock> getTriplesBlocks() {
        return myTrips;
    }

    @Override
    public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
        return myTrips;
    }

    @Override
    public List<SPARQLTriplesBlock> getOptionalTriplesBlocks() {
        return Collections.emptyList();
    }

    @Override
    public int getNumTriples() {
        return bgp.numTriples();
    }

    /**
     * A filter is kept only if the context does not reject all filters and none of its variables
     * is refused by shouldRejectVar. A false return tells the caller that this pattern did not
     * take the filter.
     */
    @Override
    public boolean addFilter(Filter f) {
        boolean shouldRetain = true;

        if (ctx.allRejectFilter) {
            return false;
        }

        for (String lv : f.getVars())
            if (shouldRejectVar(lv)) {
                shouldRetain = false;
                break;
            }

        if (shouldRetain)
            filters.add(f);

        return shouldRetain;
    }

    /**
     * Returns the variables that were refused, so the caller can place them elsewhere. An empty
     * result means every variable was accepted.
     */
    @Override
    public Set<String> addProjectVars(Set<String> pvars) {
        // Retain all projected vars for current BGP; reject otherwise.
        Set<String> retval = new HashSet<String>();
        for (String s : pvars) {
            if (shouldRejectVar(s)) {
                retval.add(s);
            } else
                projectVars.add(s);
        }
        return retval;
    }

    @Override
    public boolean addProjectVar(String pvar) {
        boolean retval = false;

        if (shouldRejectVar(pvar))
            retval = false;
        else {
            projectVars.add(pvar);
            retval = true;
        }

        return retval;
    }

    /**
     * The union of this pattern's own lexical variables, the variables required for lexical joins,
     * and recursively those of the pushed-in pattern.
     */
    @Override
    public Set<String> getAllLexVars() {
        Set<String> retval = new HashSet<String>();

        // Lex vars of self
        retval.addAll(lexVars);

        // All required vars because of a join-lex
        retval.addAll(getRequiredLexVars());

        // Lex vars of pushed BGP
        if (hasPushedBGP)
            retval.addAll(pushedBGP.getAllLexVars());

        return retval;
    }

    /**
     * When bit 1 of ctx.lexJoinFlags is set, every variable of the pattern, including the pushed
     * pattern's required ones, needs its lexical form. With the bit clear, the result is empty.
     */
    @Override
    public Set<String> getRequiredLexVars() {
        Set<String> retval = new HashSet<String>();

        // If join-lex permitted, then all BGP vars are needed for joins
        if ((ctx.lexJoinFlags & 1) == 1) {
            retval.addAll(getBGPVars());

            // Also all required lex vars of pushed BGP, if any
            if (hasPushedBGP)
                retval.addAll(pushedBGP.getRequiredLexVars());
        }

        return retval;
    }

    @Override
    public boolean addLexVar(String lvar) {
        boolean retval = true;

        if (shouldRejectVar(lvar))
            retval = false;
        else
            lexVars.add(lvar);

        return retval;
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

    /**
     * Only one pushed pattern is held, so a second call replaces the first. Its alias is placed in
     * FROM and its variables are joined in buildWhere.
     */
    @Override
    public void pushBGP(SPARQLBGP b, String alias) {
        this.hasPushedBGP = true;
        this.pushedBGP = b;
        this.pushedBGPAlias = alias;
    }

    /**
     * Delegates to the hint generator, which decides whether the enclosing pattern should be
     * pushed down into this one.
     */
    @Override
    public boolean needsParentBGPPushDown() {
        return hintG.specifiesBGPPushDown();
    }

    @Override
    public boolean verifyPushedBGP() {
        // With context flag 4 set, a graph variable that is also a lex var cannot be
        // joined with the pushed-in BGP; in that case the pushed BGP is dropped.
        boolean retval = true;

        if ((ctx.contextFlags & 4) == 4) {
            if (graphVar != null && getAllLexVars().contains(graphVar)) {
                this.hasPushedBGP = false;
                this.pushedBGP = null;
                this.pushedBGPAlias = "";
                retval = false;
            }
        }
        return retval;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Join Vars for HINT4 left side
    //
    @Override
    public void addJoinVarsForHint(Set<String> vars) {
        // Variables accumulate across calls and are never removed. The getter returns a read-only
        // view of the same set.
        leftJoinVars.addAll(vars);
    }

    @Override
    public Set<String> getJoinVarsForHint() {
        return Collections.unmodifiableSet(leftJoinVars);
    }

    /**
     * Returns bind variable names only. The BindVar objects themselves stay internal and are
     * resolved by getBindVar.
     */
    @Override
    public Set<String> getBindVars() {
        Set<String> retval = new HashSet<String>();

        for (BindVar bv : bindVars)
            retval.add(bv.bvName);

        return retval;
    }

    // For inner BGP sql we don't generate SPM aux tables var at the moment
    @Override
    public void popSPMAuxTabsInfo() {;}
    @Override
    public Set<String> getSPMAuxValueVars() { return Collections.emptySet(); }

    // Generates SELECT part in JOIN clause of the outer SQL for the precomputed lex vars
    @Override
    public void  genOuterSelectComponents(Set<String> pVars,
                                          Set<String> lVars,
                                          Map<String, List<String>> optVarMap,
                                          String selComponents[], String fromComponents[],
                                          Map<String, String> colmap,
                                          Set<String> aliasedCols) throws SQLException {
        // Context flag 8 selects the QueryUtils overload that takes the context. The other
        // overload gets the aliased columns, a false flag and the network name.
        if ((ctx.contextFlags & 8) > 0) {
            QueryUtils.genOuterSelectComponents(pVars, lVars, optVarMap,
                                                selComponents, fromComponents,
                                                colmap, values_tab, ctx);
        } else {
            QueryUtils.genOuterSelectComponents(pVars, lVars, optVarMap,
                                                selComponents, fromComponents,
                                                colmap, values_tab, aliasedCols, false,
                                                ctx.clnNetworkName);
        }
    }

    // Given vid expr, builds the expr that fetches corr. CLOB
    @Override
    public String buildSubQForCLOB(String var, String vidCol, String prefixCol)
        throws SQLException {
        return QueryUtils.buildSubQForCLOB(var, vidCol, prefixCol, values_tab,
                                           ctx.clnNetworkName);
    }

    @Override
    public String buildSubQForCLOB(String var, String vidCol, String prefixCol,
                                   Set<String> aliasedCol) throws SQLException {
        // Aliased columns are ignored; same as the three-argument form
        return buildSubQForCLOB(var, vidCol, prefixCol);
    }

    /**
     * Lists distinct graph IDs as <prefix>$RDFVID. With prefix G and no precomputed query the text
     * is SELECT DISTINCT G_ID AS G$RDFVID FROM <link_tab> WHERE G_ID IS NOT NULL. When the context
     * holds a precomputed distinct-graphs query and the GMV optimization is not disabled, that
     * query is wrapped instead.
     */
    @Override
    public String distinctGraphsQuery(String varPrefix, boolean joinWValues) {
        StringBuffer retval = new StringBuffer("");

        // Either precomputed query or in-line
        if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt) {
            retval.append("SELECT " + gidCol);
            retval.append(" AS ").append(varPrefix).append(vid_alias).append("\n");
            retval.append("FROM (").append(ctx.optDistinctGQuery).append(")");
        }
        else {
            retval.append("SELECT DISTINCT ").append(gidCol);
            retval.append(" AS ").append(varPrefix).append(vid_alias).append("\n");
            retval.append("FROM ").append(link_tab).append("\n");
            retval.append("WHERE ").append(gidCol).append(" IS NOT NULL");
        }

        // Join with the value table to project the lexical columns of the graph
        if (joinWValues) {
            String prefixCol = "VG." + prefix_col + " || " + "VG" + "." + suffix_col;
            String vidCol = "R." + varPrefix + vid_alias;
            String vtypCol = "VG." + vtype_col;
            String prefColMV = "VG." + prefix_col;
            String sufColMV = "VG." + suffix_col;
            String litCol = "VG." + litType_col;
            String lngCol = "VG." + langType_col;
            String clobCol = "VG." + longLit_col;
            String termCol = buildRDFTerm(prefixCol, vtypCol, litCol, lngCol);

            // insert(0) turns the query built so far into the derived table R, and the value table
            // VG is joined on R.<prefix>$RDFVID = VG.VALUE_ID. The prefix and suffix, type,
            // literal type, language, CLOB and composed term then become columns aliased with the
            // same prefix.
            retval.insert(0, "SELECT " + prefixCol + " AS " + varPrefix + ", " + vidCol + " AS "
                          + varPrefix + vid_alias + ", " + vtypCol + " AS " + varPrefix + vtype_alias + ", "
                          + prefColMV + " AS " + varPrefix + prefix_alias + ", " + sufColMV + " AS " + varPrefix
                          + suffix_alias + ", " + litCol + " AS " + varPrefix + litType_alias + ", "
                          + lngCol + " AS " + varPrefix + langType_alias + ", " + clobCol + " AS "
                          + varPrefix + longLit_alias + "," + termCol + " AS "
                          + varPrefix + term_alias + "\n"
                          + "FROM (");
            retval.append(") R,\n").append(values_tab).append(" ")
                .append("VG").append("\n");
            retval.append("WHERE R.").append(varPrefix).append(vid_alias);
            retval.append("=").append("VG").append(".").append(vid_col);
        }

        return retval.toString();
    }

    // Filters
    @Override
    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Returns a new set on each call, so callers may add to it. The graph atom's upper-cased name
     * is added only for graph queries of atom type 0 or 9.
     */
    @Override
    public Set<String> getBGPVars() {
        Set<String> retval = getTriplePatternVars();

        // Add projected graph variable -- if any
        if (graphQuery) {
            if (activeGraph != null) {
                if (activeGraph.type == 0
                    || activeGraph.type == 9)
                    retval.add(activeGraph.name.toUpperCase());
            }
        }

        return retval;
    }

    @Override
    public Set<String> getMandatoryBGPVars() {
        return getBGPVars();
    }

    @Override
    public Set<String> getOptionalBGPVars() {
        return Collections.emptySet();
    }

    /**
     * Recurses through pushed patterns, so a chain of pushed patterns contributes all of its
     * variables. These are the variables the outer query may join on.
     */
    @Override
    public Set<String> getBGPAndPushedVars() {
        // Because we join on these, we need to expose all
        Set<String> retval = getBGPVars();

        if (hasPushedBGP) {
            retval.addAll(pushedBGP.getBGPAndPushedVars());
        }

        return retval;
    }

    @Override
    public Set<String> getDefiniteBoundVars() {
        // Vars in the triple patterns are always bound
        Set<String> retval = getTriplePatternVars();

        // The graph variable is bound unless context flag 4 is set
        if (graphVar != null && ((ctx.contextFlags & 4) == 0))
            retval.add(graphVar);

        return retval;
    }

    @Override
    public Set<String> getDefiniteBoundAndPushedVars() {
        // Subset of "SPARQLBGP.getBGPAndPushedVars" which are definitely bound
        Set<String> retval = getDefiniteBoundVars();

        if (hasPushedBGP) {
            retval.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
        }
        return retval;
    }

    /**
     * Projected variables plus every lexical variable that shouldRejectVar accepts.
     * buildSelectListForVar uses this to decide whether a variable gets all its columns or only
     * its ID.
     */
    @Override
    public Set<String> getProjectVars() {
        // Projected Vars
        Set<String> retval = new HashSet<String>();

        retval.addAll(projectVars);

        for (String lv : getAllLexVars())
            if (!shouldRejectVar(lv))
                retval.add(lv);

        return retval;
    }

    /**
     * Delegates to the generator, whose variable set depends on the aliases registered through
     * addVarAlias in extractVarAliases.
     */
    @Override
    public Set<String> getHintVars() {
        return hintG.getHintVars();
    }

    @Override
    public Set<String> getLobVars() { return Collections.emptySet(); }

    /**
     * Every variable of the pattern counts here, while getLobVars reports none.
     */
    @Override
    public Set<String> getVcVars() { return getBGPVars(); }

    /**
     * True as soon as any subject, predicate or object in any triple reports that it does not
     * exist, so a single unknown term marks the whole pattern.
     */
    @Override
    public boolean refsNonExistingTerm() {
        for (TriplesBlock stp : bgp.TBList) {
            if (!stp.getSubject().exists()
                || !stp.getPredicate().exists()
                || !stp.getObject().exists())
                return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // SQL Generation
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setLocalSelectivity() {;}

    /**
     * Selectivity is not estimated by this implementation: the setters ignore their input and this
     * getter always returns 0.
     */
    @Override
    public int getLocalSelectivity() {
        return 0;
    }

    @Override
    public void setGlobalSelectivity(int s) {;}

    /**
     * The order of steps matters. Join variables must exist before aliases are registered with the
     * hint generator. The hint must be generated before queryOptions and the leading order are
     * read. The leading order must be known before any first-table choice. ID maps must be built
     * before filters and path optimization use them. buildSelect must run before the CLOB check,
     * because it sets distinctCLOB.
     */
    @Override
    public String toSQL() throws RDFException {
        //
        // Prologue Processing
        //

        // Clear query var names from filters
        if (!ctx.disableLocalLexFilterOpt)
            clearLexVarsFromFilters();

        // Gather top-level joins and filters
        popVarsToJoin();

        // Process related vars (filter and projected)
        extractVarAliases();

        // Determine if disconnected query
        setDisconnected();

        // Generate hint
        // Must precede link table init, gen. query options
        sqlHint = hintG.generateHint();

        // For each triple whose predicate equals the owl sameAs URI (ignoring case), NO_INDEX(Ti)
        // and PX_JOIN_FILTER(Ti) are added, with i matching the T alias in buildFrom. If the hint
        // is empty, the hint comment is opened. Otherwise every closing marker is removed so the
        // new entries land inside it.
        if (ctx.useBloomFilter) {
            int i = 0;
            int done = 0;

            for (TriplesBlock tp : bgp.TBList) {
                if (tp.getPredicate().getName().equalsIgnoreCase("http://www.w3.org/2002/07/owl#sameAs")) {
                    if (done == 0) {
                        if (sqlHint.length() == 0)
                            sqlHint = "/*+ ";
                        else
                            sqlHint = sqlHint.replace("*/", "");
                    }
                    done = 1;
                    sqlHint = sqlHint.concat(NO_INDEX_HINT + "(T" + i + ") ");
                    sqlHint = sqlHint.concat(BLOOM_FILTER_HINT + "(T" + i + ") ");

                }
                i++;
            }

            if (done == 1)
                sqlHint = sqlHint.concat("*/ ");
        }

        // Link table depends on the query options produced by the hint generator
        queryOptions = hintG.getQueryOptions();
        // Recomputed now that queryOptions are known. USE_WITH switches the link table to the
        // BASIC_TRIPLES WITH alias and records its definition for buildWithClause.
        initLinkTab();
        // The transitivity order map controls which table each extractFirst* method picks and the
        // order built by genOptGIDJoinList. When the NO_OPT_TRANS_FOR_LEADING option is present,
        // the map is left as it was.
        if (!queryOptions.containsKey(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING))
            hint0leadPosMap = hintG.getTransOrderMap();

        // Generate GIDs (join list)
        genOptGIDJoinList();

        //
        // Regular processing
        //

        // Extract string names for vars in all of BGP
        extractVarIDs();
        // varIDs, varTabs and varBGPIDs are built after the leading order is fixed, so the column
        // chosen for each variable comes from its hinted first table.
        extractVarTabs();
        extractVarBGPIDs();
        // Published on the shared context so that code outside this class can read the ID column
        // expressions of this pattern's variables.
        ctx.varBGPIDs = varBGPIDs;

        // Pushing down sub-map for PP optimizations, if necessary.
        if (ctx.startPPOpt)
            optimizePPStartEndNodes();

        // Secondary parts are split out of the filters here and applied later as an outer wrapper.
        // Ancillary operations become extra columns in the SELECT list.
        List<Filter> secondaries = getSecondaryFilters();
        List<String[]> ancInfo = getAncillaryOps();

        // Subquery
        String w = buildWithClause();
        // The second flag is true only for a graph query with no triples and no usable precomputed
        // graph query. It makes the SELECT DISTINCT, because each triple row of the link table
        // would otherwise repeat a graph.
        String s = buildSelect(secondaries.size() > 0,
                               isGraphQuery() && getNumTriples() == 0 && (ctx.optDistinctGQuery == null || ctx.disableGMVOpt),
                               false, ancInfo);
        String f = buildFrom();
        String wh = buildWhere();
        // WHERE is never empty, because buildWhere falls back to (1=1). That lets the filter text,
        // which starts with AND, be appended directly.
        String subQ = w + s + "\n" + f + "\n" + wh;

        // The current subquery text and variable sets are handed to each filter before its SQL is
        // generated, so filters can refer to the subquery being built.
        String filters =
            applyFilters(subQ, getBGPAndPushedVars(), getProjectVars(), getAllLexVars(),
                         getBGPVars());

        // Graph query without triples and without graph variable -- limit 1
        String limit1 = "";
        // With no triples and a fixed graph rather than a graph variable, only one row is needed,
        // so ROWNUM < 2 limits the result to a single row.
        if (isGraphQuery() && getNumTriples() == 0 && graphVar == null) {
            limit1 = " AND ROWNUM < 2";
        }

        String q = subQ + filters + limit1;

        // distinctCLOB is set inside buildSelect when a projected variable is selected under
        // DISTINCT without its CLOB column. The wrapper then fetches those CLOBs per row of the
        // finished query.
        if (distinctCLOB) {
            try {
                q = wrapForClobs(q);
            } catch (SQLException e) {
               throw new RDFException(e.getMessage(), e);
            }
        }

        // Wrap with secondary filter, if any
        if (secondaries.size() > 0)
            q = wrapForSecondaryFilters(secondaries, q);

        return q;
    }

    /**
     * Filters containing EXISTS keep their lexical variables. All others have them cleared when
     * the local lexical filter optimization is enabled.
     */
    private void clearLexVarsFromFilters() {
        for (Filter f : filters) {
            if (!f.containsExists())
                f.clearLexVars();
        }
    }

    /**
     * Each filter may give up a secondary part; filters that return null add nothing. The list is
     * empty when no filter has one.
     */
    private List<Filter> getSecondaryFilters() throws RDFException {
        List<Filter> retval = new ArrayList<Filter>();

        for (Filter f : filters) {
            Filter secondary = f.extractSecondaryFilter();
            if (secondary != null)
                retval.add(secondary);
        }

        return retval;
    }

    /**
     * Each entry is a pair of strings: index 0 is a function name and index 1 its argument.
     * buildSelect turns each pair into a column named ANC$<argument>.
     */
    private List<String[]> getAncillaryOps() throws RDFException {
        List<String[]> retval = new ArrayList<String[]>();

        // Just primary filters produce extra ancillary ops.
        for (Filter f : filters)
            retval.addAll(f.extractAncInfoForPrim());

        return retval;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Join Related
    //

    // Checks whether the variables of the BGP fall into more than one connected group
    private boolean isDisconnected() {
        // Find starting point
        TriplesBlock start = null;

        // The search starts from the first triple that has a variable or bind variable in any
        // position. With no such triple, the pattern counts as connected.
        for (TriplesBlock tp : bgp.TBList) {
            if (tp.getSubject().isVariable() || tp.getSubject().isBindVariable() ||
                tp.getPredicate().isVariable() || tp.getPredicate().isBindVariable() ||
                tp.getObject().isVariable() || tp.getObject().isBindVariable()) {
                start = tp;
                break;
            }
        }

        if (start == null)
            return false;

        Set<String> seenVars = new HashSet<String>();
        Stack<TriplesBlock> fringe = new Stack<TriplesBlock>();
        Set<TriplesBlock> seenTPs = new HashSet<TriplesBlock>();
        TriplesBlock current = null;

        fringe.push(start);
        seenTPs.add(start);

        // Depth-first search over triples: every variable in a popped triple pulls in each unseen
        // triple that uses the same name in any position. seenTPs keeps a triple from being pushed
        // twice.
        while (!fringe.isEmpty()) {
            current = fringe.pop();

            TriplesBlock.Element comp[] = {
                current.getSubject(), current.getPredicate(), current.getObject()
            };

            for (TriplesBlock.Element c : comp) {
                if (c.isVariable() || c.isBindVariable()) {
                    String curVar = c.getName();

                    seenVars.add(curVar);

                    // Any unseen edges connected?
                    for (TriplesBlock tb : bgp.TBList) {
                        if (((tb.getSubject().isVariable() || tb.getSubject().isBindVariable())
                             && tb.getSubject().getName().equals(curVar))
                            || ((tb.getPredicate().isVariable() || tb.getPredicate().isBindVariable())
                                && tb.getPredicate().getName().equals(curVar))
                            || ((tb.getObject().isVariable() || tb.getObject().isBindVariable())
                                && tb.getObject().getName().equals(curVar))) {
                            if (!seenTPs.contains(tb)) {
                                seenTPs.add(tb);
                                fringe.push(tb);
                            }
                        }
                    }
                }
            }
        }

        // Any variable not reached from the start is disconnected
        for (String q : getTriplePatternVars()) {
            // Bind variable names are turned into their getBVStr form so they compare with the
            // element names gathered in seenVars. Example: triples (?a p ?b) and (?c q ?d) reach
            // only {a, b} from the first, so ?c makes the result true.
            if (isBindVar(q))
                q = getBindVar(q).getBVStr();
            if (!seenVars.contains(q))
                return true;
        }

        return false;
    }

    private void setDisconnected() {
        disconnected = isDisconnected();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // General Internal Bookkeeping
    //

    private boolean shouldRejectVar(String vname) {
        // Variables this pattern never mentions are accepted. A variable is refused only when
        // getBGPVars contains it but getDefiniteBoundVars does not, as with the graph variable
        // while context flag 4 is set.
        boolean retval = false;

        if (!getDefiniteBoundVars().contains(vname)) {
            if (getBGPVars().contains(vname))
                retval = true;
        }

        return retval;
    }

    // Column and table names
    private void initLinkTab() {
        // Adjust table alias in case of graph query
        String def = "(" + ctx.defaultGraph + ")";

        // Named graphs replace the default graph for graph queries. The chosen expression is
        // wrapped in parentheses so it can serve directly as a derived table or as a WITH body.
        if (graphQuery)
            def = "(" + ctx.namedGraphs + ")";

        // VM context
        if (ctx.vmViewName != null) {
            // A VM view name in the context takes precedence over both the WITH alias and the
            // inline expression, and separate default and named views are used.
            this.link_tab = ctx.vmDefault;

            if (graphQuery)
                this.link_tab = ctx.vmNamed;
        } else if (queryOptions.containsKey(Hint.QueryOption.USE_WITH)) {
            link_tab = WITH_ALIAS;
            withMap.put(link_tab, def);
        } else
            link_tab = def;
    }

    // Transitivity order:
    private void genOptGIDJoinList() {
        // Honor the leading-table order given by the hint generator, unless two tables
        // share a position.
        optLinkAliasList = new ArrayList<String>(bgp.TBList.size());

        // concise becomes true when two hinted tables claim the same position. In that case the
        // hinted order is dropped and the list is plain triple order.
        boolean concise = false;
        SortedMap<Integer, String> orderedMap = new TreeMap<Integer, String>();

        // Only aliases of the form T<n> with n inside the triple range go into the sorted map. The
        // TreeMap then orders them by hinted position.
        if (!hint0leadPosMap.isEmpty()) {
            for (Map.Entry<String, Integer> e : hint0leadPosMap.entrySet()) {
                if (!orderedMap.containsKey(e.getValue())) {
                    if (isValidTabAlias(e.getKey().toUpperCase()))
                        orderedMap.put(e.getValue(), e.getKey().toUpperCase());
                } else {
                    concise = true;
                    break;
                }
            }
        }

        // Example: three triples with hint positions {T2:0, T0:1} give [T2, T0, T1], because
        // unhinted tables are appended in triple order. If bit 4 of ngJoinFlags is set, the result
        // is always [T0, T1, T2].
        if (!concise && !hint0leadPosMap.isEmpty()
            && ((ctx.ngJoinFlags & 4) == 0))  {
            for (Map.Entry<Integer, String> e : orderedMap.entrySet())
                optLinkAliasList.add(e.getValue());
        }

        for (int i = 0; i < bgp.TBList.size(); ++i) {
            if (!optLinkAliasList.contains("T" + i))
                optLinkAliasList.add("T" + i);
        }
    }

    /**
     * Returns false for a missing T prefix, a non-numeric tail such as TX, or an index beyond the
     * triple count. With three triples, T2 is valid and T3 is not.
     */
    private boolean isValidTabAlias(String s) {
        /* valid aliases are of form T<number>; */
        try {
            if (!s.startsWith("T"))
                return false;

            int n = Integer.parseInt(s.substring(1));

            if (n < 0 || n >= bgp.TBList.size())
                return false;

        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Graph IDs are merged with COALESCE only when bit 1 of ngJoinFlags is clear and the pattern
     * is connected, or when bit 2 is set to allow it for disconnected patterns.
     */
    private boolean wantGIDCoalesce() {
        return ((ctx.ngJoinFlags & 1) == 0
                && (!disconnected || (ctx.ngJoinFlags & 2) > 0));
    }

    /**
     * The graph variable name, or the placeholder "##" that matches no variable, is used to check
     * whether the pushed pattern also supplies the graph. For a fixed graph, the ID comes from the
     * URI map or from a bind variable's ID column.
     */
    private String buildGidExpr(boolean addCoalesce) {
        String g = "##";
        String gIdForBind = null;

        if (this.graphVar != null)
            g = this.graphVar;
        else if (isGraphQuery() && this.activeGraph.type == 1) {
            gIdForBind = ctx.URImap.get(activeGraph.name);
        } else if (isGraphQuery() && this.activeGraph.type == 9) {
            BindVar bv = getBindVar(g);
            gIdForBind = bv.getIdCol();
        }

        // -----------------------------------------------------------------------------
        // COALESCE/Join logic: Need to count number of places variable can be coming from
        // -----------------------------------------------------------------------------

        Set<String> aliasedVars = new HashSet<String>();
        if (hasPushedBGP)
            aliasedVars = pushedBGP.getBGPAndPushedVars();

        StringBuffer retval = new StringBuffer("");

        // numPlaces counts every triple, plus one for a pushed pattern that provides the graph
        // variable, plus one for the fallback value under context flag 4.
        int numPlaces = 0;
        numPlaces += bgp.TBList.size();

        if (aliasedVars.contains(g))
            numPlaces++;

        if ((ctx.contextFlags & 4) > 0)
            numPlaces++;

        // Here we check:
        //  - Not needed or don't want to rewrite: single place
        //  - Simple cases:: Single place where id can come from
        if (((ctx.contextFlags & 4) <= 0
             && (!wantGIDCoalesce() || !addCoalesce)) || numPlaces <= 1) {
            if (optLinkAliasList != null && !optLinkAliasList.isEmpty())
                retval.append(optLinkAliasList.get(0) + "." + gidCol);
            else
                retval.append("T0." + gidCol);
        } else {
            // Example: three triples and flag 4 with addCoalesce set give COALESCE(T0.G_ID,
            // T1.G_ID, T2.G_ID, 0). With addCoalesce false, the final item is NULL instead of 0.
            retval.append("COALESCE(");

            for (int i = 0; i < bgp.TBList.size(); i++) {
                QueryUtils.appendToList(retval, "T" + i + "." + gidCol, ", ", "COALESCE(");
            }

            if (aliasedVars.contains(g))
                QueryUtils.appendToList(retval, "PBGP." + g + vid_alias, ", ", "COALESCE(");
            else if (gIdForBind != null)
                QueryUtils.appendToList(retval, gIdForBind, ", ", "COALESCE(");

            if ((ctx.contextFlags & 4) > 0) {
                if (addCoalesce)
                    QueryUtils.appendToList(retval, "0", ", ", "COALESCE(");
                else
                    QueryUtils.appendToList(retval, "NULL", ", ", "COALESCE(");
            }

            retval.append(")");
        }

        return retval.toString();
    }

    private String buildGNameExpr(boolean addCoalesce) {
        String g = "##";
        String gNameForBind = null;

        if (this.graphVar != null)
            g = this.graphVar;
        else if (isGraphQuery() && this.activeGraph.type == 1) {
            gNameForBind = ctx.URImap.get(activeGraph.name);
        } else if (isGraphQuery() && this.activeGraph.type == 9) {
            gNameForBind = getBindVar(g).bvName;
        }

        // -----------------------------------------------------------------------------
        // COALESCE/Join logic: Need to count number of places variable can be coming from
        // -----------------------------------------------------------------------------

        Set<String> aliasedVars = new HashSet<String>();
        if (hasPushedBGP)
            aliasedVars = pushedBGP.getBGPAndPushedVars();

        StringBuffer retval = new StringBuffer("");

        int numPlaces = 0;
        numPlaces += bgp.TBList.size();

        if (aliasedVars.contains(g))
            numPlaces++;

        if ((ctx.contextFlags & 4) > 0)
            numPlaces++;

        // Here we check:
        //  - Not needed or don't want to rewrite: single place
        //  - Simple cases:: Single place where id can come from
        if (((ctx.contextFlags & 4) <= 0
             && (!wantGIDCoalesce() || !addCoalesce)) || numPlaces <= 1) {
            if (optLinkAliasList != null && !optLinkAliasList.isEmpty())
                retval.append(optLinkAliasList.get(0) + ".G_NAME");
            else
                retval.append("T0.G_NAME");
        } else {
            retval.append("COALESCE(");

            for (int i = 0; i < bgp.TBList.size(); i++) {
                QueryUtils.appendToList(retval, "T" + i + "." + gnameCol, ", ", "COALESCE(");
            }

            if (aliasedVars.contains(g))
                QueryUtils.appendToList(retval, "PBGP." + g, ", ", "COALESCE(");
            else if (gNameForBind != null)
                QueryUtils.appendToList(retval, gNameForBind, ", ", "COALESCE(");

            if ((ctx.contextFlags & 4) > 0) {
                if (addCoalesce)
                    QueryUtils.appendToList(retval, "0", ", ", "COALESCE(");
                else
                    QueryUtils.appendToList(retval, "NULL", ", ", "COALESCE(");
            }

            retval.append(")");
        }

        return retval.toString();
    }

    /**
     * Under context flag 4, a NULL graph ID is replaced by the given expression, so
     * buildGidNVL("T1.G_ID", mainG) yields NVL(T1.G_ID,mainG). The condition mainG =
     * NVL(T1.G_ID,mainG) then holds whenever T1 has no graph.
     */
    private String buildGidNVL(String actGid, String zeroGid) {
        // Under context flag 4, a NULL graph ID falls back to the given expression
        String retval = actGid;

        if ((ctx.contextFlags & 4) > 0)
            retval = "NVL(" + retval + "," + zeroGid + ")";

        return retval;
    }

    /**
     * Returns a copy, so callers such as getBGPVars can add the graph variable without changing
     * varset.
     */
    private Set<String> getTriplePatternVars() {
        return new HashSet<String>(varset.keySet());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Components of SPARQLBGP
    //

    public String buildWithClause() {
        // Only initLinkTab puts entries into withMap, always under the key BASIC_TRIPLES. The
        // output is therefore either empty or WITH BASIC_TRIPLES AS ((<graphs>)) followed by a
        // newline.
        StringBuffer retval = new StringBuffer("");
        if (withMap != null && !withMap.isEmpty()) {
            retval.append("WITH ");
            boolean done = false;
            for (Map.Entry<String, String> withE : withMap.entrySet()) {
                if (done) {
                    retval.append(",\n");
                }
                done = true;
                retval.append(withE.getKey())
                    .append(" AS (")
                    .append(withE.getValue())
                    .append(")");
            }
            retval.append("\n");
        }

        return retval.toString();
    }

    /**
     * Selects everything from the finished query as R and appends <var>$RDFCLOB for each recorded
     * variable. Lexical variables get TO_CLOB(NULL); the others get a CLOB subquery keyed by
     * R.<var>$RDFVID and R.<var>$_PREFIX.
     */
    private String wrapForClobs(String outerFrame) throws SQLException {
        StringBuffer retval = new StringBuffer("SELECT R.*");
        String mappedVar = "";
        for (String v : this.needCLOBVars) {
            if (lexVars.contains(v)) {
                mappedVar = "TO_CLOB(NULL)";
            } else {
                mappedVar = buildSubQForCLOB(v, "R." + v + vid_alias, "R." + v + prefix_alias);
            }

            QueryUtils.appendToList(retval, mappedVar + " AS " + v + longLit_alias, "\n, ", "");
        }
        retval.append("\nFROM (").append(outerFrame).append(") R");

        return retval.toString();
    }

    /**
     * Each secondary join variable gets its own value table alias V0, V1, and so on. Every other
     * variable maps to R.<var>. Example for X: SELECT R.* FROM (q) R, MDSYS.RDF_VALUE$ V0 WHERE
     * (1=1) AND R.X$RDFVID = V0.VALUE_ID AND <filter>.
     */
    private String wrapForSecondaryFilters(List<Filter> secs, String outerFrame) throws RDFException {
        // Gather all vars from the filters
        Set<String> secondaryJoinVars = new HashSet<String>();
        for (Filter f : secs)
            secondaryJoinVars.addAll(f.getSecondaryJoinVars());

        // Alias mapping
        Map<String, String> sjVarsToVTabAlias = new HashMap<String, String>();
        Map<String, String> orderedSGroupPos = Collections.emptyMap();

        // Produce VALUE joins
        int i = 0;
        for (String v : secondaryJoinVars) {
            sjVarsToVTabAlias.put(v, "V" + i);
            i++;
        }

        for (String v : getBGPAndPushedVars()) {
            if (!sjVarsToVTabAlias.containsKey(v))
                sjVarsToVTabAlias.put(v, "R." + v);
        }

        StringBuffer retval = new StringBuffer("");

        retval.append("SELECT R.*\n");
        retval.append("FROM\n");
        retval.append("(").append(outerFrame).append(") R\n");

        // V$ alias
        for (String svar : secondaryJoinVars) {
            retval.append(", MDSYS.RDF_VALUE$ ").append(sjVarsToVTabAlias.get(svar)).append("\n");
        }

        // (1=1) lets every join and filter condition that follows start with AND, even when there
        // are no secondary join variables.
        retval.append("WHERE (1=1)");
        for (String sjvar : secondaryJoinVars) {
            retval.append("\nAND ")
                .append("R." + sjvar + "$RDFVID = " + sjVarsToVTabAlias.get(sjvar) + ".VALUE_ID");
        }

        for (Filter f : secs)
            retval.append("\nAND ").append(
                                          f.toSQL(sjVarsToVTabAlias, orderedSGroupPos,
                                                  ctx.funcTypeMap, ctx.funcHandMap));
        return retval.toString();
    }

    // Builds the SELECT list of the BGP subquery
    private String buildSelect(boolean needCanon, boolean addCoalesce,
                               boolean addNullCLOB, List<String[]> ancInfo) {
        // One select-list entry is built per variable of this pattern and of any pushed pattern.
        // Context columns, ancillary operation columns and the optional BGP$<id> column are added
        // after them.
        StringBuffer retval = new StringBuffer("");

        Set<String> aliasedVars = new HashSet<String>();

        if (hasPushedBGP)
            aliasedVars.addAll(pushedBGP.getBGPAndPushedVars());

        // Projected Vars
        for (String v : getBGPAndPushedVars()) {
            // The DISTINCT flag reaches buildSelectListForVar as its needCanon argument, and
            // addNullCLOB arrives as needAlias.
            QueryUtils.appendToList(retval,
                                    buildSelectListForVar(v, aliasedVars, addCoalesce, addNullCLOB,
                                                          varIDs), ",\n", "");
        }

        // Context flag 1 takes the context from T0 only. Flag 2 takes the first non-null CTXT2
        // across all triples; buildWhere keeps the triples' contexts consistent with it.
        if ((ctx.contextFlags & 1) > 0) {
            if (bgp.TBList.size() > 0)
                QueryUtils.appendToList(retval, " T0.CTXT2 as T0_CTXT2 ", ",\n", "");
            else
                QueryUtils.appendToList(retval, " NULL as T0_CTXT2 ", ",\n", "");
        } else if ((ctx.contextFlags & 2) > 0) {
            // Compute proper contexts
            StringBuffer sb = new StringBuffer();

            if (bgp.TBList.size() > 1) {
                sb.append(" COALESCE(T0.CTXT2");
                for (int k = 1; k < bgp.TBList.size(); k++)
                    sb.append(", T" + k + ".CTXT2");
                sb.append(") ");
            } else if (bgp.TBList.size() == 1) {
                sb.append(" T0.CTXT2 ");
            } else {
                sb.append(" NULL ");
            }

            QueryUtils.appendToList(retval, sb.toString() + " as T0_CTXT2 ", ",\n", "");
        }

        // Compute ancillary operation info based on what we get
        for (String[] ax : ancInfo) {
            // Example: the pair {"F", "X"} becomes F(X) as ANC$X.
            QueryUtils.appendToList(retval, ax[0] + "(" + ax[1] + ") as " + "ANC$" + ax[1], ",\n", "");
        }

        // When no variable, context or ancillary column was produced, " 1" keeps the SELECT list
        // from being empty.
        if (retval.length() == 0) {
            retval.append(" 1\n");
        }

        // Under top-down optimization, a marker column BGP$<id> is added. It holds T0's subject
        // ID, or the constant 1 when there are no triples.
        if (ctx.topDownOpt) {
            if (bgp.TBList.size() > 0) {
                QueryUtils.appendToList(retval, "T0." + subjectCol + " AS BGP$" + getId(), ",\n" , "");
            }
            else {
                QueryUtils.appendToList(retval, "1" + " AS BGP$" + getId(), ",\n" , "");
            }
        }

        String mergeHint = "";

        // needCanon only switches between NO_MERGE and MERGE here. NO_MERGE is chosen when
        // secondary filters will wrap this query.
        if (needCanon) {
            mergeHint =  "/*+ NO_MERGE */ ";
        } else {
            mergeHint = "/*+ MERGE */ ";
        }

        String distHint = "";
        if (addCoalesce) {
            distHint = "DISTINCT ";
        }

        // Inline all parts into SELECT stmt
        return "SELECT "
            + mergeHint
            + distHint
            + sqlHint
            + retval.toString();
    }

    private String buildVTYPCaseForVar(String v) {
        return QueryUtils.buildVTYPCaseForVar(v);
    }

    // Builds the SELECT list entries for one variable
    private String buildSelectListForVar(String v, Set<String> aliasedVars, boolean needCanon,
                                         boolean needAlias, Map<String, String> effectiveVarIDs) {
        // Columns come from one of three sources: the wrapping row R when needAlias is set; this
        // pattern's own columns when the variable has a value alias; otherwise the pushed pattern
        // through PBGP.<var>. Example: a non-projected subject variable X whose first table is T1
        // yields only T1.START_NODE_ID AS X$RDFVID.
        StringBuffer retval = new StringBuffer("");

        String altTabName = varAliases.get(v);
        String outerJoinTab = PUSHED_BGP_ALIAS + "." + v;
        String fromRowRef = "R." + v;
        String vtyp = buildVTYPCaseForVar(altTabName);
        int numCols = 8;

        //-------------------------------------------------------------------------------------------
        // Build the subclause for each component of term, i.e. for each column
        // vname, vTyp$, vid$, vPref$, vSuff$, vLite$, vLan$ and (unless needCanon or needAlias) vClob$
        //
        // Projected vars expose all columns; others only the vid
        //-------------------------------------------------------------------------------------------

        if (needCanon || needAlias) {
            // The eighth slot, the CLOB column, is dropped under DISTINCT or aliasing, so the
            // arrays hold 7 rows and every loop over columnExpr stops before it.
            numCols = 7;
        }

        String columnExpr[][] = new String[numCols][2];

        String mainExpr = "";

        if (needAlias) {
            // Outer SELECT, combine components
            columnExpr[0][0] = fromRowRef;
            columnExpr[1][0] = fromRowRef + vtype_alias;
            columnExpr[2][0] = fromRowRef + vid_alias;
            columnExpr[3][0] = fromRowRef + prefix_alias;
            columnExpr[4][0] = fromRowRef + suffix_alias;
            columnExpr[5][0] = fromRowRef + litType_alias;
            columnExpr[6][0] = fromRowRef + langType_alias;

            mainExpr = fromRowRef;
        } else if (altTabName != null) {
            // Triples block SELECT, combine components
            columnExpr[0][0] =
                getLocalVPreCol(v, aliasedVars) + " || "
                + getLocalVSufCol(v, aliasedVars);
            columnExpr[1][0] = getLocalVTypCol(v, aliasedVars);
            columnExpr[2][0] = getLocalVIDCol(v, aliasedVars);
            columnExpr[3][0] = getLocalVPreCol(v, aliasedVars);
            columnExpr[4][0] = getLocalVSufCol(v, aliasedVars);
            columnExpr[5][0] = getLocalVLitCol(v, aliasedVars);
            columnExpr[6][0] = getLocalVLangCol(v, aliasedVars);

            if (!needCanon)
                columnExpr[7][0] = "TO_CLOB(NULL)";

            // Under context flag 8, altTabName switches to the variable's triple alias, and the
            // lexical value is formed from the combined prefix and suffix with a NULL CLOB.
            // Otherwise the value alias's own columns are used.
            if ((ctx.contextFlags & 8) > 0) {
                altTabName = varTabs.get(v);
                mainExpr = QueryUtils.genVNameSubstr(columnExpr[0][0], "NULL",
                                                     columnExpr[6][0], columnExpr[5][0], ctx);
            } else {
                mainExpr = QueryUtils.genVNameSubstr(altTabName + "." + prefix_col + " || "
                                                     + altTabName + "." + suffix_col,
                                                     altTabName + "." + longLit_col,
                                                     altTabName + "." + langType_col,
                                                     altTabName + "." + litType_col,
                                                     ctx);
            }
        } else {
            // Variable comes from the pushed-in BGP
            columnExpr[0][0] = outerJoinTab;
            columnExpr[1][0] = outerJoinTab + vtype_alias;
            columnExpr[2][0] = getLocalVIDCol(v, aliasedVars);
            columnExpr[3][0] = outerJoinTab + prefix_alias;
            columnExpr[4][0] = outerJoinTab + suffix_alias;
            columnExpr[5][0] = outerJoinTab + litType_alias;
            columnExpr[6][0] = outerJoinTab + langType_alias;

            if (!needCanon)
                columnExpr[7][0] = outerJoinTab + longLit_alias;

            mainExpr = QueryUtils.genVNameSubstr(outerJoinTab, outerJoinTab + longLit_alias,
                                                 outerJoinTab + langType_alias,
                                                 outerJoinTab + litType_alias, ctx);
        }

        // Alias mappings
        columnExpr[0][1] = "";
        columnExpr[1][1] = vtype_alias;
        columnExpr[2][1] = vid_alias;
        columnExpr[3][1] = prefix_alias;
        columnExpr[4][1] = suffix_alias;
        columnExpr[5][1] = litType_alias;
        columnExpr[6][1] = langType_alias;

        // Larger cols
        if (!needCanon && !needAlias)
            columnExpr[7][1] = longLit_alias;

        // If it's projected, add all
        if (getProjectVars().contains(v)) {
            // Under DISTINCT, a projected variable loses its CLOB column. Recording it here makes
            // toSQL wrap the query with wrapForClobs, which adds the column back.
            if (needCanon) {
                this.distinctCLOB = true;
                this.needCLOBVars.add(v);
            }

            for (int i = 0; i < columnExpr.length; i++) {
                QueryUtils.appendToList(retval,
                                        columnExpr[i][0] + " AS " + v + columnExpr[i][1], ", ", "");
            }

            // RDF term for lex vars
            if (getAllLexVars().contains(v)) {
                // Lexical variables also get a composed RDF term: taken from R under aliasing,
                // built with buildRDFTerm for local variables, or read as PBGP.<var>$RDFTERM for
                // pushed ones.
                if (altTabName != null) {
                    if (needAlias) {
                        QueryUtils.appendToList(retval,
                                                fromRowRef + term_alias
                                                + " AS " + v + term_alias, ", ", "");
                    } else {
                        String rdterm = buildRDFTerm(mainExpr, columnExpr[1][0], columnExpr[5][0],
                                                     columnExpr[6][0]);

                        QueryUtils.appendToList(retval, rdterm + " AS " + v + term_alias, ", ", "");
                    }
                } else {
                    QueryUtils.appendToList(retval, outerJoinTab + term_alias
                                            + " AS " + v + term_alias, ", ", "");
                }
            }
        } else {
            // Not projected: ID only
            QueryUtils.appendToList(retval, columnExpr[2][0] + " AS "+ v + columnExpr[2][1],
                                    ", ", "");
        }

        return retval.toString();
    }

    /**
     * Builds the composed term for a variable so it can be compared with a pushed pattern's term
     * column. Bind variables read their term table's columns; other variables read their V<n>
     * value alias. Under context flag 8, the lexical value and type are instead looked up by the
     * ID in varIDs, keyed by the upper-cased name.
     */
    private String buildRDFTermForVar(String vname, Map<String, String> varIDs) {
        String prefixCol = "";
        String sufCol = "";
        String typCol = "";
        String litType = "";
        String langType = "";
        String clobCol = "";

        if (isBindVar(vname)) {
            BindVar bv = getBindVar(vname);
            String termTab = bv.getTermCol();
            prefixCol = termTab + "." + vname_col;
            typCol = termTab + "." + vtype_col;
            litType = termTab + "." + litType_col;
            langType = termTab + "." + langType_col;
            clobCol = termTab + "." + longLit_col;
        } else {
            String altTabName = varAliases.get(vname);
            prefixCol = altTabName + "." + prefix_col + " || " + altTabName + "." + suffix_col;
            typCol = altTabName + "." + vtype_col;
            litType = altTabName + "." + litType_col;
            langType = altTabName + "." + langType_col;
            clobCol = altTabName + "." + longLit_col;
        }

        // With context flag 8, lexical value and type are looked up by ID
        if ((ctx.contextFlags & 8) > 0) {
            String altID = varIDs.get(vname.toUpperCase());
            prefixCol = "mdsys.sdo_rdf.GetPref(" + altID + ",'" + netOwner + "','"
                + netName + "') || " +"mdsys.sdo_rdf.GetSuff(" + altID + ",'" + netOwner
                + "','" + netName + "')";

            typCol = "mdsys.sdo_rdf.GetValTyp(" + altID + ",'" + netOwner
                + "','" + netName + "')";
            clobCol = "NULL";
        }

        prefixCol = QueryUtils.genVNameSubstr(prefixCol, clobCol,
                                              langType, litType, ctx);
        return buildRDFTerm(prefixCol, typCol, litType, langType);
    }

    /**
     * The four arguments are passed positionally to SEM_APIS.COMPOSE_RDF_TERM, so callers must
     * keep the order prefix, value type, literal type, language.
     */
    private String buildRDFTerm(String prefix, String vtyp, String lityp, String langTyp) {
        return "SEM_APIS.COMPOSE_RDF_TERM(" + prefix + "," + vtyp + "," + lityp
            + "," + langTyp + ")";
    }

    /**
     * Checks in order: bind variable ID column, triple position (subject START_NODE_ID, predicate
     * P_VALUE_ID, object canonical or exact end node ID in the first hinted table), graph variable
     * through buildGidExpr(false), then PBGP.<var>$RDFVID. It returns an empty string when no
     * source matches.
     */
    private String getLocalVIDCol(String var, Set<String> aliasedVars) {
        String retval = "";

        if (isBindVar(var)) {
            BindVar bv = getBindVar(var);
            retval = bv.getIdCol();
        } else {
            if (varset.containsKey(var)) {
                // The position in varset is the one from the variable's first triple. Example: ?y
                // as object in T0 and T2 with hint positions {T2:0} gives T2.CANON_END_NODE_ID.
                if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                    retval = extractFirstOutgoingEdge(var) + "." + subjectCol;
                } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                    retval = extractFirstTableAlias(var) + "." + predicateCol;
                } else {
                    String effObjCol = canonObjCol;
                    if (ctx.useExactValue)
                        effObjCol = exactObjCol;

                    retval = extractFirstIncomingEdge(var) + "." + effObjCol;
                }
            } else if (graphQuery && graphVar != null && graphVar.equalsIgnoreCase(var)) {
                retval = buildGidExpr(false);
            } else if (aliasedVars.contains(var)) {
                retval = PUSHED_BGP_ALIAS + "." + var + vid_alias;
            }
        }

        return retval;
    }

    /**
     * Only the table alias is returned, and only for non-bind variables that appear in a triple.
     * Graph, pushed and bind variables all map to an empty string.
     */
    private String getLocalVTab(String var, Set<String> aliasedVars) {
        String retval = "";

        if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                retval = this.extractFirstOutgoingEdge(var);
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                retval = this.extractFirstTableAlias(var);
            } else {
                retval = this.extractFirstIncomingEdge(var);
            }
        }

        return retval;
    }

    /**
     * For path queries (ctx.ppQuery), the type is looked up by ID through GetValTyp with the owner
     * and network name. Otherwise the position-suffixed link table column is read, such as
     * T0.VALUE_TYPE_S. A graph variable reads VALUE_TYPE_G from the first leading table.
     */
    private String getLocalVTypCol(String var, Set<String> aliasedVars) {
        String retval = "";
        String altTabName = varAliases.get(var);

        if (isBindVar(var)) {
            retval = altTabName + "." + vtype_col;
        } else if (varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetValTyp(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "." +
                        vtype_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetValTyp(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + vtype_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetValTyp(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "."
                        + vtype_col + objSuffix;
                }
            }
        } else if (graphQuery && graphVar != null && graphVar.equalsIgnoreCase(var)) {
            if (optLinkAliasList != null && !optLinkAliasList.isEmpty()) {
                retval = optLinkAliasList.get(0) + "." + "VALUE_TYPE_G";
            } else {
                retval = "T0" + "." + "VALUE_TYPE_G";
            }
        }
        return retval;
    }

    /**
     * Follows the same branches as the type lookup, using GetPref or VNAME_PREFIX with the
     * position suffix. A graph variable reads GNAME_PREFIX from the first leading table, or from
     * T0 when no order exists.
     */
    private String getLocalVPreCol(String var, Set<String> aliasedVars) {
        String retval = "";
        String altTabName = varAliases.get(var);

        if (isBindVar(var)) {
            retval = altTabName + "." + prefix_col;
        } else if (varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetPref(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "." + prefix_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetPref(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + prefix_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetPref(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "." + prefix_col + objSuffix;
                }
            }
        } else if (graphQuery && graphVar != null && graphVar.equalsIgnoreCase(var)) {
            if (optLinkAliasList != null && !optLinkAliasList.isEmpty()) {
                retval = optLinkAliasList.get(0) + "." + "GNAME_PREFIX";
            } else {
                retval = "T0" + "." + "GNAME_PREFIX";
            }
        }

        return retval;
    }

    /**
     * Follows the prefix lookup, using GetSuff, VNAME_SUFFIX with the position suffix, or
     * GNAME_SUFFIX for the graph variable.
     */
    private String getLocalVSufCol(String var, Set<String> aliasedVars) {
        String retval = "";
        String altTabName = varAliases.get(var);

        if (isBindVar(var)) {
            retval = altTabName + "." + suffix_col;
        } else if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetSuff(" +
                    extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                    + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "." + suffix_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetSuff(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + suffix_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetSuff(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "."
                        + suffix_col + objSuffix;
                }
            }
        } else if (graphQuery && graphVar != null && graphVar.equalsIgnoreCase(var)) {
            if (optLinkAliasList != null && !optLinkAliasList.isEmpty()) {
                retval = optLinkAliasList.get(0) + "." + "GNAME_SUFFIX";
            } else {
                retval = "T0" + "." + "GNAME_SUFFIX";
            }
        }

        return retval;
    }

    /**
     * Unlike type, prefix and suffix, the literal type column has no position suffix on the link
     * table. Any other variable of a graph query yields the SQL literal NULL.
     */
    private String getLocalVLitCol(String var, Set<String> aliasedVars) {
        String retval = "";
        String altTabName = varAliases.get(var);

        if (isBindVar(var)) {
            retval = altTabName + "." + litType_col;
        } else if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLitType(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "." + litType_col;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLitType(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + litType_col;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLitType(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "." + litType_col;
                }
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    /**
     * Mirrors the literal type lookup using LANGUAGE_TYPE or GetLangType. Outside the triples, a
     * graph query gets NULL and a non-graph query an empty string.
     */
    private String getLocalVLangCol(String var, Set<String> aliasedVars) {
        String retval = "";
        String altTabName = varAliases.get(var);

        if (isBindVar(var)) {
            retval = altTabName + "." + langType_col;
        } else if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLangType(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "." + langType_col;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLangType(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + langType_col;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetLangType(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "." + langType_col;
                }
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    private String getLocalVOtypCol(String var, Set<String> aliasedVars) {
        String retval = "";

        if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdTyp(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "."
                        + ordType_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdTyp(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + ordType_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdTyp(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "." + ordType_col + objSuffix;
                }
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    private String getLocalVOnumCol(String var, Set<String> aliasedVars) {
        String retval = "";

        if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdNum(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "."
                        + ordNum_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdNum(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + ordNum_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdNum(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "." + ordNum_col + objSuffix;
                }
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    private String getLocalVOdateCol(String var, Set<String> aliasedVars) {
        String retval = "";

        if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdDate(" +
                        extractFirstOutgoingEdge(var) + "." + "START_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstOutgoingEdge(var) + "."
                        + ordDate_col + subjSuffix;
                }
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdDate(" +
                        extractFirstTableAlias(var) + "." + "P_VALUE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstTableAlias(var) + "." + ordDate_col + predSuffix;
                }
            } else {
                if (ctx.ppQuery) {
                    retval = "mdsys.sdo_rdf.GetOrdDate(" +
                        extractFirstIncomingEdge(var) + "." + "CANON_END_NODE_ID"
                        + ",'" + netOwner + "','" + netName + "')";
                } else {
                    retval = extractFirstIncomingEdge(var) + "."
                        + ordDate_col + objSuffix;
                }
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    private String getLocalVTermCol(String var) {
        String retval = "";
        String outerTab = varAliases.get(var);

        if (isBindVar(var)) {
            retval = outerTab;
        } else if (!isBindVar(var) && varset.containsKey(var)) {
            if (this.varset.get(var).equalsIgnoreCase("Subject")) {
                retval = extractFirstOutgoingEdge(var) + "."
                    + term_col + subjSuffix;
            } else if (this.varset.get(var).equalsIgnoreCase("Predicate")) {
                retval = extractFirstTableAlias(var) + "." + term_col + predSuffix;
            } else {
                retval = extractFirstIncomingEdge(var) + "." + term_col + objSuffix;
            }
        } else if (graphQuery) {
            retval = "NULL";
        }

        return retval;
    }

    /**
     * FROM order is: the pushed pattern as PBGP; one entry per triple aliased T0, T1, and so on; a
     * graph source T0 when a graph query has no triples; then each join bind variable under its
     * own alias. DUAL is used when all of these are absent. Example: two plain triples give FROM
     * BASIC_TRIPLES T0, BASIC_TRIPLES T1 under USE_WITH.
     */
    private String buildFrom() throws RDFException {
        StringBuffer fromClause = new StringBuffer("");

        // A single visitor translates every property path. Its WITH clauses are read right after
        // each accept call and placed inside that path's parentheses.
        PPSQLTransVisitor ppSqlTrans =
            new SimplePPSQLTransVisitor(activeGraph, ctx, queryOptions, link_tab);

        if (hasPushedBGP) {
            QueryUtils.appendToList(fromClause, pushedBGPAlias + " " + PUSHED_BGP_ALIAS, ", ", "");
        }

        int i = 0;
        String fromS = "";
        String withS = "";
        for (TriplesBlock atom : bgp.TBList) {
            // Self-contained translation of property paths
            if (atom.hasPropertyPath()) {
                fromS = atom.getPath().accept(ppSqlTrans);
                withS = ppSqlTrans.getWITHClauses();

                fromS = withS + "\n" + fromS;

                // The translated path becomes a derived table with the same T<i> alias a plain
                // triple would get. That keeps the column references built elsewhere valid.
                QueryUtils.appendToList(fromClause, "\n(" + "/*PP[*/"+
                                        fromS + "/*]PP*/) T"+ i, ", ", "");
            } else {
                QueryUtils.appendToList(fromClause, link_tab + " T" + i, ", ", "");
            }
            i++;
        }

        // Graph query without triples still needs a graph source
        if (isGraphQuery() && bgp.TBList.size() == 0) {
            // A graph query without triples still needs a T0 to read graph IDs from. It uses the
            // precomputed distinct-graphs query when allowed, otherwise the link table.
            if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt) {
                QueryUtils.appendToList(fromClause,
                                        "(" + ctx.optDistinctGQuery + ") T0", ", ", "");
            } else {
                QueryUtils.appendToList(fromClause, link_tab + " T0", ", ", "");
            }
        }

        // BindVar needs a from element
        for (BindVar bv : bindVarsToJoin) {
            QueryUtils.appendToList(fromClause, bv.getAlias() + " " + bv.getAlias(), ", ", "");
        }

        if (fromClause.length() == 0) {
            fromClause.append("DUAL");
        }


        return "FROM " + fromClause.toString();
    }

    /**
     * Builds the conditions in sections: joins with the pushed pattern, constants per triple,
     * joins among subject and object positions, predicate joins, graph ID equality, and context
     * columns. Every condition is joined with AND.
     */
    private String buildWhere() throws RDFException {
        StringBuffer whereClause = new StringBuffer("");
        Set<String> allVars = getTriplePatternVars();

        // Vars from node merging
        Set<String> aliasedVars = new HashSet<String>();

        if (hasPushedBGP)
            aliasedVars.addAll(pushedBGP.getBGPAndPushedVars());

        // "##" stands in when there is no graph variable. It matches no variable name, so the
        // graph-specific checks below do nothing.
        String fromTabC = "##";
        if (graphVar != null)
            fromTabC = graphVar;
        String mainG = buildGidExpr(true);

        // Main object ID vs. exact ID
        String effCanObjCol = canonObjCol;
        if (ctx.useExactValue) {
            effCanObjCol = exactObjCol;
        }

        Set<String> allLexVar = getAllLexVars();

        // Merged vars with pushed BGP, if any
        if (hasPushedBGP) {
            // Variables shared with the pushed pattern are joined by composed RDF term when they
            // are lexical variables, and by ID otherwise. Example: PBGP.X$RDFVID =
            // T0.START_NODE_ID. The graph variable is left to the graph section.
            Set<String> mergedVars = QueryUtils.getCommonVars(allVars, aliasedVars);
            for (String s : mergedVars) {
                // The graph variable is joined below
                if (!s.equals(fromTabC)) {
                    if (allLexVar.contains(s)) {
                        String tEqual = buildRDFTermForVar(s, varIDs);

                        QueryUtils.appendToList(whereClause,
                                                PUSHED_BGP_ALIAS + "." + s + term_alias
                                                + " = " + tEqual, " AND\n", "");
                    } else {
                        QueryUtils.appendToList(whereClause,
                                                PUSHED_BGP_ALIAS + "." + s
                                                + vid_alias + " = "
                                                + getLocalVIDCol(s, aliasedVars), " AND\n", "");
                    }
                }
            }
        }

        //---------------------------------------------------------------------------------
        // Specified constants
        //---------------------------------------------------------------------------------

        int i = 0;
        // The loop counter i stays in step with the T<i> aliases of buildFrom, because both walk
        // TBList in order.
        for (TriplesBlock atom : bgp.TBList) {
            TriplesBlock.Element subjComp = atom.getSubject();
            TriplesBlock.Element predComp = atom.getPredicate();
            TriplesBlock.Element objComp = atom.getObject();

            String subConst = "";
            String objConst = "";
            String predConst = "";

            //----------------------------------------------------------------------------
            // Constants in Subject part - Bad subject
            //----------------------------------------------------------------------------
            if (!subjComp.isVariable()) {
                // Can be constant URI or sys res variable
                Long tc = subjComp.getCanonicalID();

                // Example: a subject with canonical ID 42 in T1 gives T1.START_NODE_ID = 42. A
                // subject that does not exist gets the IN (SELECT NULL ... rownum < 1) test, whose
                // subquery returns no rows, so no row matches.
                if (tc != null)
                    subConst = tc.toString();

                // Dynamic ID for system variable -- not resolved in translation time
                if (subjComp.isBindVariable()) {
                    BindVar bv = new BindVar(subjComp.getName());
                    subConst = this.getBindVar(bv.bvName).getIdCol();
                }

                if (subjComp.exists()) {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + subjectCol
                                            + " = " + subConst, " AND\n", "");
                } else {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + subjectCol
                                            + BAD_CONST_QUERY, " AND\n", "");
                }
            }

            //----------------------------------------------------------------------------
            // Constants fixed in Predicate part - Bad predicate
            //----------------------------------------------------------------------------
            if (!predComp.isVariable() && predComp.getType() != 8) {
                // URIs or sys res variables
                Long tc = predComp.getCanonicalID();

                // Predicates of element type 8 get no constant condition. Bind variable predicates
                // compare against their bind variable's ID column.
                if (tc != null)
                    predConst = tc.toString();
                if (predComp.isBindVariable()) {
                    BindVar bv = new BindVar(predComp.getName());
                    predConst = this.getBindVar(bv.bvName).getIdCol();
                }

                if (predComp.exists()) {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + predicateCol
                                            + " = " + predConst, " AND\n", "");
                } else {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + predicateCol
                                            + BAD_CONST_QUERY, " AND\n", "");
                }
            }

            //----------------------------------------------------------------------------
            // Constants in object part - Bad object
            //----------------------------------------------------------------------------
            if (!objComp.isVariable()) {
                Long tc = objComp.getCanonicalID();

                if (tc != null)
                    objConst = tc.toString();
                // A system context function puts its name in place of the constant, so the object
                // column is compared with that SQL expression.
                if (objComp.isSysCtxFunction())
                    objConst = objComp.getName();
                if (objComp.isBindVariable()) {
                    BindVar bv = new BindVar(objComp.getName());
                    objConst = this.getBindVar(bv.bvName).getIdCol();
                }

                if (objComp.exists()) {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + effCanObjCol
                                            + " = " + objConst, " AND\n", "");
                } else {
                    QueryUtils.appendToList(whereClause,
                                            "T" + i + "." + effCanObjCol
                                            + BAD_CONST_QUERY, " AND\n", "");
                }
            }
            i++;
        }

        //---------------------------------------------------------------------------------
        // Node Merging
        //---------------------------------------------------------------------------------

        for (String v : allVars) {
            // Bind vars are single elements
            if (isBindVar(v))
                continue;

            // Join on canonical object column
            if (bgp.BGPelements.containsKey(v + ",2")) {
                // Keys of BGPelements are "<name>,<position>", with 0 for subject, 1 for predicate
                // and 2 for object, as built in extractVariables. An object shared by several
                // triples is tied to its first hinted table with n-1 equalities, such as
                // T0.CANON_END_NODE_ID = T3.CANON_END_NODE_ID.
                if (bgp.BGPelements.get(v + ",2").position.equalsIgnoreCase("Object")) {
                    if (bgp.BGPelements.get(v + ",2").in_degree > 1) {

                        List<String> tabs = extractIncomingEdges(v);
                        String firstTab = extractFirstIncomingEdge(v);

                        for (String otherTab : tabs) {
                            if (otherTab.equals(firstTab))
                                continue;

                            QueryUtils.appendToList(whereClause, firstTab + "." + effCanObjCol + " = "
                                        + otherTab + "." + effCanObjCol, " AND\n", "");
                        }
                    }
                }
            }

            // Join on subject column
            if (bgp.BGPelements.containsKey(v + ",0")) {
                // A subject shared by several triples is tied to its first hinted subject table
                // the same way, and transitivity covers the other pairs.
                if (bgp.BGPelements.get(v + ",0").position.equalsIgnoreCase("Subject")) {
                    if (bgp.BGPelements.get(v + ",0").out_degree > 1) {
                        List<String> tabs = extractOutgoingEdges(v);
                        String firstTab = extractFirstOutgoingEdge(v);

                        for (String otherTab : tabs) {
                            if (otherTab.equals(firstTab))
                                continue;

                            QueryUtils.appendToList(whereClause, firstTab + "."
                                                    + subjectCol + " = "
                                                    + otherTab + "."
                                                    + subjectCol, " AND\n", "");
                        }
                    }
                }
            }

            // Join on canonical object/subject column
            if (bgp.BGPelements.containsKey(v + ",2")
                && bgp.BGPelements.containsKey(v + ",0")) {
                // A variable that is the object of one triple and the subject of another needs
                // just one cross equality between the two first tables, because each group is
                // already joined internally.
                if (bgp.BGPelements.get(v + ",2").in_degree > 0
                    && bgp.BGPelements.get(v + ",0").out_degree > 0) {
                    String leftTab = extractFirstIncomingEdge(v);
                    String rightTab = extractFirstOutgoingEdge(v);

                    QueryUtils.appendToList(whereClause,
                                            leftTab + "." + effCanObjCol + " = "
                                            + rightTab + "." + subjectCol, " AND\n", "");
                }
            }
        }

        //---------------------------------------------------------------------------------
        // Predicate Links
        //---------------------------------------------------------------------------------

        for (String v : allVars) {
            if (isBindVar(v))
                continue;

            // Multi PM merging
            if (this.varset.get(v).equalsIgnoreCase("Predicate")) {
                // A predicate variable used in several triples gets one equality per extra table,
                // against its first hinted table.
                if (bgp.BGPelements.containsKey(v + ",1")) {
                    if (bgp.BGPelements.get(v + ",1").occurences > 1) {
                        List<String> tabs = extractAllTableAliases(v);
                        String firstTab = extractFirstTableAlias(v);

                        for (String otherTab : tabs) {
                            if (otherTab.equalsIgnoreCase(firstTab))
                                continue;

                            QueryUtils.appendToList(whereClause, firstTab + "."
                                                    + predicateCol + " = "
                                                    + otherTab + "."
                                                    + predicateCol, " AND\n", "");
                        }
                    }
                }
            }

            // Predicate/Subject merging
            if (bgp.BGPelements.containsKey(v + ",1")
                && bgp.BGPelements.containsKey(v + ",0")) {
                // These two sections run for every variable that occurs as predicate plus subject,
                // or predicate plus object, with no degree check. The key tests ensure the
                // first-table lookups find a table.
                String rightTab = extractFirstOutgoingEdge(v);
                String predTab = extractFirstTableAlias(v);

                QueryUtils.appendToList(whereClause,
                                        predTab + "." + predicateCol + " = "
                                        + rightTab + "." + subjectCol,
                                        " AND\n", "");
            }

            // Object/Predicate merging
            if (bgp.BGPelements.containsKey(v + ",1")
                && bgp.BGPelements.containsKey(v + ",2")) {
                String leftTab = extractFirstIncomingEdge(v);
                String predTab = extractFirstTableAlias(v);

                QueryUtils.appendToList(whereClause,
                                        predTab + "." + predicateCol + " = "
                                        + leftTab + "." + effCanObjCol,
                                        " AND\n", "");
            }
        }

        //---------------------------------------------------------------------------------
        // Graph name columns
        //---------------------------------------------------------------------------------

        if (graphQuery) {
            // When mainG is a single column taken from the first leading table, index 0 is skipped
            // so that table is not compared with itself. Example: leading order [T2, T0, T1] gives
            // T2.G_ID = T0.G_ID and T2.G_ID = T1.G_ID.
            int beg = 1;
            String gExpr = "";

            if ((ctx.contextFlags & 4) > 0 || wantGIDCoalesce()) {
                beg = 0;
            }

            for (int iti = beg; iti < bgp.TBList.size(); iti++) {
                // optLinkAliasList always holds one entry per triple after genOptGIDJoinList, so
                // indexing up to TBList.size stays in range.
                String ti = optLinkAliasList.get(iti);

                QueryUtils.appendToList(whereClause, mainG
                                        + " = " + buildGidNVL(ti + "." + gidCol, mainG), " AND\n", "");
            }

            // For graph atom type 0, the graph variable is joined to the pushed pattern by term or
            // by ID. If it also occurs in a triple, the first object, subject or predicate column,
            // tried in that order, is equated with mainG.
            if (activeGraph.type == 0) {
                if (aliasedVars.contains(fromTabC)) {
                    if (allLexVar.contains(fromTabC)) {
                        String tEqual = buildRDFTermForVar(fromTabC, varIDs);
                        String tLeft = PUSHED_BGP_ALIAS + "." + fromTabC + term_alias;

                        QueryUtils.appendToList(whereClause, tEqual + " = " + tLeft, " AND\n", "");
                    } else {
                        QueryUtils.appendToList(whereClause,
                                                buildGidNVL(PUSHED_BGP_ALIAS + "."
                                                            + fromTabC + vid_alias, mainG)
                                                + " = " + mainG, " AND\n", "");
                    }
                }

                // We choose column based on whether it appears in object,
                // subject or predicate.
                String gColVal = null;
                if (bgp.BGPelements.containsKey(fromTabC + ",2")) {
                    gExpr = extractFirstIncomingEdge(fromTabC);
                    gColVal = gExpr + "." + effCanObjCol;
                } else if (bgp.BGPelements.containsKey(fromTabC + ",0")) {
                    gExpr = extractFirstOutgoingEdge(fromTabC);
                    gColVal = gExpr + "." + subjectCol;
                } else if (bgp.BGPelements.containsKey(fromTabC + ",1")) {
                    gExpr = extractFirstTableAlias(fromTabC);
                    gColVal = gExpr + "." + predicateCol;
                }

                if (gColVal != null)
                    QueryUtils.appendToList(whereClause, buildGidNVL(gColVal, mainG)
                                            + " = " + mainG,
                                            " AND\n", "");
            }

            // Fixed graph: URI or bind variable
            if (activeGraph.type == 1
                || activeGraph.type == 9) {
                String fixedG = null;

                if (activeGraph.type == 1) {
                    fixedG = ctx.URImap.get(activeGraph.name);
                } else if (activeGraph.type == 9) {
                    fixedG = getBindVar(fromTabC).getIdCol();
                }

                if (fixedG != null)
                    QueryUtils.appendToList(whereClause, buildGidNVL(fixedG, mainG)
                                            + " = " + mainG, " AND\n", "");
                else {
                    // Unknown graph ID: condition that matches no rows
                    QueryUtils.appendToList(whereClause, "T0." + gidCol + BAD_CONST_QUERY,
                                            " AND\n",
                                            "");
                }
            }

        }

        //---------------------------------------------------------------------------------
        // Context columns
        //---------------------------------------------------------------------------------

        if ((ctx.contextFlags & 1) > 0 && bgp.TBList.size() > 1) {
            for (int yy = 1; yy < bgp.TBList.size(); yy++) {
                QueryUtils.appendToList(whereClause, "T0.CTXT2 = T" +
                                        yy + ".CTXT2 ", " AND\n", "");
            }
        } else if ((ctx.contextFlags & 2) > 0 && bgp.TBList.size() > 1) {
            // Under flag 2, each triple's context, where not NULL, must equal the first non-null
            // context. Example with two triples: COALESCE(T0.CTXT2,T1.CTXT2,'RDFCTX$NULLCTX') =
            // NVL(T1.CTXT2, the same COALESCE).
            StringBuffer compLine = new StringBuffer(" COALESCE(");
            for (int t = 0; t < bgp.TBList.size(); t++) {
                compLine.append("T" + t + ".CTXT2,");
            }
            compLine.append("'RDFCTX$NULLCTX')");

            for (int t = 1; t < bgp.TBList.size(); t++) {
                QueryUtils.appendToList(whereClause, compLine.toString() + " = "
                                        + "NVL(T" + t
                                        + ".CTXT2, " + compLine.toString() + ") ",
                                        " AND\n", "");
            }
        }

        //---------------------------------------------------------------------------------
        // Epilogue
        //---------------------------------------------------------------------------------

        if (whereClause.length() == 0) {
            whereClause.append("(1=1)");
        }

        return "WHERE " + whereClause.toString();
    }

    /**
     * setCurrSQL must come before toSQL for each filter, since it hands over the query text and
     * variable sets the filter's SQL may depend on. Each filter is rendered with varTabs and
     * varIDs and prefixed by AND.
     */
    private String applyFilters(String currSQL,
                                Set<String> aliasedVars, Set<String> projectedVars,
                                Set<String> allLexVars, Set<String> allVars) throws RDFException {
        StringBuffer filterS = new StringBuffer("");

        for (Filter f : this.filters) {
            f.setCurrSQL(currSQL, aliasedVars, projectedVars, allLexVars, allVars);
            QueryUtils.appendToList(filterS, f.toSQL(varTabs, varIDs,
                                                     ctx.funcTypeMap, ctx.funcHandMap),
                                    " AND\n", "dummy");
        }

        return filterS.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // VM Bookkeeping Methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    private void popVarsToJoin() {
        // Select vars
        variablesToBeJoined = new HashSet<String>();
        // Join variables are those both projected and present in this pattern, plus each filter's
        // join variables. All bind variables and the filters' bind variable objects go to FROM
        // through bindVarsToJoin.
        variablesToBeJoined.addAll(
                                   QueryUtils.getCommonVars(this.getProjectVars(),
                                                            this.getBGPVars()));

        bindVarsToJoin = new HashSet<BindVar>();
        bindVarsToJoin.addAll(bindVars);

        // Filter join vars and bindvars
        for (Filter f : filters) {
            variablesToBeJoined.addAll(f.getfJoinVars());
            bindVarsToJoin.addAll(f.getBindVarObjs());
        }
    }

    // Called after each added triples block to refresh the variables of the BGP
    private void populateFromTBs() {
        // A fresh map is built so that positions always come from the current triple order.
        varset = new HashMap<String, String>();

        extractVariables();
    }

    /**
     * The first triple and position in which a name appears wins. If ?x is the object of T0 and
     * the subject of T1, varset keeps the position found under key "x,2". Bind variables are also
     * added to bindVars as they are met.
     */
    private void extractVariables() {
        int i = 0;

        for (TriplesBlock curTB : bgp.TBList) {
            TriplesBlock.Element comps[] = {
                curTB.getSubject(), curTB.getPredicate(), curTB.getObject()
            };

            int t = 0;
            for (TriplesBlock.Element c : comps) {
                String cname = c.getName();

                if (c.isVariable() && !varset.containsKey(cname))
                    varset.put(cname, bgp.BGPelements.get(cname + ","
                                                          + t).position);
                else if (c.isBindVariable()) {
                    BindVar bv = new BindVar(cname);
                    bindVars.add(bv);
                    if (!varset.containsKey(bv.bvName))
                        varset.put(bv.bvName,
                                   bgp.BGPelements.get(bv.bvName + "," + t).position);
                }
                t++;
            }
            i++;
        }
    }

    /**
     * Plain variables get value alias V<uniqueId>, looked up with the position code 0, 1 or 2; a
     * uniqueId of 3 gives V3. Bind variables use their term column. Aliases of join variables are
     * also given to the hint generator.
     */
    private void extractVarAliases() {
        varAliases = new HashMap<String, String>();

        for (Map.Entry<String, String> ent : this.varset.entrySet()) {
            String vname = ent.getKey();
            String position = ent.getValue();
            String alias = "";
            String posInt = "";

            if (isBindVar(vname)) {
                BindVar bv = getBindVar(vname);
                alias = bv.getTermCol();
                varAliases.put(vname, alias);
            } else {
                if (position.equalsIgnoreCase("Subject")) {
                    posInt = "0";
                } else if (position.equalsIgnoreCase("Predicate")) {
                    posInt = "1";
                } else {
                    posInt = "2";
                }

                alias = "V"
                    + bgp.BGPelements.get(vname + "," + posInt).uniqueId;
                varAliases.put(vname, alias);
            }

            if (hintG != null) {
                if (variablesToBeJoined.contains(vname.toUpperCase()))
                    hintG.addVarAlias(vname, alias);
            }

        }

        // A graph variable that no triple mentions still needs a value table alias: VG, or the
        // bind variable's term column when it is a bind variable.
        if (graphVar != null) {
            if (!varAliases.containsKey(graphVar)) {
                // Keep around table name
                String tabName = "VG";
                if (isBindVar(graphVar)) {
                    BindVar bGraph = getBindVar(graphVar);
                    tabName = bGraph.getTermCol();
                }
                varAliases.put(graphVar, tabName);

                if (hintG != null) {
                    if (variablesToBeJoined.contains(graphVar))
                        hintG.addVarAlias(graphVar, tabName);
                }
            }
        }
    }

    /**
     * An empty aliased set is passed, so variables found only in the pushed pattern map to an
     * empty string. varBGPIDs below is filled the same way.
     */
    private void extractVarIDs() {
        varIDs = new HashMap<String, String>();

        for (String v : getBGPVars()) {
            varIDs.put(v, getLocalVIDCol(v, new HashSet<String>()));
        }
    }

    private void extractVarTabs() {
        varTabs = new HashMap<String, String>();

        for (String v : getBGPVars()) {
            varTabs.put(v, getLocalVTab(v, new HashSet<String>()));
        }
    }

    private void extractVarBGPIDs() {
        varBGPIDs = new HashMap<String, String>();

        for (String v : getBGPVars()) {
            varBGPIDs.put(v, getLocalVIDCol(v, new HashSet<String>()));
        }
    }

    /**
     * Lists the T<i> aliases of every triple whose object is this variable, compared ignoring
     * case, in triple order. Example: ?o as object of the first and fourth triples gives [T0, T3].
     */
    private List<String> extractIncomingEdges(String variable) {
        List<String> retval = new ArrayList<String>();

        int i = 0;
        for (TriplesBlock atom : bgp.TBList) {
            TriplesBlock.Element obj = atom.getObject();

            if (obj.isVariable()) {
                String objName = obj.getName();
                if (objName.equalsIgnoreCase(variable)) {
                    retval.add("T" + i);
                }
            }
            i++;
        }

        return retval;
    }

    /**
     * The list must not be empty, since get(0) is read before any check. Callers first confirm the
     * variable occurs as an object. With hint positions, the candidate with the smallest position
     * wins: [T1, T3] with {T3:0, T1:2} gives T3.
     */
    private String
        extractFirstIncomingEdge(String variable) {
        List<String> retval = this.extractIncomingEdges(variable);
        String best = retval.get(0);
        int bestPos = -1;

        if (!hint0leadPosMap.isEmpty()) {
            // Pick the table that comes first in the hinted order
            for (String candT : retval) {
                Integer tPos = hint0leadPosMap.get(candT.toUpperCase());

                if (tPos != null) {
                    if (bestPos < 0) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                    else if (tPos.intValue() < bestPos) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                }
            }
        }
        return best;
    }


    /**
     * Same as the incoming-edge scan, but matches the subject position.
     */
    private List<String> extractOutgoingEdges(String variable) {
        List<String> retval = new ArrayList<String>();

        int i = 0;
        for (TriplesBlock atom : bgp.TBList) {
            TriplesBlock.Element subj = atom.getSubject();
            if (subj.isVariable()) {
                String subjName = subj.getName();
                if (subjName.equalsIgnoreCase(variable)) {
                    retval.add("T" + i);
                }
            }
            i++;
        }

        return retval;
    }

    /**
     * Same selection rule as extractFirstIncomingEdge, applied to subject tables. The variable
     * must occur as a subject at least once.
     */
    private String extractFirstOutgoingEdge(String variable) {
        List<String> retval = this.extractOutgoingEdges(variable);
        String best = retval.get(0);
        int bestPos = -1;

        if (!hint0leadPosMap.isEmpty()) {
            for (String candT : retval) {
                Integer tPos = hint0leadPosMap.get(candT.toUpperCase());
                if (tPos != null) {
                    if (bestPos < 0) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                    else if (tPos.intValue() < bestPos) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Same selection rule over tables where the variable is the predicate. Without hint positions,
     * the first such triple is chosen.
     */
    private String extractFirstTableAlias(String variable) {
        List<String> pmList = extractAllTableAliases(variable);
        String best = pmList.get(0);
        int bestPos = -1;

        if (!hint0leadPosMap.isEmpty()) {
            for (String candT : pmList) {
                Integer tPos = hint0leadPosMap.get(candT.toUpperCase());
                if (tPos != null) {
                    if (bestPos < 0) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                    else if (tPos.intValue() < bestPos) {
                        best = candT;
                        bestPos = tPos.intValue();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Lists the triples whose predicate is this variable. Example: ?p as the predicate of the
     * second triple only gives [T1].
     */
    private List<String> extractAllTableAliases(String variable) {
        List<String> pmList = new ArrayList<String>();

        int i = 0;
        for (TriplesBlock atom : bgp.TBList) {
            TriplesBlock.Element pred = atom.getPredicate();
            if (pred.isVariable()) {
                String predName = pred.getName();
                if (predName.equalsIgnoreCase(variable)) {
                    pmList.add("T" + i);
                }
            }
            i++;
        }

        return pmList;
    }

    // Utility: Get Id Number
    @Override
    public int getId() {
        // Returns the identifier given at construction, which also names the BGP$<id> column.
        return id;
    }

    // Description Methods
    @Override
    public String toString(String indent) {
        // activeGraph is dereferenced for graph queries, so it must be set before this is called
        // in that case.
        String retval = "";

        if (isGraphQuery())
            retval += indent + "BGP [" + id + "] GRAPH: [" + activeGraph.name + "]\n";

        retval += bgp.toString(indent);

        retval += "\n";
        retval += indent + "User Hint [" + userHint + "]\n";
        retval += indent + "Required Lex Vars: [";

        for (String r : getRequiredLexVars())
            retval += r + " ";

        retval += "]\n";

        retval += indent + "Lex Vars: [";

        for (String r : getAllLexVars())
            retval += r + " ";

        retval += "]\n";

        return retval;
    }

    // BindVar utils
    private boolean isBindVar(String vname) {
        // Linear search by exact, case-sensitive match on bvName over all bind variables collected
        // so far.
        for (BindVar bv : this.bindVars) {
            if (bv.bvName.equals(vname))
                return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown name. Callers that dereference the result depend on the name
     * having been registered from a triple, the graph atom or a filter.
     */
    private BindVar getBindVar(String rvn) {
        for (BindVar bv : this.bindVars) {
            if (bv.bvName.equals(rvn)) {
                return bv;
            }
        }
        return null;
    }

    // Push-down PP (start,end) nodes if any. Must be called after filters added
    private void optimizePPStartEndNodes() throws RDFException {
        // Filters record conditions on path endpoints into smap, keyed by the element's string
        // form. Each property-path triple then receives its start or end node set. varAliases and
        // varIDs must already be built, as toSQL arranges.
        Map smap = new HashMap();

        // Generate sub-map from filters
        for (Filter f : filters)
            f.updateSubMap(smap, varAliases, varIDs);

        for (TriplesBlock curTP : bgp.TBList) {
            if (!curTP.hasPropertyPath())
                continue;

            String canonSubName = curTP.getSubject().toString();
            // Look for subject sub-condition
            if (smap.containsKey(canonSubName))
                curTP.getPath().setStartNodes((Set) smap.get(canonSubName));

            String canonObjNam = curTP.getObject().toString();
            if (smap.containsKey(canonObjNam))
                curTP.getPath().setEndNodes((Set) smap.get(canonObjNam));
        }
    }

    /**
     * This implementation has no components of that kind to report, so it returns a new empty
     * SPMComponents on each call.
     */
    @Override
    public SPMComponents extractSPMComponents() {
        return new SPMComponents();
    }

}
