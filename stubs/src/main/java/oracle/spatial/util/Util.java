/*
 * Stand-in for the database vendor's oracle.spatial.util.Util (not available here): the SQL
 * name checks that the code calls. A simple name is letters, digits, '_', '$' and '#'; a
 * quoted name is anything between double quotes without a double quote inside.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {
    private static final String SIMPLE = "[\\p{L}\\p{N}_$#]*";
    private static final String QUOTED = "\"[^\"]*\"";
    private static final String PART = "(" + QUOTED + "|[\\p{L}\\p{N}_$#]+)";

    /** Encloses a name in double quotes; an already quoted name is returned unchanged. */
    public static String enquoteNameSQLName(String name, boolean capitalize) throws SQLException {
        if (name != null && name.matches(QUOTED))
            return name;
        if (name == null || name.indexOf('"') >= 0)
            throw new SQLException("invalid SQL name: " + name);
        return "\"" + (capitalize ? name.toUpperCase() : name) + "\"";
    }

    /** Returns a simple SQL name unchanged, or throws when it is not one or is too long. */
    public static String checkSQLName(String name, int maxLength) throws SQLException {
        if (name == null || name.length() > maxLength || !name.matches(SIMPLE))
            throw new SQLException("invalid SQL name: " + name);
        return name;
    }

    /** Returns a qualified SQL name (parts joined by '.', each simple or quoted) unchanged. */
    public static String qualifiedSQLName(Connection conn, String name) throws SQLException {
        if (name == null || !name.matches(PART + "(\\." + PART + ")*"))
            throw new SQLException("invalid qualified SQL name: " + name);
        return name;
    }
}
