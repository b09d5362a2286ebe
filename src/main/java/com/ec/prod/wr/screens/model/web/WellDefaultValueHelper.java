/*
 * Looks up default values for well screens by running one Oracle query per call on a connection
 * from ConnectionFactory and returning a single string. Each method passes date-times to the
 * database as text in the yyyy-mm-dd"T"hh24:mi:ss form, and the database parses them with to_date.
 * Several methods fetch a code together with its display text and return one of the two, chosen by
 * a selector argument. Every method releases its connection, statement and result set in a finally
 * block through ConnectionFactory.cleanUp. Methods that declare SQLException log the failure at
 * error and rethrow it; the others log it at debug and return their default value.
 */
package com.ec.prod.wr.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class WellDefaultValueHelper {

  /**
   * Used for error and debug logging in the methods that rethrow SQL failures.
   */
  private static Logger log = Logger.getLogger(WellDefaultValueHelper.class);
  /**
   * Used only to log swallowed SQL failures at debug level, so those failures appear only when
   * debug logging is enabled for this class.
   */
  private static final Category cat = Category.getInstance(WellDefaultValueHelper.class.getName()); 

  // return the last closing daytime
  public static String getLastClosingDaytime(String objectId, String className, String lastDaytime)
      throws SQLException, NamingException
  {

    // Stays null when the query returns no row, so callers get null rather than an empty string.
    String lastClosingDate = null;

    // The bound date and the result use the same text format, so a value returned here can be
    // passed back as a daytime to the other methods.
    String sql = "SELECT to_char(EcDp_Well_Event.getLastClosingDaytime(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      if (log.isDebugEnabled())
        log.debug("Checking last closing daytime with SQL: "+sql+", object id: "+objectId+", classname: "+className+", lastDaytime: "+lastDaytime); 
      
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      // The first two placeholders take the object id and then the class name, in that order.
      pstmt.setString(1, objectId);
      pstmt.setString(2, className);
      pstmt.setString(3, lastDaytime);

      rs = pstmt.executeQuery();

      // A select from dual returns at most one row, so a single next() is enough.
      if (rs.next()) {
        lastClosingDate = rs.getString(1);
      }
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    return lastClosingDate;
  }

  public static String getProductionDayStart(String objectId, String className, String lastDaytime)
      throws SQLException, NamingException
  {

    String prodDayStart = null;

    String sql = "SELECT to_char(EcDp_ProductionDay.getProductionDayStart(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      if (log.isDebugEnabled())
        log.debug("Checking last closing daytime with SQL: "+sql+", objectId: "+objectId+", className: "+className+", lastDaytime: "+lastDaytime); 
      
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      // The class name is bound to the first placeholder and the object id to the second; keep
      // this binding order in step with the query text if either one changes.
      pstmt.setString(1, className);
      pstmt.setString(2, objectId);
      pstmt.setString(3, lastDaytime);

      rs = pstmt.executeQuery();

      if (rs.next()) {
        prodDayStart = rs.getString(1);
      }
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    return prodDayStart;
  }

  // return the correct wellType
  public static String returnCorrectWellType(String objectId, String return_value, String daytime) 
      throws SQLException, NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    // Empty-string defaults mean a well with no matching version row gives "", while an
    // unrecognised selector still gives null.
    String wellType = "";
    String wellTypeTextPopup = "";
    String sql ="";

    try {
      conn = ConnectionFactory.getConnection();
      // The subquery picks the latest WELL_VERSION row dated at or before daytime, so the well
      // type in force at that moment is returned; with one version before daytime and one after,
      // the earlier version is used.
      sql = "SELECT WV.WELL_TYPE WELL_TYPE, " +
          "EC_PROSTY_CODES.CODE_TEXT(WV.WELL_TYPE,'WELL_TYPE') wELL_TYPE_POPUP " +
          " FROM WELL_VERSION WV " + 
          " WHERE  OBJECT_ID = ? AND DAYTIME = (SELECT MAX(DAYTIME) FROM WELL_VERSION WHERE  " + 
          " OBJECT_ID = ? AND DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss')) ";

      stmt = conn.prepareStatement(sql);


      // The object id is bound twice: once for the outer row and once for the MAX subquery.
      stmt.setString(1, objectId);
      stmt.setString(2, objectId);
      stmt.setString(3, daytime);
      rset = stmt.executeQuery();

      if (rset.next()) {
        wellType = rset.getString("WELL_TYPE");
        wellTypeTextPopup = rset.getString("WELL_TYPE_POPUP");
      }
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    // The selector must not be null, and it is compared case-sensitively with the two column
    // names.
    if (return_value.equals("WELL_TYPE")) {
      return wellType;
    } else if (return_value.equals("WELL_TYPE_POPUP")) {
      return wellTypeTextPopup;
    }

    return null;
  }

  // return the correct injType
  public static String returnInjType(String objectId, String return_value, String daytime) 
      throws SQLException, NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String injType = "";
    String injTypePopup = "";
    String sql = "";


    try {
      conn = ConnectionFactory.getConnection();
      // The inner query groups that day's rows by NAME and counts them, and decode keeps the type
      // only when a name has exactly one row. For example, two rows under one name give a count of
      // 2, so both columns come back null.
      sql="SELECT decode(VIIT.res,1,INJ_TYPE,NULL) INJ_TYPE, decode(VIIT.res,1,ec_prosty_codes.CODE_TEXT(INJ_TYPE,'INJ_TYPE'),NULL) as INJ_TYPE_POPUP " +
          "FROM " + 
          "(SELECT NAME, max(INJ_TYPE) AS INJ_TYPE, COUNT(*) AS RES  " +
          "FROM V_IWEL_INJ_TYPES  " + 
          " WHERE OBJECT_ID = ? AND " + 
          " DAYTIME = trunc(to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss'))  " + 
          "GROUP BY NAME) VIIT ";
      stmt = conn.prepareStatement(sql);


      stmt.setString(1, objectId);
      // DAYTIME is compared with the given time truncated to midnight, so any time of day matches
      // only rows stored at the start of that day.
      stmt.setString(2, daytime);
      rset = stmt.executeQuery();
      // Only the first row is read, so when the object has several names only one name's result is
      // used.
      if (rset.next()) {
        injType = rset.getString("INJ_TYPE");
        injTypePopup = rset.getString("INJ_TYPE_POPUP");
      }
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    if (return_value.equals("INJ_TYPE")) {
      return injType;
    } else if (return_value.equals("INJ_TYPE_POPUP")) {
      return injTypePopup;
    }

    return null;
  }

  // return the injection rate calculation method
  public static String getInjRateCalcMethod(String objectId, String daytime, String eventType, String returnValue) 
      throws NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String injRateCalcMethod = "";
    String injRateCalcMethodText = "";
    String sql = "";

    try {
      conn = ConnectionFactory.getConnection();

      // The event type chooses which fallback function and which code list are used; the three
      // branches differ only in those names.
      if (eventType.equals("IWEL_EVENT_GAS")){

        // nvl prefers the rate calc method of the latest event at or before daytime and falls back
        // to the well version's default method. The same expression is repeated inside CODE_TEXT
        // to get its display text.
        sql = "SELECT nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_GAS',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.gi_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')) CALC_METHOD, " +
            "ec_prosty_codes.CODE_TEXT(nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_GAS',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.gi_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')),'GAS_RATE_CALC_METHOD') CALC_METHOD_TXT " +
            "FROM DUAL";   

      } else if (eventType.equals("IWEL_EVENT_STEAM")){

        sql = "SELECT nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_STEAM',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.si_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')) CALC_METHOD, " +
            "ec_prosty_codes.CODE_TEXT(nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_STEAM',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.si_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')),'STEAM_RATE_CALC_METHOD') CALC_METHOD_TXT " +
            "FROM DUAL";

      } else if (eventType.equals("IWEL_EVENT_WATER")){

        sql = "SELECT nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_WATER',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.wi_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')) CALC_METHOD, " +
            "ec_prosty_codes.CODE_TEXT(nvl(ec_well_event.rate_calc_method(?,'IWEL_EVENT_WATER',to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<='), " +
            "ec_well_version.wi_event_inj_data_method(?, to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'),'<=')),'WATER_RATE_CALC_METHOD') CALC_METHOD_TXT " +
            "FROM DUAL";
      }

      stmt = conn.prepareStatement(sql);

      // The eight placeholders alternate object id and daytime, one pair for each of the four
      // function calls, in the order they appear in the query.
      stmt.setString(1, objectId);
      stmt.setString(2, daytime);
      stmt.setString(3, objectId);
      stmt.setString(4, daytime);
      stmt.setString(5, objectId);
      stmt.setString(6, daytime);
      stmt.setString(7, objectId);
      stmt.setString(8, daytime);
      rset = stmt.executeQuery();

      // The dual query returns one row, so the loop only reads that row.
      while (rset.next()) {
        injRateCalcMethod = rset.getString("CALC_METHOD");
        injRateCalcMethodText = rset.getString("CALC_METHOD_TXT");
      }
    } catch (SQLException e) {
      // The failure is swallowed, which leaves both values as empty strings.
      cat.debug("sql failed: " + sql, e);
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    if (returnValue.equals("RATE_CALC_METHOD")) {
      return injRateCalcMethod;
    } else if(returnValue.equals("RATE_CALC_METHOD_POPUP")){
      return injRateCalcMethodText;
    }


    return null;
  }

  // return the last unload stream id or its name
  public static String getLastUnloadStreamId(String objectId, String daytime, String returnValue) 
      throws NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String unloadStreamId = "";
    String unloadStreamText = "";
    String sql="";

    try {
      conn = ConnectionFactory.getConnection();
      // The subquery takes the newest inventory event at or before daytime that has an unload
      // stream set.
      sql = "SELECT PEI.UNLOAD_STREAM_ID " +
          " FROM PWEL_EVENT_INVENTORY PEI WHERE  " +
          "OBJECT_ID = ? AND  DAYTIME = (SELECT MAX(PEI2.DAYTIME) FROM PWEL_EVENT_INVENTORY PEI2 WHERE  " +
          " PEI2.OBJECT_ID = ? AND " +
          " PEI2.UNLOAD_STREAM_ID  IS NOT NULL AND " +
          " PEI2.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss')) ";

      stmt = conn.prepareStatement(sql);


      stmt.setString(1, objectId);
      stmt.setString(2, objectId);
      stmt.setString(3, daytime);
      rset = stmt.executeQuery();

      while (rset.next()) {
        unloadStreamId = rset.getString(1);
        // The stream name is looked up at the caller's daytime, not at the event's daytime, on a
        // second connection opened while this one is still held.
        unloadStreamText = getStreamName(unloadStreamId,daytime);
      }
    } catch (SQLException e) {
      cat.debug("sql failed: " + sql, e);
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    if (returnValue.equals("UNLOAD_STREAM_ID")) {
      return unloadStreamId;
    } else if(returnValue.equals("UNLOAD_STREAM_ID_POPUP")){
      return unloadStreamText;
    }

    return null;
  }

  // return the stream name
  public static String getStreamName(String objectId, String daytime) 
      throws NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String streamName = "";
    String sql = "";

    try {
      conn = ConnectionFactory.getConnection();
      // getObjName returns the object's name as valid at daytime; if the query fails, an empty
      // string is returned.
      sql = "" +
          "SELECT ecdp_objects.getObjName(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) " +
          " FROM DUAL";

      stmt = conn.prepareStatement(sql);

      stmt.setString(1, objectId);
      stmt.setString(2, daytime);

      rset = stmt.executeQuery();

      while (rset.next()) {
        streamName = rset.getString(1);
      }
    } catch (SQLException e) {
      cat.debug("sql failed: " + sql, e);	
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    return streamName;
  }

  // return the correct flow direction
  public static String getLastFlowDirection(String objectId, String daytime, String returnValue) 
      throws NamingException
  {
    String flowDirection = "";
    String flowDirectionText = "";

    String sql = "";
    log.debug("inside flowdirection before");
    // The flow direction function is called twice, once for the code and once inside CODE_TEXT for
    // its display text, which is why four values are bound.
    sql = "SELECT EcDp_Well.getPwelFlowDirection(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) FLOW_DIRECTION, " +
        "ec_prosty_codes.CODE_TEXT(EcDp_Well.getPwelFlowDirection(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'WELL_FLOW_DIRECTION') FLOW_DIRECTION_TXT " +
        "FROM DUAL";   

    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rset = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("inside flowdirection");

        log.debug("Checking flowDirection with SQL: "+sql+", objectId: "+objectId+" , dayTime: "+daytime);}
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, objectId);
      pstmt.setString(2, daytime);
      pstmt.setString(3, objectId);
      pstmt.setString(4, daytime);
      rset = pstmt.executeQuery();

      if (rset.next()) {
        flowDirection = rset.getString("FLOW_DIRECTION");
        flowDirectionText = rset.getString("FLOW_DIRECTION_TXT");
      }
    } catch (SQLException e) {
      cat.debug("sql failed: " + sql, e);	
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, pstmt, rset);
    }

    if (returnValue.equals("FLOW_DIRECTION")) {
      return flowDirection;
    } else if(returnValue.equals("FLOW_DIRECTION_POPUP")){
      return flowDirectionText;
    }


    return null;
  }

  // return the class label
  public static String getClassLabel(String className) 
      throws NamingException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String classLabel = "";
    String sql="";

    try {
      conn = ConnectionFactory.getConnection();
      // Matching is case-insensitive on both sides; if several classes match, the loop keeps the
      // label from the last row.
      sql = "SELECT label from CLASS where UPPER(class_name) = upper(?)";

      stmt = conn.prepareStatement(sql);

      stmt.setString(1, className);

      rset = stmt.executeQuery();

      while (rset.next()) {
        classLabel = rset.getString(1);
      }
    } catch (SQLException e) {
      cat.debug("sql failed: " + sql, e);	
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }

    return classLabel;
  }

  public static String getDefaultOverride(String objectId, String dayTime) throws SQLException, NamingException {
    String defaultOverride = null;

    // The '<=' argument asks for the reference value in effect at or before dayTime.
    String sql = "SELECT ec_well_reference_value.default_override(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), '<=') from dual";
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      if (log.isDebugEnabled())
        log.debug("Checking defaultOverride with SQL: "+sql+", objectId: "+objectId+" , dayTime: "+dayTime);
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, objectId);
      pstmt.setString(2, dayTime);

      rs = pstmt.executeQuery();

      if (rs.next()) {
        // Null is returned when no row comes back.
        defaultOverride = rs.getString(1);
      }
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    return defaultOverride;
  }

}
