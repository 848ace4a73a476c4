package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.spatial.rdf.server.HostDb.conn;
import static oracle.spatial.rdf.server.HostDb.exec;
import static oracle.spatial.rdf.server.HostDb.names;
import static oracle.spatial.rdf.server.HostDb.rows;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Job 9: rules of rulebase RB1 over model M1, inferred rows in "MDSYS".RDFI_RIX1. */
class InferenceTest {

    private static final String DEST = "\"MDSYS\".RDFI_RIX1";

    /** Two rules; R2's FILTER holds only a hint, which makes it read its source through a WITH clause. */
    private static final String[][] FAMILY = {
        {"R1", "(?x <http://ex/parent> ?y)", null, "(?y <http://ex/child> ?x)"},
        {"R2", "(?x <http://ex/parent> ?y) (?y <http://ex/parent> ?z)", "/*+ ENABLE_WITH_CLAUSE */",
         "(?x <http://ex/grandparent> ?z)"}};
    /**
     * From "a parent b" and "b parent c": R2 gives the grandparent row, R1 the two child rows.
     */
    private static final List<String> FAMILY_INFERRED = List.of("a grandparent c", "b child a", "c child b");

    /** doInference, and updateInference from a source table or from models and an entailment. */
    @Test
    void eachEntryPointInsertsRuleOutput() throws Throwable {
        Executable[] calls = {
            () -> SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null),
            () -> SQLEntryPoints.updateInference("\"MDSYS\".RDFM_M1", names("RB1"), DEST, null, null, null, null),
            () -> SQLEntryPoints.updateInference(names("M1"), names("RB1"), DEST, "RIX1", null, null, null)};
        for (Executable call : calls) {
            // Every entry point starts from a fresh setUp, so each must produce the same rows on
            // its own.
            setUp(FAMILY, "a parent b", "b parent c");
            call.execute();
            assertEquals(FAMILY_INFERRED, inferred());
        }
    }

    /**
     * A recursive rule runs until nothing new comes; axioms already in the model, and rows already
     * inferred, are not inserted again; a rule with no variables in its consequent fires once.
     */
    @Test
    void rulesReachFixpointWithoutDuplicates() throws Exception {
        // "a anc d" needs a second round, joining "a anc c" from the first with "c anc d"; "a kind
        // P" is already in the model, so only "d kind P" is inferred; ONE matches the typed 7 of
        // c.
        setUp(new String[][] {
                  {"TRANS", "(?x <http://ex/anc> ?y) (?y <http://ex/anc> ?z)", null, "(?x <http://ex/anc> ?z)"},
                  {"AX", null, null, "(<http://ex/a> <http://ex/kind> <http://ex/P>) (<http://ex/d> <http://ex/kind> <http://ex/P>)"},
                  {"ONE", "(?x <http://ex/age> 7)", null, "(<http://ex/d> <http://ex/note> \"seven\")"}},
              "a anc b", "b anc c", "c anc d", "a kind P",
              "c age \"7\"^^<http://www.w3.org/2001/XMLSchema#integer>");
        List<String> expected = List.of("a anc c", "a anc d", "b anc d", "d kind P", "d note seven");
        SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null);
        assertEquals(expected, inferred());
        // A second run into the same destination must add nothing.
        SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null);
        assertEquals(expected, inferred());
    }

    /** An SQL FILTER is refused; with syntax checks a literal bound to a consequent's subject is an error. */
    @Test
    void filterAndSyntaxCheckErrors() throws Exception {
        // "X <> Y" is plain SQL rather than a hint, so the rule is refused.
        setUp(new String[][] {{"R1", "(?x <http://ex/parent> ?y)", "X <> Y", "(?y <http://ex/child> ?x)"}},
              "a parent b");
        SQLException e = assertThrows(SQLException.class,
            () -> SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null));
        assertTrue(e.getMessage().contains("SQL filter is not allowed"), e.getMessage());

        // The hint turns on syntax checking; with an IRI object the inverse rule passes.
        String[][] inverse = {{"R1", "(?x <http://ex/name> ?y)", "/*+ ENABLE_SYNTAX_CHECKING */", "(?y <http://ex/nameOf> ?x)"}};
        setUp(inverse, "a name b");
        SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null);
        assertEquals(List.of("b nameOf a"), inferred());
        // The same rule over a literal object would put "Ann" in subject position.
        setUp(inverse, "a name \"Ann\"");
        e = assertThrows(SQLException.class,
            () -> SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null));
        assertTrue(e.getMessage().contains("infers a literal as subject"), e.getMessage());
    }

    /** A rule named RDFS12 (stored "RB1-RDFS12") adds the container-membership axioms of the rdf:_n in the model. */
    @Test
    void rdfs12RuleAddsContainerMembershipAxioms() throws Exception {
        String rdf = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", rdfs = "http://www.w3.org/2000/01/rdf-schema#";
        setUp(new String[][] {{"RDFS12", "(?x rdf:type rdfs:ContainerMembershipProperty)", null,
                               "(?x rdfs:subPropertyOf rdfs:member)"}});
        // Only rdf:_1 is used, so only its axioms are expected.
        exec("SELECT SDO_RDF_TRIPLE_S('M1', '<http://ex/bag>', '<" + rdf + "_1>', '<http://ex/a>') FROM DUAL");
        SQLEntryPoints.doInference(names("M1"), names("RB1"), DEST, null, null, null);
        String one = rdf + "_1 ";
        // Type, domain and range axioms, plus the row the rule itself infers.
        assertEquals(List.of(one + rdf + "type " + rdfs + "ContainerMembershipProperty", one + rdfs + "domain " + rdfs
                             + "Resource", one + rdfs + "range " + rdfs + "Resource", one + rdfs + "subPropertyOf "
                             + rdfs + "member"), inferred());
    }

    /** Empties model M1, rulebase RB1 and the destination; adds the rules and the triples "s p o" (IRIs in http://ex/). */
    private static void setUp(String[][] rules, String... triples) throws Exception {
        // Discards whatever a failed earlier test left uncommitted.
        conn().rollback();
        exec("DELETE FROM MDSYS.RDFM_M1", "DELETE FROM MDSYS.RDFR_RB1", "DELETE FROM " + DEST);
        try (PreparedStatement rule = conn().prepareStatement("INSERT INTO MDSYS.RDFR_RB1"
                 + " (RULE_NAME, ANTECEDENTS, FILTER, CONSEQUENTS) VALUES (?, ?, ?, ?)")) {
            for (String[] r : rules) {
                // A null antecedent or filter is bound as an SQL null.
                for (int i = 0; i < 4; i++)
                    rule.setString(i + 1, r[i]);
                rule.executeUpdate();
            }
        }
        HostDb.triples(triples);
        conn().commit();
    }

    /** The destination's rows as "s p o", names without http://ex/, sorted. */
    private static List<String> inferred() throws Exception {
        return rows("SELECT REPLACE(s.VALUE_NAME || ' ' || p.VALUE_NAME || ' ' || o.VALUE_NAME, 'http://ex/') FROM "
                    + DEST + " i JOIN MDSYS.RDF_VALUE$ s ON s.VALUE_ID = i.START_NODE_ID"
                    + " JOIN MDSYS.RDF_VALUE$ p ON p.VALUE_ID = i.P_VALUE_ID"
                    + " JOIN MDSYS.RDF_VALUE$ o ON o.VALUE_ID = i.CANON_END_NODE_ID");
    }
}
