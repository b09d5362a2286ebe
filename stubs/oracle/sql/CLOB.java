/*
 * Stand-in for Oracle's CLOB locator (the Oracle driver needs an Oracle server): the text of a CLOB column,
 * whose writes (trim, the character output stream) are saved to the row that was selected FOR UPDATE.
 */
package oracle.sql;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

import com.ec.eccore.util.sql.OracleJdbc.LobWriter;

public class CLOB implements Clob {
    private final StringBuilder text;
    private final LobWriter<String> writer;

    public CLOB(String text, LobWriter<String> writer) {
        this.text = new StringBuilder(text);
        this.writer = writer;
    }

    /**
     * A fixed size here; the Oracle driver derives it from the LOB's chunk size.
     */
    public int getBufferSize() {
        return 8192;
    }

    public void trim(long len) throws SQLException {
        text.setLength((int) len);
        writer.write(text.toString());
    }

    public long length() {
        return text.length();
    }

    public String getSubString(long pos, int length) {
        int from = (int) pos - 1;
        return text.substring(from, Math.min(text.length(), from + length));
    }

    public Reader getCharacterStream() {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() {
        return new java.io.ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A writer from the start of the CLOB; what it wrote is saved when it is flushed or closed. */
    public Writer getCharacterOutputStream() {
        return setCharacterStream(1);
    }

    public Writer setCharacterStream(long pos) {
        return new CharArrayWriter() {
            public void flush() {
                try {
                    setString(pos, toString());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void close() {
                flush();
            }
        };
    }

    public int setString(long pos, String str) throws SQLException {
        int from = (int) pos - 1;
        while (text.length() < from) {
            text.append(' ');
        }
        text.replace(from, Math.min(text.length(), from + str.length()), str);
        writer.write(text.toString());
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    /**
     * Always fails here; the Oracle driver returns a stream that writes ASCII into the CLOB.
     */
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLException("Not supported");
    }

    public long position(String searchstr, long start) {
        return text.indexOf(searchstr, (int) start - 1) + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public void truncate(long len) throws SQLException {
        trim(len);
    }

    /**
     * Does nothing, so the CLOB still works after free; JDBC has Clob methods throw SQLException
     * after free.
     */
    public void free() {
    }

    public String toString() {
        return text.toString();
    }
}
