/*
 * Calls the parsing entry points of SQLEntryPoints directly with in-memory ARRAY, STRUCT and CLOB
 * values and checks what they return: projected column names, dataset IRIs, select lists,
 * predicate structures, re-printed SPARQL, hashes, string chunks and namespace maps. Two helpers
 * shape the data: namespaces builds the (prefix, IRI) collection that several calls take, and
 * names reads column names back out of a returned signature. No state is shared between tests, so
 * each one stands on its own.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 3, 5, 6 and 15: patterns parsed for their variables, sources, predicates and text. */
class SQLEntryPointsParseTest {

    /** The (prefix, namespace) collection the host hands in. */
    private static ARRAY namespaces(String... prefixAndIri) throws Exception {
        StructDescriptor alias = StructDescriptor.createDescriptor("NAMESPACE_ALIAS", null);
        // Arguments are read in (prefix, IRI) pairs; integer division drops an odd trailing
        // argument, so five strings give two structs.
        STRUCT[] ns = new STRUCT[prefixAndIri.length / 2];
        for (int i = 0; i < ns.length; i++)
            ns[i] = new STRUCT(alias, null, new Object[] {prefixAndIri[2 * i], prefixAndIri[2 * i + 1]});
        // The STRUCT[] is the element array that the parsing calls read back as the namespace
        // list.
        return new ARRAY(ArrayDescriptor.createDescriptor("NAMESPACE_ALIASES", null), null, ns);
    }

    /** The column names of a (type, name) signature. */
    private static List<String> names(ARRAY signature) throws Exception {
        String[] sig = (String[]) signature.getArray();
        List<String> names = new ArrayList<>();
        // A signature alternates type and name, so names sit at odd indexes: {"VC", "S", "NU",
        // "S$RDFVID"} gives [S, S$RDFVID].
        for (int i = 1; i < sig.length; i += 2)
            names.add(sig[i]);
        return names;
    }

    @Test
    void getPatternVariablesGivesProjectedColumns() throws Exception {
        // One variable yields eight columns (its name and seven S$ columns), and SEM$ROWNUM closes
        // the list.
        assertEquals(List.of("S", "S$RDFVID", "S$_PREFIX", "S$_SUFFIX", "S$RDFVTYP", "S$RDFCLOB", "S$RDFLTYP",
                             "S$RDFLANG", "SEM$ROWNUM"),
                     names(SQLEntryPoints.getPatternVariables(
                         new CLOB("PREFIX ex: <http://ex.org/> SELECT ?s WHERE { ?s ex:p ?o }"))));
        // a bare pattern projects all its variables; rdf: is a default prefix
        List<String> all = names(SQLEntryPoints.getPatternVariables("{ ?s rdf:type ?o }"));
        // Each variable takes eight consecutive slots, so S's columns fill indexes 0 to 7 and O's
        // name is at index 8.
        assertEquals(List.of("S", "O"), List.of(all.get(0), all.get(8)));
    }

    @Test
    void getSourcesExpandsPrefixesOfDatasetClauses() throws Exception {
        // One-element arrays serve as OUT parameters: getSources stores the default-graph IRIs in
        // dg[0] and the named-graph IRIs in ng[0].
        ARRAY[] dg = new ARRAY[1], ng = new ARRAY[1];
        SQLEntryPoints.getSources("SELECT ?s FROM ex:g1 FROM <http://g2> FROM NAMED ex:n WHERE { ?s ?p ?o }",
                                  namespaces("ex", "http://ex.org/"), dg, ng);
        assertArrayEquals(new String[] {"<http://ex.org/g1>", "<http://g2>"}, (String[]) dg[0].getArray());
        assertArrayEquals(new String[] {"<http://ex.org/n>"}, (String[]) ng[0].getArray());
        // A bare pattern with a null namespace list still sets both slots; summing the two lengths
        // checks that both are empty.
        SQLEntryPoints.getSources(new CLOB("{ ?s ?p ?o }"), null, dg, ng);
        assertEquals(0, ((String[]) dg[0].getArray()).length + ((String[]) ng[0].getArray()).length);
    }

    @Test
    void getSelectVariablesUpperCasesNamesAndRejectsOtherClauses() throws Exception {
        assertArrayEquals(new String[] {"A", "B1", "FIRST_NAME"},
                          (String[]) SQLEntryPoints.getSelectVariables("select ?a ?b1 ?first_name WHERE { ?a ?b1 ?first_name }").getArray());
        assertArrayEquals(new String[] {"*"}, (String[]) SQLEntryPoints.getSelectVariables("SELECT * where").getArray());
        // DISTINCT, ORDER BY, ASK and a nameless ? must each throw ParseException; the query text
        // is passed as the assertion message.
        for (String bad : new String[] {"ASK { }", "SELECT DISTINCT ?a WHERE", "SELECT ?a ORDER BY ?a", "SELECT ?"})
            assertThrows(ParseException.class, () -> SQLEntryPoints.getSelectVariables(bad), bad);
    }

    @Test
    void translateQuerytoPredicatesBuildsOnePredicatePerTriple() throws Exception {
        // The pattern is a series of parenthesised triples, with the namespace list supplying ex:.
        Object[] preds = (Object[]) SQLEntryPoints.translateQuerytoPredicates(null,
            "(?s <http://ex/p> ?o) (?o ex:q \"lit\")", null, null, null, namespaces("ex", "http://ex.org/"), 0)
            .getArray();
        assertEquals(2, preds.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // Each predicate STRUCT carries a name at attribute 0 and a term ARRAY at 1, and its
            // attribute 2 is appended right after the name.
            Object[] pred = ((STRUCT) preds[i]).getAttributes();
            sb.append(pred[0]).append(pred[2]);
            for (Object term : (Object[]) ((ARRAY) pred[1]).getArray())
                sb.append(Arrays.toString(((STRUCT) term).getAttributes()));
        }
        // Variables print as [0, 0, upper-cased name] and constants as [1, 0, value], with ex:q
        // expanded and the literal's quotes removed.
        assertEquals("predName1[0, 0, S][1, 0, http://ex/p][0, 0, O]"
                     + "predName1[0, 0, O][1, 0, http://ex.org/q][1, 0, lit]", sb.toString());
    }

    @Test
    void parseAndUnparsePrintsSparqlThatParsesAgain() throws Exception {
        // Each case pairs an input with its expected printed form after newlines are turned into
        // spaces.
        String[][] cases = {
            {"SELECT DISTINCT ?s WHERE { ?s a ?t ; <http://ex/p> ?o , 1 FILTER(?o != <http://ex/T>) } ORDER BY DESC(?s) LIMIT 2",
             "SELECT DISTINCT ?S  WHERE {?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?T .  ?S <http://ex/p> ?O .  "
             + "?S <http://ex/p> 1 FILTER (( ?O != <http://ex/T> ))} ORDER BY DESC (?S ) LIMIT 2 "},
            {"(?s <http://ex/p> ?o) (?o <http://ex/q> \"lit\")", "(?S <http://ex/p> ?O ) (?O <http://ex/q> \"lit\" ) "},
            {"ASK { ?s <http://ex/p> ?o } GROUP BY (STR(?s) AS ?g)",
             "ASK {{SELECT ?G  WHERE {?S <http://ex/p> ?O }GROUP BY (STR(?S ) AS ?G ) }}"},
            {"CONSTRUCT { GRAPH ?g { ?s <http://ex/q> ?o } } WHERE { GRAPH ?g { ?s <http://ex/p> ?o } }",
             "CONSTRUCT { GRAPH ?G { ?S <http://ex/q> ?O }  } {SELECT ?S ?G ?O  WHERE {GRAPH ?G {?S <http://ex/p> ?O }}}"},
            // without a template, a triples block and any number of GRAPH blocks, with a solution modifier
            {"CONSTRUCT WHERE { ?s <http://ex/n> ?o GRAPH <http://g1> { ?s <http://ex/p> ?o }"
             + " GRAPH <http://g2> { ?s <http://ex/q> ?o } GRAPH <http://g3> { ?s <http://ex/r> ?o } } ORDER BY ?s",
             "CONSTRUCT { ?S <http://ex/n> ?O GRAPH <http://g1> { ?S <http://ex/p> ?O } GRAPH <http://g2> { ?S <http://ex/q> ?O }"
             + " GRAPH <http://g3> { ?S <http://ex/r> ?O }  } {SELECT ?S ?O  WHERE {?S <http://ex/n> ?O GRAPH <http://g1> {?S <http://ex/p> ?O }"
             + "GRAPH <http://g2> {?S <http://ex/q> ?O }GRAPH <http://g3> {?S <http://ex/r> ?O }} ORDER BY ASC (?S )}"},
            // a BASE is resolved once against the one before; a non-ASCII IRI prints escaped
            {"BASE <a/b> BASE <c/d> SELECT ?s WHERE { ?s <e> <http://ex/caf\u00e9> }",
             "SELECT ?S  WHERE {?S <a/c/e> <http://ex/caf\\u00E9> }"},
        };
        for (String[] c : cases) {
            String text = SQLEntryPoints.parseAndUnparse(c[0], null, null).replace("\n", " ");
            assertEquals(c[1], text);
            // Parsing the printed text again must not throw, which confirms that the output is
            // valid input.
            SQLEntryPoints.parseAndUnparse(text, null, null);
        }
        // [ ] lists and collections come back as triples on fresh blank nodes
        String text = SQLEntryPoints.parseAndUnparse("SELECT ?n WHERE { [ <http://ex/name> ?n ] <http://ex/p> (1) }", null, null);
        // Blank node labels are generated, so the regex captures them and requires the same labels
        // again through \1 and \2.
        assertTrue(text.matches("(?s)SELECT \\?N\\s+WHERE \\{(_:\\S+) <http://ex/name> \\?N \\.\\s+\\1 <http://ex/p> (_:\\S+) \\.\\s+"
                                + "\\2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#first> 1 \\.\\s+"
                                + "\\2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#rest> <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> \\}"), text);
        SQLEntryPoints.parseAndUnparse(text, null, null);
    }

    @Test
    void hashCLOBXorsSlicesAndChunkJavaStringKeepsSurrogatePairs() throws Exception {
        int seed = 0x9e3779b9;
        // With no content, the result is the seed unchanged.
        assertEquals(seed, SQLEntryPoints.hashCLOB(new CLOB("")));
        // A 4097-character CLOB is read as a 4096-character slice plus "b", and the
        // String.hashCode of each slice is XORed into the seed.
        assertEquals(seed ^ "a".repeat(4096).hashCode() ^ "b".hashCode(),
                     SQLEntryPoints.hashCLOB(new CLOB("a".repeat(4096) + "b")));

        // An empty string gives zero chunks rather than one empty chunk.
        assertEquals(0, SQLEntryPoints.chunkJavaString("").length);
        assertArrayEquals(new String[] {"x".repeat(1300), "y".repeat(1300)},
                          SQLEntryPoints.chunkJavaString("x".repeat(1300) + "y".repeat(1300)));
        // a pair split at 1300 moves whole into the next chunk, which then needs an extra slot
        String pair = "x".repeat(1299) + "\uD83D\uDE00" + "y".repeat(1299);
        String[] chunks = SQLEntryPoints.chunkJavaString(pair);
        // The high surrogate would fall at index 1299, so the first chunk stops at 1299
        // characters; the next holds the pair plus 1298 y's (1300 in total), leaving 1 y for a
        // third chunk: 2600 characters over three chunks.
        assertEquals(List.of(1299, 1300, 1), Arrays.stream(chunks).map(String::length).toList());
        // Joining the chunks restores the input, so no character is lost or duplicated at a split.
        assertEquals(pair, String.join("", chunks));
    }

    @Test
    void setupNamespaceMapKeepsCallerPrefixesAndRejectsConflicts() throws Exception {
        // Repeating ex with the same IRI is accepted, a null prefix is stored under "", and the
        // caller's rdf replaces the default one.
        HashMap map = SQLEntryPoints.setupNamespaceMap(
            namespaces("ex", "http://ex.org/", "ex", "http://ex.org/", null, "http://d/", "rdf", "http://my/rdf#"));
        assertEquals("http://ex.org/", map.get("ex"));
        assertEquals("http://d/", map.get(""));
        assertEquals("http://my/rdf#", map.get("rdf"));
        // A default prefix the caller did not give (xsd) is still present.
        assertEquals("http://www.w3.org/2001/XMLSchema#", map.get("xsd"));
        // The same prefix bound to two different IRIs is rejected with an RDFException naming the
        // prefix.
        RDFException e = assertThrows(RDFException.class, () -> SQLEntryPoints.setupNamespaceMap(
            namespaces("ex", "http://ex.org/", "ex", "http://other/")));
        assertEquals("Multiple definitions for 'ex' namespace.", e.getMessage());
    }
}
