/* Stand-in for the database's PL/SQL package UE_STREAM_NODE_DIAGRAM. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class UeStreamNodeDiagram {
    /**
     * The user exit's label of a diagram node: the object's name valid at p_date (OBJECTS_VERSION, as
     * ecdp_objects.getObjName), or null to keep the label the diagram has.
     */
    public static String label(Connection conn, String objectId, Timestamp daytime, String className,
            Timestamp date, String networkId) throws SQLException {
        return EcDpObjects.getObjName(conn, objectId, date);
    }
}
