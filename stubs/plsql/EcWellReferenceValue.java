/* Stand-in for the database's PL/SQL package EC_WELL_REFERENCE_VALUE. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the WELL_REFERENCE_VALUE row of a well at a date (see EcTableAccessor). */
public class EcWellReferenceValue {
    public static String defaultOverride(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_REFERENCE_VALUE", "DEFAULT_OVERRIDE", objectId, daytime, compareOper);
    }
}
