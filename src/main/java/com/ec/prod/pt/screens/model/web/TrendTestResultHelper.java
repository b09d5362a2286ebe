/*
 * Asks the database for the start of the trend segment for an object around a focus date within a
 * from/to range. The result comes back as a string in the same yyyy-mm-dd"T"hh24:mi:ss form the
 * three date inputs must use.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Helper - retrieve trend start date
 */
public class TrendTestResultHelper {
	private static Logger log = Logger.getLogger(TrendTestResultHelper.class);
	
	/**
	 * Never throws: SQL, naming and cleanup failures are logged and the method returns an empty
	 * string, as it also does when no row comes back. A null value in the row is returned as null.
	 */
	public String getTrendStartDaytime(String objectId, String focusDate, String fromDate, String toDate) {
		String trendStartDate = "";
		Connection conn = null; 
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = "SELECT to_char(ecdp_well_test_curve.getTrendSegmentStartDaytime(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') FROM dual";
		try {
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,objectId);
			pstmt.setString(2,focusDate);
			pstmt.setString(3,fromDate);
			pstmt.setString(4,toDate);
			rset = pstmt.executeQuery();
			if (rset.next()){
				trendStartDate = rset.getString(1);
			}
		} catch (SQLException e) {
			log.error("SQLException : " + sql, e);
		} catch (NamingException e) {
			log.error("NamingException : " + sql, e);
		} finally {
			try {
				ConnectionFactory.cleanUp(conn, pstmt, rset);
			} catch (Exception e) {
				log.error("cleanup failed : " + sql, e);
			}
		}
		return trendStartDate;
	}


}
