/*
 * Stand-in for the host's RDF network routines that the code calls (the packages SDO_RDF, RDF_APIS
 * and SEM_APIS, and the SDO_RDF_TRIPLE_S constructor), doing their plain work on the stand-in's
 * tables in schema.sql: the value table "MDSYS".RDF_VALUE$, the models in "MDSYS".RDF_MODEL$ and a
 * table "MDSYS".RDFM_<model> of value ids per model. The schema script binds each method to its SQL
 * name (CREATE ALIAS); H2 hands the session's connection in as the first argument. Procedures with
 * OUT parameters return those values (an array when there are several): the driver's wrapper
 * answers the OUT parameters with them. It also holds the functions the translated SQL calls on
 * RDF terms, and TO_CLOB and TO_NUMBER, which H2 lacks.
 *
 * Values are stored as the code looks them up (URIset, LiteralSet): an IRI without its angle
 * brackets, split after its last '/', '#' or ':' into VNAME_PREFIX and VNAME_SUFFIX (whole in
 * VNAME_PREFIX when the rest is longer than 128); a blank node ("_:b") whole in VNAME_PREFIX; a
 * literal's lexical form in VNAME_PREFIX, or in LONG_VALUE when longer than 4000 characters. Value
 * types: UR, BN, PL (plain), PL@ (with a language tag), TL (typed). There is no canonical form: a
 * value is its own canonical value.
 */
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Objects;
import java.util.regex.Pattern;

public class RdfNetwork {
    private static final String VALUES = "\"MDSYS\".RDF_VALUE$";
    private static final int MAX_VNAME = 4000;
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    private static final Pattern NUMERIC_TYPE = Pattern.compile(Pattern.quote(XSD)
        + "(decimal|integer|double|float|int|long|short|byte|(nonP|p)ositiveInteger|(nonN|n)egativeInteger|unsigned(Long|Int|Short|Byte))");
    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    private static final Pattern TABLE_NAME =
        Pattern.compile("((\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)\\.)?(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)");

    /** SDO_RDF.CREATENODE(name): the value id of an IRI or blank node, created if missing. */
    public static Long createNode(Connection conn, String name) throws SQLException {
        String[] v = term(name.startsWith("_:") || name.startsWith("<") ? name : "<" + name + ">");
        return valueId(conn, VALUES, v, true);
    }

    /**
     * SDO_RDF.LOOKUP_CREATE_LITERAL(value, type, language, OUT id, OUT exact id, OUT third): the
     * literal's value id, created if missing, as both ids; the third OUT parameter stays null.
     */
    public static Long[] lookupCreateLiteral(Connection conn, String value, String type, String lang)
        throws SQLException {
        Long id = valueId(conn, VALUES, literal(value, type, lang), true);
        return new Long[] { id, id, null };
    }

    /**
     * SDO_RDF.PARSE_OBJECT_NODE(network owner, network name, value, literal type, language, type
     * code): creates the value if missing, an IRI for type code UR and a literal for the others (the
     * code may be followed by options, as in "TL SKIP_NORM=T ").
     */
    public static void parseObjectNode(Connection conn, String owner, String network, String value, String type,
                                       String lang, String typeCode) throws SQLException {
        if (typeCode.trim().split("\\s+")[0].equals("UR"))
            createNode(conn, value);
        else
            lookupCreateLiteral(conn, value, type, lang);
    }

    /**
     * RDF_APIS.LOOKUP_LITERAL(value table, value, type, language, OUT id, OUT exact id): the
     * literal's value id in the given value table as both ids, null when it is not there.
     */
    public static Long[] lookupLiteral(Connection conn, String table, String value, String type, String lang)
        throws SQLException {
        Long id = valueId(conn, checkedName(table, TABLE_NAME), literal(value, type, lang), false);
        return new Long[] { id, id };
    }

    /** RDF_APIS.ANALYZE_INTERMEDIATE(network owner, network name): refreshes the table statistics. */
    public static void analyzeIntermediate(Connection conn, String owner, String network) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // The owner and network arguments are not used: H2's ANALYZE refreshes the statistics
            // of every table in the database, not only those of one network.
            st.execute("ANALYZE");
        }
    }

    /**
     * RDF_APIS.RAISEURIERROR(rule, position): the error for a rule that would infer a literal in the
     * subject (0) or predicate (1) position.
     */
    public static Long raiseURIError(String rule, int position) throws SQLException {
        throw new SQLException("rule " + rule + " infers a literal as " + (position == 0 ? "subject" : "predicate"));
    }

    /** SDO_RDF.GET_CANON_VAL(term, flags): a term's canonical form, which is the term itself here. */
    public static String getCanonVal(String term, String flags) {
        return term;
    }

    /** SEM_APIS.COMPOSE_RDF_TERM(name, value type, literal type, language): the term's text. */
    public static String composeRdfTerm(String name, String type, String litType, String lang) {
        if (type == null)
            return null;
        switch (type) {
        case "UR":
        case "URI":
            return "<" + name + ">";
        case "PL":
            return "\"" + name + "\"";
        case "PL@":
            return "\"" + name + "\"@" + lang;
        case "TL":
            return "\"" + name + "\"^^<" + litType + ">";
        default:
            return name;
        }
    }

    /** TO_CLOB(text): the text itself (the stand-in keeps CLOB values as strings). */
    public static String toClob(String text) {
        return text;
    }

    /** TO_NUMBER(text): the number the text spells. */
    public static BigDecimal toNumber(String text) {
        // An empty string throws NumberFormatException here, while the host treats '' as null, so
        // its TO_NUMBER('') gives null.
        return text == null ? null : new BigDecimal(text.trim());
    }

    /** SDO_RDF.VNAME(term): a term's value name (an IRI without brackets, a literal's lexical form). */
    public static String vname(String t) {
        return t == null ? null : term(t)[1];
    }

    /** SDO_RDF.VTYPE(term): URI, BLN or LIT, the value kinds of the translated SQL's $RDFVTYP columns. */
    public static String vtype(String t) {
        return t == null ? null : t.startsWith("<") ? "URI" : t.startsWith("_:") ? "BLN" : "LIT";
    }

    /** SDO_RDF.VNPFX(term): the part of the value name kept in VNAME_PREFIX. */
    public static String vnpfx(String t) {
        return t == null ? null : nameParts(term(t))[0];
    }

    /** SDO_RDF.VNSFX(term): the part of the value name kept in VNAME_SUFFIX. */
    public static String vnsfx(String t) {
        return t == null ? null : nameParts(term(t))[1];
    }

    /** SDO_RDF.LTYPE(term): a typed literal's datatype IRI. */
    public static String ltype(String t) {
        return t == null ? null : term(t)[2];
    }

    /** SDO_RDF.LATAG(term): a literal's language tag. */
    public static String latag(String t) {
        return t == null ? null : term(t)[3];
    }

    /**
     * SEM_APIS.GETV$NUMERICVAL(value type, prefix, suffix, literal type, language): the number a
     * literal of an XSD numeric type holds, null for any other value. The value type is the table's
     * (TL) or the translated SQL's (LIT), so only the literal type is read.
     */
    public static BigDecimal numericVal(String type, String prefix, String suffix, String litType, String lang) {
        if (litType == null || !NUMERIC_TYPE.matcher(litType).matches())
            return null;
        try {
            return new BigDecimal(lexicalForm(prefix, suffix));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value of the value table's ORDER_DATE column: the instant an xsd:date or xsd:dateTime
     * literal names (in UTC when it has a time zone), null for any other value.
     */
    public static LocalDateTime orderDate(String litType, String prefix, String suffix) {
        boolean date = (XSD + "date").equals(litType);
        if (!date && !(XSD + "dateTime").equals(litType))
            return null;
        try {
            TemporalAccessor t = (date ? DateTimeFormatter.ISO_DATE : DateTimeFormatter.ISO_DATE_TIME)
                .parse(lexicalForm(prefix, suffix));
            LocalDateTime local = date ? LocalDate.from(t).atStartOfDay() : LocalDateTime.from(t);
            return t.isSupported(ChronoField.OFFSET_SECONDS) ? local.minusSeconds(t.get(ChronoField.OFFSET_SECONDS)) : local;
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** A literal's lexical form from its value name's two parts, trimmed. */
    private static String lexicalForm(String prefix, String suffix) {
        return ((prefix == null ? "" : prefix) + (suffix == null ? "" : suffix)).trim();
    }

    /** SEM_APIS.ESCAPE_RDF_VALUE(text): the text with backslashes, quotes and line breaks escaped. */
    public static String escapeRdfValue(String text) {
        return text == null ? null
            : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** SEM_APIS.UNESCAPE_RDF_VALUE(text): the text with the escapes of ESCAPE_RDF_VALUE undone. */
    public static String unescapeRdfValue(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            int escape = text.charAt(i) == '\\' && i + 1 < text.length() ? "\\\"nr".indexOf(text.charAt(i + 1)) : -1;
            out.append(escape < 0 ? text.charAt(i) : "\\\"\n\r".charAt(escape));
            i += escape < 0 ? 0 : 1;
        }
        return out.toString();
    }

    /**
     * SDO_RDF_TRIPLE_S(model[:graph], subject, predicate, object): adds the triple (terms written as
     * in N-Triples) to the model, creating its values, and returns the ids the application table
     * keeps: RDF_M_ID (graph id * 2^32 + model id), RDF_S_ID, RDF_P_ID, RDF_C_ID (canonical object)
     * and RDF_O_ID.
     */
    public static Long[] sdoRdfTripleS(Connection conn, String modelGraph, String s, String p, String o)
        throws SQLException {
        int colon = modelGraph.indexOf(':');
        String model = colon < 0 ? modelGraph : modelGraph.substring(0, colon);
        Long g = colon < 0 ? null : valueId(conn, VALUES, term(modelGraph.substring(colon + 1)), true);
        long modelId;
        try (PreparedStatement ps = conn.prepareStatement(
                 "SELECT MODEL_ID FROM \"MDSYS\".RDF_MODEL$ WHERE MODEL_NAME = ?")) {
            ps.setString(1, model.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("model " + model + " does not exist");
                modelId = rs.getLong(1);
            }
        }
        Long sId = valueId(conn, VALUES, term(s), true);
        Long pId = valueId(conn, VALUES, term(p), true);
        Long oId = valueId(conn, VALUES, term(o), true);
        String table = modelTable(model);
        try (PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO " + table + " (MODEL_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, G_ID)"
                 + " SELECT ?, ?, ?, ?, ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM " + table
                 + " WHERE START_NODE_ID = ? AND P_VALUE_ID = ? AND END_NODE_ID = ? AND G_ID IS NOT DISTINCT FROM ?)")) {
            Object[] args = { modelId, sId, pId, oId, oId, g, sId, pId, oId, g };
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
        long mId = (g == null ? 0 : g << 32) + modelId;
        return new Long[] { mId, sId, pId, oId, oId };
    }

    /**
     * SDO_RDF_TRIPLE_S(model[:graph], flag, subject, predicate, object, constructor flag, network
     * owner, network name), the form UpdateEngine writes: the four-argument form on the default network.
     */
    public static Long[] sdoRdfTripleS(Connection conn, String modelGraph, int flag, String s, String p, String o,
                                       BigDecimal constructorFlag, String owner, String network) throws SQLException {
        return sdoRdfTripleS(conn, modelGraph, s, p, o);
    }

    /**
     * SEM_APIS.GET_MODEL_STATS(model, 'PRED' or 'TERM', ids, operation), returned through a REF CURSOR:
     * per predicate VALUE_ID, INSTANCES, START_NODE_FANOUT and END_NODE_FANOUT (triples per distinct
     * subject and per distinct object), or per term VALUE_ID, START_NODE_INSTANCES and
     * END_NODE_INSTANCES, for the given ids (all when none). Operation COUNT gives the number of
     * those rows, SUM the sum of INSTANCES.
     */
    public static ResultSet getModelStats(Connection conn, String model, String statsTable, BigDecimal[] ids,
                                          String operation) throws SQLException {
        if (model == null || statsTable == null) // H2 asks for the columns with no arguments bound
            return conn.createStatement().executeQuery("SELECT NULL VALUE_ID FROM DUAL WHERE 1 = 0");
        String m = modelTable(model);
        String stats;
        if (statsTable.equals("PRED"))
            stats = "SELECT P_VALUE_ID VALUE_ID, COUNT(*) INSTANCES,"
                + " CAST(COUNT(*) AS NUMBER) / COUNT(DISTINCT START_NODE_ID) START_NODE_FANOUT,"
                + " CAST(COUNT(*) AS NUMBER) / COUNT(DISTINCT CANON_END_NODE_ID) END_NODE_FANOUT FROM " + m
                + " WHERE CARDINALITY(?) = 0 OR P_VALUE_ID = ANY(?) GROUP BY P_VALUE_ID";
        else if (statsTable.equals("TERM"))
            stats = "SELECT VALUE_ID, SUM(S) START_NODE_INSTANCES, SUM(O) END_NODE_INSTANCES FROM"
                + " (SELECT START_NODE_ID VALUE_ID, 1 S, 0 O FROM " + m
                + " UNION ALL SELECT CANON_END_NODE_ID, 0, 1 FROM " + m + ")"
                + " WHERE CARDINALITY(?) = 0 OR VALUE_ID = ANY(?) GROUP BY VALUE_ID";
        else
            throw new SQLException("unknown statistics " + statsTable);
        if ("COUNT".equals(operation))
            stats = "SELECT COUNT(*) FROM (" + stats + ")";
        else if ("SUM".equals(operation))
            stats = "SELECT SUM(INSTANCES) FROM (" + stats + ")";
        PreparedStatement ps = conn.prepareStatement(stats);
        Object[] idList = ids == null ? new Object[0] : ids;
        ps.setObject(1, idList);
        ps.setObject(2, idList);
        return ps.executeQuery();
    }

    /** The table of a model's triples, "MDSYS".RDFM_<MODEL>. */
    private static String modelTable(String model) throws SQLException {
        return "\"MDSYS\".RDFM_" + checkedName(model, SIMPLE_NAME).toUpperCase();
    }

    private static String checkedName(String name, Pattern pattern) throws SQLException {
        if (name == null || !pattern.matcher(name).matches())
            throw new SQLException("invalid name: " + name);
        return name;
    }

    /** {value type, name, literal type, language} of a literal. */
    private static String[] literal(String value, String type, String lang) {
        if (lang != null)
            return new String[] { "PL@", value, null, lang };
        return new String[] { type != null ? "TL" : "PL", value, type, null };
    }

    /** {value type, name, literal type, language} of a term written as in N-Triples. */
    private static String[] term(String t) {
        if (t.startsWith("<") && t.endsWith(">"))
            return new String[] { "UR", t.substring(1, t.length() - 1), null, null };
        if (t.startsWith("_:"))
            return new String[] { "BN", t, null, null };
        int end = t.lastIndexOf('"');
        if (t.startsWith("\"") && end > 0) {
            String rest = t.substring(end + 1);
            String lex = t.substring(1, end);
            if (rest.startsWith("@"))
                return literal(lex, null, rest.substring(1));
            if (rest.startsWith("^^<") && rest.endsWith(">"))
                return literal(lex, rest.substring(3, rest.length() - 1), null);
            return literal(lex, null, null);
        }
        return new String[] { "UR", t, null, null };
    }

    /** {VNAME_PREFIX, VNAME_SUFFIX} of a value, split as valueId stores it. */
    private static String[] nameParts(String[] v) {
        String name = v[1];
        int last = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('#'), name.lastIndexOf(':')));
        if (!v[0].equals("UR") || last < 0 || name.length() - last - 1 > 128)
            return new String[] { name, null };
        return new String[] { name.substring(0, last + 1), name.substring(last + 1) };
    }

    /** The value id of v in the value table; when missing, created or null. */
    private static Long valueId(Connection conn, String table, String[] v, boolean create) throws SQLException {
        String[] parts = v[1] == null || v[1].isEmpty() ? new String[2] : nameParts(v); // '' is null, as in the host
        String prefix = parts[0], suffix = parts[1], longValue = null;
        if (!v[0].equals("UR") && prefix != null && prefix.length() > MAX_VNAME) {
            longValue = prefix;
            prefix = null;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                 "SELECT VALUE_ID, LONG_VALUE FROM " + table + " WHERE VALUE_TYPE = ?"
                 + " AND VNAME_PREFIX IS NOT DISTINCT FROM ? AND VNAME_SUFFIX IS NOT DISTINCT FROM ?"
                 + " AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE IS NOT DISTINCT FROM ?")) {
            Object[] args = { v[0], prefix, suffix, v[2], v[3] };
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    if (Objects.equals(longValue, rs.getString(2)))
                        return rs.getLong(1);
            }
        }
        if (!create)
            return null;
        try (PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO " + table + " (VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX, LITERAL_TYPE, LANGUAGE_TYPE, LONG_VALUE)"
                 + " VALUES (?, ?, ?, ?, ?, ?)", new String[] { "VALUE_ID" })) {
            Object[] args = { v[0], prefix, suffix, v[2], v[3], longValue };
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
