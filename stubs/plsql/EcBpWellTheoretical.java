/* Stand-in for the database's PL/SQL package ECBP_WELL_THEORETICAL. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Standard densities of a well: its reference values (WELL_REFERENCE_VALUE) valid at the date, or null. */
public class EcBpWellTheoretical {
    public static BigDecimal findOilStdDensity(Connection conn, String wellId, Timestamp daytime)
            throws SQLException {
        return number(EcTableAccessor.value(conn, "WELL_REFERENCE_VALUE", "OIL_DENSITY", wellId, daytime, "<="));
    }

    public static BigDecimal findGasStdDensity(Connection conn, String wellId, Timestamp daytime)
            throws SQLException {
        return number(EcTableAccessor.value(conn, "WELL_REFERENCE_VALUE", "GAS_DENSITY", wellId, daytime, "<="));
    }

    public static BigDecimal findWatStdDensity(Connection conn, String wellId, Timestamp daytime)
            throws SQLException {
        return number(EcTableAccessor.value(conn, "WELL_REFERENCE_VALUE", "WATER_DENSITY", wellId, daytime, "<="));
    }

    private static BigDecimal number(String value) {
        return value == null ? null : new BigDecimal(value);
    }
}
