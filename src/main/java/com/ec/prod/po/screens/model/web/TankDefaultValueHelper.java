/*
 * Reads the export stream id recorded on the tank_version rows of one tank object and returns it
 * as a string, opening and releasing its own connection for each call.
 */
package com.ec.prod.po.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class TankDefaultValueHelper {
    private static Logger log = Logger.getLogger(TankDefaultValueHelper.class);

    private static final Category cat = Category.getInstance(TankDefaultValueHelper.class.getName());

    /**
     * This method is used to retrieve the export stream id of the given tank
     * 
     * @param exportTank
     * @return
     * @throws SQLException
     * @throws NamingException
     */

    public static String getExportTankObjectID(String exportTank) throws SQLException, NamingException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        // Returned unchanged when no row matches, so in that case callers get an empty string
        // rather than null.
        String objectId = "";
        String sql = "";

        try {
            conn = ConnectionFactory.getConnection();
            sql = "select tv.export_stream_id "
            + "FROM tank_version tv "
            + "WHERE tv.object_id = ?";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, exportTank);

            rset = stmt.executeQuery();
            // If several version rows exist, each one overwrites the previous value, so the last
            // row read wins; the query has no ordering, so which row that is depends on the
            // database.
            while (rset.next()) {
                objectId = rset.getString(1);
            }
        } catch (SQLException e) {
            // Logged at debug level together with the SQL text, then rethrown unchanged.
            cat.debug("sql failed: " + sql, e);
            throw e;
        } finally {
            // Called on both the success and the failure path, so the connection and statement are
            // handed back either way.
            ConnectionFactory
                    .cleanUp(conn, stmt, rset);
        }
        return objectId;
    }


}
