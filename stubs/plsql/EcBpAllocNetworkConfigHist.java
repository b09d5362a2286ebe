/* Stand-in for the database's PL/SQL package ECBP_ALLOC_NETWORK_CONFIG_HIST. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcBpAllocNetworkConfigHist {
    /** The network element that an allocation run was made for (ALLOC_NETWORK_CONFIG_HIST.ELEMENT_ID), or null. */
    public static String getElementId(Connection conn, String runNo) throws SQLException {
        if (runNo == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT ELEMENT_ID FROM ALLOC_NETWORK_CONFIG_HIST"
                + " WHERE TO_CHAR(RUN_NO) = ? ORDER BY ELEMENT_ID")) {
            ps.setString(1, runNo.trim());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
