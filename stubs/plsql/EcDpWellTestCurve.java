/* Stand-in for the database's PL/SQL package ECDP_WELL_TEST_CURVE. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellTestCurve {
    /**
     * y of a well-test trend curve at x (days into the trend segment): LINEAR c0+c1x, EXPONENTIAL c0*e^(c1x),
     * LOGARITHMIC c0+c1*ln(x) (x > 0). Null for another method or a missing argument.
     */
    public static BigDecimal getYfromX(BigDecimal x, BigDecimal c0, BigDecimal c1, String trendMethod) {
        if (x == null || c0 == null || c1 == null || trendMethod == null) {
            return null;
        }
        double dx = x.doubleValue();
        String method = trendMethod.toUpperCase();
        if (method.equals("LINEAR")) {
            return c0.add(c1.multiply(x));
        } else if (method.equals("EXPONENTIAL")) {
            return BigDecimal.valueOf(c0.doubleValue() * Math.exp(c1.doubleValue() * dx));
        } else if (method.equals("LOGARITHMIC") && dx > 0) {
            return BigDecimal.valueOf(c0.doubleValue() + c1.doubleValue() * Math.log(dx));
        }
        return null;
    }

    /**
     * The start of the trend segment around the focus date: the latest well test (PTST_RESULT.DAYTIME) of the
     * well at or before it with PWEL_RESULT.TREND_RESET_IND = 'Y'; without one, its first test from fromDate up
     * to the focus date. Null when there is neither.
     */
    public static Timestamp getTrendSegmentStartDaytime(Connection conn, String objectId, Timestamp focusDate,
            Timestamp fromDate, Timestamp toDate) throws SQLException {
        String from = " FROM PWEL_RESULT w, PTST_RESULT t WHERE w.RESULT_NO = t.RESULT_NO AND w.OBJECT_ID = ?"
                + " AND t.DAYTIME <= ?";
        Timestamp reset = first(conn, "SELECT MAX(t.DAYTIME)" + from + " AND w.TREND_RESET_IND = 'Y'", objectId,
                focusDate, null);
        if (reset != null || fromDate == null) {
            return reset;
        }
        return first(conn, "SELECT MIN(t.DAYTIME)" + from + " AND t.DAYTIME >= ?", objectId, focusDate, fromDate);
    }

    private static Timestamp first(Connection conn, String sql, String objectId, Timestamp a, Timestamp b)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, a);
            if (b != null) {
                ps.setTimestamp(3, b);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
