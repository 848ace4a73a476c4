/*
 * Stand-in for the database vendor's oracle.sql.StructDescriptor (not available here): the SQL
 * object type (e.g. MDSYS.SEM_PREDICATE) that a STRUCT is built for; nothing reads it back.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {

    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new StructDescriptor();
    }
}
