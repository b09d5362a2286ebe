/* Stand-in for the database's PL/SQL package ECDP_PERFORMANCE_LOCK. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

public class EcDpPerformanceLock {
    /**
     * Refuses changes to a test result whose day (PTST_RESULT.DAYTIME) lies in a locked production month
     * (SYSTEM_MONTH row of the first of that month with LOCK_IND = 'Y').
     */
    public static void checkResultNoLock(Connection conn, BigDecimal resultNo) throws SQLException {
        if (resultNo == null) {
            return;
        }
        Timestamp daytime = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT DAYTIME FROM PTST_RESULT WHERE RESULT_NO = ?")) {
            ps.setBigDecimal(1, resultNo);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    daytime = rs.getTimestamp(1);
                }
            }
        }
        if (daytime == null) {
            return;
        }
        LocalDate month = daytime.toLocalDateTime().toLocalDate().withDayOfMonth(1);
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM SYSTEM_MONTH WHERE DAYTIME = ? AND LOCK_IND = 'Y'")) {
            ps.setTimestamp(1, Timestamp.valueOf(month.atStartOfDay()));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    throw new SQLException("Result no " + resultNo.toPlainString() + " is locked: the month "
                            + month.toString().substring(0, 7) + " is locked.", "72000", 20000);
                }
            }
        }
    }
}
