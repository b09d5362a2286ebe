/* Stand-in for the database's PL/SQL package EC_PRODUCTION_DAY_VERSION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the PRODUCTION_DAY_VERSION row of a production-day definition at a date (see EcTableAccessor). */
public class EcProductionDayVersion {
    /** The OFFSET ("HH24:MI") of the definition; registered as EC_OFFSET (OracleSql renames the calls); the
     * column is quoted, OFFSET being an H2 keyword. */
    public static String offset(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "PRODUCTION_DAY_VERSION", "\"OFFSET\"", objectId, daytime, compareOper);
    }
}
