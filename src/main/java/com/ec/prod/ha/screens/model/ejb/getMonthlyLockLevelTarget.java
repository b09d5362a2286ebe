/*
 * Static lookup that asks the database function ecdp_ctrl_property.getSystemProperty for the value
 * of a control attribute type at a given daytime. It returns null when no row comes back. It opens
 * and releases its own connection from ConnectionFactory instead of using a caller's.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class getMonthlyLockLevelTarget
{
	private static Logger log = Logger.getLogger(getMonthlyLockLevelTarget.class);
	
	
	public static String getCtrlProperty(String attributeType, String daytime)
	throws SQLException, NamingException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String val = null;
		String sql = null;
	
		try
		{
			conn = ConnectionFactory.getConnection();
		
			// daytime must match yyyy-mm-dd"T"hh24:mi:ss; otherwise to_date fails, and the
			// resulting SQLException is logged with the SQL and rethrown.
			sql = "SELECT ecdp_ctrl_property.getSystemProperty(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) FROM DUAL";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, attributeType);
			stmt.setString(2, daytime);
			rset = stmt.executeQuery();
			if (rset.next())
			{
				val = rset.getString(1);
			}
			log.debug("val: " + val);
		}
		catch (SQLException e)
		{
			log.error("sql failed: " + sql, e);
			throw e;
		}
		catch (NamingException e)
		{
			throw e;
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
		return val;
	}
}
