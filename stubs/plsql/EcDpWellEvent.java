/* Stand-in for the database's PL/SQL package ECDP_WELL_EVENT. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpWellEvent {
    /**
     * The closing daytime (END_DATE) of the well's latest WELL_EVENT of that event class (EVENT_TYPE) that started
     * before daytime (any, when daytime is null); null when there is none or it is still open.
     */
    public static Timestamp getLastClosingDaytime(Connection conn, String objectId, String className,
            Timestamp daytime) throws SQLException {
        return EcDpStreamEvent.lastClosingDaytime(conn, "WELL_EVENT", objectId, className, daytime);
    }
}
