/*
 * Looks up the data class that an equipment object's version names in a column the caller picks,
 * for the version in force at an ISO date-time. The attribute name is checked and upper-cased by
 * toColumnName before it goes into the SQL text. The object id and the date-time, bound three
 * times, are the only parameters. Only infoType CLASS_NAME gives a value, and a missing row or
 * blank column gives EQPM_EMPTY.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class EquipmentValueHelper {

	private static Logger log = Logger.getLogger(EquipmentValueHelper.class);

	public static String getEquipmentDataClassInfo(String objectId,
			String daytime, String dataClassAttribute, String infoType)
			throws SQLException, NamingException {
		String output = "";
		String dataClassName = "";
		String dataClassLabel = "";
		String columnName = toColumnName(dataClassAttribute);
		// A version matches when it started on or before the date-time and ends after it; a null
		// end_date becomes that date plus one day, so the open-ended version passes.
		String sql = "SELECT " + columnName + ", "
				+ "ec_class.label(" + columnName + ")"
				+ " FROM eqpm_version WHERE object_id=?"
				+ " AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')"
				+ " AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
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

			if (rs.next()) {
				dataClassName = rs.getString(1);
				dataClassLabel = rs.getString(2);
				localDebug("Found dataClassName=[" + dataClassName
						+ "], dataClassLabel=[" + dataClassLabel + "]");
			}

			// Set class name
			if (infoType.equalsIgnoreCase("CLASS_NAME")) {
				if (dataClassName == null || dataClassName.equals("")) {
					output = "EQPM_EMPTY";
				} else {
					output = dataClassName;
				}
			}
		} catch (java.sql.SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (javax.naming.NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		localDebug("Output=[" + output + "]");
		return output;
	}

	private static String toColumnName(String attribute) throws SQLException {
		// A column name cannot be bound as a parameter, so it must start with a letter and hold
		// only letters, digits, _, $ or #; null or a name such as "a b" fails before a connection
		// is taken.
		if (attribute == null || !attribute.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
			throw new SQLException("Invalid data class attribute: " + attribute);
		}
		return attribute.toUpperCase();
	}

	private static void localDebug(String msg) {
		if (log.isDebugEnabled()) {
			log.debug(msg);
		}
	}
}
