/*
 * Reads deferment settings from the database for web screens. getDefCalcEndDateProductionDay asks
 * the database for an object's production day at a given time and passes the result through
 * DateHelper.getTomorrow. The other three methods each run the same query for the current
 * DEFERMENT_VERSION system attribute and map the version code to a class or view name. Every
 * method gets its own connection from ConnectionFactory and releases it in a finally block, so the
 * methods need no call order and share no state beyond the two loggers.
 */
package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class DefermentHelper
{
	// Nill-arg constructor
	public DefermentHelper()
	{
	}

	/**
	 * Used by the three version lookups; getDefCalcEndDateProductionDay logs through cat instead.
	 */
	private static Logger log = Logger.getLogger(DefermentHelper.class);

	// Log4J category with the same name as the logger
	private static final Category cat = Category.getInstance(DefermentHelper.class.getName());
	
	/**
	 * Returns DateHelper.getTomorrow applied to the database production day for objectID at
	 * daytime, in the yyyy-mm-dd"T"hh24:mi:ss form the query uses; daytime must be in that same
	 * form. Returns null when the query gives a null value. On a SQL or naming error the error is
	 * logged and result is returned as it stood, usually null. On a ParseException the unshifted
	 * production-day string is returned.
	 */
	public static String getDefCalcEndDateProductionDay(String objectID, String daytime)
	{
		// The first bind slot of EcDp_ProductionDay.getProductionDay is always set to NULL below.
		// The object id goes in the second slot and the date in the third, which is parsed and
		// re-formatted with the same mask.
		String sql = "SELECT to_char(EcDp_ProductionDay.getProductionDay(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";
		String result = null;
		String date = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		// A null or empty daytime falls back to DateHelper.getNow().
		if (daytime == null || "".equals(daytime) ) 
		{
			date = DateHelper.getNow();
		}
		else
		{
			date = daytime;
		}

		try
		{
			conn = ConnectionFactory.getConnection();

			pstmt = conn.prepareStatement(sql);
			pstmt.setNull(1,Types.VARCHAR);
			pstmt.setString(2,objectID);
			pstmt.setString(3,date);
			rs = pstmt.executeQuery();

			if (rs.next())
			{
				result = rs.getString(1);
			}
			
			// A null production day stays null instead of being given to getTomorrow.
			result = (result == null)?null:DateHelper.getTomorrow(result);
			return result;
		}
		catch(ParseException pe)
		{
			cat.error("unable to parse : "+result ,pe);
		}
		catch (SQLException e)
		{
			cat.error("sql failed: "+sql ,e);
		}
		catch (NamingException e)
		{
			cat.error("connection lookup failed", e);
		}
		finally
		{
			// Runs on success and on failure, so the connection, statement and result set are
			// released before either return.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		// Reached only after an exception has been caught and logged.
		return result;
	}
	
	/**
	 * Maps the current deferment version to an event class name. PD.0001.02 gives DEFER_EVENT,
	 * PD.0004 gives DEF_DAILY_EVENT and PD.0006 gives WELL_EQPM_EVENT. PD.0020 or any other code
	 * gives WELL_DEFERMENT_CORR. Returns null when no DEFERMENT_VERSION row is dated on or before
	 * the current system date.
	 */
	public static String getDefermentClass() throws SQLException, NamingException {
		
		String version = "";
        String defermentClass = null;
        
        // Selects the DEFERMENT_VERSION row with the latest daytime not after
        // ecdp_date_time.getCurrentSysdate. A null attribute_text there reads as PD.0004, which
        // maps to DEF_DAILY_EVENT.
        String sql="SELECT nvl(attribute_text,'PD.0004') FROM ctrl_system_attribute WHERE attribute_type='DEFERMENT_VERSION' AND daytime in " +
		" (select max(daytime) from ctrl_system_attribute where attribute_type = 'DEFERMENT_VERSION' and daytime <= " +
		"ecdp_date_time.getCurrentSysdate)";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) log.debug("Executing SQL: " + sql);
            
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                version = rs.getString(1);
                if(version == "PD.0001.02" ||version.equals("PD.0001.02")){
                	defermentClass = "DEFER_EVENT";
                }else{
                	if(version == "PD.0004" ||version.equals("PD.0004")){
                	    defermentClass = "DEF_DAILY_EVENT";
                    }else{
                    	if(version == "PD.0006" ||version.equals("PD.0006")){
                    		defermentClass = "WELL_EQPM_EVENT";
                    	}else{
                    		if(version == "PD.0020" ||version.equals("PD.0020")){
                    			defermentClass = "WELL_DEFERMENT_CORR";
                    		}
                    		else{
                    			// Any code not listed above falls back to the same name as
                    			// PD.0020.
                    			defermentClass = "WELL_DEFERMENT_CORR";
                    		}	
                    	}	
                    }
                }
            }
            if (log.isDebugEnabled()) log.debug("label" + version);
           
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return defermentClass;
	}

	/**
	 * Runs the same version lookup as getDefermentClass. PD.0001.02 maps to
	 * DEFER_EVENT_CORR_ACTION, PD.0004 to DEF_DAILY_CORR_ACTION and PD.0006 to
	 * WELL_EQPM_CORR_ACTION. Any other code maps to WELL_DEF_CORR_ACTION. Returns null when no
	 * version row qualifies.
	 */
	public static String getCorrActionClass() throws SQLException,
			NamingException {
		String version = "";
        String corrActionClass = null;
        
        String sql="SELECT nvl(attribute_text,'PD.0004') FROM ctrl_system_attribute WHERE attribute_type='DEFERMENT_VERSION' AND daytime in " +
		" (select max(daytime) from ctrl_system_attribute where attribute_type = 'DEFERMENT_VERSION' and daytime <= " +
		"ecdp_date_time.getCurrentSysdate)";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) log.debug("Executing SQL: " + sql);
            
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                version = rs.getString(1);
                if(version == "PD.0001.02" ||version.equals("PD.0001.02")){
                	corrActionClass = "DEFER_EVENT_CORR_ACTION";
                }
                else{
                	if(version == "PD.0004" ||version.equals("PD.0004")){
                		corrActionClass = "DEF_DAILY_CORR_ACTION";
                	}
                	else{
                		if(version == "PD.0006" ||version.equals("PD.0006")){
                			corrActionClass = "WELL_EQPM_CORR_ACTION";
                		}else{
                			if(version == "PD.0020" ||version.equals("PD.0020")){
                    			corrActionClass = "WELL_DEF_CORR_ACTION";
                    		}
                    		else{
                    			corrActionClass = "WELL_DEF_CORR_ACTION";
                    		}
                		}
                	}
            	}
            }
            if (log.isDebugEnabled()) log.debug("label" + version);
           
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return corrActionClass;
	}

	/**
	 * Runs the same version lookup again, mapped to view names. PD.0001.02 gives
	 * DEF_LOW_OFF_SUMMARY_VIEW, PD.0004 gives DEF_DAY_SUMMARY_VIEW and PD.0006 gives
	 * DEF_WELL_DT_CT_SUM_VIEW. Any other code gives DEF_WELL_DEF_SUM_VIEW. Returns null when no
	 * version row qualifies.
	 */
	public static String getDefSummaryClass() throws SQLException,
			NamingException {
		String version = "";
        String defSummaryClass = null;
        
        String sql="SELECT nvl(attribute_text,'PD.0004') FROM ctrl_system_attribute WHERE attribute_type='DEFERMENT_VERSION' AND daytime in " +
		" (select max(daytime) from ctrl_system_attribute where attribute_type = 'DEFERMENT_VERSION' and daytime <= " +
		"ecdp_date_time.getCurrentSysdate)";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) log.debug("Executing SQL: " + sql);
            
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                version = rs.getString(1);
                if(version == "PD.0001.02" ||version.equals("PD.0001.02")){
                	defSummaryClass = "DEF_LOW_OFF_SUMMARY_VIEW";
                }
                else{
                	if(version == "PD.0004" ||version.equals("PD.0004")){
                		defSummaryClass = "DEF_DAY_SUMMARY_VIEW";
                	}
                    else{
                    	if(version == "PD.0006" ||version.equals("PD.0006")){
                    		defSummaryClass = "DEF_WELL_DT_CT_SUM_VIEW";
                    	}else{
                    		if(version == "PD.0020" ||version.equals("PD.0020")){
                    			defSummaryClass = "DEF_WELL_DEF_SUM_VIEW";
                    		}
                    		else{
                    			defSummaryClass = "DEF_WELL_DEF_SUM_VIEW";
                    		}
                    	}
                    }
                }
            }
            if (log.isDebugEnabled()) log.debug("label" + version);
           
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return defSummaryClass;
	}
}
