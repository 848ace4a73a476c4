/*
 * Tests that RDF/XML held in a CLOB is parsed into rows of the STAGE_TAB staging table, that
 * entity-encoded input is decoded before parsing, that broken or unsupported input ends in
 * RDFException, and that the sample main methods of the parser and of XMLInputStream print their
 * expected text. The two tests that read rows back clear the shared table with HostDb.exec first
 * and then query it with HostDb.rows. The main-method tests go through captureOut, which swaps
 * System.out around the call.
 */
package oracle.spatial.rdf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.spatial.rdf.server.HostDb.exec;
import static oracle.spatial.rdf.server.HostDb.rows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import oracle.spatial.rdf.server.RDFException;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/** Jobs 13 and 14: RDF/XML into a staging table, the sample printer, the entity decoder. */
class RDFXMLParserTest {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    @Test
    void parseRDFXMLLeavesStagingRows() throws Exception {
        // The bio text is 4100 characters, but the stored value is 4102 and lands in RDF$STC_CLOB
        // rather than RDF$STC_OBJ, which the query's COALESCE turns into clob:4102.
        String longText = "x".repeat(4100);
        String doc = "<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:ex=\"http://example.org/\">"
            + "<rdf:Description rdf:about=\"http://example.org/a\">"
            + "<ex:name>Alice</ex:name><ex:says>\"hi\" \\o/</ex:says><ex:knows rdf:resource=\"http://example.org/b\"/>"
            + "</rdf:Description>"
            + "<rdf:Description rdf:about=\"http://example.org/b\">"
            + "<rdf:type rdf:resource=\"http://example.org/Person\"/>"
            + "<ex:age rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\"> 42 </ex:age>"
            + "<ex:bio>" + longText + "</ex:bio>"
            + "</rdf:Description></rdf:RDF>";
        // Clearing first means the comparison sees only the rows parsed from this document.
        exec("DELETE FROM STAGE_TAB");
        RDFXMLParser.parseRDFXML(new CLOB(doc), "doc7", 1, 0, "STAGE_TAB", null);

        // The expected list is not in document order (knows comes before name), so the check
        // relies on the order rows returns. It also shows quotes and backslashes escaped in
        // literals, and the age value " 42 " trimmed and tagged with its datatype.
        assertEquals(List.of(
            "<http://example.org/a> <http://example.org/knows> <http://example.org/b> doc7",
            "<http://example.org/a> <http://example.org/name> \"Alice\" doc7",
            "<http://example.org/a> <http://example.org/says> \"\\\"hi\\\" \\\\o/\" doc7",
            "<http://example.org/b> <http://example.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#int> doc7",
            "<http://example.org/b> <http://example.org/bio> clob:4102 doc7",
            "<http://example.org/b> <" + RDF + "type> <http://example.org/Person> doc7"),
            rows("SELECT RDF$STC_SUB, RDF$STC_PRED, COALESCE(RDF$STC_OBJ, 'clob:' || LENGTH(RDF$STC_CLOB)),"
                 + " RDF$STC_GRAPH FROM STAGE_TAB"));
    }

    @Test
    void entityEncodedRDFXMLKeepsCharacterReferences() throws Exception {
        // The whole document is entity-encoded. &#233; decodes to é. &amp;amp; decodes once to
        // &amp;, which the XML parse then turns into &, giving "Café & co".
        String doc = "&lt;rdf:RDF xmlns:rdf=&quot;" + RDF + "&quot; xmlns:ex=&quot;http://example.org/&quot;&gt;"
            + "&lt;rdf:Description rdf:about=&quot;http://example.org/a&quot;&gt;"
            + "&lt;ex:name&gt;Caf&#233; &amp;amp; co&lt;/ex:name&gt;&lt;/rdf:Description&gt;&lt;/rdf:RDF&gt;";
        exec("DELETE FROM STAGE_TAB");
        RDFXMLParser.parseRDFXML(new CLOB(doc), "doc8", 1, 1, "STAGE_TAB", null);

        assertEquals(List.of("<http://example.org/a> <http://example.org/name> \"Caf\u00e9 & co\" doc8"),
            rows("SELECT RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH FROM STAGE_TAB"));
    }

    @Test
    void malformedRDFXMLEndsInRDFException() {
        // The document stops inside rdf:Description, so the XML parse itself fails.
        String unclosed = "<rdf:RDF xmlns:rdf=\"" + RDF + "\"><rdf:Description rdf:about=\"http://e/a\">";
        RDFException e = assertThrows(RDFException.class,
            () -> RDFXMLParser.parseRDFXML(new CLOB(unclosed), "d", 1, 2, "STAGE_TAB", null));
        assertTrue(e.getMessage().startsWith("RDFXML Parse Exception"), e.getMessage());
        // a property outside rdf:Description is refused by the content handler
        String misplaced = "<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:ex=\"http://e/\"><ex:p>v</ex:p></rdf:RDF>";
        e = assertThrows(RDFException.class,
            () -> RDFXMLParser.parseRDFXML(new CLOB(misplaced), "d", 1, 2, "STAGE_TAB", null));
        assertTrue(e.getMessage().contains("unsupported RDFXML syntax"), e.getMessage());
    }

    @Test
    void mainPrintsTheSampleTriples() throws Exception {
        // With no arguments, main parses its built-in wine ontology sample and numbers each triple
        // it prints.
        String out = captureOut(() -> RDFXMLParser.main(new String[0]));
        assertTrue(out.contains("Triple :1\n  Subject : <http://www.w3.org/TR/2003/PR-owl-guide-20031209/wine>\n"
                                + "    Property : <" + RDF + "type>\n"
                                + "       Object : <http://www.w3.org/2002/07/owl#Ontology>"), out);
        assertTrue(out.contains("Object : \"Wine Ontology\""), out);
        // At least six triples must be printed.
        assertTrue(out.contains("Triple :6\n"), out);
        assertTrue(out.endsWith("Triples processed\n"), out);
    }

    @Test
    void xmlInputStreamMainDecodesItsSample() throws Exception {
        String out = captureOut(() -> XMLInputStream.main(new String[0]));
        // The decoded sample must come out as plain RDF/XML text.
        assertTrue(out.startsWith("<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:c=\"http://s.opencalais.com/1/pred/\">"
                                  + "<rdf:Description c:calaisRequestID=\""), out);
        assertTrue(out.contains("<!--City: Mumbai; -->"), out);
        // No &lt; or &quot; may be left after decoding.
        assertTrue(!out.contains("&lt;") && !out.contains("&quot;"), out);
    }

    interface Body {
        void run() throws Exception;
    }

    /**
     * Runs body with standard output redirected to a UTF-8 buffer and returns what it printed.
     */
    private static String captureOut(Body body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            body.run();
        } finally {
            // Restoring in finally keeps a throwing body from leaving System.out redirected for
            // later tests.
            System.setOut(old);
        }
        // Turning \r\n into \n lets the assertions match on platforms whose line separator is
        // \r\n.
        return buf.toString("UTF-8").replace("\r\n", "\n");
    }
}
