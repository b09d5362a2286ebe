/* Stand-in for Oracle's JDBC result set type (the Oracle driver needs an Oracle server): the LOB getters. */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet {
    default CLOB getCLOB(String column) throws SQLException {
        return (CLOB) getClob(column);
    }

    default CLOB getCLOB(int column) throws SQLException {
        return (CLOB) getClob(column);
    }

    default BLOB getBLOB(String column) throws SQLException {
        return (BLOB) getBlob(column);
    }

    default BLOB getBLOB(int column) throws SQLException {
        return (BLOB) getBlob(column);
    }
}
