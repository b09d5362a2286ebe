/* Stand-in for the database's PL/SQL package ECDP_PERFORMANCE_TEST. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpPerformanceTest {
    /**
     * The class whose DV_ view holds the samples of a test object: the CLASS owned by the object's class
     * (OBJECTS.CLASS_NAME = CLASS.OWNER_CLASS_NAME) whose name ends in _SAMPLE; null if none.
     */
    public static String getSampleDataClassName(Connection conn, String objectId, Timestamp daytime)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT c.CLASS_NAME FROM CLASS c, OBJECTS o"
                + " WHERE o.OBJECT_ID = ? AND c.OWNER_CLASS_NAME = o.CLASS_NAME AND c.CLASS_NAME LIKE '%\\_SAMPLE'"
                + " ORDER BY c.CLASS_NAME")) {
            ps.setString(1, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
