/*
 * Stand-in for the database vendor's oracle.sql.CLOB (not available here): a temporary CLOB
 * held in memory. getAsciiStream() gives the text in UTF-8.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleClob;

public class CLOB implements OracleClob {
    public static final int DURATION_SESSION = 10;
    public static final int DURATION_CALL = 12;
    public static final int MODE_READONLY = 0;
    public static final int MODE_READWRITE = 1;

    private final StringBuilder text = new StringBuilder();
    private boolean open;

    public CLOB(String value) {
        text.append(value);
    }

    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB("");
    }

    public boolean isOpen() {
        return open;
    }

    public void open(int mode) throws SQLException {
        open = true;
    }

    public void open(LargeObjectAccessMode mode) throws SQLException {
        open = true;
    }

    public void close() throws SQLException {
        open = false;
    }

    public void freeTemporary() throws SQLException {
        text.setLength(0);
    }

    public void free() throws SQLException {
        text.setLength(0);
    }

    public long length() throws SQLException {
        return text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        int start = (int) pos - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    public long position(String searchstr, long start) throws SQLException {
        int i = text.indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    /** Writes str at position pos (1-based), overwriting what is there. */
    public int setString(long pos, String str) throws SQLException {
        int start = (int) pos - 1;
        while (text.length() < start)
            text.append(' ');
        text.replace(start, Math.min(text.length(), start + str.length()), str);
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    public void truncate(long len) throws SQLException {
        text.setLength((int) len);
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
