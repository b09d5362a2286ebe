/* Stand-in for the database's PL/SQL package EC_WELL_EVENT. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the WELL_EVENT row of a well and event type at a date (compare operator as in EcTableAccessor). */
public class EcWellEvent {
    public static String rateCalcMethod(Connection conn, String objectId, String eventType, Timestamp daytime,
            String compareOper) throws SQLException {
        if (objectId == null || daytime == null) {
            return null;
        }
        String op = compareOper == null ? "<=" : compareOper.trim();
        String order = op.startsWith("<") ? " ORDER BY DAYTIME DESC" : op.startsWith(">") ? " ORDER BY DAYTIME" : "";
        if (!op.matches("<=|<|>=|>|=")) {
            throw new SQLException("Unknown compare operator " + compareOper);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT RATE_CALC_METHOD FROM WELL_EVENT"
                + " WHERE OBJECT_ID = ? AND EVENT_TYPE = ? AND DAYTIME " + op + " ?" + order)) {
            ps.setString(1, objectId);
            ps.setString(2, eventType);
            ps.setTimestamp(3, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
