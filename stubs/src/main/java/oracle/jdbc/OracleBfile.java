/*
 * Stand-in for the database vendor's oracle.jdbc.OracleBfile (not available here): a read-only
 * file on the database server's file system.
 */
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

public interface OracleBfile {
    void openFile() throws SQLException;

    InputStream getBinaryStream() throws SQLException;

    void close() throws SQLException;
}
