/* Stand-in for the database's PL/SQL package EC_WELL_VERSION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Columns of the WELL_VERSION row of a well at a date (see EcTableAccessor for the compare operator). */
public class EcWellVersion {
    public static String opFctyClass1Id(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "OP_FCTY_CLASS_1_ID", objectId, daytime, compareOper);
    }

    public static String cpColPointId(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "CP_COL_POINT_ID", objectId, daytime, compareOper);
    }

    public static String wellTestMethod(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "WELL_TEST_METHOD", objectId, daytime, compareOper);
    }

    public static String isCondensateProducer(Connection conn, String objectId, Timestamp daytime,
            String compareOper) throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "ISCONDENSATEPRODUCER", objectId, daytime, compareOper);
    }

    public static String wellType(Connection conn, String objectId, Timestamp daytime) throws SQLException {
        return wellType(conn, objectId, daytime, "=");
    }

    public static String wellType(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "WELL_TYPE", objectId, daytime, compareOper);
    }

    public static String prodMethod(Connection conn, String objectId, Timestamp daytime, String compareOper)
            throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "PROD_METHOD", objectId, daytime, compareOper);
    }

    public static String giEventInjDataMethod(Connection conn, String objectId, Timestamp daytime,
            String compareOper) throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "GI_EVENT_INJ_DATA_METHOD", objectId, daytime, compareOper);
    }

    public static String siEventInjDataMethod(Connection conn, String objectId, Timestamp daytime,
            String compareOper) throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "SI_EVENT_INJ_DATA_METHOD", objectId, daytime, compareOper);
    }

    public static String wiEventInjDataMethod(Connection conn, String objectId, Timestamp daytime,
            String compareOper) throws SQLException {
        return EcTableAccessor.value(conn, "WELL_VERSION", "WI_EVENT_INJ_DATA_METHOD", objectId, daytime, compareOper);
    }
}
