/* Stand-in for the database's PL/SQL package EC_CLASS_ATTR_PRESENTATION. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcClassAttrPresentation {
    /** The screen label of a class attribute (CLASS_ATTR_PRESENTATION.LABEL), or null. */
    public static String label(Connection conn, String className, String attributeName) throws SQLException {
        return column(conn, "LABEL", className, attributeName);
    }

    static String column(Connection conn, String column, String className, String attributeName)
            throws SQLException {
        if (className == null || attributeName == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM CLASS_ATTR_PRESENTATION"
                + " WHERE CLASS_NAME = UPPER(?) AND ATTRIBUTE_NAME = UPPER(?)")) {
            ps.setString(1, className);
            ps.setString(2, attributeName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
