/* Stand-in for the database's PL/SQL package ECBP_EQUITY_SHARE. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcBpEquityShare {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Raises an error unless the companies' equity shares (EQUITY_SHARE.ECO_SHARE, percent) of the owner object in
     * the phase (any phase if null), in the version in force at daytime (the latest DAYTIME at or before it), add
     * up to 100. An owner without shares at that date passes.
     */
    public static void validateEquityShareSplit(Connection conn, String ownerId, Timestamp daytime, String phase)
            throws SQLException {
        if (ownerId == null || daytime == null) {
            throw new SQLException("Equity share split: owner object and date are required.");
        }
        String where = " WHERE OBJECT_ID = ? AND (? IS NULL OR PHASE = ?)";
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*), SUM(ECO_SHARE) FROM EQUITY_SHARE" + where
                + " AND DAYTIME = (SELECT MAX(DAYTIME) FROM EQUITY_SHARE" + where + " AND DAYTIME <= ?)")) {
            for (int i = 0; i < 2; i++) {
                ps.setString(3 * i + 1, ownerId);
                ps.setString(3 * i + 2, phase);
                ps.setString(3 * i + 3, phase);
            }
            ps.setTimestamp(7, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                BigDecimal sum = rs.getBigDecimal(2);
                if (rs.getInt(1) > 0 && (sum == null || sum.compareTo(HUNDRED) != 0)) {
                    throw new SQLException("The equity shares of " + ownerId + (phase == null ? "" : " (" + phase
                            + ")") + " add up to " + (sum == null ? "nothing" : sum.stripTrailingZeros()
                            .toPlainString()) + " %, not 100 %.");
                }
            }
        }
    }
}
