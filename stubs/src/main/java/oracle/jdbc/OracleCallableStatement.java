/*
 * Stand-in for the database vendor's oracle.jdbc.OracleCallableStatement (not available here).
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement {
    void setARRAY(int parameterIndex, ARRAY array) throws SQLException;

    ResultSet getCursor(int parameterIndex) throws SQLException;
}
