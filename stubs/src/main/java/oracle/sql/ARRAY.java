/*
 * Stand-in for the database vendor's oracle.sql.ARRAY (not available here): an SQL collection
 * value held in memory as its type descriptor and a Java array of elements (String[], long[],
 * int[], NUMBER[], STRUCT[] or Object[]).
 */
package oracle.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

public class ARRAY implements java.sql.Array {
    private final ArrayDescriptor descriptor;
    private final Object elements;

    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        this.descriptor = descriptor;
        this.elements = elements;
    }

    public int length() {
        return elements == null ? 0 : Array.getLength(elements);
    }

    private Number numberAt(int i) {
        Object e = Array.get(elements, i);
        if (e == null)
            return null;
        if (e instanceof NUMBER)
            return ((NUMBER) e).bigDecimalValue();
        if (e instanceof Number)
            return (Number) e;
        return new BigDecimal(e.toString().trim());
    }

    public int[] getIntArray() throws SQLException {
        int[] out = new int[length()];
        for (int i = 0; i < out.length; i++) {
            Number n = numberAt(i);
            out[i] = n == null ? 0 : n.intValue();
        }
        return out;
    }

    public long[] getLongArray() throws SQLException {
        long[] out = new long[length()];
        for (int i = 0; i < out.length; i++) {
            Number n = numberAt(i);
            out[i] = n == null ? 0 : n.longValue();
        }
        return out;
    }

    /** The elements as built; a collection of strings comes back as String[]. */
    public Object getArray() throws SQLException {
        if (elements instanceof Object[] && !(elements instanceof String[])) {
            Object[] objs = (Object[]) elements;
            boolean allStrings = true;
            for (Object o : objs)
                allStrings &= (o == null || o instanceof String);
            if (allStrings) {
                String[] out = new String[objs.length];
                System.arraycopy(objs, 0, out, 0, objs.length);
                return out;
            }
        }
        return elements;
    }

    public Datum[] getOracleArray() throws SQLException {
        Datum[] out = new Datum[length()];
        for (int i = 0; i < out.length; i++) {
            Object e = Array.get(elements, i);
            out[i] = (e == null || e instanceof Datum) ? (Datum) e : new NUMBER(new BigDecimal(e.toString()));
        }
        return out;
    }

    public String getBaseTypeName() throws SQLException {
        return descriptor == null ? null : descriptor.getName();
    }

    public String getSQLTypeName() throws SQLException {
        return getBaseTypeName();
    }

    public int getBaseType() throws SQLException {
        return java.sql.Types.JAVA_OBJECT;
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    public Object getArray(long index, int count) throws SQLException {
        Object out = Array.newInstance(elements.getClass().getComponentType(), count);
        System.arraycopy(elements, (int) index - 1, out, 0, count);
        return out;
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() throws SQLException {
    }
}
