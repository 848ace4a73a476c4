/*
 * Turns a USE_RDF_STATS or ALL_USE_RDF_STATS hint into SQL hints for a basic graph pattern, based
 * on a statistics-driven join plan. parseToken first works out how many tables the hint should
 * name (processArgs). It then reads the LOG and HASH_LARGE flags, asks the shared optimizer for a
 * plan, and walks the plan tree with visitors. Each visitor goes depth first, left branch before
 * right, collecting triples from the leaves. toTripleAliases maps the collected triples to
 * "t<index>" aliases of the normalized pattern. The result is a LEADING hint and, optionally, a
 * USE_HASH hint for a first-visited triple whose estimated match count reaches a threshold.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class SimpleStatsHintProvider extends HintProvider {
    public static final String ALL_USE_STATS_HINT = "ALL_USE_RDF_STATS";
    public static final String USE_STATS_HINT = "USE_RDF_STATS";

    private static final String FIRST_ONLY_HINT = "FIRST_ONLY";
    private static final String AUTOMATIC_HINT = "AUTO";
    private static final String FULL_HINT = "*";

    /**
     * Each hint name is registered twice: as a bare token and as a token carrying child arguments.
     * TOKENS maps the bare form to DEFAULT and the argument form to ARGS.
     */
    private static final HintToken RDF_STATS_TOKEN = HintToken
            .createNoArgToken(USE_STATS_HINT);
    private static final HintToken RDF_STATS_ARG_TOKEN = HintToken
            .createToken(USE_STATS_HINT);

    private static final HintToken ALL_STATS_TOKEN = HintToken
            .createNoArgToken(ALL_USE_STATS_HINT);
    private static final HintToken ALL_STATS_ARG_TOKEN = HintToken
            .createToken(ALL_USE_STATS_HINT);

    /**
     * compilePattern anchors the whole value, allows surrounding whitespace and ignores case, so "
     * first_only " matches here.
     */
    private static final Pattern FIRST_ONLY_PATTERN = compilePattern(FIRST_ONLY_HINT);
    private static final Pattern AUTOMATIC_PATTERN = compilePattern(AUTOMATIC_HINT);
    /**
     * The star must be quoted because it is a regex metacharacter; unquoted, "^\s*(*)\s*$" would
     * not compile and class initialization would fail.
     */
    private static final Pattern FULL_PATTERN = compilePattern(Pattern
            .quote(FULL_HINT));
    /**
     * Digits only, with no sign, so "-3" matches none of the argument patterns and processArgs
     * moves on to the next argument.
     */
    private static final Pattern EXACT_PATTERN = compilePattern("[0-9]+");

    private static final String LOG_HINT = "LOG";
    private static final String HASH_LARGE_HINT = "HASH_LARGE";
    /**
     * Used when HASH_LARGE is given without a valid single numeric argument.
     */
    private static final long HASH_LARGE_THRESHOLD = 100000;

    /**
     * Argument names that processArgs skips over rather than treating as a table-count setting.
     */
    private static final String[] OPTIONAL_HINTS = { LOG_HINT };
    private static final Pattern OPTIONALS_PATTERN;
    private static final String LEADING_HINT = "LEADING";

    static {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < OPTIONAL_HINTS.length; i++) {
            String hint = OPTIONAL_HINTS[i];
            b.append(Pattern.quote(hint));
            // The separator goes only between entries so the alternation never ends in an empty
            // branch that would match blank values; with the single entry LOG, the pattern is just
            // the quoted LOG.
            if (i != OPTIONAL_HINTS.length - 1)
                b.append("|");
        }
        OPTIONALS_PATTERN = compilePattern(b.toString());
    }

    private static final Map<HintToken, Enum> TOKENS;

    private static enum Type {
        DEFAULT, ARGS;
    }

    private static Pattern compilePattern(String token) {
        return Pattern.compile(String.format("^\\s*(%s)\\s*$", token),
                Pattern.CASE_INSENSITIVE);
    }

    static {
        Map<HintToken, Enum> tkns = new HashMap<HintToken, Enum>();
        tkns.put(RDF_STATS_TOKEN, Type.DEFAULT);
        tkns.put(RDF_STATS_ARG_TOKEN, Type.ARGS);
        tkns.put(ALL_STATS_TOKEN, Type.DEFAULT);
        tkns.put(ALL_STATS_ARG_TOKEN, Type.ARGS);
        TOKENS = Collections.unmodifiableMap(tkns);
    }

    /**
     * Eagerly created singleton; the constructor is private, so every caller shares one estimator
     * and optimizer.
     */
    private final static SimpleStatsHintProvider instance = new SimpleStatsHintProvider();

    /**
     * The filter estimator wraps the shared simple selectivity estimator, and the optimizer ranks
     * triples with it.
     */
    private final SelectivityEstimator estimator = new SimpleFilterEstimator(
            SimpleSelectivityEstimator.getInstance());
    private final SelectivityOptimizer optimizer = new SimpleSelectivityOptimizer(
            estimator);

    private SimpleStatsHintProvider() {
    }

    public static SimpleStatsHintProvider getInstance() {
        return instance;
    }

    @Override
    protected Map<HintToken, Enum> getParsableTokens() {
        return TOKENS;
    }

    @Override
    protected void parseToken(HintContext ctx, HintToken token, Enum tok)
            throws ParseException {
        SPARQLBGP bgp = ctx.getSPARQLBGP();
        SQLGenContext gCtx = ctx.getSQLGenContext();
        HintBuilder builder = ctx.getHintBuilder();

        // mapping is needed (from String to enum)
        Type type = Type.valueOf(tok.name());
        final int tableCnt;
        try {
            // ARGS passes the token's children, while DEFAULT passes an empty list, so processArgs
            // returns 0 (automatic sizing). processArgs throws on a non-positive count after
            // printing its own error; that is caught here and the token produces no hint.
            switch (type) {
            case ARGS: {
                tableCnt = processArgs(token.getChildren(), bgp);
                break;
            }
            case DEFAULT:
            default: {
                tableCnt = processArgs(new LinkedList<HintToken>(), bgp);
            }
            }
        } catch (Exception e) {
            // all error messages should be printed from the argument processor
            return;
        }

        // With no triples there is nothing to order, and the SQLHintVisitor constructor would
        // reject any table count; returning here also leaves the session log flag unchanged.
        if (bgp.getTriplesBlocks().isEmpty())
            return;

        // The session log flag is overwritten for every token that gets this far, so a token
        // without LOG turns logging back off.
        final boolean log = loggingEnabled(token.getChildren());

        // update log status
        HintEngine.getSessionContext().setLogStats(log);

        final boolean hLarge = hashLargeResultsEnabled(token.getChildren());

        long tic = 0;
        // Both known types share one body; the default branch only reports a token type other than
        // these two.
        switch (Type.valueOf(tok.name())) {
        case ARGS:
        case DEFAULT:
            // Only SQLException is caught here; the IllegalArgumentException thrown by the hint
            // generators on a triple-count mismatch passes to the caller.
            try {
                // this is the likely case
                if (log)
                    tic = System.currentTimeMillis();
                // generate BGP optimized plan
                SelectivityOptimizer.Plan plan = optimizer.optimize(gCtx, bgp);
                if (log)
                    logDuration("Optimized BGP", tic);
                // A null plan means no hints at all, including no USE_HASH hint.
                if (plan == null)
                    return;
                if (log)
                    tic = System.currentTimeMillis();

                // convert plan to a hint; passing in token args to specify
                // table count
                Hint.SQLHint hint = generateLeadingHint(bgp, gCtx, plan,
                        tableCnt);
                if (log)
                    logDuration("Generated LEADING hint", tic);

                if (log) {
                    System.out.printf(
                            "[%5s] %7s: %s\n",
                            "stats",
                            "debug",
                            (hint == null ? "no LEADING hint generated"
                                    : "hint generated: " + hint));
                }

                // add the hint
                if (hint != null)
                    builder.addSQLHint(hint);

                // add a hint for large results
                if (hLarge) {
                    // The threshold is read only when HASH_LARGE is present, so its argument
                    // parsing and error messages happen only then.
                    long thresh = getHashLargeThreshold(token.getChildren());
                    if (log)
                        tic = System.currentTimeMillis();

                    Hint.SQLHint h = generateUseHashHint(bgp, gCtx, plan,
                            thresh);
                    if (log)
                        logDuration("Generated USE_HASH hint", tic);

                    if (log) {
                        System.out.printf(
                                "[%5s] %7s: %s\n",
                                "stats",
                                "debug",
                                (h == null ? "no USE_HASH hint generated"
                                        : "hint generated: " + h));
                    }

                    // add the hint
                    if (h != null)
                        builder.addSQLHint(h);
                }
            } catch (SQLException sqle) {
                // The failure becomes a warning and the remaining hints for this token are not
                // generated; a LEADING hint already added to the builder stays.
                System.err.printf("[%5s] %7s: %s\n",
                        "stats",
                        "warning", String.format(
                                "unable to generate hint based on statistics: %s",
                                sqle.getMessage()));
            }
            break;
        default:
            System.err.printf("[%5s] %7s: %s\n",
                    "stats",
                    "warning", String.format(
                            "unrecognized hint token type '%s' found for token "
                                    + "'%s'. Skipping hint.", tok,
                            token.getValue()));
        }
    }

    /**
     * Matches the whole value ignoring case, without trimming whitespace, so it differs from the
     * anchored regex patterns.
     */
    private boolean hintEnabled(List<HintToken> args, String hint) {
        for (HintToken tkn : args) {
            if (tkn.getValue().equalsIgnoreCase(hint))
                return true;
        }
        return false;
    }

    private boolean loggingEnabled(List<HintToken> args) {
        return hintEnabled(args, LOG_HINT);
    }

    private boolean hashLargeResultsEnabled(List<HintToken> args) {
        return hintEnabled(args, HASH_LARGE_HINT);
    }

    /**
     * Only the first HASH_LARGE argument counts, and its single child is parsed as a long. For
     * example, HASH_LARGE(5000) gives 5000, and HASH_LARGE(abc) prints an error and gives 100000.
     * With no children it silently falls back to the default; with several it prints an error and
     * falls back.
     */
    private long getHashLargeThreshold(List<HintToken> args) {
        // expect only one hint
        for (HintToken t : args) {
            if (t.getValue().equalsIgnoreCase(HASH_LARGE_HINT)) {
                if (t.getChildren().size() == 1) {
                    HintToken idx = t.getChildren().get(0);
                    long ret;
                    try {
                        ret = Long.parseLong(idx.getValue());
                    } catch (NumberFormatException e) {
                        // default
                        System.err
                                .printf("[%5s] %7s: %s\n",
                                        "stats",
                                        "error",
                                        String.format(
                                                "invalid value found for %s, using default instead",
                                                HASH_LARGE_HINT));
                        ret = HASH_LARGE_THRESHOLD;
                    }
                    return ret;
                } else if (t.getChildren().size() > 1) {
                    // default
                    System.err
                            .printf("[%5s] %7s: %s\n",
                                    "stats",
                                    "error",
                                    String.format(
                                            "invalid number of arguments passed to %s, using default instead",
                                            HASH_LARGE_HINT));
                }

                // Stops at the first HASH_LARGE argument, so any later ones are ignored.
                break;
            }
        }

        return HASH_LARGE_THRESHOLD;
    }

    /**
     * Positional format indexes put elapsed seconds before the description: a tic 1500 ms ago
     * prints "  1.50 s | Optimized BGP".
     */
    private static void logDuration(String description, long tic) {
        System.out.printf("[%5s] %7s: %s\n",
                "stats",
                "debug", String.format(
                        "%2$6.2f s | %1$s", description,
                        (System.currentTimeMillis() - tic) / 1000.0));
    }

    /**
     * A table count of 0 means automatic and is replaced by estimateTableCount.
     */
    private Hint.SQLHint generateLeadingHint(SPARQLBGP query,
            SQLGenContext context, SelectivityOptimizer.Plan plan,
            int ntableCountFromArg) {
        int numberOfTables = ntableCountFromArg;
        if (ntableCountFromArg == 0)
            numberOfTables = estimateTableCount(query, plan);

        // A plan over n triples has n-1 joins, so four triples need exactly three joins; otherwise
        // the plan leaves cannot correspond to the query's triples.
        if (query.getTriplesBlocks().size() != (plan.getNumJoins() + 1)) {
            throw new IllegalArgumentException(
                    "original and optimized BGPs must have same number of triples, found "
                            + (plan.getNumJoins() + 1) + ", expected "
                            + query.getTriplesBlocks().size());
        }

        // The constructor rejects counts outside 1 to the number of triples.
        SQLHintVisitor visitor = new SQLHintVisitor(query, context,
                numberOfTables);

        // DFS walk through the execution plan tree
        SelectivityOptimizer.Op node = plan.getExecutionRoot();
        // Leaves are visited left before right, so the LEADING order is the plan's execution
        // order.
        node.accept(visitor);

        return visitor.getHint();
    }

    /**
     * Same triple-count check as for LEADING, but selection is by estimated match count, not by
     * position alone.
     */
    private Hint.SQLHint generateUseHashHint(SPARQLBGP query,
            SQLGenContext context, SelectivityOptimizer.Plan plan,
            long hashSizeThreshold) {
        if (query.getTriplesBlocks().size() != (plan.getNumJoins() + 1)) {
            throw new IllegalArgumentException(
                    "original and optimized BGPs must have same number of triples, found "
                            + (plan.getNumJoins() + 1) + ", expected "
                            + query.getTriplesBlocks().size());
        }

        HashLargeResultsVisitor visitor = new HashLargeResultsVisitor(query,
                context, hashSizeThreshold);

        // DFS walk through the execution plan tree
        SelectivityOptimizer.Op node = plan.getExecutionRoot();
        node.accept(visitor);

        return visitor.getHint();
    }

    /**
     * Collects every variable used in any filter, then counts plan leaves in visit order up to and
     * including the first triple that mentions one. For example, leaves A, B, C with a filtered
     * variable in B give 2. If no triple mentions a filtered variable, all leaves are counted.
     */
    private static int estimateTableCount(SPARQLBGP query,
            SelectivityOptimizer.Plan plan) {
        List<Filter> filters = query.getFilters();
        Set<String> filteredVars = new HashSet<String>();
        for (Filter filter : filters) {
            filteredVars.addAll(filter.getVars());
        }

        TableCountVisitor visitor = new TableCountVisitor(filteredVars);
        plan.getExecutionRoot().accept(visitor);

        return visitor.getTableCount();
    }

    /**
     * Determine the number of table aliases to use for the hint.
     * 
     * @param tokens
     *            hint arguments
     * @param query
     *            original query
     * @return number of table aliases to be output, or 0 if default optimizer
     *         algorithm to process triples
     */
    private static int processArgs(List<HintToken> tokens, SPARQLBGP query) {
        Matcher matcher;
        for (HintToken tk : tokens) {
            String value = tk.getValue();

            // skip optional hints
            matcher = OPTIONALS_PATTERN.matcher(value);
            if (matcher.matches())
                continue;

            matcher = FIRST_ONLY_PATTERN.matcher(value);
            if (matcher.matches())
                return 1;

            matcher = AUTOMATIC_PATTERN.matcher(value);
            if (matcher.matches())
                return 0;

            matcher = FULL_PATTERN.matcher(value);
            if (matcher.matches())
                return query.getTriplesBlocks().size();

            matcher = EXACT_PATTERN.matcher(value);
            if (matcher.matches()) {
                String strCnt = matcher.group(1);
                int tableCnt = 0;
                // A digit string beyond int range, such as "99999999999", fails to parse and is
                // turned into -1 so it takes the error path below.
                try {
                    tableCnt = Integer.parseInt(strCnt);
                } catch (NumberFormatException e) {
                    // just catch it and raise
                    // IllegalArgumentException
                    tableCnt = -1;
                }

                if (tableCnt <= 0) {
                    System.err
                            .printf("[%5s] %7s: %s\n",
                                    "stats",
                                    "error",
                                    "Invalid table count, "
                                            + strCnt
                                            + ", for "
                                            + USE_STATS_HINT
                                            + ".  Table count must be a positive integer.");
                    throw new IllegalArgumentException(USE_STATS_HINT
                            + " argument '" + strCnt
                            + "' is out of range.  Must be positive.");
                } else if (tableCnt > query.getTriplesBlocks().size()) {
                    tableCnt = query.getTriplesBlocks().size();
                }

                return tableCnt;
            }
        }

        // No recognized argument, including an empty list, means automatic sizing.
        return 0;
    }

    /**
     * The original triples are normalized through BasicGraphPattern, and a triple's position in
     * that normalized list becomes its alias "t<position>". Plan triples are matched against this
     * list with equals.
     */
    private static List<Hint.SQLHint.Arg> toTripleAliases(SPARQLBGP original,
            SQLGenContext context, List<TriplesBlock> table) {
        // convert down to table aliases
        // do this by converting original query to normalized, search through
        // normalized query for matching
        BasicGraphPattern nBGP = new BasicGraphPattern();
        nBGP.addAll(original.getTriplesBlocks(), context);
        List<TriplesBlock> ntriples = nBGP.getTriplesList();

        // Positions already used are skipped so repeated identical triples get distinct aliases.
        // For example, normalized [X, Y, X] and table [X, X] give t0 then t2.
        List<Integer> foundIdx = new LinkedList<Integer>();
        List<Hint.SQLHint.Arg> aliases = new LinkedList<Hint.SQLHint.Arg>();

        triples: for (TriplesBlock btb : table) {
            int idx = 0;
            for (TriplesBlock ntb : ntriples) {
                if (!foundIdx.contains(idx) && ntb.equals(btb)) {
                    // have a match that has not been found yet
                    foundIdx.add(idx);
                    aliases.add(Hint.SQLHint.Arg.createStaticArgument(String
                            .format("t%d", idx)));

                    continue triples;
                }

                idx++;
            }

            // could not find table
            System.err.printf("[%5s] %7s: %s\n",
                    "stats",
                    "error",
                    "unable to find alias for triple: " + btb);

            System.err
                    .printf("[%5s] %7s: %s\n",
                            "stats",
                            "error",
                            "skipping remaining table aliases to avoid bad hint");

            // At the first triple with no alias the loop stops, so the result keeps only the
            // aliases found before it and may be empty.
            break triples;
        }

        return aliases;
    }

    /**
     * Collects leaf triples in visit order until tableCount slots are used up; these become the
     * LEADING hint arguments.
     */
    private static class SQLHintVisitor implements SelectivityOptimizer.OpVisitor {
        private static final String LEADING = "LEADING";

        private SPARQLBGP original;
        private SQLGenContext context;

        private Map<String, List<TriplesBlock>> hints;
        private Set<Integer> visited;
        private int tableCount;

        public SQLHintVisitor(SPARQLBGP original, SQLGenContext context,
                int tableCount) {
            this.tableCount = tableCount;
            this.hints = new HashMap<String, List<TriplesBlock>>();
            this.visited = new HashSet<Integer>();
            this.original = original;
            this.context = context;

            // Fields are set before the check, but an out-of-range count throws before the visitor
            // can be used.
            if (tableCount <= 0
                    || tableCount > this.original.getTriplesBlocks().size()) {
                throw new IllegalArgumentException("table count, " + tableCount
                        + ", is out of range");
            }

            hints.put(LEADING, new LinkedList<TriplesBlock>());
        }

        public Hint.SQLHint getHint() {
            List<Hint.SQLHint.Arg> aliases = toTripleAliases(original, context,
                    hints.get(LEADING));

            // Null when no alias was resolved, so the caller adds no hint.
            return aliases.isEmpty() ? null : Hint.SQLHint.createMultiArgHint(
                    LEADING, aliases);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data data) {
            // tableCount counts down the remaining slots, so leaves after the limit are ignored.
            if (tableCount == 0)
                return;

            hints.get(LEADING).add(data.getTriple());
            tableCount--;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access access) {
            SelectivityOptimizer.Op data = access.getData();
            data.accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();

            left.accept(this);
            right.accept(this);
        }
    }

    /**
     * Computes the automatic LEADING length; after the first triple touching a filtered variable,
     * later leaves are ignored.
     */
    private static class TableCountVisitor implements SelectivityOptimizer.OpVisitor {
        private int tableCount;
        private boolean limitReached;
        private Set<String> filterVars;

        public TableCountVisitor(Set<String> filterVars) {
            this.filterVars = filterVars;
            this.tableCount = 0;
            this.limitReached = false;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data data) {
            if (limitReached)
                return;

            TriplesBlock tb = data.getTriple();
            TriplesBlock.Element[] entries = { tb.getSubject(),
                    tb.getPredicate(), tb.getObject() };

            // Counted before the variable check, so the triple that hits a filtered variable is
            // itself included.
            tableCount++;
            for (TriplesBlock.Element element : entries) {
                if (element.isVariable()
                        && filterVars.contains(element.getName())) {
                    limitReached = true;
                    return;
                }
            }
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access access) {
            SelectivityOptimizer.Op data = access.getData();
            data.accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();

            left.accept(this);
            right.accept(this);
        }

        public int getTableCount() {
            return this.tableCount;
        }
    }

    /**
     * MAX_TABLES is 1, so only the first leaf in visit order is considered. It is kept only if its
     * estimated match count reaches the threshold. With threshold 100000, a first leaf of 250000
     * yields USE_HASH(t<i>). A first leaf of 10 yields nothing, even if a later leaf has millions.
     */
    public static class HashLargeResultsVisitor implements SelectivityOptimizer.OpVisitor {
        private static final String USE_HASH = "USE_HASH";
        private static final int MAX_TABLES = 1;

        private final long threshold;

        private final List<TriplesBlock> largeResultTriples;
        private final SPARQLBGP original;
        private final SQLGenContext context;

        private int seenCount;

        public HashLargeResultsVisitor(SPARQLBGP original,
                SQLGenContext context, long threshold) {
            this.threshold = threshold;
            this.original = original;
            this.context = context;

            seenCount = 0;
            largeResultTriples = new LinkedList<TriplesBlock>();
        }

        public Hint.SQLHint getHint() {
            List<Hint.SQLHint.Arg> aliases = toTripleAliases(original, context,
                    largeResultTriples);

            return aliases.isEmpty() ? null : Hint.SQLHint.createMultiArgHint(
                    USE_HASH, aliases);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Data data) {
            if (seenCount < MAX_TABLES
                    && data.getNumMatching() >= threshold) {
                largeResultTriples.add(data.getTriple());
            }

            // Incremented for every leaf, qualifying or not, so once the first leaf is seen no
            // later leaf can be added.
            seenCount++;
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Access access) {
            SelectivityOptimizer.Op data = access.getData();
            data.accept(this);
        }

        @Override
        public void visit(SelectivityOptimizer.Op.Join join) {
            SelectivityOptimizer.Op left = join.getLeft();
            SelectivityOptimizer.Op right = join.getRight();

            left.accept(this);
            right.accept(this);
        }
    }
}
