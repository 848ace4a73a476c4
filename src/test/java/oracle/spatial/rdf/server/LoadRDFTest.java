/*
 * Tests the RDF loaders. loadRDF reads Turtle and TriG, or N-Quads when its options hold NQUADS=T,
 * into model M1's table. stgTabInsertTTL writes Turtle as text rows into a staging table.
 * modelRows turns each value id of the stored TRIPLE array into a term through TERM, and every row
 * list is sorted before comparison so load order does not matter.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.spatial.rdf.server.HostDb.exec;
import static oracle.spatial.rdf.server.HostDb.rows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: Turtle/TriG and N-Quads into model M1's table M1_TAB, Turtle into STAGE_TAB. */
class LoadRDFTest {

    private static final String EX = "http://example.org/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    /** A value's term, as the host's network would compose it. */
    private static final String TERM = "(SELECT SEM_APIS.COMPOSE_RDF_TERM(COALESCE(VALUE_NAME, LONG_VALUE),"
        + " VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE) FROM \"MDSYS\".RDF_VALUE$ WHERE VALUE_ID = %s)";

    @Test
    void turtleAndTriGIntoTheModel() throws Exception {
        // Both M1_TAB and MDSYS.RDFM_M1 are emptied so rows of earlier tests do not appear.
        exec("DELETE FROM M1_TAB", "DELETE FROM MDSYS.RDFM_M1");
        // "^^" is token kind 49, the last entry of the token manager's literal images
        String ttl = "@prefix ex: <" + EX + "> .\n"
            + "ex:a ex:name \"Alice\"@en ; ex:age 42 ; ex:code \"x7\"^^ex:Code .\n"
            + "GRAPH ex:g1 { ex:a ex:knows _:B . }\n"
            + "ex:g2 { ex:b a ex:Person }\n";
        SQLEntryPoints.loadRDF("PUBLIC", "M1", "M1_TAB", "TRIPLE", null, new CLOB(ttl), null);
        // The bare number 42 becomes an xsd:integer literal, the label _:B is read back as _:b,
        // "a" becomes rdf:type, and triples outside a graph have a null graph column.
        assertEquals(sorted(
            "null <" + EX + "a> <" + EX + "name> \"Alice\"@en",
            "null <" + EX + "a> <" + EX + "age> \"42\"^^<" + XSD + "integer>",
            "null <" + EX + "a> <" + EX + "code> \"x7\"^^<" + EX + "Code>",
            "<" + EX + "g1> <" + EX + "a> <" + EX + "knows> _:b",
            "<" + EX + "g2> <" + EX + "b> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + EX + "Person>"),
            modelRows());
    }

    @Test
    void nquadsWithAllTermKindsAndALongLiteral() throws Exception {
        exec("DELETE FROM M1_TAB", "DELETE FROM MDSYS.RDFM_M1");
        // Checks that a literal of 4100 characters comes back whole through TERM.
        String longText = "y".repeat(4100);
        StringBuilder nq = new StringBuilder()
            .append("<http://e/s> <http://e/p> <http://e/o> <http://e/g> .\n")
            .append("_:S1 <http://e/p> \"plain\" _:G1 .   # comment\n")
            .append("<http://e/s> <http://e/p> \"chat\"@fr .\n")
            .append("<http://e/s> <http://e/p> \"7\"^^<" + XSD + "int> <http://e/g> .\n")
            .append("<http://e/s> <http://e/long> \"" + longText + "\" .\n");
        // 500 more quads: a full batch runs while parsing, the rest at commit
        for (int i = 0; i < 500; i++)
            nq.append("<http://e/n").append(i).append("> <http://e/q> _:b .\n");
        SQLEntryPoints.loadRDF("PUBLIC", "M1", "M1_TAB", "TRIPLE", null, new CLOB(nq.toString()), "NQUADS=T");
        List<String> rows = modelRows();
        // Five listed quads plus 500 generated ones; every generated row has predicate q, which
        // the next line uses to drop them.
        assertEquals(505, rows.size());
        rows.removeIf(r -> r.contains("<http://e/q>"));
        // Blank node labels come back lower-cased (_:S1 as _:s1, graph _:G1 as _:g1), a quad with
        // no graph has a null graph, and the trailing comment adds nothing.
        assertEquals(sorted(
            "<http://e/g> <http://e/s> <http://e/p> <http://e/o>",
            "_:g1 _:s1 <http://e/p> \"plain\"",
            "null <http://e/s> <http://e/p> \"chat\"@fr",
            "<http://e/g> <http://e/s> <http://e/p> \"7\"^^<" + XSD + "int>",
            "null <http://e/s> <http://e/long> \"" + longText + "\""), rows);
    }

    @Test
    void turtleIntoTheStagingTable() throws Exception {
        exec("DELETE FROM STAGE_TAB");
        String ttl = "@prefix ex: <" + EX + "> .\n"
            + "ex:a ex:name \"Alice\"@en .\n"
            + "ex:g { ex:a ex:knows ex:b , _:c . }\n"
            // a relative base resolves against the one before; "\." escapes a dot in a local name
            + "@base <http://a/b/> .\n@base <c/> .\n<d> ex:local ex:a\\.b .\n";
        // Each row holds subject, predicate, object and graph as term text, with a null graph for
        // the default graph.
        SQLEntryPoints.stgTabInsertTTL("STAGE_TAB", "PUBLIC", new CLOB(ttl), null);
        assertEquals(sorted(
            "<" + EX + "a> <" + EX + "name> \"Alice\"@en null",
            "<" + EX + "a> <" + EX + "knows> <" + EX + "b> <" + EX + "g>",
            "<" + EX + "a> <" + EX + "knows> _:c <" + EX + "g>",
            "<http://a/b/c/d> <" + EX + "local> <" + EX + "a.b> null"),
            rows("SELECT RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH FROM STAGE_TAB"));
    }

    @Test
    void syntaxErrorsStopTheLoadBeforeAnyRow() throws Exception {
        exec("DELETE FROM M1_TAB", "DELETE FROM MDSYS.RDFM_M1");
        // The second triple lacks an object, so the parser meets "." at column 27, after 12 + 1 +
        // 12 + 1 characters.
        String ttl = "<http://e/s> <http://e/p> <http://e/o> .\n<http://e/s> <http://e/p> .\n";
        oracle.spatial.rdf.server.parser.ttl.ParseException te =
            assertThrows(oracle.spatial.rdf.server.parser.ttl.ParseException.class,
                () -> SQLEntryPoints.loadRDF("PUBLIC", "M1", "M1_TAB", "TRIPLE", null, new CLOB(ttl), null));
        // the found token's image comes from the literal images too
        assertTrue(te.getMessage().startsWith("Encountered \" \".\" \". \"\" at line 2, column 27."), te.getMessage());
        // The second quad lacks its closing ".": the 42 characters of the line end at column 43.
        String nq = "<http://e/s> <http://e/p> <http://e/o> .\n<http://e/s> <http://e/p> \"v\" <http://e/g>\n";
        oracle.spatial.rdf.server.parser.nq.ParseException ne =
            assertThrows(oracle.spatial.rdf.server.parser.nq.ParseException.class,
                () -> SQLEntryPoints.loadRDF("PUBLIC", "M1", "M1_TAB", "TRIPLE", null, new CLOB(nq), "NQUADS=T"));
        assertEquals("Encountered end of line at line 2, column 43. Was expecting \".\".", ne.getMessage());
        // The valid first line of each input is not stored either.
        assertEquals(List.of(), modelRows());
    }

    /** M1_TAB's rows as "graph subject predicate object", sorted. */
    static List<String> modelRows() throws Exception {
        // The graph column is TRIPLE[1] divided by 2^32, the others TRIPLE[2], [3] and [5]; a null
        // term is joined by rows as the text "null", as in the expected lists.
        return rows("SELECT " + String.format(TERM, "TRIPLE[1] / 4294967296") + ", "
                    + String.format(TERM, "TRIPLE[2]") + ", " + String.format(TERM, "TRIPLE[3]") + ", "
                    + String.format(TERM, "TRIPLE[5]") + " FROM M1_TAB");
    }

    private static List<String> sorted(String... rows) {
        // A mutable copy, sorted like the lists rows returns, so equality ignores input order.
        List<String> list = new ArrayList<>(List.of(rows));
        Collections.sort(list);
        return list;
    }
}
