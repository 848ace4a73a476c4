/*
 * Stand-in for the database vendor's oracle.sql.BFILE (not available here): a read-only file
 * on this machine's file system, named by its path.
 */
package oracle.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import oracle.jdbc.OracleBfile;

public class BFILE extends Datum implements OracleBfile {
    private final Path path;
    private InputStream in;

    public BFILE(Path path) {
        this.path = path;
    }

    public void openFile() throws SQLException {
        try {
            in = Files.newInputStream(path);
        } catch (IOException e) {
            throw new SQLException("cannot open file " + path + ": " + e.getMessage(), e);
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        if (in == null)
            openFile();
        return in;
    }

    public void close() throws SQLException {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            throw new SQLException(e);
        }
        in = null;
    }
}
