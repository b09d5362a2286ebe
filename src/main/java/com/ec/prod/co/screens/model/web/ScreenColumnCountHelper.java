/*
 * Reads the PRODTEST_SCREEN_COLUMN_COUNT control property as a string with a floor of two. The
 * dated CTRL_PROPERTY value in force at the database's current time is tried first. A second query
 * reads the CTRL_PROPERTY_META default only when the first finds no row. Each query opens its own
 * connection from ConnectionFactory and releases it in a finally block, and SQL errors are logged
 * and rethrown.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;


public class ScreenColumnCountHelper {

	private static Logger log = Logger.getLogger(ScreenColumnCountHelper.class);

	public static String getCtrlProperty () throws SQLException, NamingException {
		String attrText ="";
		String sql = "select value_string from CTRL_PROPERTY where key = 'PRODTEST_SCREEN_COLUMN_COUNT' AND DAYTIME = (SELECT max(daytime) FROM CTRL_PROPERTY WHERE key = 'PRODTEST_SCREEN_COLUMN_COUNT' AND daytime<=ecdp_date_time.getCurrentSysdate)";
		String sql1 = "SELECT default_value_string FROM CTRL_PROPERTY_META WHERE key = 'PRODTEST_SCREEN_COLUMN_COUNT'";
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			localDebug("Executing SQL: " + sql);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			// A row whose value is null, blank, not an integer or below 2 yields "2": "1" becomes
			// "2", "abc" becomes "2", and "4" stays "4". Parse failures are replaced, so attrText
			// stays empty only when no row is found.
			if (rs.next()) { 
				attrText = rs.getString(1);
				try{
					int num1 = Integer.parseInt(attrText);
					if (num1 < 2){
						attrText = "2";
					}
				}catch(NumberFormatException nfe) {
					log.error("This is not a number: " + nfe.getMessage(), nfe);
					attrText = "2";
				}
			}
		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		// If the meta table has no row either, the empty string is returned as is.
		if (attrText.equals("")) {
			try {
				localDebug("Executing SQL1: " + sql1);
				conn = ConnectionFactory.getConnection();
				pstmt = conn.prepareStatement(sql1);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					attrText = rs.getString(1);
					try{
						int num2 = Integer.parseInt(attrText);
						if (num2 < 2) {
							attrText = "2";
						}
					}catch(NumberFormatException nfe) {
						log.error("This is not a number: " + nfe.getMessage(), nfe);
						attrText = "2";
					}
				}
			} catch (SQLException e) {
				log.error("sql failed: " + sql1, e);
				throw e;
			} catch (NamingException e) {
				throw e;
			} finally {
				ConnectionFactory.cleanUp(conn, pstmt, rs);
			}
		}
		localDebug("Scope=[" + attrText +"]");
		return attrText;
	}

	private static void localDebug(String msg) {
		if (log.isDebugEnabled())
			log.debug(msg);
	}
}
