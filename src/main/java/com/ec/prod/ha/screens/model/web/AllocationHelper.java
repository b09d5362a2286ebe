/*
 * Static helpers for allocation screens. One resolves an element id from a run number through a
 * database function, opening its own connection. The other maps an object class name to its
 * historical properties class name without touching the database.
 */
package com.ec.prod.ha.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class AllocationHelper
{
	private static Logger log = Logger.getLogger(AllocationHelper.class);

	/**
	 * Returns the Element id given run_no
	 */
	public static String getElementId(String runNo)
	throws SQLException, NamingException
	{
		// Stays empty when the query returns no row; a row with a null column value makes the
		// method return null instead.
		String elementId = "";
		String sql = "SELECT EcBp_Alloc_Network_Config_Hist.getElementId(?) FROM DUAL";
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try
		{
			log.debug("Inside getElementId: runNo: " + runNo);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, runNo);
			rs = pstmt.executeQuery();
			
			if(rs.next())
			{
				elementId = rs.getString(1);
			}
		}
		catch (SQLException e)
		{
			log.error("sql failed: "+sql,e);
			throw e;
		}
		catch (NamingException e)
		{
			throw e;
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}		
		return elementId;
	}
	
	
	public static String getHistoricalProperties(String className)
	throws SQLException, NamingException
	{
		String propertiesClass = null;
		// Matching is exact and case-sensitive, so "WELL" gives "WELL_HISTORICAL" while "well" or
		// any unlisted name gives null. A null className throws NullPointerException.
		if(className.equals("WELL")){
			propertiesClass = "WELL_HISTORICAL";
		}else if(className.equals("STREAM")){
			propertiesClass = "STREAM_HISTORICAL";
		}else if(className.equals("FCTY_CLASS_1")){
			propertiesClass = "FCTY1_HISTORICAL";
		}else if(className.equals("NODE")){
			propertiesClass = "NODE_HISTORICAL";
		}else if(className.equals("WELL_HOOKUP")){
			propertiesClass = "WELL_HOOKUP_HISTORICAL";
		}
	return propertiesClass;
	}
}
