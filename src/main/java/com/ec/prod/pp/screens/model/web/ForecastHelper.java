/*
 * Checks whether an official forecast with the same period type as a given forecast overlaps a
 * date range. It returns a confirmation prompt when one does and an empty string when none does.
 * Both dates arrive as strings in the pattern given to Oracle's to_date.
 */
package com.ec.prod.pp.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ForecastHelper {

    private static Logger log = Logger.getLogger(ForecastHelper.class);

    public static String checkOfficialForecast(String forecast_id,
                                                     String start_date,
                                                     String end_date) throws SQLException, NamingException {
        String result = "";
        int forecastCount = 0;
        // The subquery takes the period type from the given forecast itself; a row matches when it
        // starts no later than the range ends and ends no earlier than the range starts.
        String sql =
                "SELECT COUNT(*)" + " FROM OV_FORECAST_PROD F" +
                " WHERE F.PERIOD_TYPE = (SELECT FP.PERIOD_TYPE" +
                " FROM OV_FORECAST_PROD FP" + " WHERE FP.OBJECT_ID = ?)" +
                " AND F.OFFICIAL = 'Y'" +
                " AND F.OBJECT_START_DATE <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
                " AND F.OBJECT_END_DATE >= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            localDebug("Executing SQL: " + sql);
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, forecast_id);
            // Binding end_date to the start-date test and start_date to the end-date test is what
            // forms the overlap check. For example, a forecast running from day 10 to day 20
            // matches a range from day 15 to day 25, because 10 <= 25 and 20 >= 15.
            pstmt.setString(2, end_date);
            pstmt.setString(3, start_date);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                forecastCount = rs.getInt(1);
                // Any count of one or more produces the prompt; a count of zero leaves the empty
                // string.
                if (forecastCount >= 1)
                    result = "Official forecast found for the same period. Do you want to continue?";
            }
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        localDebug("Result=[" + result + "]");
        return result;
    }

    /**
     * Skips the logger call when debug logging is off.
     */
    private static void localDebug(final String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }
}
