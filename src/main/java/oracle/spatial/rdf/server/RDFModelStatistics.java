/*
 * Reads semantic-model statistics through sem_apis.get_model_stats and turns them into Java
 * values. Every statistics read goes through getStats, which takes its statement from a class-wide
 * cache keyed by SQL text and returns the result cursor. Per-ID readers turn that cursor into maps
 * of PredStats or TermStats keyed by value ID, while the count and sum readers reduce a whole
 * table to one BigDecimal. The public methods catch failures, print a warning to stderr and return
 * an empty map or null instead. getCanonicalID is a separate lookup on MDSYS.RDF_VALUE$.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;

public class RDFModelStatistics {

    /**
     * Positional binds: 1 is the returned cursor, 2 the model name, 3 the stats table, 4 the ID
     * list and 5 the operation, and getStats sets them in that order.
     */
    private static final String STATS_CALL =
        "{ call ? := sem_apis.get_model_stats( ?, ?, ?, ? ) }";

    /**
     * Finds a URI value by its prefix and suffix and yields its canonical ID when one is set,
     * otherwise its own value ID. Only getCanonicalID uses it, and that method prepares it on each
     * call instead of using the cache.
     */
    private static final String VALUE_ID_CALL =
        "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */"
        + "        CASE WHEN CANON_ID is NULL THEN VALUE_ID"
        + "        ELSE CANON_ID END FROM   MDSYS.RDF_VALUE$"
        + " WHERE  "
        + "VALUE_TYPE='UR' and "
        + "       VNAME_PREFIX=? "
        + " and "
        + "       VNAME_SUFFIX=?";
    /**
     * Key column shared by the PRED and TERM cursors; each row's value here becomes the map key in
     * getPredResults and getTermResults.
     */
    private static final String VALUE_ID_COL = "VALUE_ID";

    /**
     * Table names bound as parameter 3 of STATS_CALL, selecting which kind of statistics the
     * cursor returns.
     */
    private static final String PRED_STATS_TAB = "PRED";
    private static final String TERM_STATS_TAB = "TERM";

    private static final String PRED_INSTANCES_COL = "INSTANCES";
    private static final String PRED_SUBJ_FANOUT_COL = "START_NODE_FANOUT";
    private static final String PRED_OBJ_FANOUT_COL = "END_NODE_FANOUT";

    private static final String TERM_SUBJ_INSTANCES_COL = "START_NODE_INSTANCES";
    private static final String TERM_OBJ_INSTANCES_COL = "END_NODE_INSTANCES";

    private static final String EMPTY_QUERY =  "SELECT 1 FROM DUAL WHERE NULL != NULL";
    /**
     * Passed as the ID list by getCount and getSum so that a zero-length array is bound, which
     * under getStats' contract means all IDs. It is shared by every call, so it must stay empty.
     */
    private static final Set<Long> EMPTY_SET = new HashSet<>();

    /**
     * Statements are cached by SQL text for the whole class. A cached statement is closed and
     * replaced when a different connection is passed in. The map is unsynchronized.
     */
    private static Map<String, OracleCallableStatement> preparedCalls =
        new HashMap<>();

    /**
     * Connection that each cached statement was prepared on. prepareCall compares it by reference,
     * so a different Connection object always forces a new statement.
     */
    private static Map<String, Connection> preparedConnections =
        new HashMap<>();


    /**
     * Class-wide flag, so the missing-connection warning is printed once per class load rather
     * than once per lookup.
     */
    private static boolean warned = false;

    /**
     * Private constructor, because every member is static.
     */
    private RDFModelStatistics() {}


    /**
     * Fetches the data statistics for a semantic model and returns them as a result set.
     * @param connection database connection
     * @param statsTable type of statistics to fetch ("PRED" or "TERM")
     * @param models set of all models to use
     * @param ids IDs that should be checked (can be empty for all IDs).
     */

    public static OracleResultSet getStats(Connection connection,
    		String statsTable, Set<SelectivityEstimator.Model> models, Collection<Long> ids)
        throws SQLException {
      // Passes a null operation, which getStats binds unchanged as parameter 5.
      return getStats(connection, statsTable, models, ids, null);
    }

    public static OracleResultSet getStats(Connection connection,
    		String statsTable, Set<SelectivityEstimator.Model> models, Collection<Long> ids, String operation)
        throws SQLException {
    	
        // Checked before any database work. This IllegalArgumentException is not a SQLException,
        // so only the catch-Exception handlers in the public methods absorb it.
        if (models.isEmpty()) {
          throw new IllegalArgumentException("Models collection must not be empty");
        }
        
        Connection con = connection;
        
        // Yields null when con is null and nothing is cached; the calls below then throw, and the
        // public methods catch that like any other failure.
        OracleCallableStatement call =
            prepareCall(STATS_CALL, con);

        // Copies the IDs into Oracle NUMBERs in iteration order. For example, {5, 9, 12} becomes a
        // three-element SYS.ODCINUMBERLIST, and an empty collection gives a zero-length array.
        NUMBER[] numbers = new NUMBER[ids.size()];
        int i = 0;

        for (Long id : ids) {
            numbers[i] = new NUMBER(id);
            i++;
        }

        ArrayDescriptor numberArrayDesc =
            ArrayDescriptor.createDescriptor("SYS.ODCINUMBERLIST", con);
        ARRAY idList = new ARRAY(numberArrayDesc, con, numbers);

        call.registerOutParameter(1, OracleTypes.CURSOR);
        call.setString(2, models.iterator().next().getName().toUpperCase());   // only the first model is used
        call.setString(3, statsTable);
        call.setARRAY(4, idList);
        call.setString(5, operation);

        call.execute();

        // Each caller closes the returned cursor in a finally block, while the statement itself
        // stays open in the cache for the next call.
        return (OracleResultSet) call.getCursor(1);
    }


    /**
     * Reuses the cached statement for this SQL unless none exists, or a non-null con differs from
     * the one it was built on. In that case the old statement is closed (errors ignored) and a
     * forward-only, read-only statement is prepared on con and cached with it. A null con reuses
     * whatever is cached, and if nothing is cached it returns null after the one-time warning.
     */
    private static OracleCallableStatement prepareCall(String call, Connection con)
            throws SQLException {
        OracleCallableStatement statement = null;

        if (!preparedCalls.containsKey(call)
                || (con != null && preparedConnections.get(call) != con)) {
            if (con != null) {
                OracleCallableStatement old = preparedCalls.get(call);
                if (old != null) { try {old.close();} catch (Exception e) {} }
                statement = (OracleCallableStatement)
                    con.prepareCall(call, ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
                preparedCalls.put(call, statement);
                preparedConnections.put(call, con);
            }
            else {
                if (!warned) {
                    System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                        "no connection to database, selectivity"
                        + " estimator will use default values for generating "
                        + "hints");
                    warned = true;
                }

                return null;
            }
        }
        else {
            statement = preparedCalls.get(call);
        }

        return statement;

    }

    /**
     * Prints the seconds elapsed since start, then the message. For example, 1234 ms and message M
     * give "[stats]   debug:   1.23 s | M".
     */
    private static void logDuration(String message, long start) {
        System.out.printf("[%5s] %7s: %s\n", "stats", "debug",
            String.format("%2$6.2f s | %1$s", message,
                (System.currentTimeMillis() - start) / 1000.0));
    }

    /**
     * Reads PRED rows for the given IDs into a map from value ID to PredStats; if a value ID
     * repeats, the last row wins. The timer starts after the call has executed and the columns are
     * located, so the logged time covers only reading the rows.
     */
    private static Map<Long, PredStats> getPredResults(Connection con,
    		 Set<SelectivityEstimator.Model> models, Set<Long> ids) throws SQLException {
        boolean logStats = HintEngine.getSessionContext().isLogStats();
        long start = 0;

        OracleResultSet results = null;

        try {
            results = getStats(con, PRED_STATS_TAB, models, ids);

            // Column positions are looked up once by name, so the loop does not depend on the
            // order of columns in the cursor.
            int columnValueId = results.findColumn(VALUE_ID_COL);
            int columnInstances = results.findColumn(PRED_INSTANCES_COL);
            int columnSubjFanout = results.findColumn(PRED_SUBJ_FANOUT_COL);
            int columnObjFanout = results.findColumn(PRED_OBJ_FANOUT_COL);

            Map<Long, PredStats> result = new HashMap<Long, PredStats>();

            if (logStats) {
                start = System.currentTimeMillis();
            }

            while (results.next()) {
                PredStats stats = new PredStats(
                    results.getNUMBER(columnInstances).bigDecimalValue(),
                    results.getNUMBER(columnSubjFanout).bigDecimalValue(),
                    results.getNUMBER(columnObjFanout).bigDecimalValue()
                );

                result.put(results.getNUMBER(columnValueId).longValue(), stats);
            }

            if (logStats) {
                logDuration("Pred stats read and stored for " + ids.size()
                    + " IDs", start);
            }

            return result;
        }

        finally {
            // Only the cursor is closed here; the statement that produced it stays cached for
            // reuse.
            if (results != null)  {try {results.close();} catch (Exception e) {}}

        }

    }


    /**
     * Same flow as getPredResults, but builds TermStats from the subject and object instance
     * columns.
     */
    private static Map<Long, TermStats> getTermResults(Connection con,
    		Set<SelectivityEstimator.Model> models,
            Set<Long> ids) throws SQLException {

        boolean logStats = HintEngine.getSessionContext().isLogStats();
        long start = 0;

        OracleResultSet results = null;

        try {
            results = getStats(con, TERM_STATS_TAB, models, ids);

            int columnValueId = results.findColumn(VALUE_ID_COL);
            int columnInstances = results.findColumn(TERM_SUBJ_INSTANCES_COL);
            int columnObjInstances = results.findColumn(TERM_OBJ_INSTANCES_COL);

            Map<Long, TermStats> result = new HashMap<>();

            if (logStats) {
                start = System.currentTimeMillis();
            }

            while (results.next()) {
                TermStats stats = new TermStats(
                    results.getNUMBER(columnInstances).bigDecimalValue(),
                    results.getNUMBER(columnObjInstances).bigDecimalValue());

                result.put(results.getNUMBER(columnValueId).longValue(), stats);
            }

            if (logStats) {
                logDuration("Term stats read and stored for "
                    + ids.size() + " IDs", start);
            }

            return result;
        }
        finally {
            if (results != null)  {try {results.close();} catch (Exception e) {}}

        }

    }

    /**
     * Requests the COUNT operation over all IDs and returns the first column of the first row, or
     * ZERO when the cursor has no row.
     */
    private static BigDecimal getCount(Connection con, String statsTable, Set<SelectivityEstimator.Model> models)
            throws SQLException {

        OracleResultSet results = null;

        try {
          results = getStats(con, statsTable, models, EMPTY_SET, "COUNT");
            if (results.next()) {
                return results.getBigDecimal(1);
            }

        } finally {
            if (results != null) { try {results.close();} catch (Exception e) {}}
        }

        return BigDecimal.ZERO;

    }

    /**
     * Takes one of two paths. For the INSTANCES column the server computes SUM, and the first
     * column of its first row is returned at once. For any other column, every row of the table is
     * fetched and added up here as a long.
     */
    private static BigDecimal getSum(Connection con, String statsTable, String column, Set<SelectivityEstimator.Model> models)
        throws SQLException {

        OracleResultSet results = null;

        boolean success = false;
        long sum = 0;

        try {
            if (column.equals(PRED_INSTANCES_COL)) {
                results = getStats(con, statsTable, models, EMPTY_SET, "SUM");

                if (results.next()) {
                    return results.getBigDecimal(1);
                }
            }
            else {
                results =  getStats(con, statsTable, models, EMPTY_SET);

                int columnIndex = results.findColumn(column);

                while (results.next()) {
                    success = true;
                    sum += results.getNUMBER(columnIndex).longValue();
                }
            }
        }
        finally {

            if (results != null) {
                try {
                    results.close();
                }
                catch (Exception e) {}
            }

        }

        // success is set only inside the client-side loop. It stays false when that loop saw no
        // rows, and also when the SUM path found no row, so both cases yield null.
        if (success) {
            return new BigDecimal(sum);
        }
        else {
            return null;
        }

    }

    /**
     * Statistics on one predicate.
     */
    public static class PredStats {
        // number of instances (triples) with the predicate
        private final BigDecimal instances;
        // subject fan-out
        private final BigDecimal subjectFanout;
        // object fan-out
        private final BigDecimal objectFanout;


        /**
         * Stores the three values as given, without null checks; getPredResults fills them from
         * the INSTANCES column and the two fan-out columns.
         */
        public PredStats(BigDecimal instances, BigDecimal subjectFanout,
                BigDecimal objectFanout) {

            this.instances = instances;
            this.subjectFanout = subjectFanout;
            this.objectFanout = objectFanout;
        }

        public BigDecimal getInstances() {
            return instances;
        }

        public BigDecimal getSubjectFanout() {
            return subjectFanout;
        }

        public BigDecimal getObjectFanout() {
            return objectFanout;
        }

    }


    /**
     * Statistics on one term.
     */
    public static class TermStats {
        // number of instances (triples) with the term as sub
        private final BigDecimal subjectInstances;
        // number of instances (triples) with the term as obj
        private final BigDecimal objectInstances;

        /**
         * Stores both counts as given; getTermResults fills them from START_NODE_INSTANCES and
         * END_NODE_INSTANCES.
         */
        public TermStats(BigDecimal subjectInstances,
                BigDecimal objectInstances) {

            this.subjectInstances = subjectInstances;
            this.objectInstances = objectInstances;

        }

        public BigDecimal getSubjectInstances() {
            return subjectInstances;
        }

        public BigDecimal getObjectInstances() {
            return objectInstances;
        }
    }


    /**
     * Gets statistics for a given set of predicate IDs. An empty set of IDs
     * returns an empty map. Returns empty map in case of error.
     * @param models Set of models we are considering.
     * @return statistics for predicates stored as a map from value ID to the stats class
     */

    public static Map<Long, PredStats> getPredStats(Connection con,
    		Set<SelectivityEstimator.Model> models, Set<Long> ids) {

        // An empty ID set skips the database entirely. Any failure, including a missing connection
        // or an empty model set, is printed with its stack trace and replaced by an empty map, so
        // callers cannot tell an error from no data.
        try {
            if (!ids.isEmpty()) {
                return getPredResults(con, models, ids);
            }
        }
        catch (Exception e) {
            System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                "unable to access statistics: " + e.getMessage());
            e.printStackTrace();
        }
        // Returns a new mutable map on each call, so callers may add to it.
        return new HashMap<>();
    }


    /**
     * Gets statistics for a given set of term IDs. An empty set of IDs
     * returns an empty map. Returns empty map in case of error.
     * @param models Set of models we are considering.
     * @return statistics for terms stored as a map from value ID to the stats class
     */

    public static Map<Long, TermStats> getTermStats(Connection con, Set<SelectivityEstimator.Model> models, Set<Long> ids) {
        // Same contract as getPredStats, but delegates to getTermResults.
        try {
            if (!ids.isEmpty()) {
                return getTermResults(con, models, ids);
            }
        }
        catch (Exception e) {
            System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                "unable to access statistics: " + e.getMessage());
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    // Wraps getSum, reporting a failure and returning null instead of
    // throwing the checked exception

    private static BigDecimal getSumWrapper(Connection con, String table, String column, Set<SelectivityEstimator.Model> models) {
        BigDecimal result = null;
        try
        {
          result = getSum(con, table, column, models);
        }catch(Exception e)
        {
          System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
              "unable to access statistics: " + e.getMessage());
        }

        return result;
    }

  // Wraps getCount, reporting a failure and returning null instead of
  // throwing the checked exception
    private static BigDecimal getCountWrapper(Connection con, String statsTable, Set<SelectivityEstimator.Model> models) {
      BigDecimal result = null;
      try
      {
        result = getCount(con, statsTable, models);
      }catch(Exception e)
      {
        System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
            "unable to access statistics: " + e.getMessage());
      }

      return result;
  }

    /**
     * Total predicate instances from the server-side SUM path of getSum. Returns null on failure
     * or when no row comes back.
     */
    public static BigDecimal getPredicateInstances(Connection con, Set<SelectivityEstimator.Model> models) {
        return getSumWrapper(con, PRED_STATS_TAB, PRED_INSTANCES_COL, models);
    }

    /**
     * Number of predicates from the COUNT operation. Returns ZERO if the cursor is empty and null
     * if the call failed.
     */
    public static BigDecimal getPredicateCount(Connection con, Set<SelectivityEstimator.Model> models) {
        return getCountWrapper(con, PRED_STATS_TAB, models);
    }

    /**
     * Binds the prefix and suffix to VALUE_ID_CALL and returns column 1 of the first row, which is
     * the canonical ID when present and otherwise the value ID. Any further matching rows are
     * ignored.
     */
    public static Long getCanonicalID(Connection con, String prefix, String suffix) {
        PreparedStatement pstatement = null;
        ResultSet rs = null;
        Connection connection = con;

        try {
            pstatement = connection.prepareStatement(VALUE_ID_CALL,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
            pstatement.setString(1, prefix);
            pstatement.setString(2, suffix);

            rs = pstatement.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            }

        }
        catch (Exception e) {
            System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                String.format("unable to retrieve canonical ID for '%s%s': %s",
                    prefix, suffix, e.getMessage()));
        }
        finally {
            // Closes the result set before its statement, and ignores close errors so they cannot
            // replace the value already chosen.
            if (rs != null) { try {rs.close();} catch (Exception ignored) {}}
            if (pstatement != null) { try {pstatement.close();} catch (Exception ignored) {}}
        }

        // no matching value, or the lookup failed
        return null;

    }

}
