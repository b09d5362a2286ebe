/*
 * Static lookups for stream screens, each opening its own connection from ConnectionFactory,
 * running one query and releasing connection, statement and result set in a finally block. Most
 * return the first column of the first row, or null when no row comes back. Dates travel as text
 * in the yyyy-mm-dd"T"hh24:mi:ss form. The unit methods share one path: getPhase finds the stream
 * phase, which together with unitType picks a logical unit name that the database turns into a
 * unit, and getUomLabel builds on getViewUnit. SQL errors are logged and rethrown, except in
 * getClassLabel.
 */
package com.ec.prod.po.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Additional helper method for stream screens
 * 
 */
public class StreamDefaultValueHelper {
	/** The logging category. */

	private static Logger log = Logger.getLogger(StreamDefaultValueHelper.class);
	/**
	 * Used only by getClassLabel, which logs SQL failures at debug level through it.
	 */
	private static final Category cat = Category.getInstance(StreamDefaultValueHelper.class.getName());

	
    /**
     * Returns the last closing daytime for the given object and event type.
     * @param objectId
     * @param eventType
     * @param lastDaytime
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    public static String getLastClosingDaytime(String objectId, String eventType, String lastDaytime) throws SQLException, NamingException {
    	// Stays null when the query returns no row; a null function result also comes back as null
    	// through to_char.
    	String lastClosingDate 	= null;
    	// The date passes in and out as text: to_date parses lastDaytime with the mask, and
    	// to_char formats the result with the same mask. For example, 2011-01-01T06:00:00 goes in
    	// and a string of that form comes out.
    	String sql				= "SELECT to_char(EcDp_Stream_Event.getLastClosingDaytime(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";
       
    	PreparedStatement pstmt = null;
        Connection conn			= null;
        ResultSet  rs 			= null;
       
        try {
         if(log.isDebugEnabled()) {
        		 log.debug("Checking last closing daytime with SQL: " + sql
                     + ", object id: " + objectId + ", eventtype: " + eventType 
                     + ", lastDaytime: " + lastDaytime);
        	}
         conn = ConnectionFactory.getConnection();
         pstmt = conn.prepareStatement(sql);
         pstmt.setString(1, objectId);
         pstmt.setString(2, eventType);
         pstmt.setString(3, lastDaytime);
         rs = pstmt.executeQuery();
            
         if(rs.next()) {
        	 lastClosingDate = rs.getString(1);        
         }
        } catch (SQLException e) {
         log.error("sql failed: "+sql, e);
         throw e;
        } catch (NamingException e) {
         throw e;
        }finally {
         // Runs on success and failure alike, so the connection is released even when the
         // exception is rethrown.
         ConnectionFactory.cleanUp(conn, pstmt,rs);
        }
   
        return lastClosingDate; 
   }
 
    /**
     * Returns the production day start for the given date.
     * @param navEndDate
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    public static String getDefaultEndDate(String navEndDate) throws SQLException, NamingException {
    	String defaultEndDate 	= null;
    	// The first two function arguments are fixed as SQL null and only the date is bound; the
    	// result is formatted back with the same mask.
    	String sql				= "SELECT to_char(EcDp_ProductionDay.getProductionDayStart(null, null, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";

    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet  rs 			= null;
       
    	try {
    		if(log.isDebugEnabled()) {
    			log.debug("Checking defaultEndDate with SQL: " + sql + ", daytime: " + navEndDate);
    		}

    		conn = ConnectionFactory.getConnection();
    		pstmt = conn.prepareStatement(sql);
    		pstmt.setString(1, navEndDate);

    		rs = pstmt.executeQuery();
            
    		if (rs.next()) {
               defaultEndDate = rs.getString(1);        
    		}
    	} catch (SQLException e) {
    		log.error("sql failed: "+sql, e);
            throw e;
    	} catch (NamingException e) {
    		throw e;
    	}finally {
    		ConnectionFactory.cleanUp(conn, pstmt,rs);
    	}
   
    	return defaultEndDate; 
    }

    /**
     * Returns the default override reference value for the stream at the given date.
     * @param objectId
     * @param dayTime
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    public static String getDefaultOverride(String objectId, String dayTime) throws SQLException, NamingException {
    	    	
    	String defaultOverride 	= null;
    	// objectId and dayTime are the only bound values; the third argument is fixed in the SQL
    	// text, and the result is read as returned, without date formatting.
    	String sql				= "SELECT ec_strm_reference_value.default_override(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), '<=') from dual";

    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet  rs 			= null;
       
    	try {
    		if(log.isDebugEnabled()) {
    			log.debug("Checking defaultOverridee with SQL: " + sql + ", objectId: " + objectId + " , dayTime: " + dayTime);
    		}

    		conn = ConnectionFactory.getConnection();
    		pstmt = conn.prepareStatement(sql);
    		pstmt.setString(1, objectId);
    		pstmt.setString(2, dayTime);

    		rs = pstmt.executeQuery();
            
    		if (rs.next()) {
               defaultOverride = rs.getString(1);        
    		}
    	} catch (SQLException e) {
    		log.error("sql failed: "+sql, e);
            throw e;
    	} catch (NamingException e) {
    		throw e;
    	}finally {
    		ConnectionFactory.cleanUp(conn, pstmt,rs);
    	}
   
    	return defaultOverride; 
    }
 
    public static String getDefaultOverrideValues(String objectId, String dayTime, String attName, String eventType) throws SQLException, NamingException {
    	    	
    	String defaultOverrideVal 	= null;
    	
    	// attName is put into the SQL text as a column name, so only plain identifiers are accepted
    	if (attName == null || !attName.matches("[A-Za-z0-9_$#]+")) {
    		throw new SQLException("Invalid attribute name: " + attName);
    	}
    	
    	// The subquery finds the latest event daytime at or before dayTime for the same object and
    	// event type. The outer query reads the attName column from that event; if several rows
    	// share that daytime, only the first one fetched is returned.
    	String sql = "SELECT se." + attName 
				+	" FROM strm_event se "
				+	" WHERE se.object_id = ? AND  se.event_type = ? "
				+	" AND se.daytime = (SELECT max(se2.daytime)"
				+	"From strm_event se2 "
				+	" WHERE se2.object_id = ? AND "
				+	" se2.event_type = ? "
				+	" AND se2.daytime <=  to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'))";
       
    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet  rs 			= null;
       
    	try {
    		if(log.isDebugEnabled()) {
    			log.debug("Checking defaultOverridee with SQL: " + sql + ", objectId: " + objectId + " , dayTime: " + dayTime  + ", attName: " + attName  + ", eventType: " + eventType);
    		}

    		conn = ConnectionFactory.getConnection();
    		pstmt = conn.prepareStatement(sql);
    		// Five placeholders in text order: object id and event type for the outer query, the
    		// same pair again for the subquery, then the date.
    		pstmt.setString(1, objectId);
    		pstmt.setString(2, eventType);
    		pstmt.setString(3, objectId);
    		pstmt.setString(4, eventType);
    		pstmt.setString(5, dayTime);
    		
    		rs = pstmt.executeQuery();
            
    		if (rs.next()) {
    			defaultOverrideVal = rs.getString(1);        
    		}
    	} catch (SQLException e) {
    		log.error("sql failed: "+sql, e);
            throw e;
    	} catch (NamingException e) {
    		throw e;
    	}finally {
    		ConnectionFactory.cleanUp(conn, pstmt,rs);
    	}
   
    	return defaultOverrideVal;
    }
 
    /**
     * Matches the class name case-insensitively. If several rows match, the loop keeps the label
     * of the last one fetched; no match leaves the empty string.
     */
    public static String getClassLabel(String className) throws NamingException {
    	Connection conn 		= null;
        PreparedStatement stmt 	= null;
        ResultSet rset 			= null;
        String classLabel 	 	= "";
        String sql 				= "";
    
        try {
	         conn = ConnectionFactory.getConnection();
	       
	         sql = "SELECT label from CLASS where UPPER(class_name) = upper(?)";
	         stmt = conn.prepareStatement(sql);
	         stmt.setString(1, className);
	         rset = stmt.executeQuery();
	  
	         while (rset.next()) {
	            classLabel = rset.getString(1);
	         }

       } catch (SQLException e) {

         // SQL failures are logged at debug level and not rethrown. The label read so far, empty
         // if none, is returned, and the finally block still releases the resources.
         cat.debug("sql failed: "+sql, e);
         return classLabel;
         
       } finally {
         ConnectionFactory.cleanUp(conn, stmt, rset);
       }

       return classLabel; 
    } //Method getClassLabel
 
    public static String getDataUnit(String objectId, String daytime, String unitType) throws SQLException, NamingException {
    	String sql 				= "SELECT ecdp_unit.GetUnitFromLogical(?) from dual";
    	String phase 			= null;
    	String dataUnit 		= null;
    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet  rs    		= null;
    	String UOM				= null;
    	
    	try {
			// The phase is looked up on a connection of its own that is closed before this method
			// opens the next one. getPhase never returns null or empty because it falls back to
			// OIL.
			phase = getPhase(objectId, daytime);
			

    		if(log.isDebugEnabled()) {
				log.debug("Checking stream_phase: " + phase + ", object id: " + objectId
						+ ", daytime: " + daytime + ", unitType: " + unitType);
			}    

    		// unitType has to be non-null because equals is called on it, and the match is
    		// case-sensitive, so anything but exactly VOLUME takes the mass branch. In volume mode
    		// GAS gives STD_GAS_RATE, WAT gives STD_WATER_RATE and every other phase
    		// STD_LIQ_VOL_RATE. In mass mode GAS gives GAS_MASS_RATE and every other phase
    		// LIQ_MASS_RATE. A stream with no phase becomes OIL, so VOLUME maps to
    		// STD_LIQ_VOL_RATE.
    		if(unitType == "VOLUME" || unitType.equals("VOLUME")) {
    			if(phase == "OIL" || phase.equals("OIL")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else if(phase == "GAS" || phase.equals("GAS")) {
					UOM = "STD_GAS_RATE";
    			} else if(phase == "WAT" || phase.equals("WAT")) {
					UOM = "STD_WATER_RATE";
    			} else if(phase == "COND" || phase.equals("COND")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else if(phase == "STEAM" || phase.equals("STEAM")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else {
					UOM = "STD_LIQ_VOL_RATE";
    			}    			
    		} else if(phase == "OIL" || phase.equals("OIL")) {
				UOM = "LIQ_MASS_RATE";
    		} else if(phase == "GAS" || phase.equals("GAS")) {
				UOM = "GAS_MASS_RATE";
    		} else if(phase == "WAT" || phase.equals("WAT")) {
				UOM = "LIQ_MASS_RATE";
    		} else if(phase == "STEAM" || phase.equals("STEAM")) {
				UOM = "LIQ_MASS_RATE";
    		} else {
				UOM = "LIQ_MASS_RATE";
			}
			
    		if(log.isDebugEnabled()) {
				log.debug("Checking stream_vol_uom: " + UOM + ", sql: " + sql);
			}    
    		
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            // The logical name, such as STD_GAS_RATE for a gas stream in VOLUME mode, is converted
            // to a unit by the database function; no row leaves null.
            pstmt.setString(1, UOM);
            rs = pstmt.executeQuery();
            
            if(rs.next()) {
            	dataUnit = rs.getString(1);        
            }
            
    		if(log.isDebugEnabled()) {
				log.debug("dataUnit: " + dataUnit);
			}    
            
        } catch (SQLException e) {
         log.error("sql failed: "+sql, e);
         throw e;
        } catch (NamingException e) {
         throw e;
        }finally {
         ConnectionFactory.cleanUp(conn, pstmt,rs);
        }
              
        return dataUnit;    	
    }
    
    public static String getViewUnit(String objectId, String daytime, String unitType) throws SQLException, NamingException {
    	// The phase and unitType mapping is repeated from getDataUnit; only the database function
    	// that resolves the logical name differs.
    	String sql 				= "SELECT ecdp_unit.GetViewUnitFromLogical(?) from dual";
    	String phase 			= null;
    	String viewUnit 		= null;
    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet  rs    		= null;
    	String UOM				= null;
    	
    	try {
			phase = getPhase(objectId, daytime);
			
    		if(log.isDebugEnabled()) {
				log.debug("Checking stream_phase: " + phase + ", object id: " + objectId
						+ ", daytime: " + daytime + ", unitType: " + unitType);
			}    

    		if(unitType == "VOLUME" || unitType.equals("VOLUME")) {
    			if(phase == "OIL" || phase.equals("OIL")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else if(phase == "GAS" || phase.equals("GAS")) {
					UOM = "STD_GAS_RATE";
    			} else if(phase == "WAT" || phase.equals("WAT")) {
					UOM = "STD_WATER_RATE";
    			} else if(phase == "COND" || phase.equals("COND")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else if(phase == "STEAM" || phase.equals("STEAM")) {
					UOM = "STD_LIQ_VOL_RATE";
    			} else {
					UOM = "STD_LIQ_VOL_RATE";
    			}    			
    		} else if(phase == "OIL" || phase.equals("OIL")) {
				UOM = "LIQ_MASS_RATE";
    		} else if(phase == "GAS" || phase.equals("GAS")) {
				UOM = "GAS_MASS_RATE";
    		} else if(phase == "WAT" || phase.equals("WAT")) {
				UOM = "LIQ_MASS_RATE";
    		} else if(phase == "STEAM" || phase.equals("STEAM")) {
				UOM = "LIQ_MASS_RATE";
    		} else {
				UOM = "LIQ_MASS_RATE";
			}
    		
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, UOM);
            rs = pstmt.executeQuery();
            
            if (rs.next()) {
            	viewUnit = rs.getString(1);        
            }
            
    		if(log.isDebugEnabled()) {
				log.debug("viewUnit: " + viewUnit);
			}    
            
        } catch (SQLException e) {
         log.error("sql failed: "+sql, e);
         throw e;
        } catch (NamingException e) {
         throw e;
        }finally {
         ConnectionFactory.cleanUp(conn, pstmt,rs);
        }
              
        return viewUnit;    	
    }
    
    public static String getUomLabel(String objectId, String daytime, String unitType) throws SQLException, NamingException {
    	String sql 				= "SELECT ecdp_unit.GetUnitLabel(?) from dual";
    	String viewUnit			= null;
    	PreparedStatement pstmt = null;
    	Connection conn 		= null;
    	ResultSet rs    		= null;
    	String uomLabel			= null;
    	    	
    	try {
			// Three queries run in sequence, each on its own connection: phase, then view unit,
			// then this label lookup. A null view unit is bound as is and passed to the label
			// function.
			viewUnit = getViewUnit(objectId, daytime, unitType);
			
    		if(log.isDebugEnabled()) {
				log.debug("Checking viewUnit in uom label: " + viewUnit);
			}    
			
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, viewUnit);
            rs = pstmt.executeQuery();
            
            if(rs.next()) {
            	uomLabel = rs.getString(1);        
            }

    		if(log.isDebugEnabled()) {
				log.debug("label: " + uomLabel);
			}    
        } catch (SQLException e) {
         log.error("sql failed: "+sql, e);
         throw e;
        } catch (NamingException e) {
         throw e;
        }finally {
         ConnectionFactory.cleanUp(conn, pstmt,rs);
        }
              
        return uomLabel;    	
    }
    
    /**
     * Private, and used by getDataUnit and getViewUnit, and through getViewUnit by getUomLabel as
     * well.
     */
    private static String getPhase(String objectId, String daytime) throws SQLException, NamingException {
    	String sql				= "SELECT ec_strm_version.stream_phase(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), '<=') from dual";
    	String phase 			= null;
       
    	PreparedStatement pstmt = null;
        Connection conn			= null;
        ResultSet  rs 			= null;
       
        try {
        	if(log.isDebugEnabled()) {
        		log.debug("Checking stream_phase with SQL: " + sql
        				+ ", object id: " + objectId + ", daytime: " + daytime);
        	}
        	
        	conn = ConnectionFactory.getConnection();
	        pstmt = conn.prepareStatement(sql);
	        pstmt.setString(1, objectId);
	        pstmt.setString(2, daytime);
            rs = pstmt.executeQuery();
            
	        if(rs.next()) {
	        	phase = rs.getString(1);
	        }
          
            if (log.isDebugEnabled()) log.debug("phase: " + phase);
	          
         // A null or empty phase, including the case where no row is returned, becomes OIL, so
         // callers can compare the result without a null check.
         if(phase == null || phase.equals("")){
        	 phase = "OIL";
         }
          
        } catch (SQLException e) {
         log.error("sql failed: "+sql, e);
         throw e;
        } catch (NamingException e) {
         throw e;
        }finally {
         ConnectionFactory.cleanUp(conn, pstmt,rs);
        }
   
        return phase; 
    }

}
