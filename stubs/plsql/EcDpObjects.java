/* Stand-in for the database's PL/SQL package ECDP_OBJECTS. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpObjects {
    /** The object's code (OBJECTS.CODE), or null. */
    public static String getObjCode(Connection conn, String objectId) throws SQLException {
        return first(conn, "SELECT CODE FROM OBJECTS WHERE OBJECT_ID = ?", objectId);
    }

    /** The object's class (OBJECTS.CLASS_NAME), or null. */
    public static String getObjClassName(Connection conn, String objectId) throws SQLException {
        return first(conn, "SELECT CLASS_NAME FROM OBJECTS WHERE OBJECT_ID = ?", objectId);
    }

    /** The object's name in the OBJECTS_VERSION row valid at daytime, or null. */
    public static String getObjName(Connection conn, String objectId, Timestamp daytime) throws SQLException {
        if (daytime == null) {
            return null;
        }
        return first(conn, "SELECT NAME FROM OBJECTS_VERSION WHERE OBJECT_ID = ? AND DAYTIME <= ?"
                + " AND (END_DATE IS NULL OR END_DATE > ?) ORDER BY DAYTIME DESC", objectId, daytime, daytime);
    }

    /** The object's start date: the DAYTIME of its first OBJECTS_VERSION row, or null. */
    public static Timestamp getObjStartDate(Connection conn, String objectId) throws SQLException {
        if (objectId == null) {
            return null;
        }
        String sql = "SELECT MIN(DAYTIME) FROM OBJECTS_VERSION WHERE OBJECT_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }

    /** The id of the object of the class with that code (OBJECTS), or null. */
    public static String getObjIdFromCode(Connection conn, String className, String code) throws SQLException {
        return first(conn, "SELECT OBJECT_ID FROM OBJECTS WHERE CLASS_NAME = ? AND CODE = ?", className, code);
    }

    private static String first(Connection conn, String sql, Object... args) throws SQLException {
        if (args[0] == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
