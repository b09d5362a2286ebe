/* Stand-in for the database's PL/SQL package ECDP_MONTH_LOCK. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpMonthLock {
    /**
     * The first locked month (SYSTEM_MONTH.DAYTIME, the first of the month, with LOCK_IND = 'Y') that the period
     * [fromDate, toDate] touches, or null when no month of the period is locked.
     */
    public static Timestamp lockedMonthAffected(Connection conn, Timestamp fromDate, Timestamp toDate)
            throws SQLException {
        if (fromDate == null || toDate == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT DAYTIME FROM SYSTEM_MONTH WHERE LOCK_IND = 'Y'"
                + " AND DAYTIME >= ? AND DAYTIME <= ? ORDER BY DAYTIME")) {
            ps.setTimestamp(1,
                    Timestamp.valueOf(fromDate.toLocalDateTime().toLocalDate().withDayOfMonth(1).atStartOfDay()));
            ps.setTimestamp(2, toDate);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
