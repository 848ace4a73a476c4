package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

public class UpdateEngine {

    private sparqlParse parser;
    private Connection conn;
    private SQLGenContext ctx;
    private String matchOptions = "";

    private String options = ""; // Update Engine Options extracted from OPTIONS
    // clause
    private String insertTabName = "RDF_UPD_INS$";
    private String networkOwner;
    private String networkName;

    private boolean debug = false;
    private int numOps = 0;

    // For bulk load
    private boolean bulkSafe = false; // Flag indicating whether an ADD
    // operation is safe for bulk load
    private boolean disableMM = false; // Flag indicating whether any Merge
    // model attempt should be skipped
    private boolean forceMM = false; // Flag indicating whether optimized merge
    // model should be forced
    private boolean disableMMValidity = false; // Flag indicating whether the
    // validity check should be skipped
    private String mmOptions = ""; // Additional options to use for merge
    // models
    private String appIdxName = ""; // Name of index on application column in
    // RDF table
    private boolean useIdxForSchPvt = true; // Flag indicating whether the
    // index should be used for schema-private triples
    private boolean disableBulk = false; // Flag indicating whether optimized
    // bulk load should be skipped
    private boolean forceBulk = false; // Flag indicating whether optimized
    // bulk load should be forced
    private String bulkOptions = ""; // Additional options to use for bulk load
    private boolean disableTripleValidity = false; // Flag indicating whether
    // the triple validity check should be skipped
    private boolean disableTripleDup = false; // Flag indicating whether the
    // triple duplicate check should be skipped
    private boolean dumpTempTabs = false; // Flag indicating whether to dump
    // temporary tables
    private boolean strictBNode = false; // Flag indicating whether the
    // bnode normalization should be done
    private boolean recordBindings = false; // Flag indicating whether to dump
    // variable bindings to be inserted
    private boolean recordMM = false; // Indicate whether to show SQL used in
    // Merge Where clause
    private boolean recordInserts = false; // Indicate whether to show
    // Insertions
    private boolean recordDeletes = false; // Indicate whether to show
    // Deletions

    private boolean clobSupport = false; // Indicate whether CLOB columns
    // should be allowed

    private boolean safeForHints = false;// Flag indicating SQL hints can be
    // used for this operation
    private boolean append = false; // Indicate whether /*+ APPEND */ hint
    // should be used
    private boolean parallel = false; // Indicate whether
    // /*+ PARALLEL(DOP)
    // */ hint should be used
    private int dop = 0; // Degree of parallelism
    private boolean ods = false; // Flag indicating whether table statistics
    // should be gathered using dynamic
    // sampling
    private int ods_level = 0; // Dynamic sampling level for gathering table
    // statistics
    private boolean inStream = true; // If the whole update query needs to be
    // executed inside as a single Streaming
    // Query in SQL fashion
    Statement delStmt = null; // Statement used for delete operations in
    // optimized mode
    Statement insStmt = null; // Statement used for insert operations in
    // optimized mode

    Observer delStmtObserver = null; // Observer for delete statement
    Observer insStmtObserver = null; // Observer for insert statement

    private boolean delAsIns = false;
    private boolean daiSafe = false; // Flag indicating whether an operation is
    // safe for DELETE AS INSERT
    private boolean resumeLoad = false;
    private String loadOptions = "";
    private String loadDirName = "";
    private boolean projExact = false; // Flag indicating whether exact
    // projected values are requested
    private boolean truncateSafe = false;
    private boolean externalConn = false; // Flag indicating whether the
    // provided connection comes from an
    // external source
    private boolean forceTtlParser = false; // Flag indicating whether TTL
    // parser should be forced
    private boolean forceNqParser = false; // Flag indicating whether NQuad
    // parser should be forced
    private boolean clobOnlyLoad = false; // Flag indicating whether Load
    // triples using CLOB only
    private String loadFormat = null; // Option containing the format of data to
    // be loaded

    private String isoLevel = null;
    private int nonautoFlag = 0; // Flag set when SERIALIZABLE isolation
    // is requested
    private int fetchSize = 500; // Fetch size to use for delete and insert
    // queries
    private boolean autocommit = true; // Flag indicating if connection should
    // run in auto-commit mode

    private int ctxFlag = 0;

    static private List<SparqlQueryOptimizer> astOptimizers = new ArrayList<SparqlQueryOptimizer>();

    /**
     * Set default option values and override them based on user-specified
     * options.
     *
     * @throws RDFException
     */
    private void setOptions() throws RDFException {

        // The uppercase copy sits in a one-element array so extractEnclosedOption can cut an
        // extracted value out of it. Flag checks that run after an extraction therefore never
        // match text inside that option's braces.
        String[] optionBox = new String[1];  // Use String array to allow indirect modification
        optionBox[0] = options.toUpperCase();

        // Assume default values
        debug = false;
        if (optionBox[0].contains("DEBUG=T")) {
            debug = true;
        }

        if (optionBox[0].contains("LOAD_OPTIONS")) {
            // Only this call passes the original string, so LOAD_OPTIONS keeps its case. Its
            // offsets come from the uppercase copy, so it has to run before any other extraction
            // shortens that copy. Later enclosed values are returned in upper case.
            loadOptions = extractEnclosedOption("LOAD_OPTIONS", optionBox, options);
        }

        if (optionBox[0].contains("LOAD_DIR")) {
            String tmpStr = extractEnclosedOption("LOAD_DIR", optionBox, null).trim();
            if (tmpStr.length() > 0) {
                loadDirName = tmpStr;
            }
        }

        if (optionBox[0].contains("BULK_OPTIONS")) {
            bulkOptions = extractEnclosedOption("BULK_OPTIONS", optionBox, null);
        }

        if (optionBox[0].contains("MM_OPTIONS")) {
            mmOptions = extractEnclosedOption("MM_OPTIONS", optionBox, null);
        }

        if (optionBox[0].contains("APP_TAB_IDX")) {
            String tmpIdx = extractEnclosedOption("APP_TAB_IDX", optionBox, null).trim();
            if (tmpIdx.length() > 0) {
                appIdxName = tmpIdx;
            }
        }

        /** Note Default behavior, index to be used for schema-private triples */
        useIdxForSchPvt = true;
        if (optionBox[0].contains("SCH_PVT_IDX=F")) {
            useIdxForSchPvt = false;
        }

        disableBulk = false;
        if (optionBox[0].contains("ENABLE_BULK=F")) {
            disableBulk = true;
        }

        forceBulk = false;
        if (optionBox[0].contains("FORCE_BULK=T")) {
            forceBulk = true;
        }


        disableMM = false;
        if (optionBox[0].contains("ENABLE_MM=F")) {
            disableMM = true;
        }

        forceMM = false;
        if (optionBox[0].contains("FORCE_MM=T")) {
            forceMM = true;
        }

        disableMMValidity = false;
        if (optionBox[0].contains("MM_VALIDITY=F")) {
            disableMMValidity = true;
        }

        disableTripleValidity = false;
        if (optionBox[0].contains("TRIPLE_VALID_CHECK=F")) {
            disableTripleValidity = true;
        }

        disableTripleDup = false;
        if (optionBox[0].contains("TRIPLE_DUP_CHECK=F")) {
            disableTripleDup = true;
        }


        /** Note: dump temp tables defaults to false */
        dumpTempTabs = false;
        if (optionBox[0].contains("DUMP_TEMP_TABS=T")) {
            dumpTempTabs = true;
        }

        /** Note: STRICT_BNODE follow the context default value */
        if (optionBox[0].contains("STRICT_BNODE=T")) {
            strictBNode = true;
        }
        if (optionBox[0].contains("STRICT_BNODE=F")) {
            strictBNode = false;
        }

        /** Note: recordBindings defaults to false */
        recordBindings = false;
        if (optionBox[0].contains("RECORD_BINDINGS=T")) {
            recordBindings = true;
        }

        /** Note: recordMM defaults to false */
        recordMM = false;
        if (optionBox[0].contains("RECORD_MM=T")) {
            recordMM = true;
        }

        /** Note: recordInserts defaults to false */
        recordInserts = false;
        if (optionBox[0].contains("RECORD_INSERTS=T")) {
            recordInserts = true;
        }

        /** Note: recordDeletes defaults to false */
        recordDeletes = false;
        if (optionBox[0].contains("RECORD_DELETES=T")) {
            recordDeletes = true;
        }

        /**
         * Note: If CLOB_UPDATE_SUPPORT is set to T, we inhibit bulk
         * load. Furthermore, insertTabName = RDF_UPD_INS_CLOB$.
         */
        if (optionBox[0].contains("CLOB_UPDATE_SUPPORT=T")) {
            clobSupport = true;
            // CLOB rows go to a separate insert table, and bulk load is turned off. A later
            // CLOB_UPDATE_SUPPORT=F switches the table back but leaves disableBulk set.
            disableBulk = true;
            insertTabName = "RDF_UPD_INS_CLOB$";
        }
        if (optionBox[0].contains("CLOB_UPDATE_SUPPORT=F")) {
            clobSupport = false;
            insertTabName = "RDF_UPD_INS$";
        }

        /**
         * Note: append and parallel default to false
         */
        append = false;
        parallel = false;
        // Any occurrence of APPEND turns the hint on; no "=T" is needed.
        if (optionBox[0].contains("APPEND")) {
            append = true;
        }
        if (optionBox[0].contains("PARALLEL")) {
            parallel = true;
            // dop is -1 when PARALLEL is not followed by a parenthesised number.
            dop = extractNumericParenOption("PARALLEL", optionBox[0]);
        }
        if (optionBox[0].contains("DYNAMIC_SAMPLING")) {
            ods = true;
            ods_level = extractNumericParenOption("DYNAMIC_SAMPLING", optionBox[0]);
        }

        projExact = false;
        if (optionBox[0].contains("PROJ_EXACT_VALUES=T")) {
            projExact = true;
        }

        /** Note: forceTtlParser defaults to false */
        forceTtlParser = false;
        if (optionBox[0].contains("TTL_PARSER=T")) {
            forceTtlParser = true;
        }

        /** Note: forceNqParser defaults to false */
        forceNqParser = false;
        if (optionBox[0].contains("NQ_PARSER=T")) {
            forceNqParser = true;
        }

        /** Note: clobOnlyLoad defaults to false */
        clobOnlyLoad = false;
        if (optionBox[0].contains("LOAD_CLOB_ONLY=T")) {
            clobOnlyLoad = true;
        }

        loadFormat = null;
        if (optionBox[0].contains("LOAD_FORMAT")) {
            loadFormat = extractEqualsOption("LOAD_FORMAT", optionBox[0]);
        }

        // Find whether update query need to run in streaming mode
        if (optionBox[0].contains("STREAMING=F")) {
            // STREAMING is not reset here. If both values are given, =T wins because it is checked
            // last.
            inStream = false;
        }

        if (optionBox[0].contains("STREAMING=T")) {
            inStream = true;
        }

        // Find whether delete should be converted to insert query
        delAsIns = false;
        if (optionBox[0].contains("DEL_AS_INS=T")) {
            delAsIns = true;
        }

        // Find Whether LOAD should resume
        resumeLoad = false;
        if (optionBox[0].contains("RESUME_LOAD=T")) {
            resumeLoad = true;
        }

        /**
         * Note: default isolation level is READ COMMITTED. For SERIALIZABLE,
         * nonautoFlag is set to 1.
         */
        isoLevel = "READ COMMITTED";
        // nonautoFlag is only ever raised here, never reset to 0, while isoLevel is reset to READ
        // COMMITTED on every call.
        if (optionBox[0].contains("SERIALIZABLE=T")) {
            isoLevel = "SERIALIZABLE";
            nonautoFlag = 1;
        }

        /**
         * Note: autocommit flag defaults to true
         */
        if (optionBox[0].contains("AUTOCOMMIT=F")) {
            // Like STREAMING, AUTOCOMMIT keeps its previous value unless given. If both values
            // appear, =T wins.
            autocommit = false;
        }
        if (optionBox[0].contains("AUTOCOMMIT=T")) {
            autocommit = true;
        }

        String showOptionsLog = ""
        + "Options\n"
        + "            ctxFlag=[" + ctxFlag + "]\n"
        + "              debug=[" + debug + "]\n"
        + "        disableBulk=[" + disableBulk + "]\n"
        + "          forceBulk=[" + forceBulk + "]\n"
        + "          disableMM=[" + disableMM + "]\n"
        + "            forceMM=[" + forceMM + "]\n"
        + "  disableMMValidity=[" + disableMMValidity + "]\n"
        + "       dumpTempTabs=[" + dumpTempTabs + "]\n"
        + "        strictBNode=[" + strictBNode + "]\n"
        + "        clobSupport=[" + clobSupport + "]\n"
        + "             append=[" + append + "]\n"
        + "                dop=[" + dop + "]\n"
        + "          ods_level=[" + ods_level + "]\n"
        + "         appIdxName=[" + appIdxName + "]\n"
        + "           inStream=[" + inStream + "]\n"
        + "           delAsIns=[" + delAsIns + "]\n"
        + "         resumeLoad=[" + resumeLoad + "]\n"
        + "           isoLevel=[" + isoLevel + "]\n"
        + "         autocommit=[" + autocommit + "]\n"
        + "        loadDirName=[" + loadDirName + "]\n"
        + "          projExact=[" + projExact + "]\n"
        + "     forceTtlParser=[" + forceTtlParser + "]\n"
        + "       clobOnlyLoad=[" + clobOnlyLoad + "]\n"
        + "         loadFormat=[" + loadFormat + "]\n"
        + "       externalConn=[" + externalConn + "]\n"
        + "       networkOwner=[" + networkOwner + "]\n"
        + "        networkName=[" + networkName + "]\n";

        log(showOptionsLog, debug);

        // This appends rather than assigns, so options already present in matchOptions are kept
        // and this token is added after them.
        matchOptions = matchOptions + " PLUS_RDFT=VC ";
        log("Query Translation Options=[" + matchOptions + "]", debug);
    }

    /**
     * Every non-streaming mode (STREAMING=F, forced merge models, forced bulk load, DELETE AS
     * INSERT) requires READ COMMITTED and autocommit. Each forced mode also switches streaming
     * off.
     */
    private void postProcessOptions() throws RDFException {

        boolean serializableLevel = isoLevel.equals("SERIALIZABLE");

        // This uses the user's STREAMING setting before the forced modes below change inStream.
        // The forced modes repeat the same checks themselves.
        if (!inStream) {

            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with STREAMING=F");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with STREAMING=F");
            }
        }

        if (forceMM) {
            if (strictBNode) {
                throw new RDFException("STRICT_BNODE=F flag should be used for MERGE MODELS");
            }

            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with MERGE_MODELS");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with MERGE_MODELS");
            }

            inStream = false;
        }

        if (forceBulk) {
            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with BULK_LOAD");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with BULK_LOAD");
            }

            inStream = false;
        }

        if (delAsIns) {
            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with DELETE AS INSERT");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with DELETE AS INSERT");
            }

            inStream = false;
        }

        // Bulk load and CLOB columns cannot be combined. setOptions already disables bulk when
        // CLOB support is on, so only an explicit FORCE_BULK reaches this check.
        if (forceBulk && clobSupport) {
            throw new RDFException("BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT");
        }

    }

    /**
     * Reads the integer in "NAME(n)", allowing whitespace before "(" and around n. For example,
     * "PARALLEL ( 8 )" gives 8. It returns -1 if the first occurrence of the name has no "("
     * directly after it, if the parentheses are empty, or if the content is not an integer. Only
     * the first occurrence is examined.
     */
    private int extractNumericParenOption(String optName, String str) {
        int i, j;
        int value = -1;
        i = str.indexOf(optName);
        if ((i < 0)
                || ((j = str.indexOf("(", i)) < 0)
                || !str.substring(i, j + 1).replaceAll("\n", "").replaceAll("\t", "").replaceAll(" ", "")
                        .equals(optName + "(")) {
            return value;
        }

        i = j;
        // The ")" must come at least two characters after "(", so "()" keeps the value at -1.
        if ((j = str.indexOf(")", i)) > (i + 1)) {
            try {
                value = Integer.parseInt(str.substring(i + 1, j).trim());
            } catch (NumberFormatException e) {
                log("Error extracting numeric value for option [" + optName + "]: " + e.getMessage(), debug);
            }
        }
        return value;
    }

    /**
     * Returns the text between "NAME={" and its matching "}", counting nested braces. For example,
     * "BULK_OPTIONS={A={B}} X" returns "A={B}" and leaves "BULK_OPTIONS={} X" in optionStr[0]. If
     * the key is absent, or the braces never balance, it returns "" and leaves the string
     * unchanged. The key must be followed directly by "={" with no spaces.
     */
    private String extractEnclosedOption(String optionName, String[] optionStr, String origStr) {

        int i, j, openBrace = '{', closeBrace = '}', depth = 1;
        String optionSubString = "", optionSubStringValue = "";

        log("Extracting enclosed option:"
                    + "\n    optionName=[" + optionName + "]"
                    + "\n     optionStr=[" + optionStr[0] + "]",
                debug);

        optionSubString = optionName + "=" + (char) openBrace;
        i = optionStr[0].indexOf(optionSubString);
        j = 0;
        if (i >= 0) {
            i += optionSubString.length();
            int k;
            for (k = i; (k < optionStr[0].length()) && (depth >0); k++) {
                if (optionStr[0].charAt(k) == openBrace) {
                    depth += 1;
                }
                else if (optionStr[0].charAt(k) == closeBrace) {
                    depth -= 1;
                }
                if (depth == 0) {
                    j = k;
                }
            }

            // j is the index of the closing brace and is only set once depth returns to zero, so j
            // > 0 means a matching brace was found.
            if ((j > 0) && (depth == 0)) {
                if (origStr != null) {
                    optionSubStringValue = origStr.substring(i, j);
                }
                else {
                    optionSubStringValue = optionStr[0].substring(i, j);
                }
                optionStr[0] = optionStr[0].substring(0, i) + optionStr[0].substring(j);
            }
        }

        log("Extracted enclosed option:"
                    + "\n          optionKey=[" + optionSubString + "]"
                    + "\n    extractedOption=[" + optionSubStringValue + "]"
                    + "\n          optionStr=[" + optionStr[0] + "]",
                debug);

        return optionSubStringValue;
    }

    /**
     * Returns the text after "NAME=" up to the first space, comma or newline, or to the end of the
     * string. For example, "LOAD_FORMAT=NQUADS,X" gives "NQUADS". It returns "" if the key is
     * absent.
     */
    private String extractEqualsOption(String optionName, String str) {

        int i = 0, j = 0;
        String optionSubString = "", optionSubStringValue = "";

        log("Extracting equals option:"
                    + "\n    optionName=[" + optionName + "]"
                    + "\n     optionStr=[" + str + "]",
                debug);

        optionSubString = optionName + "=";
        if ((i = str.indexOf(optionSubString)) >= 0) {
            i += optionSubString.length();
            j = 0;
            int k;
            for (k = i; (k < str.length()) && (j == 0); k++) {
                if ((str.charAt(k) == ' ') || (str.charAt(k) == ',') || (str.charAt(k) == '\n')) {
                    j = k;
                }
            }
            // j is still 0 only when no delimiter followed the value. A delimiter index can never
            // be 0 because the scan starts after the key.
            if (j == 0) {
                j = str.length();
            }

            optionSubStringValue = str.substring(i, j);
        }

        log("Extracted equals option:"
                    + "\n          optionKey=[" + optionSubString + "]"
                    + "\n    extractedOption=[" + optionSubStringValue + "]"
                    + "\n          optionStr=[" + str + "]",
                debug);
        return optionSubStringValue;
    }

    /**
     * Check if the URI contains an illegal character
     *
     */
    private boolean containsIllegalChars(String s) {

        // Check for illegal characters
        if (s.contains("'") || s.contains("\"") || s.contains(" ") || s.contains(";")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a comma-separated list of sanitized locations. It throws on the first location
     * containing a single quote, double quote, space or semicolon. An empty list gives "".
     */
    private String getLocation(String prologBase, List<String> baseLocList) throws RDFException, SQLException {

        StringBuffer baseLoc = new StringBuffer();
        boolean firstLoc = false;

        for (String loc : baseLocList) {

            if (containsIllegalChars(loc)) {
                throw new RDFException("Invalid file URI: <" + prologBase + "/" + loc + ">");
            }

            if (firstLoc) {
                baseLoc.append(",");
            }
            // firstLoc becomes true after the first element, so commas go only between elements.
            firstLoc = true;
            baseLoc.append(getSanitizedLiteral(loc));
        }

        return baseLoc.toString();
    }

    /**
     * Runs every operation of one SPARQL Update request in a single transaction on conn. On
     * failure it rolls back, drops transient tables and rethrows. On success it commits only when
     * autocommit is set.
     */
    public void doUpdate(String upd) throws ParseException, SQLException, RDFException {
        log("Processing Update Statement\n" + upd, debug);

        // The engine decides when to commit or roll back, so a JDBC connection in auto-commit mode
        // is rejected before any work starts.
        if (conn.getAutoCommit()) {
            throw new RDFException("Connection should not be in auto-commit mode");
        }

        SimpleNode astTree;
        SimpleNode u, n2;
        HashMap nsprtMap = SPARQLEngine.setupNamespaceMap();

        // The parser is reused across calls, so its state is reset before each parse.
        parser.reset();
        astTree = parser.parse(upd,
                nsprtMap,
                matchOptions + (ctx.networkStorageForm.equals("UNESC") ? " STORAGE_FORM=UNESC " : ""));

        SPARQLEngine.setOptimizerHints(nsprtMap, ctx);

        if (debug) {
            log("Syntax Tree:\n", debug);
            log("\n" + astTree.dumpToStr(""), debug);
        }

        // Run the optimizers

        for (SparqlQueryOptimizer optimizer : astOptimizers) {
            // Optimizers run in list order, each receiving the tree produced by the previous one.
            // The list is static, so all instances share it.
            astTree = (SimpleNode) optimizer.optimizeQuery(astTree);
        }

        if (debug) {
            log("Optimized Syntax Tree:\n", debug);
            log("\n" + astTree.dumpToStr(""), debug);
        }

        if (matchOptions != null && matchOptions.contains("INPUT_ESCAPE=F")) {
            // Check to see if there are any unescaped
            // characters and throw a syntax error.
            if (ctx.networkStorageForm.equals("UNESC")) {
                // INPUT_ESCAPE=F is refused before the unescaped-character scan when the network
                // stores values unescaped.
                throw new RDFException("INPUT_ESCAPE=F option not supported for fully-unescaped RDF network");
            }
            checkForUnescapedChars(upd);
        }

        insertConstVals(astTree);

        log("Updating Parser Fields in SQLGenContext", debug);
        setupParserInfoInCtx();

        if (autocommit) {
            // The transaction is set up only when the engine will commit it itself.
            setTransction();
        }

        /**
         * Repeatedly drop down a level (first child) until the
         * UpdateCommand node (id 26) is found.
         */
        boolean found = false;
        // Follows first children only, so the UpdateCommand node must lie on the leftmost path. A
        // leaf reached before id 26 ends the request with a ParseException.
        u = (SimpleNode) astTree;
        while (!found) {
            if (u.id != 26) {
                if (u.jjtGetNumChildren() > 0) {
                    u = (SimpleNode) u.jjtGetChild(0);
                    continue;
                } else {
                    throw new ParseException("No UPDATE command found");
                }
            } else {
                found = true;
            }
        }

        // Several optimizations below are enabled only when numOps is 1, that is, when the request
        // holds a single operation.
        numOps = u.jjtGetNumChildren();
        int pos = 0;
        try {

            while (pos < u.jjtGetNumChildren()) {
                try {

                    // Each operation gets fresh delete and insert statements. The finally block
                    // closes them before the next operation starts.
                    delStmt = conn.createStatement();
                    delStmtObserver = createAndAddObserver(delStmt);

                    insStmt = conn.createStatement();
                    insStmtObserver = createAndAddObserver(insStmt);

                    log("Setting fetch size: " + fetchSize, debug);
                    delStmt.setFetchSize(fetchSize);
                    insStmt.setFetchSize(fetchSize);

                    log("Processing Update " + pos, debug);
                    n2 = (SimpleNode) u.jjtGetChild(pos);
                    switch (n2.id) {
                    case 27: // LOAD
                        log("Executing LOAD", debug);
                        // LOAD must be the only operation and needs READ COMMITTED with
                        // autocommit, because it forces non-streaming mode.
                        if (numOps > 1) {
                            throw new ParseException("LOAD should be called as a single operation");
                        }

                        if (isoLevel.equals("SERIALIZABLE")) {
                            throw new ParseException("Serializable isolation level is not supported for LOAD");
                        }

                        if (autocommit == false) {
                            throw new ParseException("AUTOCOMMIT=F is not supported for LOAD");
                        }

                        inStream = false;
                        // LOAD always uses the non-CLOB insert table, whatever CLOB_UPDATE_SUPPORT
                        // selected.
                        insertTabName = "RDF_UPD_INS$";

                        doLoad((ASTLoad) n2);
                        break;
                    case 28: // CLEAR
                    case 29: // DROP
                        log("Executing CLEAR/DROP", debug);
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;

                            if (autocommit) {
                                log("Marking as safe for truncate", debug);
                                // Truncation is allowed only for a lone CLEAR or DROP that the
                                // engine will also commit.
                                truncateSafe = true;
                            }
                        }

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        doClear(n2);
                        break;
                    case 30: // CREATE
                        log("Executing CREATE", debug);
                        doCreate();
                        break;
                    case 31: // ADD
                        log("Executing ADD", debug);
                        if ((!disableBulk) && (numOps == 1)) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        doAdd(n2);
                        break;
                    case 32: // MOVE
                        log("Executing MOVE", debug);
                        doMove((ASTMove) n2);
                        break;
                    case 33: // COPY
                        log("Executing COPY", debug);
                        doCopy((ASTCopy) n2);
                        break;
                    case 34: // INSERT DATA
                        log("Executing INSERT DATA", debug);
                        doInsertData((ASTInsertData) n2);
                        break;
                    case 35: // DELETE DATA
                        log("Executing DELETE DATA", debug);
                        doDeleteData((ASTDeleteData) n2);
                        break;
                    case 36: // DELETE WHERE
                        log("Executing DELETE WHERE", debug);

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }

                        doDeleteWhere((ASTDeleteWhere) n2);
                        break;
                    case 37: // MODIFY (child id 38: delete clause, 39: insert clause)
                        log("Executing MODIFY", debug);
                        // Bulk load is marked safe only when the first child is an insert clause
                        // (id 39), meaning the MODIFY has no delete clause.
                        if ((!disableBulk) && (numOps == 1)
                            && (n2.jjtGetNumChildren() >= 1)
                            && (((SimpleNode) n2.jjtGetChild(0)).id == 39)) {

                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        // DELETE AS INSERT is marked safe only when a delete clause (id 38) is
                        // followed by something other than an insert clause.
                        if ((numOps == 1)
                            && (n2.jjtGetNumChildren() >= 2)
                            && (((SimpleNode) n2.jjtGetChild(0)).id == 38)
                            && (((SimpleNode) n2.jjtGetChild(1)).id != 39)) {

                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }

                        // For this MODIFY only, blank-node handling is turned on when the insert
                        // template contains blank-node variables. The previous value is put back
                        // after doModify returns.
                        boolean tmpStrictBNode = strictBNode;
                        if ((strictBNode == false)
                            && (n2.jjtGetNumChildren() >= 1)
                            && ((SimpleNode) n2.jjtGetChild(0)).id == 39) {

                            strictBNode = OptimizerUtils.hasBNVar(n2.jjtGetChild(0));
                        }
                        else if ((strictBNode == false) && (n2.jjtGetNumChildren() >= 2)
                                    && ((SimpleNode) n2.jjtGetChild(1)).id == 39) {

                            strictBNode = OptimizerUtils.hasBNVar(n2.jjtGetChild(1));
                        }
                        log("MODIFY, strictBNode=[" + strictBNode + "]", debug);

                        doModify((ASTModify) n2, false);
                        strictBNode = tmpStrictBNode;

                        log("End MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        break;

                    default:
                        throw new ParseException("Unexpected node type under Update");
                    }
                } finally {

                    // Observers are removed and statements closed after every operation, even when
                    // it fails. Close errors are only logged so they do not replace the exception
                    // that is propagating.
                    rmObserver(delStmtObserver);
                    delStmtObserver = null;
                    rmObserver(insStmtObserver);
                    insStmtObserver = null;

                    if (delStmt != null) {
                        try {
                            delStmt.close();
                        } catch (SQLException e) {
                            log("Exception found closing delete statement:" + e.getMessage(), debug);
                        }
                    }

                    if (insStmt != null) {
                        try {
                            insStmt.close();
                        } catch (SQLException e) {
                            log("Exception found closing insert statement:" + e.getMessage(), debug);
                        }
                    }
                }
                pos++;
            }
        } catch (ParseException | SQLException | RDFException e) {

            log("Exception found: " + e.getClass().toString() + ": " + e.getMessage() + "\n ...Rolling back transaction",
                    debug);
            // Rollback happens before the transient tables are dropped, and the original exception
            // is rethrown unchanged.
            conn.rollback();
            dropTransientTables();
            throw (e);
        }
        if (autocommit) {
            log("Operations completed normally ...committing transaction", debug);
            conn.commit();
        } else {
            log("Autocommit is off", debug);
        }

        log("Dropping transient tables", debug);
        dropTransientTables();

        // Temporary tables are used only in non-streaming mode, so they are cleaned up only then.
        // Operations such as LOAD can set inStream to false during the loop.
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(true);
        }
    }
}
