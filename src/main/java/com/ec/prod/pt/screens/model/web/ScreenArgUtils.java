/*
 * Resolves the facility or collection point ID for a navigator object. When the class name already
 * names the target level, the given object ID is returned as is; otherwise the ID valid at a given
 * time is looked up in the database. Every lookup goes through retrieveID, which binds the object
 * ID and a timestamp string to a one-row query and returns its first column or null. The cat
 * category logs the results at debug level, and log records SQL failures.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class ScreenArgUtils {
	
	private static Logger 		log = Logger.getLogger(ScreenArgUtils.class);
	private static Category 	cat = Category.getInstance(ScreenArgUtils.class.getName());
	
	/**
	 * Class names are compared by calling equals on these constants, so a null class name matches
	 * none of them.
	 */
	private static String		FCTY_CLASS_1 = "FCTY_CLASS_1";
	private static String		COLLECTION_POINT = "COLLECTION_POINT";	
	private static String		WELL_HOOKUP = "WELL_HOOKUP";
	private static String		WELL = "WELL";

	/**
	 * The daytime string must fit the Oracle mask YYYY-MM-DD"T"HH24:MI:SS, with a literal T
	 * between date and time; the double quotes in the mask are added by char concatenation.
	 */
	public static String getFacilityID(String navClassName,String objectId,String daytime) throws SQLException, NamingException {
		String	sql = null;
		String	retVal = null;

		if (FCTY_CLASS_1.equals(navClassName))
			retVal = objectId;
		else {
			if (WELL_HOOKUP.equals(navClassName))
				sql = "select ec_well_hookup_version.op_fcty_class_1_id(?, to_date(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=') from dual";
			else if (WELL.equals(navClassName))
				sql = "select ec_well_version.op_fcty_class_1_id(?, to_date(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=') from dual";
			retVal = retrieveID(sql,objectId,daytime);
		}
		cat.debug("getFacilityID - retVal " + retVal);
		return retVal;
	}	

	/**
	 * Tries the ID at fromDate first and, only if that returns null, tries again at toDate. An
	 * object with no version at the start of the range can then still resolve from its end.
	 */
	public static String getFacilityID(String navClassName,String objectId,String fromDate,String toDate) throws SQLException, NamingException {
		String	sql = null;
		String	retVal = null;

		if (FCTY_CLASS_1.equals(navClassName))
			retVal = objectId;
		else {
			if (WELL_HOOKUP.equals(navClassName))
				sql = "select ec_well_hookup_version.op_fcty_class_1_id(?, to_date(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=') from dual";
			else if (WELL.equals(navClassName))
				sql = "select ec_well_version.op_fcty_class_1_id(?, to_date(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=') from dual";
			retVal = retrieveID(sql,objectId,fromDate);
			if (retVal == null)
				retVal = retrieveID(sql,objectId,toDate);
		}
		cat.debug("getFacilityID - retVal " + retVal);
		return retVal;
	}	

	/**
	 * Uses the same from/to fallback as getFacilityID, but only a WELL is mapped to its collection
	 * point by a query.
	 */
	public static String getCollectionPointID(String navClassName,String objectId,String fromDate,String toDate) throws SQLException, NamingException {
		String	sql = null;
		String	retVal = null;

		if (COLLECTION_POINT.equals(navClassName))
			retVal = objectId;
		else {
			if (WELL.equals(navClassName))
				sql = "select ec_well_version.cp_col_point_id(?, to_date(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=') from dual";
			retVal = retrieveID(sql,objectId,fromDate);
			if (retVal == null)
				retVal = retrieveID(sql,objectId,toDate);
		}
		cat.debug("getCollectionPointID - retVal " + retVal);
		return retVal;
	}	

	/**
	 * Opens its own connection on each call. Returns null when the query yields no row or a null
	 * value, and rethrows any SQL or naming failure, logging SQL errors with the statement text.
	 */
	public static String retrieveID(String sql,String objectId,String daytime) throws SQLException, NamingException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		String retVal = null;
		Connection conn = null;

			try {
				conn = ConnectionFactory.getConnection();
				pst = conn.prepareStatement(sql);
				pst.setString(1, objectId);
				pst.setString(2, daytime);
				rs = pst.executeQuery();
				if (rs.next())
					retVal = rs.getString(1);				
			}
			catch (SQLException e) {
				log.error("sql failed: " + sql, e);
				throw e;
			}
			catch (NamingException e) {
				throw e;
			}
			finally {
				// Runs on success and on rethrow, so the connection, statement and result set are
				// released either way.
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
		return retVal;
	}	
}
