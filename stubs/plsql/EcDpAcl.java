/* Stand-in for the database's PL/SQL package ECDP_ACL. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EcDpAcl {
    /**
     * Rebuilds the access rows (ACL_OBJECT) of an object: one per role with access to its class (T_BASIS_ACCESS);
     * operation DELETING only removes them. Raises an error for a missing object id.
     */
    public static void refreshObject(Connection conn, String objectId, String className, String operation)
            throws SQLException {
        if (objectId == null) {
            throw new SQLException("Access control refresh: no " + className + " object to refresh.");
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM ACL_OBJECT WHERE OBJECT_ID = ?")) {
            ps.setString(1, objectId);
            ps.executeUpdate();
        }
        if ("DELETING".equals(operation)) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ACL_OBJECT (ROLE_ID, OBJECT_ID, CLASS_NAME)"
                + " SELECT DISTINCT ROLE_ID, ?, CLASS_NAME FROM T_BASIS_ACCESS WHERE CLASS_NAME = ?")) {
            ps.setString(1, objectId);
            ps.setString(2, className);
            ps.executeUpdate();
        }
    }
}
