/* Stand-in for the database's PL/SQL package ECDP_WELL_RESERVOIR. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellReservoir {
    /** The stream of a phase ('RES': the reservoir quality stream) of a reservoir block and formation, or null. */
    public static String findBlockFormationStream(Connection conn, String phase, String blockId, String formationId)
            throws SQLException {
        if (!"RES".equalsIgnoreCase(phase)) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT RES_STREAM_ID FROM RESV_BLOCK_FORMATION"
                + " WHERE RESV_BLOCK_ID = ? AND RESV_FORMATION_ID = ? ORDER BY OBJECT_ID")) {
            ps.setString(1, blockId);
            ps.setString(2, formationId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Raises an error unless the well bore's interval split factors (WELL_BORE_INTERVAL_SPLIT) add up to 100. */
    public static void validateWeboIntervalSplit(Connection conn, String wellBoreId, Timestamp daytime)
            throws SQLException {
        validateSplit(conn, "WELL_BORE_INTERVAL_SPLIT", "WELL_BORE_ID", wellBoreId, daytime, "well bore");
    }

    /** Raises an error unless the interval's perforation split factors (PERF_INTERVAL_SPLIT) add up to 100. */
    public static void validatePerfIntervalSplit(Connection conn, String intervalId, Timestamp daytime)
            throws SQLException {
        validateSplit(conn, "PERF_INTERVAL_SPLIT", "WELL_BORE_INTERVAL_ID", intervalId, daytime,
                "well bore interval");
    }

    /** Raises an error unless the well's well bore split factors (WELL_BORE_SPLIT_FACTOR) add up to 100. */
    public static void validateWeboSplitFactor(Connection conn, String wellId, Timestamp daytime)
            throws SQLException {
        validateSplit(conn, "WELL_BORE_SPLIT_FACTOR", "WELL_ID", wellId, daytime, "well");
    }

    /**
     * The SPLIT_FACTORs (percent) of the owner's rows in the version in force at daytime (the latest DAYTIME at or
     * before it) must add up to 100; an owner without rows at that date passes.
     */
    private static void validateSplit(Connection conn, String table, String ownerColumn, String ownerId,
            Timestamp daytime, String ownerLabel) throws SQLException {
        if (ownerId == null || daytime == null) {
            throw new SQLException("Split factors: the " + ownerLabel + " and the date are required.");
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*), SUM(SPLIT_FACTOR) FROM " + table
                + " WHERE " + ownerColumn + " = ? AND DAYTIME = (SELECT MAX(DAYTIME) FROM " + table + " WHERE "
                + ownerColumn + " = ? AND DAYTIME <= ?)")) {
            ps.setString(1, ownerId);
            ps.setString(2, ownerId);
            ps.setTimestamp(3, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                BigDecimal sum = rs.getBigDecimal(2);
                if (rs.getInt(1) > 0 && (sum == null || sum.compareTo(BigDecimal.valueOf(100)) != 0)) {
                    throw new SQLException("The split factors of " + ownerLabel + " " + ownerId + " add up to "
                            + (sum == null ? "nothing" : sum.stripTrailingZeros().toPlainString())
                            + " %, not 100 %.");
                }
            }
        }
    }
}
