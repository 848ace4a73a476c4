/*
 * Stand-in for the database vendor's oracle.jdbc.OracleConnection (not available here).
 */
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
    Array createOracleArray(String typeName, Object elements) throws SQLException;
}
