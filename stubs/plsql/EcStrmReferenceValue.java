/* Stand-in for the database's PL/SQL package EC_STRM_REFERENCE_VALUE. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the STRM_REFERENCE_VALUE row of a stream at a date (see EcTableAccessor). */
public class EcStrmReferenceValue {
    public static String defaultOverride(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "STRM_REFERENCE_VALUE", "DEFAULT_OVERRIDE", objectId, daytime, compareOper);
    }

    /** The stream's PVTsim fluid (STRM_REFERENCE_VALUE.XMLFLUID, a CLOB) valid at the date, or null. */
    public static String xmlfluid(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "STRM_REFERENCE_VALUE", "XMLFLUID", objectId, daytime, compareOper);
    }
}
