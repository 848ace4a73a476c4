/*
 * Stand-in for the database vendor's oracle.sql.StructDescriptor (not available here): it only
 * names the SQL object type (e.g. MDSYS.SEM_PREDICATE) that a STRUCT is built for.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {
    private final String name;

    private StructDescriptor(String name) {
        this.name = name;
    }

    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new StructDescriptor(name);
    }

    public String getName() {
        return name;
    }
}
