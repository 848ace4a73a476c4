/*
 * Wraps another SelectivityEstimator. Total tuple counts pass straight through, and each triple
 * statistic it returns is sent through filterStat with the BGP's filters. filterStat keeps only
 * the filters that share a variable with the triple, matching names without regard to case, and
 * returns the Stats it was given.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SimpleFilterEstimator implements SelectivityEstimator {
    private static final BigDecimal VERY_RARE = BigDecimal.ONE.divide(new BigDecimal(1000 * 1000 * 1000 * 1000L));
    private static final BigDecimal RARE = BigDecimal.ONE.divide(new BigDecimal(1000 * 1000 * 1000));
    private static final BigDecimal AVERAGE = BigDecimal.ONE.divide(new BigDecimal(1000 * 1000));
    private static final BigDecimal COMMON = BigDecimal.ONE.divide(new BigDecimal(100));
    private static final BigDecimal VERY_COMMON = BigDecimal.ONE.divide(BigDecimal.TEN);

    private static final BigDecimal BD_TWO = new BigDecimal(2);

    private SelectivityEstimator estimator;

    /**
     * Null is rejected with IllegalArgumentException, so every instance has an underlying
     * estimator.
     */
    public SimpleFilterEstimator(final SelectivityEstimator estimator) {
        this.estimator = estimator;
        if (estimator == null) {
            throw new IllegalArgumentException("Underlying estimator can not be null");
        }
    }

    @Override
    public Set<Stats> getTripleStats(final Connection conn,
                                     final Set<SelectivityEstimator.Model> models,
                                     final SPARQLBGP bgp,
                                     final Set<TriplesBlock> triples) throws SQLException {
        final Set<Stats> st = estimator.getTripleStats(conn, models, bgp, triples);
        return filterStats(bgp, st);
    }

    @Override
    public long getTotalNumTuples(final Connection conn,
                                  final Set<SelectivityEstimator.Model> models) throws SQLException {
        // Delegated as is; the filters play no part in the total.
        return estimator.getTotalNumTuples(conn, models);
    }

    private Set<Stats> filterStats(final SPARQLBGP bgp, final Set<Stats> statses) {
        // Results go into a HashSet, and Stats equality is by triple, so inputs for the same
        // triple end up as one entry.
        final Set<Stats> ret = new HashSet<Stats>();
        for (final Stats stats : statses) {
            ret.add(filterStat(bgp, stats));
        }
        return ret;
    }

    private Stats filterStat(final SPARQLBGP bgp, final Stats stats) {
        final BigDecimal selectivity = stats.getSelectivity();
        // This is a copy, so removing irrelevant filters below leaves the BGP's own filter list
        // untouched.
        final List<Filter> filters = new LinkedList<Filter>(bgp.getFilters());

        // If there are no filters, return the stats as we got them
        if (filters.isEmpty()) {
            return stats;
        }

        // If the triple has no variables, return stats as we got them
        final Set<String> vars = stats.getVars();
        if (vars.isEmpty()) {
            return stats;
        }

        // Remove all filters that have no variables in common with the triple
        for (final Iterator<Filter> iterator = filters.iterator(); iterator.hasNext();) {
            final Filter filter = iterator.next();
            final Set<String> filterVars = filter.getVars();
            // Names match ignoring case, so a filter on ?S counts for a triple that uses ?s.
            if (!intersectIgnoreCase(vars, filterVars)) {
                iterator.remove();
            }
        }

        // If there are no relevant filters, return the stats as we got them
        if (filters.isEmpty()) {
            return stats;
        }

        for (final Filter filter : filters) {
            filter.getFilterTree();
        }

        return stats;
    }

    /**
     * Returns true on the first pair of names that are equal ignoring case, and false when either
     * set is empty; every pair may be checked, so the cost grows with the product of the two
     * sizes.
     */
    private static boolean intersectIgnoreCase(final Set<String> c1, final Set<String> c2) {
        for(final String c1s : c1) {
            for(final String c2s : c2) {
                if (c1s.equalsIgnoreCase(c2s)) {
                    return true;
                }
            }
        }
        return false;
    }
}
