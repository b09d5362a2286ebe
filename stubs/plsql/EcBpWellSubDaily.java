/* Stand-in for the database's PL/SQL package ECBP_WELL_SUBDAILY. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcBpWellSubDaily {
    /**
     * The last value of the attribute stored for the well before daytime: the column of that name in the latest
     * PWEL_SUB_DAY_STATUS row before daytime whose value is not null; null when there is none.
     */
    public static BigDecimal getLastStoredValue(Connection conn, String objectId, Timestamp daytime,
            String attributeName) throws SQLException {
        if (attributeName == null || !attributeName.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new SQLException("Invalid attribute name: " + attributeName);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + attributeName + " FROM PWEL_SUB_DAY_STATUS"
                + " WHERE OBJECT_ID = ? AND DAYTIME < ? AND " + attributeName + " IS NOT NULL ORDER BY DAYTIME DESC")) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }
}
