/*
 * Stand-in for Oracle's BLOB locator (the Oracle driver needs an Oracle server): the bytes of a BLOB column,
 * whose writes (trim, the binary output stream) are saved to the row that was selected FOR UPDATE.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

import com.ec.eccore.util.sql.OracleJdbc.LobWriter;

public class BLOB implements Blob {
    private byte[] bytes;
    private final LobWriter<byte[]> writer;

    public BLOB(byte[] bytes, LobWriter<byte[]> writer) {
        this.bytes = bytes;
        this.writer = writer;
    }

    public int getBufferSize() {
        return 8192;
    }

    public boolean isEmptyLob() {
        return bytes.length == 0;
    }

    public void trim(long len) throws SQLException {
        bytes = Arrays.copyOf(bytes, (int) len);
        writer.write(bytes);
    }

    public long length() {
        return bytes.length;
    }

    public byte[] getBytes(long pos, int length) {
        return Arrays.copyOfRange(bytes, (int) pos - 1, Math.min(bytes.length, (int) pos - 1 + length));
    }

    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(bytes);
    }

    public InputStream getBinaryStream(long pos, long length) {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    /** A stream from the start of the BLOB; what it wrote is saved when it is flushed or closed. */
    public OutputStream getBinaryOutputStream() {
        return setBinaryStream(1);
    }

    public OutputStream setBinaryStream(long pos) {
        return new ByteArrayOutputStream() {
            public void flush() {
                try {
                    setBytes(pos, toByteArray());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void close() {
                flush();
            }
        };
    }

    public int setBytes(long pos, byte[] data) throws SQLException {
        int from = (int) pos - 1;
        if (bytes.length < from + data.length) {
            bytes = Arrays.copyOf(bytes, from + data.length);
        }
        System.arraycopy(data, 0, bytes, from, data.length);
        writer.write(bytes);
        return data.length;
    }

    public int setBytes(long pos, byte[] data, int offset, int len) throws SQLException {
        return setBytes(pos, Arrays.copyOfRange(data, offset, offset + len));
    }

    public long position(byte[] pattern, long start) {
        return -1;
    }

    public long position(Blob pattern, long start) {
        return -1;
    }

    public void truncate(long len) throws SQLException {
        trim(len);
    }

    public void free() {
    }
}
