/*
 * Tests two entry points through one-element output arrays. expandPattern stores each term of rule
 * patterns as a value, rewrites the pattern strings and returns the predicate value ids.
 * processVPDCriteria compiles match and apply patterns into a flat constraint array. The helper id
 * fails unless a term is stored exactly once, so repeated calls also check that nothing is stored
 * twice.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static oracle.spatial.rdf.server.HostDb.rows;

import java.util.Arrays;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

/** Jobs 7 and 8: rule patterns expanded to value ids, access-policy patterns to constraints. */
class ExpandPatternTest {

    private static final String XSD_INT = "http://www.w3.org/2001/XMLSchema#int";

    @Test
    void expandPatternCreatesValuesOnceAndReturnsPredicateIds() throws Exception {
        String ante = "(?x <http://t7/p> ?y)";
        String cons = "(?x <http://t7/q> \"v\"@en) (?y <http://t7/r> \"5\"^^<" + XSD_INT + ">)";
        long[] first = expand(ante, cons);
        // Snapshot of the value table after the first call; the second call on the same patterns
        // must add no row.
        List<String> values = rows("SELECT VALUE_ID FROM MDSYS.RDF_VALUE$");
        String[] s = {ante}, p = {cons};
        // The arrays are kept so the in-place rewrite of the patterns can be checked after the
        // call.
        long[] second = expand(s, p);

        assertArrayEquals(first, second);
        assertEquals(values, rows("SELECT VALUE_ID FROM MDSYS.RDF_VALUE$"));
        // One id per distinct predicate of the antecedent and consequent, sorted like the helper's
        // result.
        long[] expected = {id("http://t7/p", null, null), id("http://t7/q", null, null), id("http://t7/r", null, null)};
        Arrays.sort(expected);
        assertArrayEquals(expected, second);
        // Variables come back upper-cased, and the space between consequent triples is gone.
        assertEquals("(?X <http://t7/p> ?Y)", s[0]);
        assertEquals("(?X <http://t7/q> \"v\"@en)(?Y <http://t7/r> \"5\"^^<" + XSD_INT + ">)", p[0]);
        // Called only for their assertion that each literal, with its language tag or datatype, is
        // stored once.
        id("v", null, "en");
        id("5", XSD_INT, null);
    }

    @Test
    void expandPatternRejectsConsequentVariablesUnboundInAntecedent() throws Exception {
        RDFException e = assertThrows(RDFException.class,
            () -> expand("(?x <http://t7/p> ?y)", "(?z <http://t7/p> ?y)"));
        assertEquals("Consequent variable 'Z' is unbound in antecedent.", e.getMessage());
        // With an empty antecedent a consequent variable is unbound as well, so the call fails.
        assertThrows(RDFException.class, () -> expand("", "(?x <http://t7/p> \"c\")"));
        // with no antecedent a constant consequent is expanded alone
        assertEquals(1, expand("", "(<http://t7/a> <http://t7/p> \"c\")").length);
    }

    @Test
    void processVPDCriteriaCompilesPredicatePolicy() throws Exception {
        String[] match = {"{ ?s <http://t8/salary> ?o }"};
        String[] apply = {"{ ?s <http://t8/dept> ?d . ?d <http://t8/name> \"Sales\"@en }"};
        List<String> constraint = vpd(match, apply);
        // The first three entries are the header (type, the matched predicate's id, "1"); then
        // come groups of four, where variables appear as ":n" tokens and constant terms as value
        // ids.
        assertEquals(List.of("P", "" + id("http://t8/salary", null, null), "1",
                             "273", ":1", "" + id("http://t8/dept", null, null), ":3",
                             "257", ":3", "" + id("http://t8/name", null, null), "" + id("Sales", null, "en")),
                     constraint);
        // The apply pattern is rewritten in place, with upper-cased variables.
        assertEquals(" { ?S <http://t8/dept> ?D  . ?D <http://t8/name> \"Sales\"@en } ", apply[0]);
    }

    @Test
    void processVPDCriteriaRules() throws Exception {
        // a class policy: rdf:type match, no bind variables, a sys_context object
        List<String> constraint = vpd(new String[] {"{ ?s a <http://t8/Emp> }"},
                                      new String[] {"{ ?s <http://t8/mgr> \"SYS_CONTEXT('ctx','user')\"^^"
                                                    + "<http://xmlns.oracle.com/rdf/instruction> }"});
        // A class policy's header holds "C" and the class id; the object of an instruction-typed
        // literal stays as its text instead of a value id.
        assertEquals(List.of("C", "" + id("http://t8/Emp", null, null), "0",
                             "289", ":1", "" + id("http://t8/mgr", null, null), "SYS_CONTEXT('ctx','user')"),
                     constraint);
        // Patterns without enclosing braces are refused, in the match pattern and in the apply
        // pattern alike.
        ParseException pe = assertThrows(ParseException.class,
            () -> vpd(new String[] {"?s <http://t8/p> ?o"}, new String[] {"{ ?s <http://t8/p> ?o }"}));
        assertEquals("VPD patterns expected in SPARQL syntax", pe.getMessage());
        assertThrows(ParseException.class,
            () -> vpd(new String[] {"{ ?s <http://t8/p> ?o }"}, new String[] {" ?s <http://t8/p> ?o"}));
        // Apply patterns sharing no variable with the match, object IRIs in a non-type match, and
        // OPTIONAL groups are each refused with their own message.
        assertEquals("invalid apply pattern with all unbound variables", assertThrows(RDFException.class,
            () -> vpd(new String[] {"{ ?s <http://t8/p> ?o }"}, new String[] {"{ ?x <http://t8/q> ?y }"})).getMessage());
        assertEquals("invalid predicate type in the match pattern", assertThrows(RDFException.class,
            () -> vpd(new String[] {"{ ?s <http://t8/p> <http://t8/C> }"}, new String[] {"{ ?s <http://t8/q> ?y }"})).getMessage());
        assertEquals("unsupported VPD apply pattern - G", assertThrows(RDFException.class,
            () -> vpd(new String[] {"{ ?s <http://t8/p> ?o }"},
                      new String[] {"{ ?s <http://t8/q> ?y OPTIONAL { ?y <http://t8/r> ?z } }"})).getMessage());
    }

    private static long[] expand(String ante, String cons) throws Exception {
        return expand(new String[] {ante}, new String[] {cons});
    }

    /** Calls the entry point as the host does (default network); the predicate ids, sorted. */
    private static long[] expand(String[] ante, String[] cons) throws Exception {
        ARRAY[] gntbl = new ARRAY[1];
        SQLEntryPoints.expandPattern(ante, cons, null, gntbl, new int[1], new int[1], null, null);
        // gntbl[0] is filled by the call; the two int arrays are further outputs this helper
        // ignores.
        long[] ids = gntbl[0].getLongArray();
        // Sorted so comparisons do not depend on the order the ids come back in.
        Arrays.sort(ids);
        return ids;
    }

    private static List<String> vpd(String[] match, String[] apply) throws Exception {
        ARRAY[] preds = new ARRAY[1];
        SQLEntryPoints.processVPDCriteria(null, match, apply, null, preds);
        return Arrays.asList((String[]) preds[0].getArray());
    }

    /** The one value id of a term in the value table (fails if it is missing or stored twice). */
    private static long id(String name, String type, String lang) throws Exception {
        // IS NOT DISTINCT FROM lets a null type or language match the null column of an IRI or
        // plain literal.
        List<String> ids = rows("SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME = ?"
            + " AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE IS NOT DISTINCT FROM ?", name, type, lang);
        assertEquals(1, ids.size(), name);
        return Long.parseLong(ids.get(0));
    }
}
