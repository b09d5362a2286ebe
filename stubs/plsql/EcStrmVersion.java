/* Stand-in for the database's PL/SQL package EC_STRM_VERSION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the STRM_VERSION row of a stream at a date (see EcTableAccessor). */
public class EcStrmVersion {
    public static String streamPhase(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "STRM_VERSION", "STREAM_PHASE", objectId, daytime, compareOper);
    }
}
