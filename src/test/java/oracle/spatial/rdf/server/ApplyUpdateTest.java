package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static oracle.spatial.rdf.server.HostDb.conn;
import static oracle.spatial.rdf.server.HostDb.exec;
import static oracle.spatial.rdf.server.HostDb.names;

import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/**
 * Job 10, SPARQL Update (SQLEntryPoints.applyUpdate) on model M1. The stand-in runs INSERT DATA and
 * CREATE; the other forms stop at host SQL it lacks (README), so only their checks are tested here.
 */
class ApplyUpdateTest {

    /** applyUpdate on model M1 as the host calls it; matchOptions and options are the 13th and 14th arguments. */
    private static void update(String sparql, String matchOptions, String options) throws Exception {
        // The same model, table and column that LoadRDFTest.modelRows reads back.
        SQLEntryPoints.applyUpdate("M1", 1, "PUBLIC", "M1_TAB", "TRIPLE", new CLOB(sparql), names("M1"), null, 0,
                                   null, null, 0, matchOptions, options, "PUBLIC", "PUBLIC", null, 0, null, null);
    }

    @Test
    void insertDataIntoTheDefaultAndANamedGraph() throws Exception {
        // Both the application table and the model's rows are emptied, so earlier tests leave
        // nothing behind.
        exec("DELETE FROM M1_TAB", "DELETE FROM MDSYS.RDFM_M1");
        update("INSERT DATA { <http://e/s> <http://e/p> \"o\" . GRAPH <http://e/g> { <http://e/s> <http://e/p> \"x\"@en } }",
               "", "");
        // The named graph sorts first; the default graph's column prints as null.
        assertEquals(List.of("<http://e/g> <http://e/s> <http://e/p> \"x\"@en", "null <http://e/s> <http://e/p> \"o\""),
                     LoadRDFTest.modelRows());
    }

    @Test
    void refusesBeforeTheFirstHostCall() throws Exception {
        // Checking options must fail before any parsing or host SQL.
        RDFException e = assertThrows(RDFException.class, () -> update("CLEAR ALL", "", "STREAMING=F AUTOCOMMIT=F"));
        assertEquals("AUTOCOMMIT=F is not supported with STREAMING=F", e.getMessage());

        e = assertThrows(RDFException.class,
                         () -> update("INSERT DATA { <http://e/s> <http://e/p> \"caf\u00e9\" }", "INPUT_ESCAPE=F", ""));
        assertEquals("Unescaped special character or Unicode character: \u00e9", e.getMessage());

        assertThrows(ParseException.class, () -> update("INSERT DATA { <http://e/s> <http://e/p> }", "", ""));

        // Auto-commit is turned on only for this check and always turned off again, since the
        // other tests run with it off.
        conn().setAutoCommit(true);
        try {
            e = assertThrows(RDFException.class, () -> update("CLEAR ALL", "", ""));
            assertEquals("Connection should not be in auto-commit mode", e.getMessage());
        } finally {
            conn().setAutoCommit(false);
        }
    }
}
