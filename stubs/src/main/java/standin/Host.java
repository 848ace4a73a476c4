/*
 * Stand-in for the database that loads this code: the example that plays the host. It takes a
 * job's name and its input (a file, or the text itself) from the command line, calls the
 * project's entry point as the database would (building CLOB arguments through the stand-ins),
 * and prints what comes back or the rows the job wrote.
 *
 *   rdfxml <file|text> [staging table]   RDFXMLParser.parseRDFXML into a staging table (STAGE_TAB)
 *   rdfxml-sample                        RDFXMLParser.main: prints the triples of its sample
 *   xml-decode                           XMLInputStream.main: prints its decoded sample
 *   expand-pattern <antecedent> <consequent>  SQLEntryPoints.expandPattern: rule patterns such as
 *                                        "(?x <p> ?y)"; prints them back, the predicate ids and the value table
 *   vpd-criteria <match> <apply>         SQLEntryPoints.processVPDCriteria: policy patterns such as
 *                                        "{ ?s <p> ?o }"; prints them back and the constraint list
 *   loadrdf <file|text> [options]        SQLEntryPoints.loadRDF: Turtle/TriG (N-Quads with NQUADS=T) into
 *                                        model M1's table M1_TAB; prints its rows, ids and terms
 *   update <file|text> [options]         SQLEntryPoints.applyUpdate: SPARQL Update on model M1 (table M1_TAB);
 *                                        prints M1_TAB's rows as loadrdf does
 *   stgtab <file|text>                   SQLEntryPoints.stgTabInsertTTL: Turtle/TriG into STAGE_TAB
 *   pattern-vars <file|text> [options]   SQLEntryPoints.getPatternVariables: the (type, column) pairs
 *   sources <file|text> [pfx=iri ...]    SQLEntryPoints.getSources: default and named graphs
 *   select-vars <text>                   SQLEntryPoints.getSelectVariables: "SELECT ?a ?b WHERE ..."
 *   predicates <file|text> [pfx=iri ...] SQLEntryPoints.translateQuerytoPredicates: "(?s <p> ?o) ..."
 *   unparse <file|text>                  SQLEntryPoints.parseAndUnparse: the query printed back
 *   helpers <file|text> [pfx=iri ...]    SQLEntryPoints.hashCLOB, chunkJavaString, setupNamespaceMap
 *   infer <triples> <rules>              SQLEntryPoints.doInference: N-Triples into model M1, rules
 *                                        "name | antecedents | filter | consequents; ..." into RB1; prints RDFI_RIX1
 *   updateinfer <triples> <rules> [table]  SQLEntryPoints.updateInference: the same from a source table,
 *                                        or (no table) from model M1 and entailment RIX1
 *   translate <triples> <query> [options]  SQLEntryPoints.translateQueryPattern: N-Triples into model M1,
 *                                        the query over M1; prints the SQL, its columns, and its rows where
 *                                        H2 runs it (options "USE_OLD_HINTS=F ALL_USE_RDF_STATS(LOG)": statistics)
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;

import oracle.spatial.rdf.server.SQLEntryPoints;
import oracle.spatial.rdf.util.RDFXMLParser;
import oracle.spatial.rdf.util.XMLInputStream;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class Host {

    /** The term of the value whose id the given expression gives. */
    static String term(String id) {
        return "(SELECT SEM_APIS.COMPOSE_RDF_TERM(COALESCE(VALUE_NAME, LONG_VALUE), VALUE_TYPE, LITERAL_TYPE,"
            + " LANGUAGE_TYPE) FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID = " + id + ")";
    }

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        Connection conn = DriverManager.getConnection(KprbDriver.URL);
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
        case "expand-pattern": {
            String[] ante = {args[1]}, cons = {args[2]};
            ARRAY[] predIds = new ARRAY[1];
            int[] ntriples = new int[1], nvars = new int[1];
            // default network: no owner, no name
            SQLEntryPoints.expandPattern(ante, cons, null, predIds, ntriples, nvars, null, null);
            System.out.println(ante[0] + "\n" + cons[0]);
            System.out.println("predicate ids " + Arrays.toString(predIds[0].getLongArray())
                               + ", triples " + ntriples[0] + ", variables " + nvars[0]);
            printRows("SELECT VALUE_ID, VALUE_TYPE, VALUE_NAME, LITERAL_TYPE, LANGUAGE_TYPE FROM MDSYS.RDF_VALUE$ ORDER BY VALUE_ID");
            break;
        }
        case "vpd-criteria": {
            String[] match = {args[1]}, apply = {args[2]};
            ARRAY[] constraint = new ARRAY[1];
            SQLEntryPoints.processVPDCriteria(null, match, apply, null, constraint);
            System.out.println(match[0] + "\n" + apply[0]);
            System.out.println(strings(constraint[0]));
            break;
        }
        case "loadrdf":
        case "update":
            if (job.equals("loadrdf"))
                SQLEntryPoints.loadRDF("PUBLIC", "M1", "M1_TAB", "TRIPLE", null, new CLOB(input(args[1])),
                                       args.length > 2 ? args[2] : null);
            else // model M1 (id 1) in schema PUBLIC, matched against itself; no match options
                SQLEntryPoints.applyUpdate("M1", 1, "PUBLIC", "M1_TAB", "TRIPLE", new CLOB(input(args[1])),
                                           names(conn, "M1"), null, 0, null, null, 0, "",
                                           args.length > 2 ? args[2] : "", "PUBLIC", "PUBLIC", null, 0, null, null);
            // TRIPLE: graph id * 2^32 + model id, subject, predicate, canonical object, object
            printRows("SELECT TRIPLE, " + term("TRIPLE[1] / 4294967296") + ", " + term("TRIPLE[2]") + ", "
                      + term("TRIPLE[3]") + ", " + term("TRIPLE[5]") + " FROM M1_TAB");
            break;
        case "stgtab":
            SQLEntryPoints.stgTabInsertTTL("STAGE_TAB", "PUBLIC", new CLOB(input(args[1])), null);
            printRows("SELECT RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH FROM STAGE_TAB");
            break;
        case "pattern-vars":
            System.out.println(strings(SQLEntryPoints.getPatternVariables(new CLOB(input(args[1])),
                                                                          args.length > 2 ? args[2] : "")));
            break;
        case "sources": {
            ARRAY[] dg = new ARRAY[1], ng = new ARRAY[1];
            SQLEntryPoints.getSources(new CLOB(input(args[1])), namespaces(args, 2), dg, ng);
            System.out.println("default " + strings(dg[0]) + ", named " + strings(ng[0]));
            break;
        }
        case "select-vars":
            System.out.println(strings(SQLEntryPoints.getSelectVariables(args[1])));
            break;
        case "predicates":
            for (Object p : (Object[]) SQLEntryPoints.translateQuerytoPredicates(null, input(args[1]), null,
                     null, null, namespaces(args, 2), 0).getArray()) {
                if (p == null)
                    continue; // unused slots of the fixed-size array
                Object[] pred = ((STRUCT) p).getAttributes();
                StringBuilder sb = new StringBuilder().append(pred[0]);
                for (Object t : (Object[]) ((ARRAY) pred[1]).getArray())
                    sb.append(' ').append(Arrays.toString(((STRUCT) t).getAttributes()));
                System.out.println(sb);
            }
            break;
        case "unparse":
            System.out.println(SQLEntryPoints.parseAndUnparse(input(args[1]), null, null));
            break;
        case "helpers": {
            String text = input(args[1]);
            System.out.println("hash " + SQLEntryPoints.hashCLOB(new CLOB(text)));
            System.out.println("chunk lengths " + Arrays.toString(
                Arrays.stream(SQLEntryPoints.chunkJavaString(text)).mapToInt(String::length).toArray()));
            System.out.println("namespaces " + SQLEntryPoints.setupNamespaceMap(namespaces(args, 2)));
            break;
        }
        case "infer":
        case "updateinfer": {
            modelAndRules(conn, input(args[1]), input(args[2]));
            String dest = "\"MDSYS\".RDFI_RIX1";
            if (job.equals("infer"))
                SQLEntryPoints.doInference(names(conn, "M1"), names(conn, "RB1"), dest, null, null, null);
            else if (args.length > 3)
                SQLEntryPoints.updateInference(args[3], names(conn, "RB1"), dest, null, null, null, null);
            else
                SQLEntryPoints.updateInference(names(conn, "M1"), names(conn, "RB1"), dest, "RIX1", null, null, null);
            printRows("SELECT " + term("START_NODE_ID") + ", " + term("P_VALUE_ID") + ", " + term("CANON_END_NODE_ID")
                      + " FROM " + dest);
            break;
        }
        case "translate": {
            modelAndRules(conn, input(args[1]), "");
            ARRAY[] sql = new ARRAY[1], columns = new ARRAY[1], graphNums = new ARRAY[1];
            // flag 1: every column of every variable
            SQLEntryPoints.translateQueryPattern(null, input(args[2]), names(conn, "M1"), null, 0L, null, null, null,
                null, null, null, 1, sql, columns, args.length > 3 ? args[3] : null, null, new int[1], graphNums,
                new String[1], null, 0);
            String[] chunks = (String[]) sql[0].getArray();
            String text = String.join("", chunks);
            System.out.println(text);
            System.out.println("chunks " + chunks.length + ", columns " + strings(columns[0])
                               + ", graph numbers " + Arrays.toString(graphNums[0].getLongArray()));
            try {
                printRows(text);
            } catch (java.sql.SQLException e) {
                System.out.println("not run on the stand-in: " + e.getMessage().split("\n")[0]);
            }
            break;
        }
        default:
            System.err.println("usage: Host <job> [input...]; the jobs are listed at the top of Host.java");
            System.exit(2);
        }
        // the host commits when the call returns
        conn.commit();
    }

    /** The contents of the file the argument names, or the argument itself. */
    static String input(String arg) throws Exception {
        Path p = Path.of(arg);
        return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : arg;
    }

    /** The collection of names (MDSYS.RDF_VARCHARARRAY) the host hands in. */
    static ARRAY names(Connection conn, String... names) throws Exception {
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.RDF_VARCHARARRAY", conn), conn, names);
    }

    /** The strings of a collection, as a list. */
    static String strings(ARRAY strings) throws Exception {
        return Arrays.toString((String[]) strings.getArray());
    }

    /**
     * Adds the N-Triples statements (each ending in " .") to model M1, and the rules, "name |
     * antecedents | filter | consequents" each, separated by new lines or ';', to RB1.
     */
    static void modelAndRules(Connection conn, String triples, String rules) throws Exception {
        try (PreparedStatement t = conn.prepareStatement("SELECT SDO_RDF_TRIPLE_S('M1', ?, ?, ?) FROM DUAL");
             PreparedStatement r = conn.prepareStatement(
                 "INSERT INTO MDSYS.RDFR_RB1 (RULE_NAME, ANTECEDENTS, FILTER, CONSEQUENTS) VALUES (?, ?, ?, ?)")) {
            for (String line : (triples + " ").split("\\s\\.\\s")) {
                String[] spo = line.trim().split("\\s+", 3);
                if (spo.length < 3)
                    continue;
                for (int i = 0; i < 3; i++)
                    t.setString(i + 1, spo[i]);
                t.executeQuery().close();
            }
            for (String line : rules.split("[\n;]")) {
                String[] f = line.split("\\|", -1);
                if (f.length < 4)
                    continue;
                for (int i = 0; i < 4; i++)
                    r.setString(i + 1, f[i].isBlank() ? null : f[i].trim());
                r.executeUpdate();
            }
        }
    }

    /** The pfx=iri arguments from index from on, as the collection of (prefix, namespace) objects. */
    static ARRAY namespaces(String[] args, int from) throws Exception {
        StructDescriptor alias = StructDescriptor.createDescriptor("NAMESPACE_ALIAS", null);
        STRUCT[] ns = new STRUCT[Math.max(0, args.length - from)];
        for (int i = 0; i < ns.length; i++) {
            String[] pv = args[from + i].split("=", 2);
            ns[i] = new STRUCT(alias, null, new Object[] {pv[0], pv[1]});
        }
        return new ARRAY(ArrayDescriptor.createDescriptor("NAMESPACE_ALIASES", null), null, ns);
    }

    /** Prints the rows of a query on the host's connection, one line a row, columns by " | ". */
    static void printRows(String query) throws Exception {
        try (Statement st = DriverManager.getConnection(KprbDriver.URL).createStatement();
             ResultSet rs = st.executeQuery(query)) {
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
