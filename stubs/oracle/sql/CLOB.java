/*
 * Stand-in for Oracle's oracle.sql.CLOB (Oracle's ojdbc cannot be had here), as the Oracle driver
 * stand-in (oracle.jdbc.driver.OracleDriver) gives it from ResultSet.getClob over H2: a CLOB
 * value, and, when its row was selected FOR UPDATE, a locator whose writer stores the new text
 * back into that row when it is closed.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {

    /** The chunk size Oracle reports for a CLOB in an 8 KB block. */
    private static final int CHUNK_SIZE = 8132;

    private StringBuilder text;
    private final Connection connection;
    private final String update;
    private final Object[] where;

    /**
     * @param text the CLOB's content
     * @param connection the connection that selected the row for update, or null when read only
     * @param update "update TABLE set COLUMN = ? where ..." for that row
     * @param where the values of the where clause's parameters
     */
    public CLOB(String text, Connection connection, String update, Object[] where) {
        this.text = new StringBuilder(text);
        this.connection = connection;
        this.update = update;
        this.where = where;
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    /**
     * A writer starting at position pos (1 is the first character). As in Oracle, writing past
     * the end fills the gap with spaces. Closing the writer stores the CLOB in its row.
     */
    public Writer getCharacterOutputStream(long pos) throws SQLException {
        if (connection == null) throw new SQLException("ORA-22920: row containing the LOB value is not locked");
        final int start = (int) pos - 1;
        return new Writer() {
            private int position = start;

            public void write(char[] chars, int off, int len) {
                while (text.length() < position) text.append(' ');
                int end = Math.min(text.length(), position + len);
                text.replace(position, end, new String(chars, off, len));
                position += len;
            }

            // Unlike Oracle's CLOB writer, whose flush sends buffered characters to the LOB,
            // flushing here does nothing; the text reaches the row only on close.
            public void flush() {
            }

            public void close() throws IOException {
                try {
                    store();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private void store() throws SQLException {
        PreparedStatement ps = connection.prepareStatement(update);
        try {
            ps.setString(1, text.toString());
            for (int i = 0; i < where.length; i++) ps.setObject(i + 2, where[i]);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public long length() {
        return text.length();
    }

    public String getSubString(long pos, int length) {
        int start = (int) pos - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    public Reader getCharacterStream() {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(text.toString().getBytes());
    }

    public long position(String searchstr, long start) {
        int i = text.indexOf(searchstr, (int) start - 1);
        return (i < 0) ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    /**
     * Oracle's CLOB supports setString, setAsciiStream and truncate; this stub throws for all
     * three.
     */
    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        return getCharacterOutputStream(pos);
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() {
    }
}
