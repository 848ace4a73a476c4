/*
 * Stand-in for the database that hosts this code: a JDBC driver for the host's in-server URL
 * "jdbc:oracle:kprb:" that hands on to an H2 database in Oracle mode. The H2 URL comes from the
 * system property standin.h2.url (default: an in-memory database that lives as long as the JVM).
 * A new database gets the schema script /standin/schema.sql. As the host's in-server connection,
 * every getConnection gives the same session, with auto-commit off, and close() leaves it open.
 * Connections, statements and result sets are wrapped so that the code's casts to the vendor's
 * oracle.jdbc types work and Oracle's ":1" / ":name" bind markers bind by position, as the
 * vendor's driver binds them. Calls in the escape form "{ [? =] call NAME(...) }" or
 * "{ call ? := NAME(...) }" are answered by the wrapper (class Call): it runs NAME on its IN
 * parameters and hands its result out through the OUT parameters - the one value, the elements
 * of an array for several, or the rows for a REF CURSOR. A PL/SQL block that holds one routine
 * call, "declare ... begin NAME(...); end;", is answered the same way; the block's own variables
 * are OUT places that the code never reads, so they are not passed.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;

public class KprbDriver implements Driver {
    public static final String URL = "jdbc:oracle:kprb:";
    private static final String H2_URL_PROPERTY = "standin.h2.url";
    private static final String DEFAULT_H2_URL =
        "jdbc:h2:mem:MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";

    static {
        try {
            DriverManager.registerDriver(new KprbDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL);
    }

    private static Connection session;

    public synchronized Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        if (session == null || session.isClosed()) {
            Connection h2 = new org.h2.Driver().connect(System.getProperty(H2_URL_PROPERTY, DEFAULT_H2_URL), new Properties());
            createSchemaIfNew(h2);
            h2.setAutoCommit(false);
            session = (Connection) wrap(h2);
        }
        return session;
    }

    /** Runs the schema script once, on a database that has no MDSYS schema yet. */
    private static void createSchemaIfNew(Connection h2) throws SQLException {
        try (Statement st = h2.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'MDSYS'")) {
            rs.next();
            if (rs.getInt(1) > 0)
                return;
        }
        String script;
        try (InputStream in = KprbDriver.class.getResourceAsStream("/standin/schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read the stand-in's schema script", e);
        }
        try (Statement st = h2.createStatement()) {
            for (String sql : script.split(";\\s*\\n"))
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty())
                    st.execute(sql);
        }
    }

    /**
     * Rewrites the host's bind markers (":1", ":name") outside quotes and comments into JDBC's "?".
     * ":=" and "::" are left alone.
     */
    static String toJdbcMarkers(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n - 1 : end;
                out.append(sql, i, end + 1);
                i = end;
            } else if (c == '-' && sql.startsWith("--", i) || c == '/' && sql.startsWith("/*", i)) {
                int end = c == '-' ? sql.indexOf('\n', i) : sql.indexOf("*/", i + 2) + 1;
                end = end <= 0 ? n - 1 : end;
                out.append(sql, i, end + 1);
                i = end;
            } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierPart(sql.charAt(i + 1))
                       && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(sql.charAt(j)))
                    j++;
                out.append('?');
                i = j - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The JDBC types whose objects are wrapped, each with the interface its proxy implements. */
    private static final Class<?>[][] WRAPPED = {
        { Connection.class, OracleConnection.class }, { CallableStatement.class, OracleCallableStatement.class },
        { PreparedStatement.class, PreparedStatement.class }, { Statement.class, Statement.class },
        { ResultSet.class, OracleResultSet.class } };

    /** The object in a proxy that implements the vendor interface of its JDBC type, or the object itself. */
    static Object wrap(Object target) {
        for (Class<?>[] w : WRAPPED)
            if (w[0].isInstance(target))
                return proxy(w[1], new Handler(target));
        return target;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(KprbDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static class Handler implements InvocationHandler {
        private final Object target;

        Handler(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
            case "prepareCall":
                args[0] = toJdbcMarkers((String) args[0]);
                Matcher call = Call.FORM.matcher((String) args[0]);
                if (call.matches())
                    return proxy(OracleCallableStatement.class, new Call((Connection) target, call.group(3),
                        call.group(1) != null || call.group(2) != null, call.group(4), ""));
                Matcher block = Call.BLOCK.matcher((String) args[0]);
                if (block.matches())
                    return proxy(OracleCallableStatement.class,
                                 new Call((Connection) target, block.group(2), false, block.group(3), block.group(1)));
                break;
            case "prepareStatement":
                args[0] = toJdbcMarkers((String) args[0]);
                break;
            case "getNUMBER": {
                BigDecimal d = ((ResultSet) target).getBigDecimal((Integer) args[0]);
                return d == null ? null : new NUMBER(d);
            }
            case "createOracleArray":
                return new ARRAY(ArrayDescriptor.createDescriptor((String) args[0], (Connection) proxy),
                                 (Connection) proxy, args[1]);
            case "close":
                if (target instanceof Connection)
                    return null;
                break;
            default:
            }
            if (!m.getDeclaringClass().isInstance(target)) // getBFILE: the stand-in has no server files
                throw new SQLFeatureNotSupportedException(m.getName() + " is not served by the stand-in");
            try {
                return wrap(m.invoke(target, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * A call in the escape form or a one-call block, run as H2's "CALL NAME(<IN arguments>)" when
     * executed. The parameters are numbered as in the call text: the "? =" / "? :=" result first,
     * then the arguments. A vendor ARRAY argument is passed as an SQL array of its elements, a CLOB as its text.
     * Calls added by addBatch run one after the other on executeBatch.
     */
    private static class Call implements InvocationHandler {
        static final Pattern FORM = Pattern.compile(
            "\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(\\?\\s*:=\\s*)?([\\w$#.\"]+)\\s*\\((.*)\\)\\s*}\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /** A block of declarations, then one call: "declare <declarations> begin NAME(<arguments>); end;". */
        static final Pattern BLOCK = Pattern.compile(
            "\\s*declare\\s+(.*?)\\bbegin\\s+([\\w$#.\"]+)\\s*\\(([^;]*)\\)\\s*;\\s*end\\s*;\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        private final Connection conn;
        private final String routine;
        private final boolean hasResult;
        private final String[] arguments;
        private final Map<Integer, Object> in = new HashMap<>();
        private final Map<Integer, Integer> outTypes = new TreeMap<>();
        private final Map<Integer, Object> out = new HashMap<>();
        private final List<Map<Integer, Object>> batch = new ArrayList<>();
        private PreparedStatement running;

        /** A call of routine on the arguments (comma-separated) less the variables that declarations declare. */
        Call(Connection conn, String routine, boolean hasResult, String arguments, String declarations) {
            this.conn = conn;
            this.hasResult = hasResult;
            this.routine = routine;
            List<String> declared = new ArrayList<>();
            for (String d : declarations.split(";"))
                if (!d.isBlank())
                    declared.add(d.trim().split("\\s+")[0].toUpperCase());
            List<String> passed = new ArrayList<>();
            for (String a : arguments.trim().isEmpty() ? new String[0] : arguments.split(","))
                if (!declared.contains(a.trim().toUpperCase()))
                    passed.add(a);
            this.arguments = passed.toArray(new String[0]);
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
            case "setString": case "setInt":
                in.put((Integer) args[0], args[1]);
                return null;
            case "setClob":
                Clob c = (Clob) args[1];
                in.put((Integer) args[0], c.getSubString(1, (int) c.length()));
                return null;
            case "setARRAY": {
                Object elements = ((ARRAY) args[1]).getArray();
                Object[] e = new Object[java.lang.reflect.Array.getLength(elements)];
                for (int i = 0; i < e.length; i++) {
                    e[i] = java.lang.reflect.Array.get(elements, i);
                    e[i] = e[i] instanceof NUMBER ? ((NUMBER) e[i]).bigDecimalValue() : e[i];
                }
                in.put((Integer) args[0], e);
                return null;
            }
            case "registerOutParameter":
                outTypes.put((Integer) args[0], (Integer) args[1]);
                return null;
            case "execute":
                run();
                return false;
            case "addBatch":
                batch.add(new HashMap<>(in));
                return null;
            case "executeBatch": {
                int[] counts = new int[batch.size()];
                for (Map<Integer, Object> added : batch) {
                    in.clear();
                    in.putAll(added);
                    run();
                }
                batch.clear();
                // Every count is 0 here, though each call ran; JDBC's executeBatch gives an update
                // count or SUCCESS_NO_INFO for each command.
                return counts;
            }
            case "getCursor":
                return wrap(out.get(args[0]));
            case "getString":
                return out.get(args[0]) == null ? null : out.get(args[0]).toString();
            case "getLong":
                return out.get(args[0]) == null ? 0L : ((Number) out.get(args[0])).longValue();
            case "close":
                if (running != null)
                    running.close();
                return null;
            default:
                // Any method not listed, such as getObject, setNull or wasNull, throws here,
                // though CallableStatement defines them.
                throw new SQLFeatureNotSupportedException(m.getName() + " on a call");
            }
        }

        private void run() throws SQLException {
            List<String> inArguments = new ArrayList<>();
            List<Object> binds = new ArrayList<>();
            int marker = hasResult ? 1 : 0;
            for (String a : arguments) {
                boolean isMarker = a.trim().equals("?");
                if (isMarker && outTypes.containsKey(++marker))
                    continue;
                inArguments.add(a.trim());
                if (isMarker)
                    binds.add(in.get(marker));
            }
            if (running != null)
                running.close();
            running = conn.prepareStatement("CALL " + routine + "(" + String.join(", ", inArguments) + ")");
            for (int i = 0; i < binds.size(); i++)
                running.setObject(i + 1, binds.get(i));
            ResultSet rs = running.executeQuery();
            out.clear();
            List<Integer> outs = new ArrayList<>(outTypes.keySet());
            // The vendor's driver returns each OUT parameter on its own. Here a cursor is handed
            // out only when it is the sole OUT parameter, and several OUT values come from one SQL
            // array result, taken in parameter order.
            if (outs.size() == 1 && outTypes.get(outs.get(0)) == Types.REF_CURSOR) {
                out.put(outs.get(0), rs);
                return;
            }
            Object v = rs.next() ? rs.getObject(1) : null;
            if (outs.size() > 1 && v instanceof java.sql.Array) {
                Object[] values = (Object[]) ((java.sql.Array) v).getArray();
                for (int i = 0; i < outs.size() && i < values.length; i++)
                    out.put(outs.get(i), values[i]);
            } else if (!outs.isEmpty()) {
                out.put(outs.get(0), v);
            }
            rs.close();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
