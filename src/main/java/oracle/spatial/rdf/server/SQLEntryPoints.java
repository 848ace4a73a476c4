/*
 * Static entry points that SQL code calls to read SPARQL patterns and queries, translate them,
 * apply SPARQL Update text, run inference, load Turtle or N-Quads data, and hash CLOBs. Most
 * methods turn incoming CLOBs into Strings and SQL collections into Java arrays or a namespace
 * map. They then hand the work to TranslateEngine, UpdateEngine, InferenceEngine or a parser with
 * its handler, and wrap the results back into SQL ARRAYs. Results for the caller are usually
 * written into slot 0 of single-element output arrays rather than returned. One server-side
 * connection, and the collection descriptors built on it, are created once in the static
 * initializer and shared by most calls. Long translated SQL is returned split into chunks of at
 * most 1300 characters.
 */
package oracle.spatial.rdf.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleClob;
import oracle.spatial.rdf.server.parser.nq.NquadsParser;
import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * All members are static, so the connection and descriptor fields below are shared by every caller
 * of this class.
 */
public class SQLEntryPoints {

    /**
     * Descriptors for SEM_PREDICATE, SEM_TERM and their collections are not set by the static
     * block. Every translateQuerytoPredicates call overwrites them, and it must do so before
     * collectWalk reads them.
     */
    static StructDescriptor predStructDesc;
    static StructDescriptor termStructDesc;
    static ArrayDescriptor predArrayDesc;
    static ArrayDescriptor termArrayDesc;

    /**
     * Connection opened once by the static block. It is passed to the engines and used to build
     * most returned ARRAYs.
     */
    static Connection sconn;
    /**
     * Collection descriptors bound to sconn. If the static block throws, these stay null and only
     * a log entry records it, so later calls reach ARRAY construction with a null descriptor.
     */
    static ArrayDescriptor lvcDesc;
    static ArrayDescriptor vc2lDesc;
    static ArrayDescriptor numlDesc;
    static ArrayDescriptor rdfvcDesc;
    static ArrayDescriptor rdfgDesc;

    static {
        // An exception at any step skips the remaining assignments, so every descriptor after the
        // failing one stays null.
        try {
            // "jdbc:oracle:kprb:" is the server-side internal driver URL, so this connects to the
            // database session the Java code runs in.
            sconn = DriverManager.getConnection("jdbc:oracle:kprb:");
            // Descriptors for the SQL collection types handed back to callers
            lvcDesc = ArrayDescriptor.createDescriptor(
                                                       "MDSYS.RDF_LONGVARCHARARRAY", sconn);
            vc2lDesc = ArrayDescriptor.createDescriptor(
                                                        "SYS.ODCIVARCHAR2LIST", sconn);
            numlDesc = ArrayDescriptor.createDescriptor(
                                                        "SYS.ODCINUMBERLIST", sconn);
            rdfvcDesc = ArrayDescriptor.createDescriptor(
                                                         "MDSYS.RDF_VARCHARARRAY", sconn);
            rdfgDesc = ArrayDescriptor.createDescriptor(
                                                        "MDSYS.RDF_GRAPHS", sconn);
        } catch (SQLException ex) {
            // The exception is logged and swallowed, so class initialization still completes.
            QueryUtils.log("Exception initializing ArrayDescriptors:");
            QueryUtils.log(ex.toString());
        }
    }

    /**
     * Obtain projection variables from a SPARQL pattern.
     *
     * @param pattern
     * @return an array with the variable names.
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws IOException
     */
    public static ARRAY getPatternVariables(OracleClob pattern)
        throws ParseException, SQLException, RDFException, IOException {
        // Delegates with an empty options string. The CLOB is read in full by the next overload.
        return getPatternVariables(pattern, "");
    }

    /**
     * Obtain projection variables from a SPARQL pattern.
     *
     * @param pattern
     * @param options
     * @return an array with the variable names.
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws IOException
     */
    public static ARRAY getPatternVariables(OracleClob pattern, String options)
        throws ParseException, SQLException, RDFException, IOException {
        // A null CLOB becomes an empty pattern string, because clobToStr returns "" for null.
        return getPatternVariables(clobToStr(pattern), options);
    }

    /**
     * Obtain projection variables from a SPARQL pattern.
     *
     * @param pattern
     * @return an array with the variable names.
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     */
    public static ARRAY getPatternVariables(String pattern)
        throws ParseException, SQLException, RDFException {
        // Same as the CLOB form but without reading a CLOB. Options default to "".
        return getPatternVariables(pattern, "");
    }

    /**
     * Obtain projection variables from a SPARQL pattern.
     *
     * @param pattern
     * @param options
     * @return an array with the variable names.
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     */
    public static ARRAY getPatternVariables(String pattern, String options)
        throws ParseException, SQLException, RDFException {
        // A fresh TranslateEngine is built for each call on the shared connection.
        TranslateEngine engine = new TranslateEngine(sconn);
        String[] varArr = engine.getPatternVariables(pattern, options);
        // The variable names are wrapped as MDSYS.RDF_VARCHARARRAY through rdfvcDesc.
        return new ARRAY(rdfvcDesc, sconn, varArr);
    }

    /**
     * Obtain the graph sources from a SPARQL pattern.
     *
     * @param pattern
     * @param namespaces
     * @param defaultGraphs -- OUTPUT
     * @param namedGraphs   -- OUTPUT
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws IOException
     */
    public static void getSources(
                                  OracleClob pattern, ARRAY namespaces,
                                  ARRAY[] defaultGraphs, ARRAY[] namedGraphs)
        throws ParseException, SQLException, RDFException, IOException {
        // Options default to "". Both output arrays must have length at least 1, because slot 0 of
        // each is written.
        getSources(pattern, namespaces, defaultGraphs, namedGraphs, "");
    }

    /**
     * Obtain the graph sources from a SPARQL pattern.
     *
     * @param pattern
     * @param namespaces
     * @param defaultGraphs -- OUTPUT
     * @param namedGraphs   -- OUTPUT
     * @param options
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws IOException
     */
    public static void getSources(
                                  OracleClob pattern, ARRAY namespaces,
                                  ARRAY[] defaultGraphs, ARRAY[] namedGraphs,
                                  String options)
        throws ParseException, SQLException, RDFException, IOException {
        // The whole CLOB is read into a String before parsing, and an IOException from that read
        // propagates.
        getSources(clobToStr(pattern), namespaces,
                   defaultGraphs, namedGraphs, options);
    }

    /**
     * Obtain the graph sources from a SPARQL pattern.
     *
     * @param pattern
     * @param namespaces
     * @param defaultGraphs -- OUTPUT
     * @param namedGraphs   -- OUTPUT
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     */
    public static void getSources(
                                  String pattern, ARRAY namespaces,
                                  ARRAY[] defaultGraphs, ARRAY[] namedGraphs)
        throws ParseException, SQLException, RDFException {
        // Options default to "".
        getSources(pattern, namespaces, defaultGraphs, namedGraphs, "");
    }

    /**
     * Obtain the graph sources from a SPARQL pattern.
     *
     * @param pattern
     * @param namespaces
     * @param defaultGraphs -- OUTPUT
     * @param namedGraphs   -- OUTPUT
     * @param options
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     */
    public static void getSources(
                                  String pattern, ARRAY namespaces,
                                  ARRAY[] defaultGraphs, ARRAY[] namedGraphs,
                                  String options)
        throws ParseException, SQLException, RDFException {

        TranslateEngine obj = new TranslateEngine(sconn);
        // The engine fills these two raw collections, default graphs first in the call and named
        // graphs second. Their elements are checked as Strings only when they are copied into
        // arrays below.
        Collection ngCollection = new ArrayList();
        Collection dgCollection = new ArrayList();
        // setupNamespaceMap merges the caller's prefixes with the defaults. A prefix bound to two
        // different namespaces raises RDFException before the engine runs.
        obj.getSources(pattern, setupNamespaceMap(namespaces), dgCollection, ngCollection, options);
        // toArray into a typed String array means any non-String element raises
        // ArrayStoreException here.
        String[] defaultGA = (String[]) dgCollection.toArray(new String[dgCollection.size()]);
        String[] namedGA = (String[]) ngCollection.toArray(new String[ngCollection.size()]);

        // Outputs go to slot 0 of the caller's arrays. An empty collection yields an empty
        // MDSYS.RDF_GRAPHS collection, not null.
        defaultGraphs[0] = new ARRAY(rdfgDesc, sconn, defaultGA);
        namedGraphs[0] = new ARRAY(rdfgDesc, sconn, namedGA);
    }

    /**
     * Obtain selected variables in the projection portion of a SPARQL pattern,
     * upper-cased; the star operator is returned as "*".
     *
     * @param pattern
     * @return an array with the variable names.
     * @throws ParseException
     * @throws SQLException
     */
    public static ARRAY getSelectVariables(String pattern) throws
        ParseException, SQLException {
        // Names are kept in the order they appear and returned as MDSYS.RDF_VARCHARARRAY.
        ArrayList names = new ArrayList();
        try {
            // Apart from the changes below, StreamTokenizer defaults still hold: letters start
            // words, digits continue a word once it has started, and quotes start string tokens.
            StreamTokenizer stk = new StreamTokenizer(new StringReader(pattern));
            stk.ordinaryChar('/');
            stk.ordinaryChar('.');
            stk.wordChars('_', '_');
            // The tokenizer treats '/' and '.' as ordinary chars rather than as comment or number
            // chars, and '_' as part of a name. The first token must be the word SELECT in any case.
            stk.nextToken();
            // The keyword check ignores case, so "select" and "Select" both pass.
            if ((stk.ttype != StreamTokenizer.TT_WORD) ||
                (!stk.sval.equalsIgnoreCase("SELECT"))) {
                throw new ParseException("illegal start of SELECT clause");
            }

            stk.nextToken();
            // A star projection adds the literal "*" and moves straight to the WHERE check. "*"
            // followed by variables is rejected, because the next token must then be WHERE.
            if (stk.ttype == '*') {
                names.add("*");
                stk.nextToken();
            } else if (stk.ttype != '?') {
                throw new ParseException(
                    "illegal token after the SELECT keyword");
            } else {
                // Each variable is a '?' token followed by a word token. For example, "SELECT ?a
                // ?my_var WHERE {...}" yields A and MY_VAR, since '_' was made a word character.
                while (stk.ttype == '?') {
                    stk.nextToken();
                    // A '?' followed by a digit, quote or symbol, as in "?1x" or "?$", gives a
                    // non-word token and raises ParseException.
                    if (stk.ttype != StreamTokenizer.TT_WORD) {
                        throw new ParseException(
                            "Invalid or unsupported syntax in the projection");
                    }
                    names.add(stk.sval.toUpperCase());
                    stk.nextToken();
                }
            }
            // The projection must be followed directly by WHERE, in any case, and the empty branch
            // simply accepts it. Anything else, including end of input as in "SELECT ?a", raises
            // ParseException.
            if ((stk.ttype == StreamTokenizer.TT_WORD) &&
                (stk.sval.equalsIgnoreCase("WHERE"))) {
            } else {
                throw new ParseException("illegal token after '*'");
            }

        } catch (IOException ioe) {
            // An IOException from the StringReader is rethrown as a ParseException that carries
            // its message.
            throw new ParseException(
                "unable to scan the SELECT clause " + ioe.getMessage());
        }
        // The array is built with rdfvcDesc on the shared connection.
        return new ARRAY(rdfvcDesc, sconn, names.toArray(new String[names.size()]));
    }

    // Counts the triple nodes that collectWalk will turn into SEM_PREDICATE structs.
    private static int countTriples(SimpleNode me) {
        // Recursion stops at nodes with id 4 exactly where collectWalk stops, so this count equals
        // the number of structs collectWalk writes. For a root holding one group with two such
        // nodes plus one more such node, the count is 3.
        if (me.id == 4) {
            return 1;
        }
        int n = 0;
        for (int i = 0; i < me.jjtGetNumChildren(); i++) {
            n += countTriples((SimpleNode) me.jjtGetChild(i));
        }
        return n;
    }

    // Builds a SEM_PREDICATE struct for every triple node found in the tree.
    private static void collectWalk(SimpleNode me, Connection sconn,
                                    STRUCT[] predStsArr, int[] index)
        throws ParseException, SQLException, RDFException {

        // A node with id 4 is read as exactly three children cast to ASTTripleAtom. Any other
        // child type raises ClassCastException.
        if (me.id == 4) {
            STRUCT[] termStructsArr = new STRUCT[3];
            ASTTripleAtom[] tAtoms = new ASTTripleAtom[3];
            for (int i = 0; i < 3; i++) {
                tAtoms[i] = (ASTTripleAtom) me.jjtGetChild(i);
                STRUCT termStruct;
                // The first SEM_TERM attribute is 0 when the atom's type is 0 and 1 for every
                // other type. The second attribute is always 0, and the third is the atom's name.
                if (tAtoms[i].type == 0) {
                    termStruct =
                        new STRUCT(termStructDesc, sconn,
                                   new Object[] { new Integer(0),
                                   new Integer(0), tAtoms[i].name });
                } else {
                    termStruct =
                        new STRUCT(termStructDesc, sconn,
                                   new Object[] { new Integer(1),
                                   new Integer(0), tAtoms[i].name });
                }
                termStructsArr[i] = termStruct;
            }
            // Each SEM_PREDICATE carries the fixed string "predName", the three terms as
            // MDSYS.SEM_TERMS_TABLE, and the constant 1.
            STRUCT predStruct =
                new STRUCT(predStructDesc, sconn,
                           new Object[] { "predName",
                           new ARRAY(termArrayDesc, sconn, termStructsArr),
                           new Integer(1) });
            // index is a one-element array, so every recursive call advances the same write
            // position. predStsArr must be sized by countTriples, or this write goes past the end.
            predStsArr[index[0]++] = predStruct;
        } else {
            // Children are visited left to right, so structs appear in the order their nodes occur
            // in the tree.
            for (int i = 0; i < me.jjtGetNumChildren(); i++) {
                SimpleNode sn = (SimpleNode) me.jjtGetChild(i);
                collectWalk(sn, sconn, predStsArr, index);
            }
        }
    }

    public static void applyUpdate(String verb, long modelId, String modelName,
                                   String name, String term, OracleClob updateString,
                                   ARRAY updateGraphs,
                                   String filterRules,
                                   long ruleBasisId,
                                   String ruleBasis,
                                   String entailOptions,
                                   int entail,
                                   String accessTables,
                                   String accessPredicates,
                                   String inferenceTables,
                                   String inferencePredicates,
                                   String specTGUnionHash,
                                   int quickLoad)
        throws ParseException, SQLException, IOException, RDFException, TypeException, FilterException {
        
        // This shorter form passes null for vpdConstraints and options.
        applyUpdate(verb, modelId, modelName, name, term, updateString, 
                updateGraphs, filterRules, ruleBasisId, ruleBasis, entailOptions, entail,
                accessTables, accessPredicates, inferenceTables,
                inferencePredicates, specTGUnionHash, quickLoad, null, null);
    }

    /**
     * applyUpdate is used to apply a SPARQL Update.
     *
     * @param verb
     * @param modelId
     * @param modelName
     * @param name
     * @param term
     * @param updateString -- the SPARQL Update text
     * @param updateGraphs
     * @param filterRules
     * @param ruleBasisId
     * @param ruleBasis
     * @param entailOptions
     * @param entail
     * @param accessTables
     * @param accessPredicates
     * @param inferenceTables
     * @param inferencePredicates
     * @param specTGUnionHash
     * @param quickLoad
     * @param vpdConstraints
     * @param options
     * @throws ParseException
     * @throws SQLException
     * @throws IOException
     * @throws RDFException
     * @throws TypeException
     * @throws FilterException
     */
    public static void applyUpdate(String verb, long modelId, String modelName,
                                   String name, String term, OracleClob updateString,
                                   ARRAY updateGraphs, 
                                   String filterRules,
                                   long ruleBasisId,
                                   String ruleBasis,  
                                   String entailOptions,
                                   int entail,
                                   String accessTables,
                                   String accessPredicates,
                                   String inferenceTables,
                                   String inferencePredicates,
                                   String specTGUnionHash, 
                                   int quickLoad,
                                   String vpdConstraints,
                                   String options)
        throws ParseException, SQLException, IOException, RDFException, TypeException, FilterException {

        // The update text is read in full first; a null CLOB gives "".
        String sqlString = clobToStr(updateString);
        // A null updateGraphs stays null through getStringArray. The engine is built on the shared
        // connection with every setting, and doUpdate then runs the text.
        UpdateEngine uEngine =
            new UpdateEngine(sconn, verb, modelId, modelName, name, term, getStringArray(updateGraphs), 
                             filterRules, ruleBasisId, ruleBasis, entailOptions,
                             entail, accessTables, accessPredicates,
                             inferenceTables, inferencePredicates, 
                             specTGUnionHash, quickLoad, vpdConstraints, options);
    
        uEngine.doUpdate(sqlString);
    }

    private static String clobToStr(OracleClob l)
        throws SQLException, IOException {
        // The CLOB is read in 10000-character pieces into a growing buffer.
        int CHUNKSIZE = 10000;
        StringBuffer outBuf = new StringBuffer("");
        if (l != null) {
            try {
                // The CLOB is opened read-only only if it is not already open.
                if (!l.isOpen()) {
                    l.open(LargeObjectAccessMode.MODE_READONLY);
                }
                int charsRead = -1;
                Reader r = l.getCharacterStream();
                char[] c = new char[CHUNKSIZE];
                // Reading continues until the reader reports -1. A read that returns 0 characters
                // appends nothing and the loop goes on.
                do {
                    charsRead = r.read(c, 0, CHUNKSIZE);
                    if (charsRead > 0) {
                        outBuf.append(c, 0, charsRead);
                    }
                } while (charsRead != -1);
            } finally {
                // The finally block closes the CLOB whenever it is open at this point, including
                // one the caller had opened, and it also runs when reading throws.
                if (l != null) {
                    if (l.isOpen()) {
                        l.close();
                    }
                }
            }
        }
        // A null CLOB yields "".
        return outBuf.toString();
    }

    public static ARRAY translateQuerytoPredicates(ARRAY models, String pattern,
                                                   ARRAY rulesbs, String dg,
                                                   String ag, ARRAY namespaces, int maxPs)         throws ParseException,  SQLException, RDFException {

        TranslateEngine translator =
            new TranslateEngine(maxPs, sconn);

        int[] modelArrayInt = new int[0];

        // Model IDs from SQL are shifted down by one, so {1, 5} becomes {0, 4}. A null array
        // leaves an empty array.
        if (models != null) {
            modelArrayInt = models.getIntArray();
            for (int i = 0; i < modelArrayInt.length; i++) {
                modelArrayInt[i]--;
            }

        }

        String[] rulebNames = getStringArray(rulesbs);

        // The namespace map includes the defaults, and conflicting prefixes throw RDFException
        // before parsing.
        HashMap namespaceMap = setupNamespaceMap(namespaces);

        String[][] opts = new String[1][1];

        // The parser is created without a reader and reset, then parses the pattern string
        // directly with the namespace map. The result is cast to ASTInput, so the root must be
        // that node type.
        sparqlParse sparqlParser = new sparqlParse((Reader) null);
        sparqlParser.reset();

        ASTInput inputGraph =
            (ASTInput) sparqlParser.parse(pattern, namespaceMap, null);
        Connection conn;

        // A separate server-side connection is opened here. The descriptors, structs and returned
        // ARRAY are bound to it rather than to sconn.
        conn =
            DriverManager.getConnection("jdbc:oracle:kprb:");

        // These assignments overwrite the static fields on every call. collectWalk reads
        // predStructDesc, termStructDesc and termArrayDesc from these fields, so they must be set
        // before the walk.
        predStructDesc =
            StructDescriptor.createDescriptor("MDSYS.SEM_PREDICATE", conn);
        termStructDesc =
            StructDescriptor.createDescriptor("MDSYS.SEM_TERM", conn);
        termArrayDesc =
            ArrayDescriptor.createDescriptor("MDSYS.SEM_TERMS_TABLE", conn);
        predArrayDesc =
            ArrayDescriptor.createDescriptor("MDSYS.SEM_PRED_ARRAY", conn);

        // The predicate array is sized to the number of triple nodes in the pattern.
        STRUCT[] predStsArr = new STRUCT[countTriples(inputGraph)];
        // A single-element counter shared through the recursion, starting at slot 0.
        int[] index = new int[1];
        index[0] = 0;
        collectWalk(inputGraph, conn, predStsArr, index);
        // Every slot is filled, because countTriples and collectWalk stop at the same nodes. The
        // result is an MDSYS.SEM_PRED_ARRAY.
        return new ARRAY(predArrayDesc, conn, predStsArr);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query.
     *
     * @param modelIDs
     * @param pattern
     * @param rulebs
     * @param redSt
     * @param dg
     * @param ns
     * @param maxPs
     * @param rsql
     * @param variables
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws TypeException
     * @throws FilterException
     */
    public static void translateQueryPattern(ARRAY modelIDs, String pattern,
                                             ARRAY rulebs,
                                             String redSt, String dg, ARRAY ns,
                                             int maxPs, ARRAY[] rsql, ARRAY[] variables)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        // In this shortest overload, redSt is passed as rdType and the memory limit is -1. Graph
        // and predicate filters and options are null. Fresh one-slot arrays receive the dl,
        // graphNums and vwTableNames outputs, which the caller never sees.
        translateQueryPattern(modelIDs, pattern, rulebs, redSt, -1L, dg, null, null, null, null, ns, maxPs, rsql,
                              variables, null, null, new int[1], new ARRAY[1], new String[1], null, 0);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query.
     *
     * @param modelIDs
     * @param pattern
     * @param rulebs
     * @param rdType
     * @param dg
     * @param ns
     * @param maxPs
     * @param rsql
     * @param variables
     * @param options
     * @param vwOpts
     * @param dl
     * @param graphNums
     * @param vwTableNames
     * @throws ParseException
     * @throws SQLException
     * @throws RDFException
     * @throws TypeException
     * @throws FilterException
     */
    public static void translateQueryPattern(ARRAY modelIDs, String pattern,
                                             ARRAY rulebs,
                                             String rdType, String dg,
                                             ARRAY ns,
                                             int maxPs, ARRAY[] rsql, ARRAY[] variables,
                                             String options,
                                             String vwOpts, int[] dl,
                                             ARRAY[] graphNums, String[] vwTableNames)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        // Adds options and the view outputs. The memory limit stays -1, and the graph and
        // predicate filters stay null.
        translateQueryPattern(modelIDs, pattern, rulebs, rdType, -1L, dg, null, null, null, null, ns, maxPs, rsql,
                              variables, options, vwOpts, dl, graphNums, vwTableNames, null, 0);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query.
     */
    public static void translateQueryPattern(ARRAY modelIDs, String pattern,
                                             ARRAY rulebsNames,
                                             String rdType,
                                             long inputQPMaxMemory, String dg,
                                             ARRAY graphNames,
                                             ARRAY predicate1Names,
                                             ARRAY predicate2Names,
                                             ARRAY predicate3Names,
                                             ARRAY ns,
                                             int maxPs,
                                             ARRAY[] rsql, ARRAY[] variables,
                                             String options, String vwOpts,
                                             int[] dl, ARRAY[] graphNums,
                                             String[] vwTableNames)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        // Passes a null variablesInPattern and flags 0.
        translateQueryPattern(modelIDs, pattern, rulebsNames, rdType, inputQPMaxMemory, dg, graphNames,
                              predicate1Names, predicate2Names, predicate3Names, ns, maxPs, rsql, variables,
                              options, vwOpts, dl, graphNums, vwTableNames, null, 0);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query.
     */
    public static void translateQueryPattern(ARRAY modelIDs, String pattern,
                                             ARRAY rulebsNames,
                                             String rdType,
                                             long inputQPMaxMemory, String dg,
                                             ARRAY graphNames,
                                             ARRAY predicate1Names,
                                             ARRAY predicate2Names,
                                             ARRAY predicate3Names,
                                             ARRAY ns,
                                             int maxPs,
                                             ARRAY[] rsql, ARRAY[] variables,
                                             String options, String vwOpts,
                                             int[] dl, ARRAY[] graphNums,
                                             String[] vwTableNames,
                                             ARRAY variablesInPattern, int flags)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        // Passes null views and viewNames.
        translateQueryPattern(modelIDs, pattern, rulebsNames, rdType, inputQPMaxMemory, dg, graphNames,
                              predicate1Names, predicate2Names, predicate3Names, ns, maxPs, rsql, variables,
                              options, vwOpts, dl, graphNums, vwTableNames, variablesInPattern, flags,
                              null, null);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query
     * given as a CLOB.
     */
    public static void translateQueryPattern(ARRAY modelIDs, OracleClob q,
                                             ARRAY rulebsNames,
                                             String rdType,
                                             long inputQPMaxMemory, String dg,
                                             ARRAY graphNames,
                                             ARRAY predicate1Names,
                                             ARRAY predicate2Names,
                                             ARRAY predicate3Names,
                                             ARRAY ns,
                                             int maxPs,
                                             ARRAY[] rsql, ARRAY[] variables,
                                             String options, String vwOpts,
                                             int[] dl, ARRAY[] graphNums,
                                             String[] vwTableNames,
                                             ARRAY variablesInPattern, int flags)
        throws ParseException, SQLException, RDFException, TypeException, FilterException, IOException {
        // CLOB form without views; it forwards nulls for views and viewNames to the full CLOB
        // overload.
        translateQueryPattern(modelIDs, q, rulebsNames, rdType, inputQPMaxMemory, dg, graphNames,
                              predicate1Names, predicate2Names, predicate3Names, ns, maxPs, rsql, variables,
                              options, vwOpts, dl, graphNums, vwTableNames, variablesInPattern, flags,
                              null, null);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query
     * given as a CLOB.
     */
    public static void translateQueryPattern(ARRAY modelIDs, OracleClob q,
                                             ARRAY rulebsNames,
                                             String rdType,
                                             long inputQPMaxMemory, String dg,
                                             ARRAY graphNames,
                                             ARRAY predicate1Names,
                                             ARRAY predicate2Names,
                                             ARRAY predicate3Names,
                                             ARRAY ns,
                                             int maxPs,
                                             ARRAY[] rsql, ARRAY[] variables,
                                             String options, String vwOpts,
                                             int[] dl, ARRAY[] graphNums,
                                             String[] vwTableNames,
                                             ARRAY variablesInPattern, int flags,
                                             String views, String viewNames)
        throws ParseException, SQLException, RDFException, TypeException, FilterException, IOException {
        // The CLOB is read in full, and a null CLOB becomes an empty pattern, before the full
        // String overload runs.
        translateQueryPattern(modelIDs, clobToStr(q), rulebsNames, rdType, inputQPMaxMemory, dg, graphNames,
                              predicate1Names, predicate2Names, predicate3Names, ns, maxPs, rsql, variables,
                              options, vwOpts, dl, graphNums, vwTableNames, variablesInPattern, flags,
                              views, viewNames);
    }

    /**
     * translateQueryPattern is used when translating a SPARQL Select query.
     */
    public static void translateQueryPattern(ARRAY modelIDs, String pattern,
                                             ARRAY rulebsNames,
                                             String rdType,
                                             long inputQPMaxMemory,
                                             String dg,
                                             ARRAY graphNames,
                                             ARRAY predicate1Names,
                                             ARRAY predicate2Names,
                                             ARRAY predicate3Names,
                                             ARRAY ns,
                                             int maxPs,
                                             ARRAY[] rsql,
                                             ARRAY[] variables,
                                             String options,
                                             String vwOpts,
                                             int[] dl,
                                             ARRAY[] graphNums,
                                             String[] vwTableNames,
                                             ARRAY variablesInPattern,
                                             int flags,
                                             String views,
                                             String viewNames)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        // Options are set on the engine before translation, separately from vwOpts, which goes
        // into the translate call.
        TranslateEngine translator =
            new TranslateEngine(maxPs, sconn);
        translator.setOptions(options);

        int[] modelArrayInt = new int[0];

        // The same shift as in translateQuerytoPredicates applies, so model ID 3 becomes 2.
        if (modelIDs != null) {
            modelArrayInt = modelIDs.getIntArray();
            for (int i = 0; i < modelArrayInt.length; i++)
                modelArrayInt[i]--;
        }

        // Null graph and predicate number arrays become empty arrays. predicate3Names and
        // rulebsNames stay null when null, because getStringArray returns null for null.
        long[] graphsInts = new long[0];
        if (graphNames != null) 
            graphsInts = graphNames.getLongArray();

        long[] p1Ints = new long[0];
        if (predicate1Names != null)
            p1Ints = predicate1Names.getLongArray();
        long[] p2Ints = new long[0];
        if (predicate2Names != null)
            p2Ints = predicate2Names.getLongArray();
        String[] p3Names = getStringArray(predicate3Names);

        String[] rulebNames = getStringArray(rulebsNames);
        HashMap namespaceMap = setupNamespaceMap(ns);

        // The engine receives this holder, and after the call vw2[0] becomes variables[0]. If the
        // engine never replaces it, it holds a single null element.
        String[][] vw2 = new String[1][1];
        
        // The engine adds graph numbers to this raw list, and they are read back below as Integer.
        List gNumsList = new ArrayList();
        int[] index = null;

        // A null variablesInPattern reaches the engine as a null index array, not an empty one.
        if (variablesInPattern == null)
            index = null;
        else
            index = variablesInPattern.getIntArray();

        String translation =
            translator.translateQueryPattern(modelArrayInt, pattern, rulebNames,
                                             rdType,
                                             inputQPMaxMemory,
                                             dg, graphsInts, p1Ints,
                                             p2Ints, p3Names, namespaceMap,
                                             vwOpts, vw2, dl, gNumsList,
                                             vwTableNames, index, flags, views, viewNames);

        // The translated SQL is split for MDSYS.RDF_LONGVARCHARARRAY. For example, 3000 characters
        // become chunks of 1300, 1300 and 400.
        rsql[0] = chunkString(translation);
        variables[0] = new ARRAY(rdfvcDesc, sconn, vw2[0]);

        // Each element is cast to Integer and widened to long, so any other element type raises
        // ClassCastException. The result is SYS.ODCINUMBERLIST in graphNums[0].
        long[] gNums = new long[gNumsList.size()];
        for (int i = 0; i < gNumsList.size(); i++)
            gNums[i] = ((Integer) gNumsList.get(i)).longValue();
        graphNums[0] = new ARRAY(numlDesc, sconn, gNums);
    }

    /**
     * expandPattern
     *
     * @param subjectString
     * @param predicateString
     * @param ns
     * @param gntbl
     * @param dgIds
     * @param trgtd
     * @param options
     * @param imterName
     * @throws ParseException
     * @throws java.sql.SQLException
     * @throws oracle.spatial.rdf.server.RDFException
     */
    public static void expandPattern(String[] subjectString,
                                     String[] predicateString,
                                     ARRAY ns,
                                     ARRAY[] gntbl,
                                     int[] dgIds,
                                     int[] trgtd,
                                     String options,
                                     String imterName) throws ParseException,
        SQLException,
        RDFException {
        TranslateEngine translator =
            new TranslateEngine(sconn);

        HashMap namespaceMap = setupNamespaceMap(ns);

        // A null subject or predicate in slot 0 is replaced by "" in place. The caller's arrays
        // see this change, and the engine never receives null there.
        if (subjectString[0] == null)
            subjectString[0] = "";
        if (predicateString[0] == null)
            predicateString[0] = "";

        // The graph numbers returned by the engine are wrapped as SYS.ODCINUMBERLIST in gntbl[0].
        long[] gNums =
            translator.expandPattern(subjectString, predicateString,
                                     namespaceMap, dgIds, trgtd, options, imterName);

        gntbl[0] = new ARRAY(numlDesc, sconn, gNums);
    }

    /**
     * processVPDCriteria
     *
     * @param options
     * @param subject
     * @param predicate
     * @param ns
     * @param vpdPreds
     * @throws ParseException
     * @throws java.sql.SQLException
     * @throws oracle.spatial.rdf.server.RDFException
     */
    public static void processVPDCriteria(String options, String[] subject,
                                          String[] predicate, ARRAY ns,
                                          ARRAY[] vpdPreds) throws
        ParseException, SQLException, RDFException {

        TranslateEngine translator =
            new TranslateEngine(sconn);
        HashMap namespaceMap = setupNamespaceMap(ns);
        int[] v1 = new int[16];
        int[] v2 = new int[16];

        // After trimming, both patterns must start with '{'. This is checked before the engine
        // runs, so " { ?s ?p ?o }" passes but a bare predicate list raises ParseException.
        if (!subject[0].trim().startsWith("{")) {
            throw new ParseException("VPD patterns expected in SPARQL syntax");
        }
        if (!predicate[0].trim().startsWith("{")) {
            throw new ParseException("VPD patterns expected in SPARQL syntax");
        }


        // The resulting predicate strings are returned as SYS.ODCIVARCHAR2LIST in vpdPreds[0].
        ArrayList vpdListPreds =
            translator.processVPDPatterns(subject, predicate, namespaceMap);
        vpdPreds[0] =
            new ARRAY(vc2lDesc, sconn, vpdListPreds.toArray(new String[vpdListPreds.size()]));
        return;
    }

    /**
     * doInference
     *
     * @param modelIds
     * @param ruleBaseIds
     * @param bmask
     * @param flags
     * @param dgName
     * @param spriddleNames
     * @throws SQLException
     * @throws RDFException
     * @throws ParseException
     */
    public static void doInference(ARRAY modelIds, ARRAY ruleBaseIds,
                                   String bmask, String flags, String dgName, String spriddleNames) throws SQLException,
        RDFException,
        ParseException {
        // Null ID collections stay null. A non-null collection must come back from getArray as a
        // String array, or the cast fails.
        String[] modelIdsStr = getStringArray(modelIds);
        String[] ruleBaseIdsStr = getStringArray(ruleBaseIds);
        // The engine is built with the shared connection, and run() performs the inference.
        InferenceEngine inferenceEngine =
            new InferenceEngine(modelIdsStr, ruleBaseIdsStr, bmask, flags,
                                sconn, dgName, spriddleNames);
        inferenceEngine.run();
    }

    /**
     * updateInference
     *
     * @param inTable
     * @param ruleBasisIds
     * @param flags
     * @param outputModelName
     * @param pnm
     * @param unionClauseToError
     * @param opRulbId
     * @throws SQLException
     * @throws RDFException
     * @throws ParseException
     */
    public static void updateInference(String inTable, ARRAY ruleBasisIds,
                                       String flags, String outputModelName, String pnm, String unionClauseToError, String opRulbId) throws SQLException,
        RDFException,
        ParseException {
        // This table-based form converts the rulebase IDs, builds the engine from inTable and the
        // shared connection, then calls update with outputModelName.
        String[] ruleBaseIdsStr = getStringArray(ruleBasisIds);
        InferenceEngine inferenceEngine =
            new InferenceEngine(inTable, ruleBaseIdsStr, flags, pnm, sconn, unionClauseToError, opRulbId);
        inferenceEngine.update(outputModelName);
    }

    /**
     * updateInference
     *
     * @param modelIds
     * @param ruleBaseIds
     * @param flags
     * @param outputModelName
     * @param pnm
     * @param spriddleName
     * @param constraint
     * @throws SQLException
     * @throws RDFException
     * @throws ParseException
     */
    public static void updateInference(ARRAY modelIds, ARRAY ruleBaseIds,
                                       String flags, String outputModelName,
                                       String pnm,
                                       String spriddleName,
                                       String constraint) throws SQLException,
        RDFException,
        ParseException {
        
        // This model-based form converts both ID collections the same way, where null stays null,
        // before building the engine and calling update.
        String[] modelIdsStr = getStringArray(modelIds);        
        String[] ruleBaseIdsStr = getStringArray(ruleBaseIds);
        InferenceEngine inferenceEngine =
            new InferenceEngine(modelIdsStr, ruleBaseIdsStr, flags, pnm,
                                sconn, spriddleName, constraint);
        inferenceEngine.update(outputModelName);
    }

    public static int hashCLOB(CLOB tmp) throws SQLException {
        // Reading 4096 characters at a time keeps only one slice in memory.
        int slice = 4096;
        // Fixed start value; an empty CLOB returns it unchanged.
        int hash = 0x9e3779b9;

        long llen = tmp.length();

        long i = 0;
        while (i < llen) {
            String buf = "";
            // getSubString offsets are 1-based, hence i + 1, and the last slice is shorter. For
            // length 5000, 4096 characters are read at offset 1, then 904 at offset 4097.
            if ((llen - i) < (long) slice) {
                buf = tmp.getSubString(i + 1, (int) (llen - i));
            } else {
                buf = tmp.getSubString(i + 1, slice);
            }
            // Slices are combined by XOR of String.hashCode, so the result does not depend on the
            // order of the slices.
            hash ^= buf.hashCode();
            i += slice;
        }

        return hash;
    }

    public static HashMap setupNamespaceMap(ARRAY ns) throws SQLException,
        RDFException {

        HashMap namespaceMap;
        // Each element is a struct whose first attribute is the prefix and whose second is the
        // namespace. A null prefix is stored under "".
        if (ns != null) {
            Datum[] dArray = ns.getOracleArray();
            namespaceMap = new HashMap();
            for (int i = 0; i < dArray.length; i++) {
                STRUCT s = (STRUCT) dArray[i];
                Object[] sattrs = s.getAttributes();

                String ID = sattrs[0] != null ? (String) sattrs[0] : "";
                String NS = (String) sattrs[1];
                // A repeated prefix bound to the same namespace is ignored. If prefix p maps to A
                // and then to B, RDFException is raised.
                if (namespaceMap.containsKey(ID)) {
                    if (!((String) namespaceMap.get(ID)).equals(NS)) {
                        throw new RDFException("Multiple definitions for '" +
                                               ID + "' namespace.");
                    }
                } else {
                    namespaceMap.put(ID, NS);
                }

            }

        } else {
            // Null input gives an empty map that still receives the defaults below.
            namespaceMap = new HashMap();

        }

        // Defaults are added after the caller's entries, in both branches.
        SPARQLEngine.addDefaultNamespacesToMap(namespaceMap);

        return namespaceMap;
    }

    protected static String[] getStringArray(ARRAY arr) throws SQLException,
        RDFException {
        // Null input returns null, not an empty array.
        String[] oneArr = null;
        if (arr == null) {
            oneArr = null;
        } else {
            // The collection's Java form must be a String array, or the cast throws
            // ClassCastException.
            oneArr = (String[]) arr.getArray();
        }
        return oneArr;
    }

    protected static long[] getlongArray(ARRAY arr) throws SQLException,
        RDFException {
        // Null input returns null; otherwise the elements are read as longs.
        long[] oneArr = null;
        if (arr == null) {
            oneArr = null;
        } else {
            oneArr = (long[]) arr.getLongArray();
        }
        return oneArr;
    }

    //Returns TRUE if the char sequence isn't partitioned within a surrogate pair.
    private static boolean chunkHasValidBoundary(String str) {
        // Null counts as a valid boundary.
        if (str == null)
            return true;
        char lastChar = str.charAt(str.length() - 1);
        // Returns false when the last char is a high surrogate in the range 0xD800 to 0xDBFF,
        // because cutting there would separate it from its low surrogate.
        return !(lastChar >= 0xD800 && lastChar <= 0xDBFF);
    }

    //Re-size the chunks array if the pointer will exceed the array length.
    private static String[] resizeArrayIfNeeded(String[] chunks,
                                                int chunkLoc) {
        String[] rset = chunks;
        // The array grows by exactly one slot, and only when the write position equals the length.
        // This is needed because shortened chunks can produce more chunks than were precomputed.
        if (chunkLoc == chunks.length) {
            rset = Arrays.copyOf(chunks, chunkLoc + 1);
        }
        return rset;
    }

    public static String[] chunkJavaString(String inString) {
        // The initial size is the ceiling of length/1300, so 2700 characters give 3 slots. An
        // empty string gives 0 slots and an empty result.
        String[] chunks =
            new String[(inString.length() / 1300) +
            ((inString.length() % 1300 > 0) ? 1 : 0)];
        int chunkStart = 0;
        int chunkLoc = 0;
        String nextChar = "";
        // Full chunks are cut while more than 1300 characters remain after chunkStart. For a
        // non-empty string, this leaves 1 to 1300 characters for the final step.
        while (chunkStart < (inString.length() - 1300)) {
            // Get the next 1300 chars.  If the final char is partitioned within a surrogate pair,
            //use 1 less.
            int chunkLen = 1300;
            String chunkInStr = inString.substring(chunkStart, chunkStart + chunkLen);
            // A 1299-character chunk moves the high surrogate into the next chunk, so each
            // surrogate pair stays within one chunk.
            if (!chunkHasValidBoundary(chunkInStr)) {
                chunkLen = chunkLen - 1;
                chunkInStr = inString.substring(chunkStart, chunkStart + chunkLen);
            }
            chunkStart = chunkStart + chunkLen;
            chunks = resizeArrayIfNeeded(chunks, chunkLoc);
            chunks[chunkLoc] = chunkInStr;
            chunkLoc = chunkLoc + 1;
        }
        
        //Add the remainder to the end of the array
        if (chunkStart < inString.length()) {
            // Final chunk: 2600 characters give one 1300-character chunk in the loop and 1300
            // characters here.
            chunks = resizeArrayIfNeeded(chunks, chunkLoc);
            chunks[chunkLoc] = inString.substring(chunkStart);
        }
            
        // No chunk exceeds 1300 characters, so the count never falls below the precomputed size
        // and no slot is left null.
        return chunks;
    }


    protected static ARRAY chunkString(String inString) throws SQLException {
        // The chunks are wrapped as MDSYS.RDF_LONGVARCHARARRAY on the shared connection.
        String[] chunks = chunkJavaString(inString);
        return new ARRAY(lvcDesc, sconn, chunks);
    }

    protected static ARRAY makeSQLArray(String[] elements, String arrayTypeName) throws
        SQLException {

        Connection conn = null;
        // Each call opens its own server-side connection and builds a descriptor from the given
        // type name, which must name a collection type visible to that connection.
        conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor(arrayTypeName, conn);

        return new ARRAY(arrayDesc, conn, elements);
    }

    
    protected static ARRAY makeSQLArray(long[] elements, String arrayTypeName) throws
        SQLException {

        Connection conn = null;
        // Same as the String form, but the elements are longs.
        conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor(arrayTypeName, conn);

        return new ARRAY(arrayDesc, conn, elements);
    }

    /**
     * parseAndUnparse
     *
     * @param query
     * @param dg
     * @param options
     * @return the unparsed query text
     * @throws ParseException
     * @throws java.sql.SQLException
     * @throws oracle.spatial.rdf.server.RDFException
     */
    public static String parseAndUnparse(String query, String dg,
                                         String options) throws ParseException,
        SQLException, RDFException {
        TranslateEngine translator =
            new TranslateEngine(sconn);
        // Returns the engine's text as is; the engine is built on the shared connection.
        return translator.parseAndUnparse(query, dg, options);
    }

    public static void loadRDF(String filePath, String baseURI,
                               String modelName, 
                               String modType,
                               String flags,
                               OracleClob data,
                               String options) throws oracle.spatial.rdf.server.parser.ttl.ParseException, oracle.spatial.rdf.server.parser.nq.ParseException, SQLException, IOException {
        
        // A null CLOB gives empty input, and both branches parse the same text.
        String nstr = clobToStr(data);
        // Both parsers drive this one InsertRDFHandler, built from the load settings. Unlike in
        // stgTabInsertTTL, no connection is passed to it here.
        InsertRDFHandler handler = new InsertRDFHandler(filePath, baseURI, modelName, modType, flags, null, options);
        // N-Quads is chosen only when options contains "NQUADS=T" anywhere, matched
        // case-sensitively. Null options or any other value parse as Turtle.
        if (options != null && options.indexOf("NQUADS=T") >= 0) {
            // The parser reads UTF-8, so the CLOB text is encoded that way.
            ByteArrayInputStream bis = new ByteArrayInputStream(nstr.getBytes("UTF-8"));
            NquadsParser parser = NquadsParser.getParser();
            parser.parse(bis, handler);
        } else {
            // The Turtle branch uses the same UTF-8 byte conversion as the N-Quads branch.
            ByteArrayInputStream bis = new ByteArrayInputStream(nstr.getBytes("UTF-8"));
            TtlParser parser = TtlParser.getParser();
            parser.parse(bis, handler);            
        }
        
        
    }
    
    public static void stgTabInsertTTL(String filePath, 
            String baseURI,
            OracleClob data,
            String options) throws oracle.spatial.rdf.server.parser.ttl.ParseException, SQLException, IOException {
        
        String nstr;
        StgTabInsertRDFHandler handler;
        ByteArrayInputStream bis;
        TtlParser parser;
        // A null CLOB gives empty input to the parser.
        nstr = clobToStr(data);
        // This handler receives the shared connection sconn together with the base URI, the file
        // path and the options.
        handler = new StgTabInsertRDFHandler(baseURI, filePath, null, null, sconn, options);
        // The Turtle parser reads UTF-8, so the CLOB text is encoded that way.
        bis = new ByteArrayInputStream(nstr.getBytes("UTF-8"));
        parser = TtlParser.getParser();
        parser.parse(bis, handler);            
         
    }

}
