/*
 * Static database reads for the performance curve screens, each on its own connection.
 * getSelectedAxis maps a dated system attribute to an axis name. getXYValue reads one named column
 * of a curve result after isCurveColumn checks that column against the view's metadata.
 * getCurrentCopyDate builds a date-time string from the database's current date.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PerformanceCurveHelper {
  private static Logger log = Logger.getLogger(PerformanceCurveHelper.class.getName());

  
  public static String getSelectedAxis(String daytime, String attributeType) throws NamingException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String s_attributeText = null;
    String selectedAxis = null;
    try {
      
      log.debug("Inside Performance Helper ");
      conn = ConnectionFactory.getConnection();
      String findAttVal;
      // The quote characters build the mask 'YYYY-MM-DD"T"hh24:mi:ss', so daytime is a date, a
      // literal T and a 24-hour time; descending FROM_DATE puts the attribute in force at that
      // time first.
      findAttVal = "SELECT  *"
          + "   FROM TV_SYSTEM_ATTRIBUTE "
          + " WHERE  FROM_DATE <= to_date(?, 'YYYY-MM-DD"
          + '"' + "T" + '"' + "hh24:mi:ss')"
          + " AND  ATTRIBUTE_TYPE = ?"
          + " ORDER BY FROM_DATE DESC";
      stmt = conn.prepareStatement(findAttVal);
      stmt.setString(1, daytime);
      stmt.setString(2, attributeType);
      rset = stmt.executeQuery();
      if (rset.next()) {
        s_attributeText = rset.getString("ATTRIBUTE_TEXT");
        log.debug("Got attribute text from database:[" + s_attributeText + "]");

        // Text "Y" selects the x axis and anything else selects y; with no row or a failed query
        // the method returns null.
        if (s_attributeText.equals("Y")) {
          selectedAxis = "x";
          log.debug("selectedAxis:" + selectedAxis);
        } else {
          selectedAxis = "y";
          log.debug("selectedAxis:" + selectedAxis);
        }
      }
    } 
    catch (SQLException e) {
      log.debug("Errors occur when reading the value of ATTRIBUTE_TEXT in getSelectedAxis(): "+ e.getMessage());
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rset);
    }
    return selectedAxis;
  } 
  public static String getXYValue(String result_number,String xy_path,String objectId) throws SQLException, NamingException{
    Connection conn=ConnectionFactory.getConnection();
    String sql=null;
    PreparedStatement pst=null;
    ResultSet rs=null;
    String retVal="";
    
    try {
    // A column name cannot be a bind parameter, so it is concatenated into the SQL only after it
    // matches a real column of the view.
    if (!isCurveColumn(conn, xy_path)) {
      throw new SQLException("Unknown column for TV_CURVE_PTST_RESULT: " + xy_path);
    }
    sql="SELECT " + xy_path.trim() + " from TV_CURVE_PTST_RESULT WHERE RESULT_NO=? and OBJECT_ID=?";
    pst=conn.prepareStatement(sql);
    pst.setString(1,result_number);
    pst.setString(2,objectId);
    rs=pst.executeQuery();
    // Only the first row is read; with none, "" is returned.
    if (rs.next())
      retVal=rs.getString(1);
    } finally {
    ConnectionFactory.cleanUp(conn,pst,rs);
    }
    log.debug("Query "  + sql + " ? --> [" + result_number + "] and [" + objectId + "] has returned: " + retVal);
    return retVal;
  }
  
  private static boolean isCurveColumn(Connection conn, String column) throws SQLException {
    if (column == null) {
      return false;
    }
    // Columns are listed for the view name as given. The comparison trims the argument and ignores
    // case, and the result set is closed in finally even on the early return.
    ResultSet cols = conn.getMetaData().getColumns(null, null, "TV_CURVE_PTST_RESULT", null);
    try {
      while (cols.next()) {
        if (column.trim().equalsIgnoreCase(cols.getString("COLUMN_NAME"))) {
          return true;
        }
      }
    } finally {
      cols.close();
    }
    return false;
  }

  public static String getCurrentCopyDate () throws SQLException, NamingException{
    Connection conn=ConnectionFactory.getConnection();
    String sql=null;
    PreparedStatement pst=null;
    ResultSet rs=null;
    String retVal="";
    String c_date = "";
    String c_time = "00:00:00";
    
    sql="select to_char(ecdp_date_time.getCurrentSysdate,'YYYY-MM-DD') from dual";
    try {
    pst=conn.prepareStatement(sql);
    rs=pst.executeQuery();
    // Selecting from dual yields one row, so next is not checked; the time part is fixed at
    // midnight, giving the date followed by T00:00:00.
    rs.next();
      c_date=rs.getString(1);
      
    retVal = c_date + "T" + c_time;
    } finally {
    ConnectionFactory.cleanUp(conn,pst,rs);
    }
    log.debug("Query "  + sql + " has returned: " + retVal);
    return retVal;
  }
  
}
