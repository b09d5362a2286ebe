/* Stand-in for the database's PL/SQL package ECDP_WELL_DECLINE. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellDecline {
    /**
     * The rate x days after the start of an Arps decline from rate qi with decline factor d (per day):
     * EXPONENTIAL qi*e^(-dx), HARMONIC qi/(1+dx), HYPERBOLIC qi/(1+b*d*x)^(1/b) (exponential when b = 0).
     * Null for another method.
     */
    public static Double getYfromX(double x, double qi, double declineFactor, String method, double curveExp) {
        String m = method == null ? "" : method.toUpperCase();
        if (m.equals("EXPONENTIAL") || (m.equals("HYPERBOLIC") && curveExp == 0)) {
            return qi * Math.exp(-declineFactor * x);
        } else if (m.equals("HARMONIC")) {
            return qi / (1 + declineFactor * x);
        } else if (m.equals("HYPERBOLIC")) {
            return qi / Math.pow(1 + curveExp * declineFactor * x, 1 / curveExp);
        }
        return null;
    }

    /**
     * The well's rate of the trend parameter (a PWEL_RESULT column) at the date: the value of its latest
     * accepted well test (PTST_RESULT.STATUS = 'ACCEPTED') at or before the date; null if none.
     */
    public static BigDecimal getProductionRate(Connection conn, String objectId, Timestamp daytime,
            String trendParameter) throws SQLException {
        if (trendParameter == null || !trendParameter.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new SQLException("Invalid trend parameter: " + trendParameter);
        }
        return first(conn, "SELECT w." + trendParameter + " FROM PWEL_RESULT w, PTST_RESULT t"
                + " WHERE w.RESULT_NO = t.RESULT_NO AND w.OBJECT_ID = ? AND t.DAYTIME <= ?"
                + " AND t.STATUS = 'ACCEPTED' ORDER BY t.DAYTIME DESC", objectId, daytime, null);
    }

    /** The hyperbolic exponent b of the well's decline of the trend parameter: WELL_DECLINE.CURVE_EXP at the date. */
    public static BigDecimal getCurveExp(Connection conn, String objectId, Timestamp daytime, String trendParameter)
            throws SQLException {
        return first(conn, "SELECT CURVE_EXP FROM WELL_DECLINE WHERE OBJECT_ID = ? AND DAYTIME <= ?"
                + " AND TREND_PARAMETER = ? ORDER BY DAYTIME DESC", objectId, daytime, trendParameter);
    }

    private static BigDecimal first(Connection conn, String sql, String objectId, Timestamp daytime, String third)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, daytime);
            if (third != null) {
                ps.setString(3, third);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }
}
