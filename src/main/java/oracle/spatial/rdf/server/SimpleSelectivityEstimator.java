/*
 * Estimates, for each triple pattern of a basic graph pattern, the fraction of triples in the
 * given models that it matches, and the row count this implies. getTripleStats first reads
 * model-wide totals. It then gathers the predicate and term IDs of all triples and looks up their
 * statistics in one call each through getPredStats and getTermStats. Finally it computes each
 * triple's selectivity in getSelectivity, choosing a formula by the triple's binding shape and
 * falling back to fixed constants where statistics are missing. One shared instance is handed out
 * by getInstance, and debug lines go to standard output when the session enables stats logging.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.RDFModelStatistics.PredStats;
import oracle.spatial.rdf.server.RDFModelStatistics.TermStats;

public class SimpleSelectivityEstimator implements SelectivityEstimator
{
    /**
     * Fixed fallback selectivities run from 10^-12 up to 10^-1. Each one divides ONE by a power of
     * ten, so the unbounded BigDecimal.divide ends exactly and cannot throw for a non-terminating
     * quotient.
     */
    private static final BigDecimal VERY_RARE = BigDecimal.ONE.divide (new BigDecimal (1000000000000L));
    private static final BigDecimal RARE      = BigDecimal.ONE.divide (new BigDecimal (1000000000L  ));
    private static final BigDecimal AVERAGE   = BigDecimal.ONE.divide (new BigDecimal (1000000L     ));
    private static final BigDecimal COMMON    = BigDecimal.ONE.divide (new BigDecimal (100L         ));
    private static final BigDecimal VERY_COMMON = BigDecimal.ONE.divide (BigDecimal.TEN);
    
    /**
     * Halves the predicate count in the EXACT_S fallback.
     */
    private static final BigDecimal BD_TWO = new BigDecimal (2);
    
    // predicates whose statistics are skipped when the object's term
    // statistics are available
    private static final String[][] IGNORED_PRED_URIS = new String[][]
    {
        { "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type" }
    };

    /**
     * The private constructor makes this the only instance.
     */
    private static final SimpleSelectivityEstimator INSTANCE = new SimpleSelectivityEstimator ();

    private static boolean warned = false;
    
    private SimpleSelectivityEstimator ()
    {
        // empty ctor
    }
    
    public static SimpleSelectivityEstimator getInstance ()
    {
        return INSTANCE;
    }

    public void close ()
    {
        // Currently nothing to close.
    }
    
    /**
     * Builds the message with String.format, then prints it to standard output under fixed-width
     * "stats" and "debug" tags.
     */
    private static void log (String fmt, Object ... args)
    {
        System.out.printf("[%5s] %7s: %s\n", "stats", "debug", String.format (fmt, args));
    }
    
    /**
     * Resolves each ignored namespace and local name to a canonical ID through the connection. A
     * URI with no ID is left out, so the list can be empty, and every entry of an empty list is
     * simply not there to match.
     */
    private List<Long> getIgnoredPredIDs (Connection conn)
    {
        boolean collectStats = HintEngine.getSessionContext ().isLogStats ();
        
        List<Long> ids = new LinkedList<Long> ();
        
        for (String[] uri : IGNORED_PRED_URIS)
        {
            Long id = RDFModelStatistics.getCanonicalID (conn, uri[0], uri[1]);
            if (id != null)
            {
                ids.add (id);
                if (collectStats)
                {
                    log ("ignoring pred stats for '%s%s', ID=%d", uri[0], uri[1], id);
                }
            }
        }
        
        return ids;
    }
    
    @Override
    public Set<Stats> getTripleStats (Connection conn, Set<Model> models,
            SPARQLBGP bgp, Set<TriplesBlock> triples) throws SQLException
    {
        boolean collectStats = HintEngine.getSessionContext ().isLogStats ();
        
        Set<Stats> stats = new HashSet<Stats> ();

        // N, the total triple count, is the denominator of every selectivity below.
        BigDecimal N = new BigDecimal (getTotalNumTuples (conn, models));
        BigDecimal P = RDFModelStatistics.getPredicateCount (conn, models);
        
        // Statistics are fetched once for all triples and keyed by canonical ID, so getSelectivity
        // does no further lookups.
        Map<Long, PredStats> predStats = getPredStats (conn, models, triples);
        Map<Long, TermStats> termStats = getTermStats (conn, models, triples);

        if (collectStats)
        {
            log ("%10s %20s: %12d", "(estimate)", "total num triples", N.longValue ());
            log ("%10s %20s: %12d", "(estimate)", "total num preds", P.longValue ());
        }
        
        List<Long> ignoredPreds = getIgnoredPredIDs (conn);
        
        for (TriplesBlock triple : triples)
        {
            BigDecimal selectivity = getSelectivity (termStats, predStats, ignoredPreds, N, P, models, bgp, triple);
            // The row estimate is N times the selectivity, rounded half-even to a whole number.
            // With N = 1,000,000, a selectivity of 0.0025 gives 2500, and 0.0000025 gives 2.5,
            // which rounds to 2.
            long numMatching = N.multiply (selectivity).setScale (0, RoundingMode.HALF_EVEN).longValue ();
            
            if (collectStats)
            {
                log ("%10s %20s: %12d %6.4f (%s)", "(estimate)", "triple selectivity", numMatching, selectivity.floatValue (), triple.toString ());
            }
            
            stats.add (new Stats (numMatching, selectivity, triple));
        }
        
        return stats;
    }

    /**
     * Uses the predicate instance count from the statistics as the triple total. When no count is
     * available it falls back to 1 / VERY_RARE, which is 10^12.
     */
    @Override
    public long getTotalNumTuples (Connection conn, Set<Model> models)
            throws SQLException
    {
        BigDecimal n = RDFModelStatistics.getPredicateInstances (conn, models);
        return ((n != null) ? n : BigDecimal.ONE.divide (VERY_RARE)).longValue ();
    }

    /**
     * Collects the ID of the one bound term that getSelectivity reads for each shape: the object
     * for MISSING_S and EXACT_O, and the subject for MISSING_O and EXACT_S. A triple with any
     * element absent from the data is skipped, because getSelectivity returns zero for it without
     * reading statistics.
     */
    private Map<Long, TermStats> getTermStats (Connection conn, Set<Model> models, Set<TriplesBlock> triples)
    {
        Set<Long> termIDs = new HashSet<Long> ();
        boolean collectStats = HintEngine.getSessionContext ().isLogStats ();
        
        for (TriplesBlock triple : triples)
        {
            if (!triple.getSubject ().exists () || !triple.getPredicate ().exists () || !triple.getObject ().exists ())
            {
                if (collectStats)
                    System.out.printf("[%5s] %7s: %s\n", "stats", "debug", "skipping term stats collection for triple (does not exist): " + triple);
                
                continue;
            }
            
            switch (triple.getType ())
            {
                case MISSING_S:
                case EXACT_O:
                {
                    // checking for object
                    termIDs.add (triple.getObject ().getCanonicalID ());
                    break;
                }
                
                case MISSING_O:
                case EXACT_S:
                {
                    // checking for subject
                    termIDs.add (triple.getSubject ().getCanonicalID ());
                    break;
                }
                
                default:
                    break;
            }
        }
        
        return RDFModelStatistics.getTermStats (conn, models, termIDs);
    }
    
    /**
     * Collects predicate IDs only for MISSING_S, MISSING_O and EXACT_P, the shapes whose estimates
     * in getSelectivity read predicate statistics.
     */
    private Map<Long, PredStats> getPredStats (Connection conn, Set<Model> models, Set<TriplesBlock> triples)
    {
        Set<Long> predIDs = new HashSet<Long> ();
        boolean collectStats = HintEngine.getSessionContext ().isLogStats ();
        
        for (TriplesBlock triple : triples)
        {
            if (!triple.getSubject ().exists () || !triple.getPredicate ().exists () || !triple.getObject ().exists ())
            {
                if (collectStats)
                    System.out.printf("[%5s] %7s: %s\n", "stats", "debug", "skipping pred stats collection for triple (does not exist): " + triple);
                
                continue;
            }
            
            switch (triple.getType ())
            {
                case MISSING_S:
                case MISSING_O:
                case EXACT_P:
                {
                    predIDs.add (triple.getPredicate ().getCanonicalID ());
                    break;
                }
                
                default:
                    break;
            }
        }
        
        return RDFModelStatistics.getPredStats (conn, models, predIDs);
    }
    
    
    /**
     * DECIMAL128 rounds to 34 digits, half-even, so a quotient such as 1/3 is rounded instead of
     * throwing ArithmeticException. A zero denominator still throws, which is why callers turn
     * zero counts into null or return early.
     */
    private BigDecimal divide (BigDecimal numerator, BigDecimal denominator)
    {
        return numerator.divide (denominator, MathContext.DECIMAL128);
    }

    /**
     * Returns the estimated fraction of the N triples that match this one. The formula is chosen
     * by the triple's shape, and each missing statistic moves the estimate down to a coarser
     * fallback.
     */
    private BigDecimal getSelectivity (
            Map<Long, TermStats> termStats,
            Map<Long, PredStats> predStats,
            List<Long> ignorePreds,
            BigDecimal totalTuples,
            BigDecimal totalPreds,
            Set<Model> models,
            SPARQLBGP bgp,
            TriplesBlock triple
    ) throws SQLException
    {
        // If any element does not occur in the data, the triple can match nothing.
        if (!triple.getSubject ().exists () || !triple.getPredicate ().exists () || !triple.getObject ().exists ())
        {
            return BigDecimal.ZERO;
        }
        
        BigDecimal N = totalTuples;
        // A predicate count of zero is treated as unknown, so no branch below divides by it.
        BigDecimal P = (BigDecimal.ZERO.compareTo (totalPreds) == 0) ? null : totalPreds;

        // Returning early on N = 0 keeps every later division by N from dividing by zero.
        if (BigDecimal.ZERO.compareTo (N) == 0) return BigDecimal.ZERO;
        
        BigDecimal nSubj;
        BigDecimal nSubjTerm;
        BigDecimal nObjTerm;
        BigDecimal nInsts;
        BigDecimal fanout;
        
        TermStats tStats;
        PredStats pStats;
        
        boolean sp = ignorePreds.contains (triple.getPredicate ().getCanonicalID ()); // special predicate
        
        switch (triple.getType ())
        {
            case MISSING_S: // predicate & object present
            {
                tStats = termStats.get (triple.getObject ().getCanonicalID ());
                nObjTerm  = (tStats == null) ? null : tStats.getObjectInstances ();
                
                pStats = predStats.get (triple.getPredicate ().getCanonicalID ());
                // For an ignored predicate whose object has term statistics, the predicate figures
                // are dropped, so the object term's count alone decides.
                nInsts = (pStats == null || (nObjTerm != null && sp)) ? null : pStats.getInstances ();
                fanout = (pStats == null || (nObjTerm != null && sp)) ? null : pStats.getObjectFanout ();
                
                // Zero fanout or zero instance counts become null so that nInsts / fanout never
                // divides by zero, and the code falls through to the term-based branch instead.
                if (BigDecimal.ZERO.equals (fanout)) fanout = null;
                if (BigDecimal.ZERO.equals (nInsts)) nInsts = null;
                if (BigDecimal.ZERO.equals (fanout) || BigDecimal.ZERO.equals (nInsts))
                {
                    System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unusual statistics for predicate ID " + triple.getPredicate ().getCanonicalID ());
                }
                
                // Example: 10,000 instances with an object fanout of 50 give nSubj = 200. If the
                // object term occurs in 120 triples and N = 1,000,000, the result below is
                // min(120, 200) / N = 0.00012.
                if (fanout != null && nInsts != null)
                {
                    // ideal situation, have predicate statistics
                    nSubj = divide (nInsts, fanout);
                }
                else if (nObjTerm != null && N != null)
                {
                    // use the object term's selectivity instead
                    return divide (nObjTerm, N);
                }
                else
                {
                    // With no usable statistics, an ignored predicate is assumed to be more
                    // frequent (AVERAGE) than any other predicate (RARE).
                    return sp ? AVERAGE : RARE;
                }
                
                if (nObjTerm != null && N != null)
                {
                    // use the smaller of the object term and predicate estimates
                    return divide (nObjTerm.min (nSubj), N);
                }
                else if (N != null)
                {
                    // use the predicate estimate
                    return divide (nSubj, N);
                }
                else
                {
                    return sp ? AVERAGE : RARE;
                }
            }
            
            case EXACT_S: // predicate & object missing
            {
                // Without subject term statistics, the subject is assumed to appear in half as
                // many triples as there are predicates. For example, P = 40 and N = 1,000,000 give
                // 20 / 1,000,000 = 0.00002.
                tStats = termStats.get (triple.getSubject ().getCanonicalID ());
                nSubjTerm = (tStats == null) ? null : tStats.getSubjectInstances ();
                
                if (nSubjTerm != null && N != null)
                {
                    // use the subject term's selectivity
                    return divide (nSubjTerm, N);
                }
                else if (P != null && N != null)
                {
                    // assume half of the predicate count
                    return divide (divide (P, BD_TWO), N);
                }
                else
                {
                    return RARE;
                }
            }
            
            case EXACT_O: // only the object is bound
            {
                // The object term's occurrence count divided by N.
                tStats = termStats.get (triple.getObject ().getCanonicalID ());
                nObjTerm = (tStats == null) ? null : tStats.getObjectInstances ();
                
                if (nObjTerm != null && N != null)
                {
                    return divide (nObjTerm, N);
                }

                // no object statistics, assume an average selectivity
                return AVERAGE;
            }
            case MISSING_O:
            {
                // Estimates the matches from the predicate's instances divided by its subject
                // fanout, capped by the subject term's own count. For example, 5000 instances with
                // a fanout of 25 give 200, and a subject count of 80 lowers this to 80 / N.
                pStats = predStats.get (triple.getPredicate ().getCanonicalID ());
                nInsts = (pStats == null) ? null : pStats.getInstances ();
                fanout = (pStats == null) ? null : pStats.getSubjectFanout ();
                
                tStats = termStats.get (triple.getSubject ().getCanonicalID ());
                nSubjTerm = (tStats == null) ? null : tStats.getSubjectInstances ();
                
                // Zero values are nulled here for the same division-by-zero reason as in
                // MISSING_S.
                if (BigDecimal.ZERO.equals (fanout)) fanout = null;
                if (BigDecimal.ZERO.equals (nInsts)) nInsts = null;
                if (BigDecimal.ZERO.equals (fanout) || BigDecimal.ZERO.equals (nInsts))
                {
                    System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "unusual statistics for predicate ID " + triple.getPredicate ().getCanonicalID ());
                }
                
                if (fanout != null && nInsts != null)
                {
                    if (nSubjTerm != null && N != null)
                    {
                        // use the smaller of the subject term and predicate estimates
                        return divide (nSubjTerm.min (divide (nInsts, fanout)), N);
                    }
                    else if (N != null)
                    {
                        // no subject term statistics, use the predicate estimate
                        return divide (divide (nInsts, fanout), N);
                    }
                    else
                    {
                        return VERY_RARE;
                    }
                }
                else if (nSubjTerm != null && N != null)
                {
                    // use the subject term's selectivity instead
                    return divide (nSubjTerm, N);
                }
                else
                {
                    // fall back to the very lowest selectivity
                    return VERY_RARE;
                }
            }
            case MISSING_P:
            {
                // No statistics are consulted for this shape, and the lowest constant is always
                // returned.
                return VERY_RARE;
            }
            // Uses the predicate's share of all triples when its instance count is known.
            // Otherwise it assumes every predicate is equally frequent, so P = 200 gives 0.005.
            // When P is also unknown it falls back to COMMON.
            case EXACT_P:
            {
                pStats = predStats.get (triple.getPredicate ().getCanonicalID ());
                nInsts = (pStats == null) ? null : pStats.getInstances ();
                
                if (nInsts != null && N != null)
                {
                    return divide (nInsts, N);
                }
                else if (P != null)
                {
                    return divide (BigDecimal.ONE, P);
                }
                else
                {
                    return COMMON;
                }
            }
            case WILDCARD:
            {
                // Every triple matches, so the whole set is returned.
                return BigDecimal.ONE;
            }
            case EXACT:
            {
                // A fully bound triple matches at most one of the N triples.
                return (N != null) ? divide (BigDecimal.ONE, N) : VERY_RARE;
            }
            
            default:
                break;
        }
        
        // Any shape not handled above gets the average selectivity.
        return AVERAGE;
    }
}
