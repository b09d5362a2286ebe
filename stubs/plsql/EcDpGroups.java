/* Stand-in for the database's PL/SQL package ECDP_GROUPS. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpGroups {
    /**
     * The object's ancestor of class parentClassName in the group model groupType at daytime: walks up the
     * TV_GROUPS rows (OBJECT_ID, CLASS_NAME, GROUP_TYPE, PARENT_OBJECT_ID, PARENT_CLASS_NAME, START_DATE,
     * END_DATE) valid at daytime; null if there is none.
     */
    public static String findParentObjectId(Connection conn, String parentClassName, String groupType,
            String className, String objectId, Timestamp daytime) throws SQLException {
        String id = objectId;
        String cls = className;
        for (int depth = 0; id != null && depth < 20; depth++) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT PARENT_OBJECT_ID, PARENT_CLASS_NAME"
                    + " FROM TV_GROUPS WHERE OBJECT_ID = ? AND CLASS_NAME = ? AND GROUP_TYPE = ?"
                    + " AND START_DATE <= ? AND (END_DATE IS NULL OR END_DATE > ?)")) {
                ps.setString(1, id);
                ps.setString(2, cls);
                ps.setString(3, groupType);
                ps.setTimestamp(4, daytime);
                ps.setTimestamp(5, daytime);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    id = rs.getString(1);
                    cls = rs.getString(2);
                }
            }
            if (cls != null && cls.equals(parentClassName)) {
                return id;
            }
        }
        return null;
    }
}
