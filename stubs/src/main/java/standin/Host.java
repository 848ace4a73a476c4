/*
 * Stand-in for the database that loads this code: the example that plays the host. It takes a
 * job's name and its input (a file, or the text itself) from the command line, calls the
 * project's entry point as the database would (building CLOB arguments through the stand-ins),
 * and prints what comes back or the rows the job wrote.
 *
 *   rdfxml <file|text> [staging table]   RDFXMLParser.parseRDFXML into a staging table (STAGE_TAB)
 *   rdfxml-sample                        RDFXMLParser.main: prints the triples of its sample
 *   xml-decode                           XMLInputStream.main: prints its decoded sample
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import oracle.spatial.rdf.util.RDFXMLParser;
import oracle.spatial.rdf.util.XMLInputStream;
import oracle.sql.CLOB;

public class Host {

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        switch (job) {
        case "rdfxml": {
            String table = args.length > 2 ? args[2] : "STAGE_TAB";
            RDFXMLParser.parseRDFXML(new CLOB(input(args[1])), "doc1", 1, 0, table, null);
            printRows("SELECT RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_CLOB, RDF$STC_GRAPH FROM " + table);
            break;
        }
        case "rdfxml-sample":
            RDFXMLParser.main(new String[0]);
            break;
        case "xml-decode":
            XMLInputStream.main(new String[0]);
            break;
        default:
            System.err.println("usage: Host <job> [input...]; jobs: rdfxml, rdfxml-sample, xml-decode");
            System.exit(2);
        }
        // the host commits when the call returns
        DriverManager.getConnection(KprbDriver.URL).commit();
    }

    /** The contents of the file the argument names, or the argument itself. */
    static String input(String arg) throws Exception {
        Path p = Path.of(arg);
        return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : arg;
    }

    /** Prints the rows of a query on the host's connection, one line a row, columns by " | ". */
    static void printRows(String query) throws Exception {
        try (Connection conn = DriverManager.getConnection(KprbDriver.URL);
             Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.append(i > 1 ? " | " : "").append(rs.getString(i));
                System.out.println(row);
            }
        }
    }
}
