/*
 * Stand-in for the database vendor's oracle.jdbc.OracleResultSet (not available here).
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet {
    NUMBER getNUMBER(int columnIndex) throws SQLException;

    BFILE getBFILE(int columnIndex) throws SQLException;
}
