/* Stand-in for the database's PL/SQL package EC_WELL_HOOKUP_VERSION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the WELL_HOOKUP_VERSION row of a well hookup at a date (see EcTableAccessor). */
public class EcWellHookupVersion {
    public static String opFctyClass1Id(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_HOOKUP_VERSION", "OP_FCTY_CLASS_1_ID", objectId, daytime,
                compareOper);
    }
}
