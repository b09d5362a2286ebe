/* Stand-in for the database's generated table-accessor packages EC_<TABLE> (the lookup they all share). */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * ec_<table>.<column>(object_id, daytime, compare_oper) returns TABLE.COLUMN of the object's row whose DAYTIME
 * relates to daytime by the operator: '<=' (the default) and '<' take the latest such row, '>=' and '>' the
 * earliest, '=' the row of that daytime.
 */
public class EcTableAccessor {
    public static String value(Connection conn, String table, String column, String objectId, Timestamp daytime,
            String compareOper) throws SQLException {
        if (objectId == null || daytime == null) {
            return null;
        }
        String op = compareOper == null ? "<=" : compareOper.trim();
        String order;
        if (op.equals("<=") || op.equals("<")) {
            order = " ORDER BY DAYTIME DESC";
        } else if (op.equals(">=") || op.equals(">")) {
            order = " ORDER BY DAYTIME";
        } else if (op.equals("=")) {
            order = "";
        } else {
            throw new SQLException("Unknown compare operator " + compareOper);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM " + table
                + " WHERE OBJECT_ID = ? AND DAYTIME " + op + " ?" + order)) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
