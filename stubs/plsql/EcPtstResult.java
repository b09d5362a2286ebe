/* Stand-in for the database's PL/SQL package EC_PTST_RESULT. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcPtstResult {
    /** The test number of a result (PTST_RESULT.TEST_NO), or null. */
    public static BigDecimal testNo(Connection conn, String resultNo) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT TEST_NO FROM PTST_RESULT WHERE RESULT_NO = ?")) {
            ps.setString(1, resultNo);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }
}
