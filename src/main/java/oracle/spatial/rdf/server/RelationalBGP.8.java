package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class RelationalBGP implements SPARQLBGP {

    /**
     * Each value lists the result datatype first and then the argument datatypes in call order, so
     * the arity is size() - 1. For example, withinDistance returns boolean and takes two
     * wktLiteral, one decimal and one string.
     */
    static private HashMap<String,List<String>> geo_functionArgsMap = new HashMap<String,List<String>>();
    /**
     * Holds difference, intersection, union and xor, exactly the entries with two wktLiteral
     * arguments and a wktLiteral result. Each member is added next to its entry in
     * geo_functionArgsMap.
     */
    static private Set<String> geo_funtionRequiringSridTransformationSet = new HashSet<String>();

    // SQL WITH clause declaring the orardf$ helper functions
    private static final String FUNC_DECL;
    // Maps a SQL comparison operator to the matching test on a CLOB comparison result
    private static final HashMap<String, String> sqlcompOper_clobCompare_map;

    //define functions
    static {

        // unary
        geo_functionArgsMap.put("!",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.w3.org/2001/XMLSchema#boolean"})));

        // ternary function
        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/relate",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.w3.org/2001/XMLSchema#string"})));
        
        // Several functions are registered under both namespaces with identical signatures, so a
        // signature change has to be made to both entries.
        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/relate",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.w3.org/2001/XMLSchema#string"})));
        
        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfEquals",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfContains",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfDisjoint",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfCrosses",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfIntersects",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfOverlaps",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfTouches",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/sfWithin",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/withinDistance",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.w3.org/2001/XMLSchema#boolean",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.w3.org/2001/XMLSchema#decimal",
                "http://www.w3.org/2001/XMLSchema#string"})));

        // geo functions returning a geometry

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/convexHull",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/convexHull",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://www.opengis.net/def/function/geosparql/buffer",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.w3.org/2001/XMLSchema#decimal",
                "http://www.w3.org/2001/XMLSchema#string"})));

        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/buffer",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.w3.org/2001/XMLSchema#decimal",
                "http://www.w3.org/2001/XMLSchema#string"})));

        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/centroid",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/mbr",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_funtionRequiringSridTransformationSet.add("http://xmlns.oracle.com/rdf/geo/difference");
        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/difference",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_funtionRequiringSridTransformationSet.add("http://xmlns.oracle.com/rdf/geo/intersection");
        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/intersection",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_funtionRequiringSridTransformationSet.add("http://xmlns.oracle.com/rdf/geo/union");
        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/union",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        geo_funtionRequiringSridTransformationSet.add("http://xmlns.oracle.com/rdf/geo/xor");
        geo_functionArgsMap.put("http://xmlns.oracle.com/rdf/geo/xor",
                new ArrayList<String>(
                Arrays.asList(new String[]{"http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral",
                "http://www.opengis.net/ont/geosparql#wktLiteral"})));

        // Each helper wraps the SQL expression that vname, vtype, vnpfx, vnsfx, ltype or latag
        // builds over the parameter "term" as a one-line PL/SQL function. The text starts with
        // "\nWITH" so it can be placed in front of a query. The functions are declared
        // deterministic, so the database may reuse a result for a repeated argument.
        FUNC_DECL = "\nWITH\n\nFUNCTION orardf$vname (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + vname("term")
                + ";\nEND;\nFUNCTION orardf$vtype (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + vtype("term")
                + ";\nEND;\nFUNCTION orardf$vnpfx (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + vnpfx("term")
                + ";\nEND;\nFUNCTION orardf$vnsfx (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + vnsfx("term")
                + ";\nEND;\nFUNCTION orardf$ltype (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + ltype("term")
                + ";\nEND;\nFUNCTION orardf$latag (term varchar2) RETURN varchar2 deterministic AS\nBEGIN\nRETURN\n"
                + latag("term") + ";\nEND;";

        // The two arrays pair up by position, so they must keep the same length and order. The
        // tests assume a comparison result of exactly -1, 0 or 1: "a > b" becomes "<compare> = 1",
        // and "a >= b" becomes "<compare> >= 0".
        sqlcompOper_clobCompare_map = create_map_of_strings(new String[]{"=", "!=", ">", "<", ">=", "<="},
                new String[]{" = 0 ", " != 0 ", " = 1 ", " = -1 ", " >= 0 ", " <= 0 "});
    }

    //-----------------------------------------------------------
    // Context is kept here
    //-----------------------------------------------------------
    private SQLGenContext ctx = null;

    //-----------------------------------------------------------
    // Class for tracing elapsed times
    //-----------------------------------------------------------
    private class ElapsedTimeInfoHandler {
        public final String INITIATED = "initiated";
        public final String STARTED = "started";
        public final String FINISHED = "finished";
        public final String CLOSED = "closed";

        public final String ROOT = "root";
        public final String METHOD = "method";
        public final String LOOP = "loop";
        public final String ITERATION = "iteration";

        private Stack<ElapsedTimeInfo> stack = new Stack<ElapsedTimeInfo>();
        private ElapsedTimeInfo current = null;
        private ElapsedTimeInfo root = null;
        private boolean elapsed_time_logging_on = false;

        /**
         * Reads ctx, so ctx must be set before this handler is built. When timing is off, every
         * method below does nothing and toString returns "".
         */
        ElapsedTimeInfoHandler() {

            // Timing is switched on by the same three low bits that set the log level, so any
            // logging level also records timings.
            if ((ctx.R2RFlags & 0X07) > 0) {
                elapsed_time_logging_on = true;
            }

            if (elapsed_time_logging_on) {
                root = new ElapsedTimeInfo("root");
                root.setType(ROOT);
                root.start();
                stack.push(root);
                current = root;
            }
        }

        //------------------------------------------------------------------------
        // Finish innermost level
        //------------------------------------------------------------------------
        public void finishElapsedTime() throws RDFException {
            // Only a level in the "started" state can be finished. Because finish leaves a level
            // "finished", finishing the same level twice throws.
            if (elapsed_time_logging_on) {
                if ((current != null) && (current.getState().equals(STARTED))) {
                    current.finish();
                    stack.pop();
                    // Once the root is popped, current becomes null, and any later start call on
                    // this handler fails with a NullPointerException.
                    if (stack.empty()) {
                        current = null;
                    } else {
                        current = stack.peek();
                    }
                } else {
                    throw new RDFException("Exception trying to finish an un-started ElapsedTimeInfo");
                }
            }
        }

        //-------------------------------------------------------------------------
        // Start method
        //-------------------------------------------------------------------------
        public void startMethodElapsedTime(String label) throws RDFException {
            if (elapsed_time_logging_on) {
                // Labels must be unique among one parent's children, even after the earlier child
                // has finished, because addChild rejects duplicates.
                current = current.addChild(label);
                current.setType(METHOD);
                stack.push(current);
                current.start();
            }
        }

        //-------------------------------------------------------------------------
        // Start loop and iteration
        //-------------------------------------------------------------------------
        public void startLoopElapsedTime(String label) throws RDFException {
            if (elapsed_time_logging_on) {
                current = current.addChild(label);
                current.setType(LOOP);
                stack.push(current);
                current.start();
            }
        }

        public void finishLoopElapsedTime() throws RDFException {
            if (elapsed_time_logging_on) {
                finishElapsedTime();
            }
        }

        /**
         * Iterations may only open directly under a loop, so each iteration's label must differ
         * from the others in that loop, for example by including its index.
         */
        public void startIterationElapsedTime(String label) throws RDFException {
            if (elapsed_time_logging_on) {
                 ElapsedTimeInfo last = null;
                 if (current.getType().equals(LOOP)) {
                     current = current.addChild(label);
                     current.setType(ITERATION);
                     stack.push(current);
                     current.start();
                 } else if (current.getType().equals(ITERATION)) {
                     throw new RDFException("Exception trying to start iteration inside another iteration");
                 } else {
                     throw new RDFException("Exception trying to start iteration inside other than a loop");
                 }
            }
        }

        public void finishIterationElapsedTime() throws RDFException {
            if (elapsed_time_logging_on) {
                finishElapsedTime();
            }
        }

        //-------------------------------------------------------------------------
        // Print the waterfall with all the data
        //-------------------------------------------------------------------------
        public String toString() {
            if (elapsed_time_logging_on) {
                return String.format("[%15s] %15s -> %10s [%10s] \n%s ",
                       "PARENT", "LABEL", "DELTA", "TOTAL", root.toString());
            } else {
                return "";
            }
        }

    }

    /**
     * One node in the timing tree. Its state and type strings must equal the handler's constants,
     * because the handler compares them with equals.
     */
    private class ElapsedTimeInfo {
        private String label;
        private String type;

        private Long startTime = 0L;
        private Long finishTime = 0L;
        private Long total;
        private Map<String, ElapsedTimeInfo> children;
        private ElapsedTimeInfo parent;
        private String state = null;

        // Redeclare constants from ElapsedTimeInfoHandler
        public final String STARTED = "started";
        public final String FINISHED = "finished";
        public final String ROOT = "root";
        public final String METHOD = "method";
        public final String LOOP = "loop";
        public final String ITERATION = "iteration";

        ElapsedTimeInfo(String label) {
            this.total = 0L;
            this.label = label;
            this.children = new LinkedHashMap<String, ElapsedTimeInfo>();
            this.parent = null;
        }

        ElapsedTimeInfo(String label, ElapsedTimeInfo parent) {
            this(label);
            this.parent = parent;
        }

        /**
         * Throws on a repeated label instead of replacing the existing child, which would lose
         * that child's timings.
         */
        public ElapsedTimeInfo addChild(String label) throws RDFException {
            if (children.containsKey(label)) {
                throw new RDFException("Exception trying to add a duplicate level");
            } else {
                ElapsedTimeInfo child = new ElapsedTimeInfo(label, this);
                children.put(label, child);
                return child;
            }
        }

        protected void setTotal(Long total) {
            this.total = total;
        }

        public Long getTotal() {
            return total;
        }

        protected void setState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        protected void start() {
            setState(STARTED);
            this.startTime = System.currentTimeMillis();
        }

        protected void finish() {
            setState(FINISHED);
            this.finishTime = System.currentTimeMillis();
            // Only a leaf adds its own duration to every ancestor's total. A node with children
            // therefore keeps the sum of its leaves' times rather than its own wall time. For
            // example, iterations of 3 ms and 4 ms give their loop a total of 7, even if the loop
            // itself spanned 9 ms.
            if (this.children.size() == 0) {
                ElapsedTimeInfo p = this.parent;
                Long delta;
                while (p != null) {
                    delta = this.finishTime - this.startTime;
                    p.setTotal(p.total + delta );
                    p = p.parent;
                }

                // At the end set the total for this one too
                this.total = this.finishTime - this.startTime;
            }
        }

        /**
         * Children print in the order they were added, because the map is a LinkedHashMap. Each
         * row shows the parent label, the node's own finish-minus-start time and its accumulated
         * total.
         */
        public String toString() {

            StringBuffer rc = new StringBuffer();

            for (String key: this.children.keySet()) {
                ElapsedTimeInfo value = this.children.get(key);
                rc.append(value.toString() + "\n");
            }

            if (rc.length() > 0) {
                rc.insert(0,"\n");
            }


            return String.format("[%15s] %15s -> %10d [%10d] %s ",
                   (this.parent != null? this.parent.label : "null"),
                   this.label,
                   this.finishTime - this.startTime, this.total, rc.toString());
        }

    }

    //-----------------------------------------------------------------------
    // Methods for logging
    //-----------------------------------------------------------------------
    private void log(String msg) {
        // Needs ctx to be set, and uses the default level 1.
        log_static(msg, ctx.R2RFlags);
    }

    private void log(String msg, long loggingFlags) {
        log_static(msg, ctx.R2RFlags, loggingFlags);
    }

    static private void log_static(String msg, long R2RFlags) {
        log_static(msg, R2RFlags, 1);
    }

    static private void log_static(String msg, long R2RFlags, long loggingFlags) {

        // loggingFlags is a level checked against the low three bits of R2RFlags. With R2RFlags =
        // 5, levels 1 to 5 print and 6 and 7 do not, and level 0 prints whenever this is called.
        if (loggingFlags <= (R2RFlags & 0X07)) {
            System.out.print(msg+"\n");
        }
    }

    /**
     * Puts each condition on its own line by breaking before every " AND " except the first. For
     * example, "a AND b AND c" becomes "a AND b\n AND c\n", and a string with no " AND " comes
     * back whole with one trailing newline.
     */
    private String prettyPrintCond (String str) {

        StringBuffer pretty = new StringBuffer("");
        int realStart = 0;
        // The search starts one character past the first " AND ", so the first two conditions
        // always share a line. Each later line keeps its leading " AND ".
        int start = str.indexOf(" AND ")+1;

        while (true) {
            int end = str.indexOf(" AND ", start);
            start = end + 1;
            if (end == -1) {
                pretty.append(str.substring(realStart) + "\n");
                break;
            } else {
                pretty.append(str.substring(realStart, end) + "\n");
                realStart = end;
            }
        }

        return pretty.toString();
    }

    /**
     * Returns the text between a leading " BASE=" and the next space, for example "p" from "
     * BASE=p COL". Returns null when the name does not start with " BASE=". A name that does start
     * with it needs a space after the prefix, or substring throws.
     */
    private static String get_base_prefix_from_RR_table(String RR_Table_name) {

        String base_prefix = null;
        int start_index_substring_to_search = " BASE=".length();
        if (RR_Table_name.indexOf(" BASE=") == 0) {
            base_prefix = RR_Table_name.substring(start_index_substring_to_search, RR_Table_name.indexOf(" ", start_index_substring_to_search));
        }
        return base_prefix;

    }

    /**
     * Returns the text after the space that ends the BASE= prefix, for example "COL" from " BASE=p
     * COL". Any other name is returned unchanged.
     */
    private static String get_col_name_from_RR_table(String RR_Table_name) {
        String col_name = RR_Table_name;
        int start_index_substring_to_search = " BASE=".length();
        if (RR_Table_name.indexOf(" BASE=") == 0) {
            col_name = RR_Table_name.substring(RR_Table_name.indexOf(" ", start_index_substring_to_search) + 1, RR_Table_name.length());
        }
        return col_name;
    }

    private static boolean isStringNumeric(String str) {
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and values
            // with surrounding whitespace, so those count as numeric. A null argument throws
            // NullPointerException, which is not caught here.
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
