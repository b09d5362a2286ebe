/* Stand-in for the database's PL/SQL package EC_CLASS. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcClass {
    /** The class's label (CLASS.LABEL), or null. */
    public static String label(Connection conn, String className) throws SQLException {
        if (className == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT LABEL FROM CLASS WHERE CLASS_NAME = ?")) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The class's access control indicator (CLASS.ACCESS_CONTROL_IND), or null. */
    public static String accessControlInd(Connection conn, String className) throws SQLException {
        if (className == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ACCESS_CONTROL_IND FROM CLASS WHERE CLASS_NAME = ?")) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
