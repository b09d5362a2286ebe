/* Stand-in for the database's PL/SQL package ECDP_CTRL_PROPERTY. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpCtrlProperty {
    /** The system attribute in force at daytime: ATTRIBUTE_TEXT of the type's latest CTRL_SYSTEM_ATTRIBUTE row. */
    public static String getSystemProperty(Connection conn, String attributeType, Timestamp daytime)
            throws SQLException {
        if (attributeType == null || daytime == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT ATTRIBUTE_TEXT FROM CTRL_SYSTEM_ATTRIBUTE"
                + " WHERE ATTRIBUTE_TYPE = ? AND DAYTIME <= ? ORDER BY DAYTIME DESC")) {
            ps.setString(1, attributeType);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
