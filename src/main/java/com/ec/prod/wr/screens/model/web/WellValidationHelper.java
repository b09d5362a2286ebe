/*
 * Builds a SQL filter fragment that flags out-of-range values of one object's attributes, taking
 * the limits from validation settings. The database query renders each selected limit row as text,
 * and the Java loop concatenates those pieces into one string.
 */
package com.ec.prod.wr.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class WellValidationHelper {

  private static Logger log = Logger.getLogger(WellValidationHelper.class);

  /**
   * WARN_PCT is treated as a fraction of the last stored value; for example, 0.1 with a last value
   * of 100 flags values below 90 or above 110.
   */
  public String getClassAttributes(String objectId) throws SQLException, NamingException {
    String retAttrStmt = "";

    // Each row renders as OR (attribute_name='X' AND (1=2 OR s.X < limit ...)). The 1=2 seed lets
    // every limit start with OR, and an attribute with no limits gives a clause that is never
    // true. The caller's query must alias its table as s.
    String sql = new StringBuffer("SELECT 'OR (attribute_name=''' || attribute_name || ''' AND (1=2 ' ||")
    .append("NVL2(ERR_MIN, ' OR s.' || attribute_name || ' < ' || ERR_MIN ,'') || ")
    .append("NVL2(ERR_MAX, ' OR s.' || attribute_name || ' > ' || ERR_MAX ,'') ||")
    .append("NVL2(WARN_MIN, ' OR s.' || attribute_name || ' < ' || WARN_MIN ,'') ||")
    .append("NVL2(WARN_MAX, ' OR s.' || attribute_name || ' > ' || WARN_MAX ,'') ||")
    .append("NVL2(WARN_PCT, ' OR s.' || attribute_name || ' < EcBp_Well_SubDaily.getLastStoredValue(s.object_id, s.daytime, ''' || attribute_name || ''') * (1-' || WARN_PCT || ')','') ||")
    .append("NVL2(WARN_PCT, ' OR s.' || attribute_name || ' > EcBp_Well_SubDaily.getLastStoredValue(s.object_id, s.daytime, ''' || attribute_name || ''') * (1+' || WARN_PCT || ')','') ||")
    .append("' ) )' ATTRIBUTE_FILTER ")
    .append("FROM ")
    .append("( ")
    .append("SELECT attribute_name,warn_min,warn_max,warn_pct,err_min,err_max FROM ( ")
    .append("SELECT dense_rank() over (PARTITION BY attribute_name, val_cat ORDER BY precedence) rank, ")
    .append("precedence, val_type, object_id, attribute_name, warn_min, warn_max, warn_pct, err_min, err_max ")
    .append("FROM v_val WHERE object_id = ? OR object_id IS NULL ) ")
    .append("WHERE rank =1 ")
    .append(") ").toString();

    log.debug("Getting filter attributes with Object Id:"+objectId);
    log.debug("Getting filter attributes query for class:" + sql);
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      // dense_rank keeps, for each attribute and category, the rows with the lowest precedence,
      // and rows tied on precedence are all kept. Rows with a null object id act as defaults for
      // every object.
      pstmt.setString(1, objectId);
      pstmt.execute();
      rs = pstmt.executeQuery();

      while (rs.next()) {
        String attrFilter = rs.getString("ATTRIBUTE_FILTER");
        if(attrFilter != null && attrFilter.length() > 0) {
          // Fragments are joined without a separator; each one already begins with OR, so the
          // result must follow an existing predicate.
          retAttrStmt += attrFilter;
              }
      }
      log.debug("Result list of attributes to be filtered: "+retAttrStmt);
    } catch (SQLException e) {
      log.error("sql failed: " + sql, e);
      throw e;
    } catch (NamingException e) {
      log.error("naming failed:", e);
      throw e;
    } finally {
      // clean up jdbc resources
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    // An empty string is returned when no limits apply.
    return retAttrStmt;
  }
}
