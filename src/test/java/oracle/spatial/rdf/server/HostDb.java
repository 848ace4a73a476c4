package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/** The host's in-server session as the tests use it: statements, rows, and the names and triples the host hands in. */
public class HostDb {

    public static Connection conn() throws SQLException {
        // The kprb URL gives the session's own server-side connection, so every call shares one
        // transaction.
        return DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    public static void exec(String... sql) throws SQLException {
        // Statements run in order; the first failure stops the rest.
        try (Statement st = conn().createStatement()) {
            for (String s : sql)
                st.execute(s);
        }
    }

    /** The rows of a query, each its columns joined by " ", sorted. */
    public static List<String> rows(String sql, Object... args) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(" ");
                    // StringJoiner writes a null column as "null", which the tests expect for the
                    // default graph.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.add(rs.getString(i));
                    rows.add(row.toString());
                }
            }
        }
        // Sorted, so tests compare against a fixed order whatever order the query returns.
        Collections.sort(rows);
        return rows;
    }

    /** A collection of names (MDSYS.RDF_VARCHARARRAY), as the host hands in models and rulebases. */
    public static ARRAY names(String... names) throws SQLException {
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.RDF_VARCHARARRAY", conn()), conn(), names);
    }

    /** Adds to model M1 the triples "s p o [g]": IRIs as their names in http://ex/, literals as in N-Triples. */
    public static void triples(String... triples) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("SELECT SDO_RDF_TRIPLE_S(?, ?, ?, ?) FROM DUAL")) {
            for (String t : triples) {
                // Split on single spaces, so no term may contain a space.
                String[] spog = t.split(" ");
                ps.setString(1, spog.length > 3 ? "M1:<http://ex/" + spog[3] + ">" : "M1");
                for (int i = 0; i < 3; i++)
                    ps.setString(i + 2, spog[i].startsWith("\"") ? spog[i] : "<http://ex/" + spog[i] + ">");
                // Only the insert done by the function matters; its result row is discarded.
                ps.executeQuery().close();
            }
        }
    }
}
