/*
 * Stand-in for the database vendor's oracle.sql.ARRAY (not available here): an SQL collection
 * value held in memory as its type descriptor and a Java array of elements (String[], long[],
 * NUMBER[] or STRUCT[]).
 */
package oracle.sql;

import java.lang.reflect.Array;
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

    public int[] getIntArray() throws SQLException {
        long[] longs = getLongArray();
        int[] out = new int[longs.length];
        for (int i = 0; i < out.length; i++)
            out[i] = (int) longs[i];
        return out;
    }

    /** The elements as numbers; a null element is 0. */
    public long[] getLongArray() throws SQLException {
        long[] out = new long[elements == null ? 0 : Array.getLength(elements)];
        for (int i = 0; i < out.length; i++) {
            Object e = Array.get(elements, i);
            out[i] = e == null ? 0 : e instanceof NUMBER ? ((NUMBER) e).longValue() : ((Number) e).longValue();
        }
        return out;
    }

    /** The elements as built. */
    public Object getArray() throws SQLException {
        return elements;
    }

    /** The elements as SQL values (the code reads collections of objects, STRUCT[], this way). */
    public Datum[] getOracleArray() throws SQLException {
        return (Datum[]) elements;
    }

    public String getBaseTypeName() throws SQLException {
        return descriptor.getName();
    }

    public int getBaseType() throws SQLException {
        // This is always JAVA_OBJECT here, while the vendor's ARRAY gives the SQL type code of its
        // elements.
        return java.sql.Types.JAVA_OBJECT;
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return elements;
    }

    public Object getArray(long index, int count) throws SQLException {
        // JDBC's Array defines slices and result sets, but this stub throws for all of them.
        throw new SQLFeatureNotSupportedException();
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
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
