/* Stand-in for the database's PL/SQL package ECDP_STREAM_EVENT. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpStreamEvent {
    /**
     * The closing daytime (END_DATE) of the stream's latest STRM_EVENT of that event type that started before
     * daytime (any, when daytime is null); null when there is none or it is still open.
     */
    public static Timestamp getLastClosingDaytime(Connection conn, String objectId, String eventType,
            Timestamp daytime) throws SQLException {
        return lastClosingDaytime(conn, "STRM_EVENT", objectId, eventType, daytime);
    }

    /** The same for the events of another table (OBJECT_ID, EVENT_TYPE, DAYTIME, END_DATE). */
    static Timestamp lastClosingDaytime(Connection conn, String table, String objectId, String eventType,
            Timestamp daytime) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT END_DATE FROM " + table + " WHERE OBJECT_ID = ?"
                + " AND EVENT_TYPE = ? AND (? IS NULL OR DAYTIME < ?) ORDER BY DAYTIME DESC")) {
            ps.setString(1, objectId);
            ps.setString(2, eventType);
            ps.setTimestamp(3, daytime);
            ps.setTimestamp(4, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
