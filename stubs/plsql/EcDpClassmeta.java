/* Stand-in for the database's PL/SQL package ECDP_CLASSMETA. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcDpClassmeta {
    /** The measurement type (logical unit) of a class attribute (CLASS_ATTRIBUTE.UOM_CODE), or null. */
    public static String getUOMCode(Connection conn, String className, String attributeName) throws SQLException {
        if (className == null || attributeName == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT UOM_CODE FROM CLASS_ATTRIBUTE"
                + " WHERE CLASS_NAME = UPPER(?) AND ATTRIBUTE_NAME = UPPER(?)")) {
            ps.setString(1, className);
            ps.setString(2, attributeName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
