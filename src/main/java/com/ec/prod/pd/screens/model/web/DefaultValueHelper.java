/*
 * Static helpers that compute default dates and related values for screens by querying an Oracle
 * database. Each query opens its own connection from ConnectionFactory, binds string arguments,
 * reads the first column of the first row and releases connection, statement and result set in
 * finally. The public methods log a failed statement with its SQL and rethrow it, and rethrow
 * naming errors unchanged. Dates travel as text in yyyy-MM-dd'T'HH:mm:ss form. getDefaultDate maps
 * a configured keyword to a date, using WellDefaultValueHelper for the production day start and
 * getCurrentSysdate for the database's current day.
 */
package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.prod.wr.screens.model.web.WellDefaultValueHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DefaultValueHelper
{
  
  private static Logger log = Logger.getLogger(DefaultValueHelper.class);
  
  public DefaultValueHelper() {
    super();
  }

  /**
   * Asks the ecdp_well.ActivePhases database function for the active phases of objectId at daytime
   * and returns its text, or null when no row comes back.
   */
  public static String getActivePhases(String objectId, String daytime) throws SQLException, NamingException{
  // daytime must match yyyy-mm-dd"T"hh24:mi:ss, with the literal T quoted for Oracle's to_date; a
  // string in another form fails inside to_date and surfaces as SQLException.
  String sql="select ecdp_well.ActivePhases(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) OON from dual";
  String activePhases=null;
  PreparedStatement pstmt = null;
  Connection conn=null;
  ResultSet rs = null;
  try {
     if (log.isDebugEnabled()){
        log.debug("Checking activePhases with SQL: " + sql );
     }
     
     conn = ConnectionFactory.getConnection();
     pstmt = conn.prepareStatement( sql );
     pstmt.setString( 1, objectId );
     pstmt.setString( 2, daytime );
      
     rs = pstmt.executeQuery();
     if (rs.next()){
        activePhases = rs.getString( 1 );
      }
    } catch( SQLException e ) {
      // log the SQL for debuggin
      log.error("sql failed: "+sql,e);
      throw e;
    }catch( NamingException e ) {
      throw e;
    }finally{
      // Runs on success and on every rethrow, so the connection is released on each path.
      ConnectionFactory.cleanUp( conn, pstmt, rs );
    }
    return activePhases;
  }

  /**
   * Looks up the default keyword configured for attribute startEndDate of className and turns it
   * into a date string; returnDaytime is both the fallback when nothing is configured and the base
   * date for TO_DATE_PROD_START.
   */
  public static String getDefaultDate(String objectId, String className, String startEndDate, String returnDaytime) throws SQLException, NamingException, ParseException{

    // Only rows whose default equals one of the seven keywords, in any case, qualify, so an
    // attribute with any other default behaves as if none were configured.
    String sql="select DEFAULT_CLIENT_VALUE from TV_CLASS_ATTRIBUTE where CLASS_NAME = ? and ATTRIBUTE_NAME = ? and (UPPER(DEFAULT_CLIENT_VALUE) = 'NOW' or UPPER(DEFAULT_CLIENT_VALUE) = 'YESTERDAY' or UPPER(DEFAULT_CLIENT_VALUE) = 'NULL' or UPPER(DEFAULT_CLIENT_VALUE) = 'PROD_DAY_START' or UPPER(DEFAULT_CLIENT_VALUE) = 'YESTERDAY_PROD_DAY_START' or UPPER(DEFAULT_CLIENT_VALUE)= 'TO_DATE_PROD_START' or UPPER(DEFAULT_CLIENT_VALUE)= 'TODAY_PROD_START')";
    String defaultValue="";
    String defaultDate="";
    PreparedStatement pstmt = null;
    Connection conn=null;
    ResultSet rs = null;
    // Formatters are built per call: the first parses and writes full timestamps, the second reads
    // day-only text.
    SimpleDateFormat dateTimeFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd");
    Calendar cale= Calendar.getInstance();
    Calendar calComp= Calendar.getInstance();
      
    try {
        if (log.isDebugEnabled()){
          log.debug("Inside getDefaultDate, className: " + className +" end_date: "+ startEndDate);
        }
        conn = ConnectionFactory.getConnection();
        pstmt = conn.prepareStatement( sql );
        pstmt.setString( 1, className );
        pstmt.setString( 2, startEndDate );
        rs = pstmt.executeQuery();
        if (rs.next()) {
           defaultValue = rs.getString( 1 );
           if (log.isDebugEnabled()){
             log.debug("Inside getDefaultDate, defaultValue: " + defaultValue );
           }
            // Upper-casing lets "now" or "Now" match the branches below.
            defaultValue = defaultValue.toUpperCase();
        }else{
          // Marker for "no keyword configured", handled by the last branch.
          defaultValue = "null_value";
          if (log.isDebugEnabled()){
           log.debug("Inside getDefaultDate, defaultValue not available, thus assigned as " + defaultValue );
          }
        }
        if("NOW".equals(defaultValue)) {
          if (log.isDebugEnabled()){
           log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          defaultDate = DateHelper.getNow();
        }else if ("YESTERDAY".equals(defaultValue)){
          if (log.isDebugEnabled()){
           log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          defaultDate = DateHelper.getYesterday();
        }else if ("NULL".equals(defaultValue)) {
          if (log.isDebugEnabled()){
           log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          // The NULL keyword yields a Java null, not the empty string the method started with.
          defaultDate = null;
        }else if ("PROD_DAY_START".equals(defaultValue)){
           if (log.isDebugEnabled()){
            log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          String prodDayStart= WellDefaultValueHelper.getProductionDayStart(objectId, className, returnDaytime);
          defaultDate = prodDayStart;

        }else if ("YESTERDAY_PROD_DAY_START".equals(defaultValue)){
          if (log.isDebugEnabled()){
            log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          String prodDayStart=WellDefaultValueHelper.getProductionDayStart(objectId, className, returnDaytime);
          // prodDayStart must be in yyyy-MM-dd'T'HH:mm:ss form, otherwise parse throws
          // ParseException to the caller.
          calComp.setTime(dateTimeFormat.parse(prodDayStart));
          // A production day start at 06:00 gives 06:00 on the previous calendar day.
          calComp.add(Calendar.DATE, -1);  //when YESTERDAY_PROD_DAY_START, always returns YESTERDAY
          defaultDate = dateTimeFormat.format(calComp.getTime());

        }else if ("TO_DATE_PROD_START".equals(defaultValue)){
          if (log.isDebugEnabled()){
            log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
          }
          String prodDayStart=WellDefaultValueHelper.getProductionDayStart(objectId, className, returnDaytime);
          String toDate=returnDaytime;
            calComp.setTime(dateTimeFormat.parse(toDate));
            cale.setTime(dateTimeFormat.parse(prodDayStart));
            // Only the hour and minute of the production day start are added to returnDaytime:
            // with returnDaytime at midnight and a start of 06:30:15 the result is 06:30:00 that
            // day, and any time already in returnDaytime is added to rather than replaced.
            calComp.add(Calendar.HOUR_OF_DAY,cale.get(Calendar.HOUR_OF_DAY));
            calComp.add(Calendar.MINUTE,cale.get(Calendar.MINUTE));
            
          defaultDate = dateTimeFormat.format(calComp.getTime());
        }
            else if("TODAY_PROD_START".equals(defaultValue)) {
              if (log.isDebugEnabled()){
                log.debug("Inside getDefaultDate, defaultValue is = " + defaultValue );
              }
              String prodDayStart=WellDefaultValueHelper.getProductionDayStart(objectId, className, returnDaytime);
              // The current day comes from the database, not the JVM clock, truncated to
              // yyyy-mm-dd so dateFormat parses it to midnight.
              String sysDate=getCurrentSysdate();
              calComp.setTime(dateFormat.parse(sysDate));
              cale.setTime(dateTimeFormat.parse(prodDayStart));
              // The same hour and minute addition applied to today's midnight, so a start of 06:00
              // gives 06:00:00 today.
              calComp.add(Calendar.HOUR_OF_DAY,cale.get(Calendar.HOUR_OF_DAY));
              calComp.add(Calendar.MINUTE,cale.get(Calendar.MINUTE));
              defaultDate = dateTimeFormat.format(calComp.getTime());

            }else if("null_value".equals(defaultValue)) {
              
              // An empty returnDaytime yields null; any other value, including null, is returned
              // unchanged.
              if("".equals(returnDaytime)) {
                defaultDate = null;

              } else {
                defaultDate= returnDaytime;
              }
         if (log.isDebugEnabled()){
              log.debug("Inside getDefaultDate, defaultDate is = " + defaultDate );
             }
            }
        }catch( SQLException e ) {
              // log the SQL for debuggin
              log.error("sql failed: "+sql,e);
              throw e;
            }catch( NamingException e ) {
              throw e;
            }finally{
              ConnectionFactory.cleanUp( conn, pstmt, rs );
            }
    return defaultDate;
  }


  /**
   * Returns the latest END_DATE among the corrective actions of event eventNum, formatted as
   * yyyy-MM-dd'T'HH:mm:ss, or parentStartDate when the event has none.
   */
  public static String getCorrActionDefaultDate(String parentStartDate, String eventNum) throws SQLException, NamingException{
    // MAX without GROUP BY yields exactly one row, holding null when no action matches, so the
    // null check below is what chooses the fallback.
    String sql="select MAX(END_DATE) from TV_DEFER_EVENT_CORR_ACTION where EVENT_NO = ?";
    Timestamp sqlDate = null;
    Long convDate = null;
    Date utilDate = null;
    String defaultDate="";
    PreparedStatement pstmt = null;
    Connection conn=null;
    ResultSet rs = null;

    try {
            if (log.isDebugEnabled()){
              log.debug("Passed value from screen parentStartDate : " +parentStartDate + ", eventNum : " +eventNum);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement( sql );
            pstmt.setString( 1, eventNum );
            rs = pstmt.executeQuery();
           if (rs.next()) {
              sqlDate = rs.getTimestamp( 1 );
              if (log.isDebugEnabled()){
                log.debug("Maximum END_DATE : " +sqlDate);
              }
           } else {
                if (log.isDebugEnabled()){
                    log.debug("No maximum END_DATE returned from the SQL query. This means no other corrective actions data for the particular event no = " +eventNum);
                }
           }
           if(sqlDate != null){
                convDate = sqlDate.getTime();
                utilDate = new Date(convDate);
                if (log.isDebugEnabled()){
                  log.debug("utilDate : "+utilDate);
                }
                SimpleDateFormat dateTimeFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The timestamp is formatted in the JVM's default time zone.
                defaultDate = dateTimeFormat.format(utilDate);
                if (log.isDebugEnabled()){
                  log.debug("EC date format : "+defaultDate);
                }
           }else {
               // parentStartDate is passed back exactly as received, without reformatting.
               defaultDate = parentStartDate;
           }
        }catch( SQLException e ) {
                // log the SQL for debuggin
                log.error("sql failed: "+sql,e);
                throw e;
            }catch( NamingException e ) {
                throw e;
            }finally{
                ConnectionFactory.cleanUp( conn, pstmt, rs );
            }
            return defaultDate;
  }

  /**
   * Returns the earlier of EndDate and one day after StartDate, as text in yyyy-MM-dd'T'HH:mm:ss
   * form.
   */
  public static String getCorrActionEndDate(String StartDate, String EndDate) throws SQLException, NamingException{
    // Adding 1 to an Oracle date adds one day; NVL puts that same value in place of a null EndDate
    // and least keeps the earlier. A start at 08:00 with an end three hours later returns the end,
    // while an end two days later returns the next day at 08:00.
    String sql="SELECT to_char(least((to_date(?, 'yyyy-MM-dd\"T\"HH24:mi:ss') + 1), NVL(to_date(?, 'yyyy-MM-dd\"T\"HH24:mi:ss'),(to_date(?, 'yyyy-MM-dd\"T\"HH24:mi:ss') + 1))), 'yyyy-MM-dd\"T\"HH24:mi:ss') FROM dual";
    String leastDate=null;
    PreparedStatement pstmt = null;
    Connection conn=null;
    ResultSet rs = null;

    try {
            if (log.isDebugEnabled()){
              log.debug("Passed value from screen StartDate : " +StartDate + ", EndDate : " +EndDate);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement( sql );
            pstmt.setString( 1, StartDate );
            pstmt.setString( 2, EndDate );
            // The third bind repeats StartDate for the NVL fallback inside the query.
            pstmt.setString( 3, StartDate );
            rs = pstmt.executeQuery();
           if (rs.next()) {
              leastDate = rs.getString( 1 );
              if (log.isDebugEnabled()){
                log.debug("Least END_DATE : " +leastDate);
              }
           }

        }catch( SQLException e ) {
                // log the SQL for debuggin
                log.error("sql failed: "+sql,e);
                throw e;
            }catch( NamingException e ) {
                throw e;
            }finally{
                ConnectionFactory.cleanUp( conn, pstmt, rs );
            }
        return leastDate;
    }


    /**
     * Returns the database's current day, truncated to midnight, as yyyy-mm-dd; SQL errors are
     * rethrown here without being logged.
     */
    private static String getCurrentSysdate() throws SQLException, NamingException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        String ret = null;
              try {
          conn = ConnectionFactory.getConnection();
                String sql =
              "select to_char(TRUNC(ecdp_date_time.getCurrentSysdate,'DD'),'yyyy-mm-dd') from dual";
          pStmt = conn.prepareStatement( sql );
          rs = pStmt.executeQuery();
          // A select from dual gives one row, so the result of next is not checked.
          rs.next();
          ret = rs.getString( 1 );
        } catch( SQLException e ) {
          throw e;
        } catch( NamingException e ) {
          throw e;
        } finally {
          ConnectionFactory.cleanUp( conn, pStmt, rs );
        }
        return ret;
      }
    
  /**
   * Computes a boundary timestamp for the production day that contains prodDaytime: it reads the
   * production day offset first and then picks one of two date formulas based on it.
   */
  public static String getProductionDayOffset(String objectId, String className, String prodDaytime) throws SQLException, NamingException{
      String prodDayStart=null;
      String sql="";
      String sql2="";

    sql="SELECT EcDp_ProductionDay.getProductionDayOffset(?,?,TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";

    PreparedStatement pstmt = null;
    Connection conn=null;
    ResultSet rs = null;

    try {
            if (log.isDebugEnabled()){
              log.debug("Executing SQL: " + sql + ", objectId: " + objectId + ", className: " + className + ", prodDaytime: " + prodDaytime );
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement( sql );
            // The database functions take the class name first and the object id second, the
            // reverse of this method's parameter order.
            pstmt.setString( 1, className );
            pstmt.setString( 2, objectId );
            pstmt.setString( 3, prodDaytime );
            rs = pstmt.executeQuery();
           if (rs.next()) {
              prodDayStart = rs.getString( 1 );
           }

        }catch( SQLException e ) {
                // log the SQL for debuggin
                log.error("sql failed: "+sql,e);
                throw e;
            }catch( NamingException e ) {
                throw e;
            }finally{
                ConnectionFactory.cleanUp( conn, pstmt, rs );
            } 
            
    // The offset is compared as text, so only an exact "0" takes the first formula; if the first
    // query returned no row, prodDayStart is still null and this call throws NullPointerException.
    if (prodDayStart.equals("0")){

      // Oracle date arithmetic counts in days, so offset/24 adds the offset as hours and
      // 1/(24*60*60) subtracts one second; with offset 0 a production day at midnight gives
      // 23:59:59 of the day before.
      sql2="SELECT to_char(EcDp_ProductionDay.getProductionDay(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) + EcDp_ProductionDay.getProductionDayOffset(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) / 24 - (1 / (24 * 60 * 60)),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";

        try {
        if (log.isDebugEnabled()){
          log.debug("Executing SQL: " + sql2 + ", objectId: " + objectId + ", className: " + className + ", prodDaytime: " + prodDaytime );
          log.debug("Offset defaulted to 00:00");
        }
        // The variables are reused after the finally above has released the first connection,
        // statement and result set.
        conn = ConnectionFactory.getConnection();
        pstmt = conn.prepareStatement( sql2 );
        pstmt.setString( 1, className );
        pstmt.setString( 2, objectId );
        pstmt.setString( 3, prodDaytime );
        pstmt.setString( 4, className );
        pstmt.setString( 5, objectId );
        pstmt.setString( 6, prodDaytime );

        rs = pstmt.executeQuery();
       if (rs.next()) {
          prodDayStart = rs.getString( 1 );
       }

        }catch( SQLException e ) {
                // log the SQL for debuggin
                log.error("sql failed: "+sql2,e);
                throw e;
         }catch( NamingException e ) {
                throw e;
        }finally{
                ConnectionFactory.cleanUp( conn, pstmt, rs );
        }
    } else  {
      // One extra day is added before the offset: with offset 6 the result is 05:59:59 on the day
      // after the production day, one second before six hours past the next midnight.
      sql2="SELECT to_char(EcDp_ProductionDay.getProductionDay(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) + 1 + EcDp_ProductionDay.getProductionDayOffset(?,?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) / 24 - (1 / (24 * 60 * 60)),'yyyy-mm-dd\"T\"hh24:mi:ss') from dual";
      try {
      if (log.isDebugEnabled()){
        log.debug("Executing SQL: " + sql2 + ", objectId: " + objectId + ", className: " + className + ", prodDaytime: " + prodDaytime );
        log.debug("Offset has some values");
      }
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement( sql2 );
      pstmt.setString( 1, className );
      pstmt.setString( 2, objectId );
      pstmt.setString( 3, prodDaytime );
      pstmt.setString( 4, className );
      pstmt.setString( 5, objectId );
      pstmt.setString( 6, prodDaytime );

      rs = pstmt.executeQuery();
     if (rs.next()) {
        prodDayStart = rs.getString( 1 );
     }

      }catch( SQLException e ) {
              // log the SQL for debuggin
              log.error("sql failed: "+sql2,e);
              throw e;
       }catch( NamingException e ) {
              throw e;
      }finally{
              ConnectionFactory.cleanUp( conn, pstmt, rs );
      }
    }
        // Holds the second query's timestamp, or still the offset text if that query returned no
        // row.
        return prodDayStart;

    }

  
}
