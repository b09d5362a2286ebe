/* Stand-in for the database's PL/SQL package ECBP_WELL_PVTSIM_CALSEP. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class EcBpWellPvtsimCalsep {
    /**
     * The table function CalcFluidQualityMix: the quality streams of a result (QSTRM_ID, the WELL_VERSION.FLUID_QUALITY
     * of its flowing wells at the result's day) with their hydrocarbon mass rates (HC_MASS, the sum of the wells' oil,
     * condensate and gas mass rates in PWEL_RESULT), one row a stream.
     */
    public static ResultSet calcFluidQualityMix(Connection conn, Integer resultNo) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        result.addColumn("QSTRM_ID", Types.VARCHAR, 32, 0);
        result.addColumn("HC_MASS", Types.DOUBLE, 20, 10);
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            return result;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT v.FLUID_QUALITY, SUM(NVL(p.NET_OIL_MASS_RATE_ADJ, 0)"
                + " + NVL(p.NET_COND_MASS_RATE_ADJ, 0) + NVL(p.GAS_MASS_RATE_ADJ, 0))"
                + " FROM PWEL_RESULT p, PTST_RESULT r, WELL_VERSION v"
                + " WHERE p.RESULT_NO = ? AND p.FLOWING_IND = 'Y' AND r.RESULT_NO = p.RESULT_NO"
                + " AND v.OBJECT_ID = p.OBJECT_ID AND v.FLUID_QUALITY IS NOT NULL AND v.DAYTIME = (SELECT MAX(DAYTIME)"
                + " FROM WELL_VERSION WHERE OBJECT_ID = p.OBJECT_ID AND DAYTIME <= r.DAYTIME)"
                + " GROUP BY v.FLUID_QUALITY ORDER BY v.FLUID_QUALITY")) {
            ps.setObject(1, resultNo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.addRow(rs.getString(1), rs.getDouble(2));
                }
            }
        }
        return result;
    }
}
