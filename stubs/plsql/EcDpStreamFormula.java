/* Stand-in for the database's PL/SQL package ECDP_STREAM_FORMULA. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class EcDpStreamFormula {
    /** ZERO in a stream formula: 0 (registered as EC_ZERO, since H2 reserves ZERO; OracleSql renames the calls). */
    public static BigDecimal zero() {
        return BigDecimal.ZERO;
    }

    /**
     * Checks a formula variable that reads stream varObjectId by method varMethod, in the formula of
     * formulaObjectId/formulaMethod at daytime: -1 if it reads the formula itself, directly or through the
     * STRM_FORMULA versions valid at daytime and their STRM_FORMULA_VARIABLE rows; 1 if varMethod is a formula
     * method of that stream (it has STRM_FORMULA rows) with no version valid at daytime; otherwise 0.
     */
    public static int checkCircularReference(Connection conn, Timestamp daytime, String varObjectId,
            String varMethod, String formulaObjectId, String formulaMethod) throws SQLException {
        if (daytime == null || varObjectId == null) {
            return 0;
        }
        if (varObjectId.equals(formulaObjectId) && same(varMethod, formulaMethod)) {
            return -1;
        }
        if (hasFormula(conn, varObjectId, varMethod) && validVersion(conn, varObjectId, varMethod, daytime) == null) {
            return 1;
        }
        return reaches(conn, daytime, varObjectId, varMethod, formulaObjectId, formulaMethod,
                new HashSet<String>()) ? -1 : 0;
    }

    /** Whether the formula of objectId/method valid at daytime reads target, directly or through other formulas. */
    private static boolean reaches(Connection conn, Timestamp daytime, String objectId, String method,
            String targetId, String targetMethod, Set<String> seen) throws SQLException {
        if (!seen.add(objectId + "/" + method)) {
            return false;
        }
        Timestamp version = validVersion(conn, objectId, method, daytime);
        if (version == null) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT OBJECT_ID, OBJECT_METHOD FROM STRM_FORMULA_VARIABLE"
                + " WHERE FORMULA_OBJECT_ID = ? AND FORMULA_METHOD = ? AND DAYTIME = ?")) {
            ps.setString(1, objectId);
            ps.setString(2, method);
            ps.setTimestamp(3, version);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String refId = rs.getString(1);
                    String refMethod = rs.getString(2);
                    if ((targetId != null && targetId.equals(refId) && same(refMethod, targetMethod))
                            || reaches(conn, daytime, refId, refMethod, targetId, targetMethod, seen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The DAYTIME of the STRM_FORMULA version of objectId/method valid at daytime, or null. */
    private static Timestamp validVersion(Connection conn, String objectId, String method, Timestamp daytime)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT DAYTIME FROM STRM_FORMULA WHERE OBJECT_ID = ?"
                + " AND FORMULA_METHOD = ? AND DAYTIME <= ? AND (END_DATE IS NULL OR END_DATE > ?)"
                + " ORDER BY DAYTIME DESC")) {
            ps.setString(1, objectId);
            ps.setString(2, method);
            ps.setTimestamp(3, daytime);
            ps.setTimestamp(4, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }

    /** Whether method is a formula method of the stream: it has STRM_FORMULA rows at any date. */
    private static boolean hasFormula(Connection conn, String objectId, String method) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM STRM_FORMULA WHERE OBJECT_ID = ? AND FORMULA_METHOD = ?")) {
            ps.setString(1, objectId);
            ps.setString(2, method);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
