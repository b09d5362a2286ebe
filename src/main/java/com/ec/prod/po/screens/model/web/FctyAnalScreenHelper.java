package com.ec.prod.po.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 *
 * This class contains helper functions for the composition property analysis screens
 *
 */
public class FctyAnalScreenHelper {
	 /** The logging category. */
	 private static Logger log = Logger.getLogger(FctyAnalScreenHelper.class);

	 /**
	  * 
	  *This method returns a string that is then used in the where clause of the screen to restrict
	  *which records are to be displayed. 
	  * @param analFreq the query property for the particular frequency, i.e. DEFTRACK, DAILY, ALLOC etc.
	  * @param dayTime the screen date has parsed from the string is displayed in the calendar for monthly, or 
	  *screen argument for daily and allocation
	  * @return a string correctly fomatted as either "AND daytime > (to_date('2011-01-01T06:00:00',
	  * 'YYYY-MM-DD"T"hh24:mi:ss') - 90)" if the frequency passed in is EVENT, or it returns an empty
	  * string if the frequency is anything else.
	  */
	 public static String GetWhereClause(String analFreq, String dayTime)
	   {
		   // analFreq must not be null, since equals is called on it.
		   String reformattedText = "";
		   
		   // Only the exact, case-sensitive value EVENT yields a clause; every other frequency
		   // gets an empty string.
		   if (analFreq.equals("EVENT")) {		   
			   // escape quotes so the date cannot break out of the SQL literal
			   String safeDayTime = dayTime == null ? null : dayTime.replace("'", "''");
			   // The clause starts with AND, so it must be appended to an existing where clause.
			   // Subtracting 90 from an Oracle date removes 90 days: 2011-04-01T06:00:00 keeps
			   // rows after 2011-01-01T06:00:00.
			   reformattedText = "AND daytime > (to_date('" + safeDayTime + "', 'YYYY-MM-DD"+'"'+"T"+'"'+"hh24:mi:ss') - 90)" ;   
			   if (log.isDebugEnabled()) log.debug("After check for anaylsis freq for [" + analFreq + "] = [" + reformattedText + "]");
		   } else {
			   reformattedText = "";
			   if (log.isDebugEnabled()) log.debug("After check for anaylsis freq for [" + analFreq + "] = [" + reformattedText + "]");
		   }
		   
		   // return reformatted text
		    return reformattedText;  
	   }

	 /**
	  * 
	  * Returns the control property value for the given key, falling back to the
	  * control property meta default when no value is set.
	  * @param WeekStartType
	  * @return attrText
	  * @throws SQLException
	  * @throws NamingException
	  */
	 public static String getWeekStartDay( String WeekStartType) throws SQLException, NamingException
	   {
		   String  attrText   = "";
		   String sql = "";
		   String sql2 = "";
		   // The subquery picks the latest row for the key dated no later than the current system
		   // date, so future-dated values are ignored.
		   sql = "SELECT A.VALUE_STRING "
			   + " FROM CTRL_PROPERTY A "
			   + " WHERE A.KEY = ? "
			   + " AND DAYTIME = (SELECT MAX(B.DAYTIME) "
			   + " FROM CTRL_PROPERTY B "
			   + " WHERE B.KEY = ? "
			   + " AND B.DAYTIME <= ecdp_date_time.getCurrentSysdate)";
		   
		   PreparedStatement pstmt = null;
	       Connection conn = null;
	       ResultSet  rs = null;
	       
	       try {
	            localDebug("Executing SQL: " + sql);
	            conn = ConnectionFactory.getConnection();
	            pstmt = conn.prepareStatement(sql);
	            pstmt.setString(1, WeekStartType);
	            pstmt.setString(2, WeekStartType);
	           
	       
	            rs = pstmt.executeQuery();
	            
	            // Only the first row is read.
	            if (rs.next()) {
	               attrText = rs.getString(1);        
	            }
	        } catch (SQLException e) {
	            log.error("sql failed: "+sql, e);
	            throw e;
	        } catch (NamingException e) {
	            throw e;
	        }finally {
	            ConnectionFactory.cleanUp(conn, pstmt,rs);
	        }
	       // A null or empty value falls back to the meta default. If the first query found a null
	       // value and the meta has no row, null is returned; if neither table has a row, the
	       // result is empty.
	       if (attrText == null || attrText.equals("")) {
	    	   if (log.isDebugEnabled()) log.debug("CtrlPropText is empty, control Property meta is used.");
	    	   sql2 = "SELECT b.default_value_string  FROM ctrl_property_meta b  WHERE b.key = ? ";
	    	   try {
		            localDebug("Executing SQL: " + sql2);
		            // A fresh connection is needed because the first one was released in the
		            // finally above.
		            conn = ConnectionFactory.getConnection();
		            pstmt = conn.prepareStatement(sql2);
		            pstmt.setString(1, WeekStartType);
		            rs = pstmt.executeQuery();	            
		            if (rs.next()) {
		               attrText = rs.getString(1);        
		            }
		        } catch (SQLException e) {
		            log.error("sql failed: "+sql2, e);
		            throw e;
		        } catch (NamingException e) {
		            throw e;
		        }finally {
		            ConnectionFactory.cleanUp(conn, pstmt,rs);
		        }
	           if (log.isDebugEnabled()) log.debug("Default value Control Property Meta Text = [" + attrText + "]");
	       } else {
	    	   if (log.isDebugEnabled()) log.debug("User key in value on Control Property Text = [" + attrText + "]");
	       }
       
	       
	    return  attrText; 
	   }

		private static void localDebug(String msg) {
			if(log.isDebugEnabled()) {
				log.debug(msg);
			}
		}
}
