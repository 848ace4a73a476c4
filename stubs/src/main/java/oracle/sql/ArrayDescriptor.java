/*
 * Stand-in for the database vendor's oracle.sql.ArrayDescriptor (not available here): it only
 * names the SQL collection type (e.g. MDSYS.RDF_VARCHARARRAY) that an ARRAY is built for.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
    private final String name;

    private ArrayDescriptor(String name) {
        this.name = name;
    }

    public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        // Any name is accepted here, whereas the vendor's descriptor looks the type up in the
        // database and throws when it is unknown.
        return new ArrayDescriptor(name);
    }

    public String getName() {
        return name;
    }
}
