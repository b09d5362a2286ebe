package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DefaultValueHelper {
	
	private static Logger log = Logger.getLogger(DefaultValueHelper.class);
	
	/*
	 * Gets the default EC code/code text for a specified code type
	 * Requires the following:
	 * property - EC code type of the code you want to get
	 * return_value - which value the method should return "CODE" or "CODE_TEXT"
	 */
	public static String getDefaultECCode(String property, String return_value) throws NamingException{
		// upper(?) makes the code type match whatever case the caller passes. If several rows are
		// flagged as default, only the first one returned is read.
		String select_sql = "SELECT code, code_text from prosty_codes where code_type = upper(?) and is_default = 'Y'";
		String defaultCode = "";
		String defaultCodeText = "";

		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(select_sql);) {
			pstmt.setString(1, property);
			try (ResultSet rset = pstmt.executeQuery();) {
				if (rset.next()) {
					defaultCode = rset.getString(1);
					defaultCodeText = rset.getString(2);
					log.debug("Default Code : " + defaultCode);
					log.debug("Default Code Text : " + defaultCodeText);
				}
			}
		} catch (java.sql.SQLException ex) {
			// SQL failures are only logged at debug level. The method then carries on with the
			// empty defaults, so callers cannot tell a failure from having no default row.
			log.debug("sql failed: " + select_sql, ex);
		} 
		
		// The return_value comparison is case-sensitive, and a null return_value throws
		// NullPointerException. "CODE" gives "" when no default row exists, or null when the
		// stored code is null.
		if(return_value.equals("CODE")){
			return defaultCode;
		} else
		if(return_value.equals("CODE_TEXT") && defaultCodeText != null && !defaultCodeText.equals("")){
			// The text is marked with a leading asterisk, e.g. "Open" becomes "*Open". Null or
			// empty text, and any return_value other than the two accepted values, give null.
			return "*" + defaultCodeText;
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the objectClassName for a given object id
	 *
	 * @param objectId the identity of the object to return an object class name for
	 * @return The objectClassName of the specified object
	 */
	public static String getClassName(String objectId) throws SQLException, NamingException {		
		String sql = "select ecdp_objects.GetObjClassName(?) from dual";

		String objectClassName = null;
		log.debug("Checking objectClassName with SQL: " + sql);
		// The SQLException is caught and logged here, so this method returns null both on failure
		// and when no row comes back.
		try(Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql);) {
			pstmt.setString(1, objectId);
			try(ResultSet rs = pstmt.executeQuery();) {
				if (rs.next())
					objectClassName = rs.getString(1);
			} 
		} catch (SQLException ex) {
			log.debug("sql failed: " + sql, ex);
		} 
		return objectClassName;
	}

	
	/**
	 * Returns the ObjectClassLabel for a given object class name
	 *
	 * @param className  the class name of the object class to return an ObjectClassLabel for
	 * @return The ObjectClassLabel of the specified object
	 */
	public static String getClassLabel(String className) throws SQLException, NamingException {
		String sql = "select ec_class.label(?) from dual";
		
		String objectClassLabel = null;
		log.debug("Checking ObjectClassLabel with SQL: " + sql);
		try(Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql);) {
			pstmt.setString(1, className);
			try(ResultSet rs = pstmt.executeQuery();) {
				if (rs.next())
					objectClassLabel = rs.getString(1);
			} 
		} catch (SQLException ex) {
			log.debug("sql failed: " + sql, ex);
		} 
		return objectClassLabel;
	}

	
	/**
	 * Returns the ObjectName for a given objectId and daytime
	 *
	 * @param objectId the identity of the object to return an objectName for
	 * @param daytime  the date and time for the objectName request
	 * @return The objectName of the specified object
	 */
	public static String getObjectName(String objectId, String daytime) throws SQLException, NamingException {
		// daytime must match yyyy-mm-dd"T"hh24:mi:ss, with a literal T, or to_date fails and null
		// is returned.
		String sql = "select ecdp_objects.getObjName(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";
			
		String objectName = null;
		log.debug("Checking ObjectName with SQL: " + sql);
		try(Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql);) {
			pstmt.setString(1, objectId);
			pstmt.setString(2, daytime);
			try(ResultSet rs = pstmt.executeQuery();) {
				if (rs.next())
					objectName = rs.getString(1);
			}
		} catch (SQLException ex) {
			log.debug("sql failed: " + sql, ex);
		} 
		return objectName;
	}

	
	/**
	 * Returns the Code Text for a given CodeType and Code
	 *
	 * @param codeType Code Type
	 * @param code code
	 * @return The code Text
	 */
	public static String getCodeText(String codeType, String code) throws SQLException, NamingException {
		String sql = "select ec_prosty_codes.code_text(?,?) from dual";
			
		log.debug("Checking CodeText with SQL: " + sql);
		try(Connection conn = ConnectionFactory.getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
				// The binds follow the database function's argument order, which is code first and
				// then code type. This is the reverse of the Java parameter order, so keep the two
				// swapped.
				pstmt.setString(1, code);
				pstmt.setString(2, codeType);
				try(ResultSet rs = pstmt.executeQuery();) {
					if (rs.next())
						return rs.getString(1);
				}
			}
		} catch (SQLException ex) {
			log.debug("sql failed: " + sql, ex);
		} 
		return null;
	}

}
