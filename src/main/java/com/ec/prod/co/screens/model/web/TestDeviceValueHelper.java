/*
 * Looks up, for one test device object, the value held in a caller-chosen column of the version
 * row valid at a given daytime, together with its label. The column name is checked against an
 * identifier pattern before it is placed in the SQL, while the object id and daytime are bound as
 * parameters. Only the CLASS_NAME info type produces a value; any other type returns an empty
 * string. Connection, statement and result set are released in the finally block whether the query
 * succeeds or fails.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Looks up the data class configured on a test device version at a given daytime.
 */
public class TestDeviceValueHelper {

    private static Logger log = Logger.getLogger(TestDeviceValueHelper.class);

    public static String getTestDeviceDataClassInfo(String objectId, String daytime, String dataClassAttribute,
            String infoType) throws SQLException, NamingException {
        String output = "";
        String dataClassName = "";
        String dataClassLabel = "";

        // the attribute is used as a column name, so only plain identifiers are accepted
        if (!dataClassAttribute.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new SQLException("Invalid data class attribute: " + dataClassAttribute);
        }

        // A version matches when its daytime is at or before the given daytime and its end_date is
        // after it. A null end_date is replaced by daytime plus one day, so an open-ended version
        // always matches. The daytime string must use the yyyy-mm-dd, literal T, hh24:mi:ss
        // layout.
        String sql = new StringBuilder().append("SELECT ").append(dataClassAttribute.toUpperCase())
                .append(", ec_class.label(").append(dataClassAttribute.toUpperCase())
                .append(") FROM test_device_version WHERE object_id=?").append(" AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')")
                .append(" AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')").toString();

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            localDebug("Executing SQL: " + sql);
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, objectId);
            pstmt.setString(2, daytime);
            pstmt.setString(3, daytime);
            pstmt.setString(4, daytime);
            rs = pstmt.executeQuery();
            // Only the first row is read; since the query has no ORDER BY, overlapping versions
            // leave the choice to the database.
            if (rs.next()) {
                dataClassName = rs.getString(1);
                dataClassLabel = rs.getString(2);
                localDebug("Found dataClassName=[" + dataClassName + "], dataClassLabel=[" + dataClassLabel
                        + "]");
            }
            // A missing row, a null column value or an empty value all map to TEST_DEVICE_EMPTY.
            if (infoType.equalsIgnoreCase("CLASS_NAME")) {
                if (dataClassName != null && !dataClassName.equals(""))
                    output = dataClassName;
                else
                    output = "TEST_DEVICE_EMPTY";
            }
        } catch (java.sql.SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }

        localDebug("Output=[" + output + "]");
        return output;
    }

    private static void localDebug(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }
}
