/*
 * Stand-in for the database vendor's oracle.jdbc.OracleTypes (not available here): the SQL type
 * codes the code registers OUT parameters with.
 */
package oracle.jdbc;

public class OracleTypes {
    public static final int NUMBER = java.sql.Types.NUMERIC;
    /**
     * The vendor's CURSOR is -10; this one equals Types.REF_CURSOR.
     */
    public static final int CURSOR = java.sql.Types.REF_CURSOR;
}
