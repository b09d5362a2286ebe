/* Stand-in for the database's PL/SQL package UE_PVT_CALCULATION. */
package plsql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class UePvtCalculation {
    /**
     * The project user exit calculateStdAdjValues, in its plainest form: the standard values (OUT parameters
     * 18-29) are the flowing-condition values it is given (IN parameters 6-17), in the same order. H2 has no OUT
     * parameters: the call's result row carries parameter N in column N, where CallableStatement.getDouble(N)
     * reads it.
     */
    public static ResultSet calculateStdAdjValues(Connection conn,
            Double testNo, String resultNo, String userId, Double press, Double temp, Double flcOilVol,
            Double flcGasVol, Double flcConVol, Double flcWatVol, Double flcOilMass, Double flcGasMass,
            Double flcConMass, Double flcWatMass, Double flcOilDens, Double flcGasDens, Double flcConDens,
            Double flcWatDens, Double stdOilVol, Double stdGasVol, Double stdConVol, Double stdWatVol,
            Double stdOilMass, Double stdGasMass, Double stdConMass, Double stdWatMass, Double stdOilDens,
            Double stdGasDens, Double stdConDens, Double stdWatDens) throws SQLException {
        Object[] row = { testNo, resultNo, userId, press, temp,
            flcOilVol, flcGasVol, flcConVol, flcWatVol, flcOilMass, flcGasMass, flcConMass, flcWatMass,
            flcOilDens, flcGasDens, flcConDens, flcWatDens,
            flcOilVol, flcGasVol, flcConVol, flcWatVol, flcOilMass, flcGasMass, flcConMass, flcWatMass,
            flcOilDens, flcGasDens, flcConDens, flcWatDens };
        SimpleResultSet rs = new SimpleResultSet();
        for (int i = 1; i <= row.length; i++) {
            boolean text = i == 2 || i == 3;
            rs.addColumn("P" + i, text ? Types.VARCHAR : Types.DOUBLE, text ? 240 : 20, text ? 0 : 10);
        }
        if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            rs.addRow(row);
        }
        return rs;
    }
}
