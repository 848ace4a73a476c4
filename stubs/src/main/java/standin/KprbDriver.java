/*
 * Stand-in for the database that hosts this code: a JDBC driver for the host's in-server URL
 * "jdbc:oracle:kprb:" that hands on to an H2 database in Oracle mode. The H2 URL comes from the
 * system property standin.h2.url (default: an in-memory database that lives as long as the JVM).
 * A new database gets the schema script /standin/schema.sql. Connections, statements and result
 * sets are wrapped so that the code's casts to the vendor's oracle.jdbc types work and Oracle's
 * ":1" / ":name" bind markers bind by position, as the vendor's driver binds them.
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
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;

public class KprbDriver implements Driver {
    public static final String URL = "jdbc:oracle:kprb:";
    public static final String H2_URL_PROPERTY = "standin.h2.url";
    public static final String DEFAULT_H2_URL =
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

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Connection h2 = new org.h2.Driver().connect(System.getProperty(H2_URL_PROPERTY, DEFAULT_H2_URL), new Properties());
        synchronized (KprbDriver.class) {
            createSchemaIfNew(h2);
        }
        return (Connection) wrap(h2, OracleConnection.class);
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
     * Rewrites Oracle bind markers (":1", ":name") outside quotes and comments into JDBC's "?".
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

    /** Wraps a JDBC object in a proxy that also implements the given vendor interface. */
    static Object wrap(Object target, Class<?> vendorType) {
        Class<?> jdbcType = vendorType.getInterfaces()[0];
        return Proxy.newProxyInstance(KprbDriver.class.getClassLoader(),
                                      new Class<?>[] { vendorType, jdbcType },
                                      new Handler(target));
    }

    private static class Handler implements InvocationHandler {
        private final Object target;

        Handler(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            switch (name) {
            case "prepareStatement":
            case "prepareCall":
                args[0] = toJdbcMarkers((String) args[0]);
                break;
            case "getNUMBER": {
                BigDecimal d = ((ResultSet) target).getBigDecimal((Integer) args[0]);
                return d == null ? null : new NUMBER(d);
            }
            case "getCursor":
                return wrap(((CallableStatement) target).getObject((Integer) args[0], ResultSet.class),
                            OracleResultSet.class);
            case "setARRAY":
                ((PreparedStatement) target).setObject((Integer) args[0], ((java.sql.Array) args[1]).getArray());
                return null;
            case "createOracleArray":
                return new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor((String) args[0], (Connection) proxy),
                                            (Connection) proxy, args[1]);
            case "getBFILE":
                throw new SQLFeatureNotSupportedException("BFILE columns are not served by the stand-in");
            case "unwrap":
                return ((Class<?>) args[0]).isInstance(proxy) ? proxy : m.invoke(target, args);
            case "isWrapperFor":
                return ((Class<?>) args[0]).isInstance(proxy) || (Boolean) m.invoke(target, args);
            default:
            }
            Object result;
            try {
                result = m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof Connection)
                return wrap(result, OracleConnection.class);
            if (result instanceof CallableStatement)
                return wrap(result, OracleCallableStatement.class);
            if (result instanceof PreparedStatement)
                return Proxy.newProxyInstance(KprbDriver.class.getClassLoader(),
                                              new Class<?>[] { PreparedStatement.class }, new Handler(result));
            if (result instanceof Statement)
                return Proxy.newProxyInstance(KprbDriver.class.getClassLoader(),
                                              new Class<?>[] { Statement.class }, new Handler(result));
            if (result instanceof ResultSet)
                return wrap(result, OracleResultSet.class);
            return result;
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
