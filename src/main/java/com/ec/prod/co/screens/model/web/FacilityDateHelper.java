/*
 * Turns an object id and date into facility-level date-times with single-row queries.
 * getFacilityStartDate finds the object's FCTY_CLASS_1 facility (the object itself, or its parent
 * through the group type) and returns that facility's production-day start for the date as ISO
 * text. getLastChokeDaytime returns an object's latest choke conversion daytime. Each call opens
 * its own connection, logs and rethrows SQL errors, and releases resources in finally.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class FacilityDateHelper {

	private static Logger log = Logger.getLogger(FacilityDateHelper.class);
	
	public static String getFacilityStartDate(String groupType, String objectId, String isoDate) throws NamingException, SQLException{
		String modifiedDate = null;
		String sql = "select to_char(EcDp_ProductionDay.getProductionDayStart('FCTY_CLASS_1', decode(class_name,'FCTY_CLASS_1',object_id,ecdp_groups.findParentObjectId('FCTY_CLASS_1',?,class_name,object_id,sysdate)),to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from objects where object_id = ?";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("unit sql: " + sql + ", well id: " + objectId + ", date: " + isoDate);
			}			
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			// Binding order follows the placeholders: group type for the parent lookup, then the
			// date, then the object id for the WHERE clause. The parent lookup uses sysdate rather
			// than the given date.
			pstmt.setString(1, groupType);
			pstmt.setString(2, isoDate);
			pstmt.setString(3, objectId);
			rs = pstmt.executeQuery();
			// An unknown object id gives no row, so null is returned.
			if (rs.next())
				modifiedDate = rs.getString(1);
		} catch (java.sql.SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (javax.naming.NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return modifiedDate;
	} // getFacilityStartDate

	
	/**
	 * Get the latest choke conversion daytime for an object
	 * 
	 * @param objectId the identity of the object
	 * @return the latest daytime in ISO format, or null if none is found
	 * @throws SQLException
	 */
	public static String getLastChokeDaytime(String objectId) throws SQLException, NamingException {
		String lastChokeDate = null;
		String sql = "select to_char(max(daytime),'yyyy-mm-dd\"T\"hh24:mi:ss') from dv_choke_conversion where object_id=?";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("Checking last choke daytime with SQL: " + sql + ", object id: " + objectId);
			}

			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, objectId);
			rs = pstmt.executeQuery();
			// max over zero rows still gives one row holding null, so an object with no choke
			// conversions returns null here.
			if (rs.next()) {
				lastChokeDate = rs.getString(1);
			}
		} catch (java.sql.SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (javax.naming.NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return lastChokeDate;
	}
}
