/*
 * Stand-in for the database vendor's oracle.spatial.util.Util (not available here): the SQL
 * name checks that the code calls. A simple name is letters, digits, '_', '$' and '#'; a
 * quoted name is anything between double quotes without a double quote inside.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {

    private static boolean isQuoted(String name) {
        return name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")
            && name.indexOf('"', 1) == name.length() - 1;
    }

    private static boolean isSimple(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
                return false;
        }
        return true;
    }

    /** Encloses a name in double quotes; an already quoted name is returned unchanged. */
    public static String enquoteNameSQLName(String name, boolean capitalize) throws SQLException {
        if (name == null)
            throw new SQLException("invalid SQL name: null");
        if (isQuoted(name))
            return name;
        if (name.indexOf('"') >= 0)
            throw new SQLException("invalid SQL name: " + name);
        return "\"" + (capitalize ? name.toUpperCase() : name) + "\"";
    }

    /** Returns a simple SQL name unchanged, or throws when it is not one or is too long. */
    public static String checkSQLName(String name, int maxLength) throws SQLException {
        if (name == null || name.length() > maxLength || !isSimple(name))
            throw new SQLException("invalid SQL name: " + name);
        return name;
    }

    /** Returns a qualified SQL name (parts joined by '.', each simple or quoted) unchanged. */
    public static String qualifiedSQLName(Connection conn, String name) throws SQLException {
        if (name == null || name.isEmpty())
            throw new SQLException("invalid qualified SQL name: " + name);
        int start = 0;
        while (start <= name.length()) {
            int end = name.startsWith("\"", start) ? name.indexOf('"', start + 1) + 1 : start;
            if (end == 0)
                throw new SQLException("invalid qualified SQL name: " + name);
            int dot = name.indexOf('.', end);
            String part = name.substring(start, dot < 0 ? name.length() : dot);
            if (part.isEmpty() || !(isQuoted(part) || isSimple(part)))
                throw new SQLException("invalid qualified SQL name: " + name);
            if (dot < 0)
                break;
            start = dot + 1;
        }
        return name;
    }
}
