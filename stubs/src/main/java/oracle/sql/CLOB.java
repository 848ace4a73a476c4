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

/**
 * Keeps the text in one StringBuilder that reads and setString share; open state is only a flag,
 * and searching, truncating and stream writing throw SQLFeatureNotSupportedException.
 */
public class CLOB implements OracleClob {
    public static final int DURATION_SESSION = 10;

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

    /**
     * Only empties the text, so the object stays usable as an empty CLOB, unlike the java.sql.Clob
     * contract, under which any call but free after free throws SQLException.
     */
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
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    public long position(String searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(Clob searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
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
        throw new SQLFeatureNotSupportedException();
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
