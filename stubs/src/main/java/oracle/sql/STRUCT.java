/*
 * Stand-in for the database vendor's oracle.sql.STRUCT (not available here): an SQL object value
 * held in memory as its attribute values.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum {
    private final Object[] attributes;

    public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException {
        this.attributes = attributes;
    }

    public Object[] getAttributes() throws SQLException {
        return attributes;
    }
}
