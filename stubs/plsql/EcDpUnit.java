/* Stand-in for the database's PL/SQL package ECDP_UNIT. */
package plsql;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Units from CTRL_UOM_SETUP (MEASUREMENT_TYPE, UNIT, DB_UNIT_IND, VIEW_UNIT_IND, VIEW_FORMAT_MASK), labels from
 * CTRL_UNIT (UNIT, LABEL) and conversions from CTRL_UNIT_CONVERSION (FROM_UNIT, TO_UNIT, DAYTIME, MULT_FACT,
 * ADD_NUMB): to = from * MULT_FACT + ADD_NUMB, the reverse row used backwards.
 */
public class EcDpUnit {
    /** The database unit of a measurement type (the CTRL_UOM_SETUP row with DB_UNIT_IND = 'Y'), or null. */
    public static String getUnitFromLogical(Connection conn, String measurementType) throws SQLException {
        return first(conn, "SELECT UNIT FROM CTRL_UOM_SETUP WHERE MEASUREMENT_TYPE = ? AND DB_UNIT_IND = 'Y'",
                measurementType);
    }

    /** The screen unit of a measurement type (the CTRL_UOM_SETUP row with VIEW_UNIT_IND = 'Y'), or null. */
    public static String getViewUnitFromLogical(Connection conn, String measurementType) throws SQLException {
        return first(conn, "SELECT UNIT FROM CTRL_UOM_SETUP WHERE MEASUREMENT_TYPE = ? AND VIEW_UNIT_IND = 'Y'",
                measurementType);
    }

    /** The label of a unit (CTRL_UNIT.LABEL), or null. */
    public static String getUnitLabel(Connection conn, String unit) throws SQLException {
        return first(conn, "SELECT LABEL FROM CTRL_UNIT WHERE UNIT = ?", unit);
    }

    /** "viewformatmask=MASK;" for the screen unit of a measurement type, or null when it has no mask. */
    public static String getViewFormatMask(Connection conn, String measurementType, String unit)
            throws SQLException {
        String mask = first(conn, "SELECT VIEW_FORMAT_MASK FROM CTRL_UOM_SETUP WHERE MEASUREMENT_TYPE = ?"
                + " AND UNIT = NVL(?, UNIT) AND (? IS NOT NULL OR VIEW_UNIT_IND = 'Y')", measurementType, unit, unit);
        return mask == null ? null : "viewformatmask=" + mask + ";";
    }

    /** The value in toUnit: itself when a unit is missing or both are equal, null when no conversion is known. */
    public static BigDecimal convertValue(Connection conn, BigDecimal value, String fromUnit, String toUnit)
            throws SQLException {
        return convertValue(conn, value, fromUnit, toUnit, null);
    }

    /** As the 3-argument form, with the conversion valid at daytime (the latest one when daytime is null). */
    public static BigDecimal convertValue(Connection conn, BigDecimal value, String fromUnit, String toUnit,
            Timestamp daytime) throws SQLException {
        if (value == null || fromUnit == null || toUnit == null || fromUnit.equalsIgnoreCase(toUnit)) {
            return value;
        }
        BigDecimal[] f = factors(conn, fromUnit, toUnit, daytime);
        if (f != null) {
            return value.multiply(f[0]).add(f[1]);
        }
        f = factors(conn, toUnit, fromUnit, daytime);
        if (f != null && f[0].signum() != 0) {
            return value.subtract(f[1]).divide(f[0], MathContext.DECIMAL64);
        }
        return null;
    }

    /** As the 4-argument form, rounded to precision decimals when precision is given (the AGA actions pass NULL). */
    public static BigDecimal convertValue(Connection conn, BigDecimal value, String fromUnit, String toUnit,
            Timestamp daytime, BigDecimal precision) throws SQLException {
        BigDecimal result = convertValue(conn, value, fromUnit, toUnit, daytime);
        return result == null || precision == null ? result
                : result.setScale(precision.intValue(), java.math.RoundingMode.HALF_UP);
    }

    private static BigDecimal[] factors(Connection conn, String fromUnit, String toUnit, Timestamp daytime)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT MULT_FACT, ADD_NUMB FROM CTRL_UNIT_CONVERSION"
                + " WHERE UPPER(FROM_UNIT) = UPPER(?) AND UPPER(TO_UNIT) = UPPER(?)"
                + " AND (DAYTIME IS NULL OR ? IS NULL OR DAYTIME <= ?) ORDER BY DAYTIME DESC NULLS LAST")) {
            ps.setString(1, fromUnit);
            ps.setString(2, toUnit);
            ps.setTimestamp(3, daytime);
            ps.setTimestamp(4, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                BigDecimal mult = rs.getBigDecimal(1);
                BigDecimal add = rs.getBigDecimal(2);
                return new BigDecimal[] { mult == null ? BigDecimal.ONE : mult, add == null ? BigDecimal.ZERO : add };
            }
        }
    }

    private static String first(Connection conn, String sql, String... args) throws SQLException {
        if (args[0] == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
