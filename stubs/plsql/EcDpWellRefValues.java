/* Stand-in for the database's PL/SQL package ECDP_WELL_REF_VALUES. */
package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellRefValues {
    /** A well's reference value (the WELL_REFERENCE_VALUE column named by the attribute) valid at the date. */
    public static BigDecimal getAttribute(Connection conn, String wellId, String attribute, Timestamp daytime)
            throws SQLException {
        if (attribute == null || !attribute.matches("[A-Za-z0-9_]+")) {
            throw new SQLException("Unknown well reference value " + attribute);
        }
        String value = EcTableAccessor.value(conn, "WELL_REFERENCE_VALUE", attribute, wellId, daytime, "<=");
        return value == null ? null : new BigDecimal(value);
    }
}
