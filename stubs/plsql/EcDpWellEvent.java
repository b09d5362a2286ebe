/* Stand-in for the database's PL/SQL package ECDP_WELL_EVENT. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellEvent {
    /**
     * The closing daytime (END_DATE) of the well's latest WELL_EVENT of that event class (EVENT_TYPE) that started
     * before daytime (any, when daytime is null); null when there is none or it is still open.
     */
    public static Timestamp getLastClosingDaytime(Connection conn, String objectId, String className,
            Timestamp daytime) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT END_DATE FROM WELL_EVENT WHERE OBJECT_ID = ?"
                + " AND EVENT_TYPE = ? AND (? IS NULL OR DAYTIME < ?) ORDER BY DAYTIME DESC")) {
            ps.setString(1, objectId);
            ps.setString(2, className);
            ps.setTimestamp(3, daytime);
            ps.setTimestamp(4, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
