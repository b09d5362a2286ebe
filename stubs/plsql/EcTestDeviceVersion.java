/* Stand-in for the database's PL/SQL package EC_TEST_DEVICE_VERSION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the TEST_DEVICE_VERSION row of a test device at a date (see EcTableAccessor for the operator). */
public class EcTestDeviceVersion {
    public static String gasMeterMethod(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "TEST_DEVICE_VERSION", "GAS_METER_METHOD", objectId, daytime,
                compareOper);
    }
}
