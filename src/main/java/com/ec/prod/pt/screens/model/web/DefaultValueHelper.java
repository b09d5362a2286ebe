/*
 * Static lookups against the code and class tables, each opening and releasing its own connection
 * from ConnectionFactory.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DefaultValueHelper {
  private static Logger log = Logger.getLogger(DefaultValueHelper.class);
  
  
  /**
   * Reads the default code of a code type, matched case-insensitively through upper(?).
   * return_value "CODE" returns the code, or "" if there is none. "CODE_TEXT" returns the text
   * prefixed with an asterisk, so "Oil" becomes "*Oil". Any other value, or an empty text, returns
   * null. A failed query is logged at debug and treated as no row.
   */
  public static String getDefaultECCode(String codeType, String return_value) throws NamingException{
    Connection conn=null;
    PreparedStatement stmt=null;
    ResultSet rset=null;
    String code = "";
    String text = "";
    String sql="";
    try{
      conn=ConnectionFactory.getConnection();
      sql = "SELECT code, code_text from prosty_codes where code_type = upper(?) and is_default = 'Y'" ;
      stmt=conn.prepareStatement(sql);
      stmt.setString(1,codeType);
      rset= stmt.executeQuery();
      if (rset.next()){
        code = rset.getString(1);
        text = rset.getString(2);
        if(log.isDebugEnabled()) {
          log.debug("Default Code : " + code);
          log.debug("Default Code Text : " + text);
        }
      }
    }catch(SQLException e){
      log.debug("sql failed: " + sql, e);
    }finally{
      ConnectionFactory.cleanUp(conn,stmt,rset);
    }
    if(return_value.equals("CODE")){
      return code;
    }else if(return_value.equals("CODE_TEXT")&&!"".equals(text)){
      return "*"+ text;
    }else{
      return null;
    }
  }
  
  /**
   * Matches the class name case-insensitively; if several rows match, the last label read wins,
   * and no row or a failed query returns "".
   */
  public static String getClassLabel(String className) throws NamingException{
    Connection conn=null;
    PreparedStatement stmt=null;
    ResultSet rset=null;
    String return_label = "";
    String sql="";
    try{
      conn=ConnectionFactory.getConnection();
      sql = "SELECT label from CLASS where UPPER(class_name) = upper(?)" ;
      stmt=conn.prepareStatement(sql);
      stmt.setString(1,className);
      rset= stmt.executeQuery();
      while (rset.next()){
        return_label = rset.getString(1);
      }
    }catch(SQLException e){
      log.error("sql failed: " + sql, e);
    }finally{
      ConnectionFactory.cleanUp(conn,stmt,rset);
    }
    return return_label; 
  }
}
