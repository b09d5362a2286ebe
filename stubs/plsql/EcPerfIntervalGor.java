/* Stand-in for the database's PL/SQL package EC_PERF_INTERVAL_GOR. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcPerfIntervalGor {
    /** The latest PERF_INTERVAL_GOR.DAYTIME of the perforation interval at or before the date, or null. */
    public static Timestamp prevEqualDaytime(Connection conn, String objectId, Timestamp daytime)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT MAX(DAYTIME) FROM PERF_INTERVAL_GOR WHERE OBJECT_ID = ? AND DAYTIME <= ?")) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
