/* Stand-in for the database's PL/SQL package ECDP_FLUID_ANALYSIS. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpFluidAnalysis {
    /**
     * The number of an object's latest analysis of a type and sampling method at or before the date
     * (OBJECT_FLUID_ANALYSIS), or null.
     */
    public static BigDecimal getLastAnalysisNumber(Connection conn, String objectId, String analysisType,
            String samplingMethod, Timestamp daytime) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT ANALYSIS_NO FROM OBJECT_FLUID_ANALYSIS"
                + " WHERE OBJECT_ID = ? AND ANALYSIS_TYPE = ? AND SAMPLING_METHOD = ? AND DAYTIME <= ?"
                + " ORDER BY DAYTIME DESC, ANALYSIS_NO DESC")) {
            ps.setString(1, objectId);
            ps.setString(2, analysisType);
            ps.setString(3, samplingMethod);
            ps.setTimestamp(4, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }
}
