/*
 * Screen configuration helpers. The instance methods compare strings and answer with the text
 * "true"/"false" or a caller-chosen string. The static methods look up class attribute metadata or
 * a navigator group type from the customisation view. Each database lookup opens a connection from
 * ConnectionFactory, runs one prepared query, releases the connection in finally, and rethrows SQL
 * and naming failures.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;


public class ScreenDefaultValueHelper {


	private static Logger log = Logger.getLogger(ScreenDefaultValueHelper.class);

	private static String storedObjectId = null;

	/**
	 * Returns the text "true" or "false", not a boolean. The comparison is case-sensitive, and
	 * stValue1 must be non-null.
	 */
	public String compareStringValue(String stValue1, String stValue2){
		if(stValue1.equals(stValue2)){
			log.debug("identical");
			return "true";
		}else {
			log.debug("not identical");
			return "false";
		}
	}

	/**
	 * Only the exact text "true" maps to "false". Any other value, such as "TRUE" or "no", maps to
	 * "true".
	 */
	public String reverseTrueFalse(String stValue1){
		if(stValue1.equals("true")){
			log.debug("from true");
			return "false";
		}else {
			log.debug("from false");
			return "true";
		}
	}

	/**
	 * When the conditions differ this overload returns null, since stFalse is passed as null.
	 */
	public String checkEqual(String cond1, String cond2,String stTrue){
		return checkEqual(cond1, cond2, stTrue, null);
	}
	
	public String checkEqual(String cond1, String cond2,String stTrue,String stFalse){
		if(cond1.equals(cond2)){
			log.debug("Equal / Same ");
			return stTrue;
		}else {
			log.debug("False / Not Same ");
			return stFalse;
		}
	}

	public static String getEnabledAttrName(String className) throws SQLException, NamingException{
		
		String attributeName = "";
		
			
			// Selects the class's first attribute by presentation sort order that is not OBJECT_ID
			// or DAYTIME, not disabled, mapped to a column and not marked viewhidden=true. The
			// class name is matched case-insensitively, and rownum = 1 outside the ordered
			// subquery keeps the single first row. An empty string comes back when none qualifies.
			String sql = "select * from (select ca.attribute_name from class_attribute ca, class_attr_presentation cp, "+
					"class_attr_db_mapping cd where ca.class_name = cp.class_name and ca.attribute_name = cp.attribute_name "+
					"and cp.class_name = cd.class_name and cp.attribute_name = cd.attribute_name and upper(ca.class_name) = upper(?) "+ 
					" and upper(ca.attribute_name) not in ('OBJECT_ID', 'DAYTIME') and upper(nvl(ca.disabled_ind, 'N')) <> 'Y' "+					
					"and upper(cd.db_mapping_type) = 'COLUMN' and lower(cp.static_presentation_syntax) not like '%viewhidden=true%' "+
					"order by cp.sort_order asc ) where rownum = 1 ";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			log.debug("Inside getEnabledAttrName,className" + className);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, className);
			rs = pstmt.executeQuery();

			if(rs.next()) attributeName = rs.getString(1);

		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return attributeName;
	}

	public static String findGroupType(String target){
		String groupType = null;

		try {
			CustomiseView view = CustomiseMgr.getCustomiseView();

			CustomiseProperty property = null;

			// The listed targets all share the FACILITY navigator entry: "PORT", for example,
			// reads /com/ec/eccommon/genericmodel/navigator/FACILITY. Any other target reads its
			// own path.
			if( 
					"EQUIPMENT".equals(target) || 
					"CONVERSION_GROUP".equals(target)||
					"NODE".equals(target)||
					"COMPANY".equals(target)||
					"PRODUCT".equals(target)||
					"COMMERCIAL_ENTITY".equals(target)||
					"EXTERNAL_LOCATION".equals(target)||
					"FCTY_CLASS_1".equals(target)||
					"DELIVERY_POINT".equals(target)||
					"NOMINATION_POINT".equals(target)||
					"PORT".equals(target)||
					"COMPANY_CONTACT".equals(target)
			){
				target = "FACILITY";
				property = view.getProperty("/com/ec/eccommon/genericmodel/navigator/"+ target);
			}else {
				property = view.getProperty("/com/ec/eccommon/genericmodel/navigator/"+ target );
			}	

			// Reads the value in force today. EJB, naming and finder failures are logged as
			// warnings and leave the result null.
			groupType = property.getValueString(new Date(new java.util.Date().getTime()));

		}catch (EJBException e) {
			log.warn("EJBException",e);
		}catch (NamingException e) {
			log.warn("NamingException",e);
		}catch (FinderException e) {
			log.warn("FinderException",e);
		}

		return groupType;
	}

	public static String getAttrLabel(String className, String attrName) throws SQLException, NamingException {
		String label = "";
		// Unlike getEnabledAttrName, class and attribute names must match exactly, including case.
		// With no row the label stays empty.
		String sql = "select ca.label from class_attr_presentation ca " +
				"where ca.class_name = ? " +
				"and ca.attribute_name = ? ";
		
			
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			log.debug("Inside getAttrLabel: className: " + className + ", attrName: " + attrName);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, className);
			pstmt.setString(2, attrName);
			rs = pstmt.executeQuery();

			if(rs.next()) label = rs.getString(1);

		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return label;
	}
	

}
