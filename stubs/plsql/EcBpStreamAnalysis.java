/* Stand-in for the database's PL/SQL package ECBP_STREAM_ANALYSIS. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Stream analyses: OBJECT_FLUID_ANALYSIS (ANALYSIS_NO, OBJECT_ID, PHASE, DAYTIME, ANALYSIS_TYPE) heads, their
 * components in FLUID_ANALYSIS_COMPONENT (ANALYSIS_NO, COMPONENT_NO, WT_PCT, MOL_PCT).
 */
public class EcBpStreamAnalysis {
    public static final String MTH_COMPOSITE = "MTH_COMPOSITE";

    /**
     * Calculates the monthly composite analysis of the stream and phase for the month of daytime: one analysis of
     * type MTH_COMPOSITE dated the first of the month whose component WT_PCT and MOL_PCT are the averages over the
     * month's other analyses of the stream and phase. A composite calculated before is replaced. Raises an error
     * when the month has no analysis to compose.
     */
    public static void calcMthComposite(Connection conn, String objectId, String phase, Timestamp daytime)
            throws SQLException {
        if (daytime == null) {
            throw new SQLException("ORA-20000: calcMthComposite: no daytime given for stream " + objectId);
        }
        LocalDateTime from = daytime.toLocalDateTime().toLocalDate().withDayOfMonth(1).atStartOfDay();
        Timestamp month = Timestamp.valueOf(from);
        Timestamp next = Timestamp.valueOf(from.plusMonths(1));
        String sources = " FROM OBJECT_FLUID_ANALYSIS WHERE OBJECT_ID = ? AND PHASE = ? AND DAYTIME >= ?"
                + " AND DAYTIME < ? AND ANALYSIS_TYPE <> '" + MTH_COMPOSITE + "'";
        int count;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*)" + sources)) {
            bind(ps, objectId, phase, month, next);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                count = rs.getInt(1);
            }
        }
        if (count == 0) {
            throw new SQLException("ORA-20000: No analysis of stream " + objectId + " phase " + phase + " in "
                    + from.toLocalDate().toString().substring(0, 7) + " to compose.");
        }
        String old = "SELECT ANALYSIS_NO FROM OBJECT_FLUID_ANALYSIS WHERE OBJECT_ID = ? AND PHASE = ?"
                + " AND DAYTIME = ? AND ANALYSIS_TYPE = '" + MTH_COMPOSITE + "'";
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM FLUID_ANALYSIS_COMPONENT WHERE ANALYSIS_NO IN ("
                + old + ")")) {
            bind(ps, objectId, phase, month);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM OBJECT_FLUID_ANALYSIS WHERE ANALYSIS_NO IN ("
                + old + ")")) {
            bind(ps, objectId, phase, month);
            ps.executeUpdate();
        }
        long analysisNo;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT NVL(MAX(ANALYSIS_NO), 0) + 1 FROM OBJECT_FLUID_ANALYSIS");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            analysisNo = rs.getLong(1);
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO OBJECT_FLUID_ANALYSIS (ANALYSIS_NO, OBJECT_ID,"
                + " PHASE, DAYTIME, ANALYSIS_TYPE) VALUES (?, ?, ?, ?, '" + MTH_COMPOSITE + "')")) {
            ps.setLong(1, analysisNo);
            bindFrom(ps, 2, objectId, phase, month);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT COMPONENT_NO, AVG(WT_PCT), AVG(MOL_PCT)"
                + " FROM FLUID_ANALYSIS_COMPONENT WHERE ANALYSIS_NO IN (SELECT ANALYSIS_NO" + sources + ")"
                + " GROUP BY COMPONENT_NO ORDER BY COMPONENT_NO");
                PreparedStatement insert = conn.prepareStatement("INSERT INTO FLUID_ANALYSIS_COMPONENT (ANALYSIS_NO,"
                        + " COMPONENT_NO, WT_PCT, MOL_PCT) VALUES (?, ?, ?, ?)")) {
            bind(ps, objectId, phase, month, next);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    insert.setLong(1, analysisNo);
                    insert.setString(2, rs.getString(1));
                    insert.setBigDecimal(3, exact(rs.getBigDecimal(2)));
                    insert.setBigDecimal(4, exact(rs.getBigDecimal(3)));
                    insert.executeUpdate();
                }
            }
        }
    }

    /** An average as Oracle's NUMBER keeps it: without trailing zeros. */
    private static BigDecimal exact(BigDecimal value) {
        if (value == null) {
            return null;
        }
        BigDecimal plain = value.stripTrailingZeros();
        return plain.scale() < 0 ? plain.setScale(0) : plain;
    }

    private static void bind(PreparedStatement ps, Object... values) throws SQLException {
        bindFrom(ps, 1, values);
    }

    private static void bindFrom(PreparedStatement ps, int first, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(first + i, values[i]);
        }
    }
}
