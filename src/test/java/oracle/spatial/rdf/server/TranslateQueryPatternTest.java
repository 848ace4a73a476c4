package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.spatial.rdf.server.HostDb.conn;
import static oracle.spatial.rdf.server.HostDb.exec;
import static oracle.spatial.rdf.server.HostDb.names;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/**
 * Job 4 (SPARQL to SQL through translateQueryPattern) and job 16 (model statistics for hints). The
 * SQL produced is run on the stand-in where H2 can run it. Model M1 holds, as "s p o" in
 * http://ex/: a p b, b p c, c p a (graph g1), a name "Alice", b name "Bob"@en, a/b/c age 30/25/41.
 */
class TranslateQueryPatternTest {

    private static final String INT = "^^<http://www.w3.org/2001/XMLSchema#integer>";
    private static final String[] DATA = {"a p b", "b p c", "c p a g1", "a name \"Alice\"", "b name \"Bob\"@en",
        "a age \"30\"" + INT, "b age \"25\"" + INT, "c age \"41\"" + INT};

    /** Host's call: projected columns 1-based (1 = ?s, 9 = ?o), models by name; String and CLOB forms. */
    @Test
    void translatesQueryAsTheHostCalls() throws Exception {
        setUp(DATA);
        String q = "SELECT ?s ?o WHERE { ?s <http://ex/p> ?o . ?o <http://ex/age> ?a }";
        ARRAY[] rsql = new ARRAY[1], vars = new ARRAY[1], graphNums = new ARRAY[1];
        int[] dl = new int[1];
        // Column 9 is ?o's first column: ?s takes columns 1 to 8, eight per variable.
        SQLEntryPoints.translateQueryPattern(numbers(1, 9), q, names("M1"), null, 0L, null, null, null, null, null,
            null, 0, rsql, vars, null, null, dl, graphNums, new String[1], null, 0);
        String[] chunks = (String[]) rsql[0].getArray();
        String sql = String.join("", chunks);
        // Chunks hold at most 1300 characters, so their count is the length rounded up: 2601
        // characters give (2601 + 1299) / 1300 = 3.
        assertEquals((sql.length() + 1299) / 1300, chunks.length);
        String[] sig = (String[]) vars[0].getArray();
        // Signature entries alternate type and name: VC types S, NU types S$RDFVID.
        assertEquals(List.of("VC", "S", "NU", "S$RDFVID"), Arrays.asList(sig).subList(0, 4));
        assertEquals("SEM$ROWNUM", sig[sig.length - 1]);
        // There is no GRAPH clause, so no graph numbers come back, and dl stays 0.
        assertEquals(0, graphNums[0].getLongArray().length);
        assertEquals(0, dl[0]);
        // the default graph holds all graphs: c p a (in g1) joins too
        assertEquals(List.of("a b", "b c", "c a"), run(sql, sig));

        // The CLOB form takes two more trailing arguments and must give the same SQL.
        SQLEntryPoints.translateQueryPattern(numbers(1, 9), new CLOB(q), names("M1"), null, 0L, null, null, null,
            null, null, null, 0, rsql, vars, null, null, dl, graphNums, new String[1], null, 0, null, null);
        assertEquals(sql, String.join("", (String[]) rsql[0].getArray()));
    }

    /** USE_OLD_HINTS=F with ALL_USE_RDF_STATS: the triple with fewer instances leads the join. */
    @Test
    void modelStatisticsOrderTheJoin() throws Exception {
        // One rare triple against four many ones, so the statistics favour the rare pattern.
        setUp("a rare x", "a many x", "b many x", "c many x", "d many x");
        String opts = " USE_OLD_HINTS=F ALL_USE_RDF_STATS ";
        String many = "?s <http://ex/many> ?o", rare = "?s <http://ex/rare> ?r";
        // t0 and t1 follow the written order, so the rare pattern, written second here, is t1 and
        // leads.
        assertTrue(translate("SELECT ?s WHERE { " + many + " . " + rare + " }", opts).contains("LEADING(t1 t0)"));
        // Written first, the rare pattern is t0 and leads: the hint follows counts, not order.
        assertTrue(translate("SELECT ?s WHERE { " + rare + " . " + many + " }", opts).contains("LEADING(t0 t1)"));
        // a HINT0 comment, carried by the parser into the pattern's comment, gives the hint
        assertTrue(translate("SELECT ?s WHERE { # HINT0={ LEADING(t1) USE_NL(t0 t1) }\n " + many + " . " + rare + " }",
                             null).contains("/*+  LEADING(t1 ) USE_NL(t0 t1 ) */"));
        // the hint parser of USE_OLD_HINTS=F takes commas between hints with arguments
        assertTrue(translate("SELECT ?s WHERE { # HINT0={ LEADING(t1), USE_NL(t0 t1) }\n " + many + " . " + rare + " }",
                             " USE_OLD_HINTS=F ").contains("/*+ LEADING(t1) USE_NL(t0 t1) */"));
    }

    /** An RDF view model (RV1, flag 1) over table RV_EMP, mapped by rows of RDF_RR$TAB2 in triples maps TM and TA. */
    @Test
    void rdfViewModelQuery() throws Exception {
        String ref = "\"___oRa$R2RML_Ltab___\".\"EMPNO\"", expr = "'http://ex/emp/' || " + ref;
        int b = expr.indexOf(ref) + 1;
        try (Statement st = conn().createStatement();
             PreparedStatement map = conn().prepareStatement("INSERT INTO MDSYS.RDF_RR$TAB2 (TMAP, TABNAME,"
                 + " SUBJTEMPLATE, SUBJTERMTYPE, SUBJUNIQUE, PREDCONSTANT, OBJECOL, OBJETERMTYPE, FLAGS,"
                 + " RDFDATATYPE_DBCOLTYPE) VALUES (?, '\"PUBLIC\".\"RV_EMP\"', ?, '<http://www.w3.org/ns/r2rml#IRI>',"
                 + " 'true', ?, '\"ENAME\"', '<http://www.w3.org/ns/r2rml#Literal>', 0,"
                 + " '<http://www.w3.org/2001/XMLSchema#string> DB_TYPE=STRING')")) {
            st.execute("CREATE TABLE IF NOT EXISTS RV_EMP (EMPNO NUMBER(4), ENAME VARCHAR2(20))");
            // These tables are emptied on each run, so the rows below are the only data and
            // mapping.
            for (String t : new String[] {"RV_EMP", "MDSYS.RDF_RR$TAB2", "MDSYS.RDF_RR$LTC2", "MDSYS.RDFM_RV1"})
                st.execute("DELETE FROM " + t);
            st.execute("INSERT INTO RV_EMP VALUES (7369, 'SMITH'), (7499, 'ALLEN')");
            st.execute("INSERT INTO MDSYS.RDFM_RV1 (MODEL_ID) VALUES (2)");
            st.execute("INSERT INTO MDSYS.RDF_RR$LTC2 VALUES ('TM', 'ENAME', 12, 'STRING', 20, NULL, NULL),"
                       + " ('TM', 'EMPNO', 2, 'NUMBER', 22, 4, 0), ('TA', 'ENAME', 12, 'STRING', 20, NULL, NULL),"
                       + " ('TA', 'EMPNO', 2, 'NUMBER', 22, 4, 0)");
            // Both triples maps share the subject template and the object column; only the
            // predicate differs.
            for (String tmapPred : new String[] {"TM <http://ex/name>", "TA <http://ex/alias>"}) {
                map.setString(1, tmapPred.split(" ")[0]);
                // compiled template: column count, then begin:end of each column reference in SQLexpr
                map.setString(2, "\"1#" + b + ":" + (b + ref.length() - 1) + ",SQLexpr=" + expr + "\"");
                map.setString(3, tmapPred.split(" ")[1]);
                map.executeUpdate();
            }
        }
        ARRAY[] rsql = new ARRAY[1], vars = new ARRAY[1];
        String q = "SELECT ?s ?n WHERE { ?s <http://ex/name> ?n }";
        SQLEntryPoints.translateQueryPattern(null, q, names("RV1"), null, 0L, null, null, null, null, null, null, 1,
            rsql, vars, null, null, new int[1], new ARRAY[1], new String[1], null, 1);
        String[] sig = (String[]) vars[0].getArray();
        assertEquals(List.of("emp/7369 SMITH", "emp/7499 ALLEN"), run(String.join("", (String[]) rsql[0].getArray()), sig));
        // A constant subject selects only the row whose template value equals it.
        SQLEntryPoints.translateQueryPattern(null, "SELECT ?n WHERE { <http://ex/emp/7499> <http://ex/name> ?n }",
            names("RV1"), null, 0L, null, null, null, null, null, null, 1, rsql, vars, null, null, new int[1],
            new ARRAY[1], new String[1], null, 1);
        assertEquals(List.of("ALLEN"), run(String.join("", (String[]) rsql[0].getArray()), (String[]) vars[0].getArray()));
        // ?s in two triples maps: one subquery each, joined on the subject's columns (aliased by the subquery)
        SQLEntryPoints.translateQueryPattern(null, "SELECT ?s ?a WHERE { ?s <http://ex/name> ?n . ?s <http://ex/alias> ?a }",
            names("RV1"), null, 0L, null, null, null, null, null, null, 1, rsql, vars, null, null, new int[1],
            new ARRAY[1], new String[1], null, 1);
        // Both maps cover the same rows, so the join on the subject keeps one row per employee.
        assertEquals(List.of("emp/7369 SMITH", "emp/7499 ALLEN"),
                     run(String.join("", (String[]) rsql[0].getArray()), (String[]) vars[0].getArray()));
    }

    /** FILTER: numeric comparison and arithmetic, IN / NOT IN, OPTIONAL with !BOUND, NOT EXISTS, regex, lang, IRI by value id. */
    @Test
    void filterForms() throws Exception {
        setUp(DATA);
        String age = "SELECT ?s WHERE { ?s <http://ex/age> ?a ";
        // Ages are a 30, b 25, c 41.
        assertEquals(List.of("a", "c"), rows(age + "FILTER(?a > 28) }"));
        assertEquals(List.of("b"), rows(age + "FILTER(?a + 1 = 26) }"));
        assertEquals(List.of("b", "c"), rows(age + "FILTER(?a IN (25, 41)) }"));
        // c is the only subject without a name.
        assertEquals(List.of("c"), rows(age + "OPTIONAL { ?s <http://ex/name> ?n } FILTER(!BOUND(?n)) }"));
        // a FILTER inside OPTIONAL joins (ON), it removes no row
        assertEquals(List.of("b", "c"),
                     rows(age + "OPTIONAL { ?s <http://ex/name> ?n FILTER(?a > 26) } FILTER(!BOUND(?n)) }"));
        // Same answer as OPTIONAL with !BOUND above.
        assertEquals(List.of("c"), rows(age + "FILTER NOT EXISTS { ?s <http://ex/name> ?n } }"));
        assertEquals(List.of("a"), rows("SELECT ?s WHERE { ?s <http://ex/name> ?n FILTER regex(?n, \"^A\") }"));
        // Only Bob carries a language tag.
        assertEquals(List.of("b"), rows("SELECT ?s WHERE { ?s <http://ex/name> ?n FILTER(lang(?n) = \"en\") }"));
        assertEquals(List.of("b"), rows("SELECT ?s WHERE { ?s <http://ex/p> ?o FILTER(?o = <http://ex/c>) }"));
    }

    /** Numbers held by variables compare and aggregate by value; arithmetic and sums of integers stay integer. */
    @Test
    void variableNumbersCompareByValue() throws Exception {
        String[] data = Arrays.copyOf(DATA, DATA.length + 2);
        data[DATA.length] = "d age \"9\"" + INT;
        // e's 30.0 is a decimal, equal by value to a's integer 30.
        data[DATA.length + 1] = "e age \"30.0\"^^<http://www.w3.org/2001/XMLSchema#decimal>";
        setUp(data);
        String age = "SELECT ?s WHERE { ?s <http://ex/age> ?a ";
        // By value the extremes are 9 and 41. Compared as strings, "25" would be the least and "9"
        // the greatest.
        assertEquals(List.of("9 41"), rows("SELECT (MIN(?a) AS ?m) (MAX(?a) AS ?x) WHERE { ?s <http://ex/age> ?a }"));
        // d's 9 is below every other age, so all other subjects pass, e included.
        assertEquals(List.of("a", "b", "c", "e"), rows(age + ". <http://ex/d> <http://ex/age> ?b FILTER(?a > ?b) }"));
        String integer = " = <http://www.w3.org/2001/XMLSchema#integer>)";
        // An integer times 2 stays integer. e's decimal product does not, so e drops out.
        assertEquals(List.of("a", "b", "c", "d"), rows(age + "FILTER(datatype(?a * 2)" + integer + " }"));
        // Likewise, a sum of integers keeps the integer type.
        assertEquals(List.of("a", "b", "c", "d"), rows(age + "} GROUP BY ?s HAVING (datatype(SUM(?a))" + integer));
        String sql = translate("SELECT ?s ?t WHERE { ?s <http://ex/age> ?a . ?t <http://ex/age> ?b"
                               + " FILTER(?a = ?b && ?s != ?t) }", " STRICT_TERM_COMP=T ");
        // 30 and 30.0 match even with STRICT_TERM_COMP=T. Each pair appears once in each order,
        // since ?s != ?t drops self-pairs.
        assertEquals(List.of("a e", "e a"), run(sql, lastSignature));
    }

    /** UNION, GRAPH (variable and IRI), property paths, VALUES, blank node, ASK, LIMIT. */
    @Test
    void graphPatterns() throws Exception {
        setUp(DATA);
        // Names give a and b; objects of p give b, c and a. UNION keeps duplicates.
        assertEquals(List.of("a", "a", "b", "b", "c"),
                     rows("SELECT ?s WHERE { { ?s <http://ex/name> ?x } UNION { ?x <http://ex/p> ?s } }"));
        assertEquals(List.of("g1 c"), rows("SELECT ?g ?s WHERE { GRAPH ?g { ?s <http://ex/p> ?o } }"));
        assertEquals(List.of("a"), rows("SELECT ?o WHERE { GRAPH <http://ex/g1> { ?s <http://ex/p> ?o } }"));
        // The cycle a, b, c returns to a, so a is reached too.
        assertEquals(List.of("a", "b", "c"), rows("SELECT ?o WHERE { <http://ex/a> <http://ex/p>+ ?o }"));
        assertEquals(List.of("Bob"), rows("SELECT ?n WHERE { <http://ex/a> <http://ex/p>/<http://ex/name> ?n }"));
        // neither end bound: the zero-length part's subquery closes every parenthesis it opens
        assertEquals(List.of("a", "b", "c"), rows("SELECT ?o WHERE { ?s <http://ex/p>* ?o . ?s <http://ex/name> \"Alice\" }"));
        // an inverse member of a negated set: the bound start is matched against the object column
        assertEquals(List.of("c"), rows("SELECT ?y WHERE { <http://ex/a> !(^<http://ex/name>) ?y }"));
        // Both values are tried, but only a has a name.
        assertEquals(List.of("a Alice"),
                     rows("SELECT ?s ?n WHERE { VALUES ?s { <http://ex/a> <http://ex/c> } ?s <http://ex/name> ?n }"));
        // The blank node stands for b, the only subject named "Bob"@en.
        assertEquals(List.of("a"), rows("SELECT ?s WHERE { ?s <http://ex/p> [ <http://ex/name> \"Bob\"@en ] }"));
        assertEquals(List.of("true"), rows("ASK { ?s <http://ex/name> \"Alice\" }"));
        assertEquals(2, rows("SELECT ?s WHERE { ?s <http://ex/age> ?a } LIMIT 2").size());
    }

    /** GROUP BY with COUNT and HAVING, SUM, GROUP_CONCAT, BIND, a sub-select with MAX. */
    @Test
    void aggregatesAndExpressions() throws Exception {
        setUp(DATA);
        // p and age have three triples each; name, with two, fails HAVING.
        assertEquals(List.of("age 3", "p 3"), rows("SELECT ?p (COUNT(?o) AS ?c) WHERE { ?s ?p ?o }"
                                                    + " GROUP BY ?p HAVING (COUNT(?o) > 2)"));
        // 30 + 25 + 41 = 96.
        assertEquals(List.of("96"), rows("SELECT (SUM(?a) AS ?t) WHERE { ?s <http://ex/age> ?a }"));
        assertEquals(List.of("Alice,Bob"),
                     rows("SELECT (GROUP_CONCAT(?n; SEPARATOR=\",\") AS ?g) WHERE { ?s <http://ex/name> ?n }"));
        assertEquals(List.of("a 60", "b 50", "c 82"),
                     rows("SELECT ?s ?b WHERE { ?s <http://ex/age> ?a BIND(?a * 2 AS ?b) }"));
        assertEquals(List.of("Alice", "Bob"), rows("SELECT ?c WHERE { ?s <http://ex/name> ?n BIND(CONCAT(?n) AS ?c) }"));
        // The sub-select shares no variable, so its one row joins every named subject.
        assertEquals(List.of("a 41", "b 41"), rows("SELECT ?s ?m WHERE { ?s <http://ex/name> ?n"
                                                    + " { SELECT (MAX(?a) AS ?m) WHERE { ?x <http://ex/age> ?a } } }"));
    }

    /** ORDER BY DESC on integers and decimals, by the value table's order columns: the rows come in that order. */
    @Test
    void orderByNumbersDescending() throws Exception {
        String[] data = Arrays.copyOf(DATA, DATA.length + 1);
        data[DATA.length] = "d age \"9.5\"^^<http://www.w3.org/2001/XMLSchema#decimal>";
        setUp(data);
        String sql = translate("SELECT ?s ?a WHERE { ?s <http://ex/age> ?a } ORDER BY DESC(?a)", null);
        // inOrder keeps the SQL's row order, where run would sort it. Integers and the decimal
        // interleave by value: 41, 30, 25, 9.5.
        assertEquals(List.of("c 41", "a 30", "b 25", "d 9.5"), inOrder(sql, lastSignature));
    }

    /** A model with a materialized view goes through InmemoryVMBGP: its property path subquery is not commented out. */
    @Test
    void materializedViewModelPropertyPath() throws Exception {
        setUp(DATA);
        try {
            // This row gives M1 a materialized view. The rollback in finally removes it before
            // other tests run.
            exec("INSERT INTO SYS.ALL_MVIEW_DETAIL_RELATIONS VALUES ('MDSYS', 'RDFM_M1')");
            String sql = translate("SELECT ?o WHERE { <http://ex/a> <http://ex/p>+ ?o }", null);
            // Comments are stripped first, so a (WITH inside a comment does not count.
            assertTrue(sql.contains("GetPref(") && sql.replaceAll("(?s)/\\*.*?\\*/", "").contains("(WITH"), sql);
        } finally {
            conn().rollback();
        }
    }

    /** Empties model M1 and adds the triples "s p o [g]" (IRIs in http://ex/). */
    private static void setUp(String... triples) throws Exception {
        // Rolling back first discards uncommitted leftovers such as the materialized view row.
        conn().rollback();
        exec("DELETE FROM MDSYS.RDFM_M1");
        HostDb.triples(triples);
        conn().commit();
    }

    /** The SQL for a query over M1, every column of every variable projected (flag 1). */
    private static String translate(String query, String options) throws Exception {
        ARRAY[] rsql = new ARRAY[1], vars = new ARRAY[1];
        SQLEntryPoints.translateQueryPattern(null, query, names("M1"), null, 0L, null, null, null, null, null, null,
            1, rsql, vars, options, null, new int[1], new ARRAY[1], new String[1], null, 0);
        // Each call overwrites lastSignature, so callers must read it before translating again.
        lastSignature = (String[]) vars[0].getArray();
        return String.join("", (String[]) rsql[0].getArray());
    }

    private static String[] lastSignature;

    private static List<String> rows(String query) throws Exception {
        String sql = translate(query, null);
        return run(sql, lastSignature);
    }

    /** Runs the SQL; its rows, sorted. */
    private static List<String> run(String sql, String[] signature) throws Exception {
        // Sorted so tests without ORDER BY do not depend on row order.
        List<String> rows = inOrder(sql, signature);
        Collections.sort(rows);
        return rows;
    }

    /** Runs the SQL; a row is the values of the variables (signature names without '$'), http://ex/ left off. */
    private static List<String> inOrder(String sql, String[] signature) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Names sit at odd indexes. $ columns are skipped, so each variable gives one
                // value.
                for (int i = 1; i < signature.length; i += 2)
                    if (signature[i].indexOf('$') < 0)
                        row.append(row.length() > 0 ? " " : "").append(rs.getString(signature[i]));
                rows.add(row.toString().replace("http://ex/", ""));
            }
        }
        return rows;
    }

    private static ARRAY numbers(long... ids) throws Exception {
        return new ARRAY(ArrayDescriptor.createDescriptor("SYS.ODCINUMBERLIST", conn()), conn(), ids);
    }
}
