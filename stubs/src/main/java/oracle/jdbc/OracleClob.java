/*
 * Stand-in for the database vendor's oracle.jdbc.OracleClob (not available here): a CLOB that is
 * opened and closed explicitly.
 */
package oracle.jdbc;

import java.sql.Clob;
import java.sql.SQLException;

public interface OracleClob extends Clob {
    boolean isOpen() throws SQLException;

    void open(LargeObjectAccessMode mode) throws SQLException;

    void close() throws SQLException;
}
