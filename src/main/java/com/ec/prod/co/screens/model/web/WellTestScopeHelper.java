/*
 * Reads the ALLOW_WT_MULTISELECT system attribute and maps it to a well test scope string, "all"
 * or "selectedRows". Database resources are released in the finally block, and SQL failures are
 * logged and rethrown.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class WellTestScopeHelper {
    
    private static Logger log = Logger.getLogger(WellTestScopeHelper.class);
    
    public static String getWellTestScope() throws SQLException, NamingException {
        String output = "";
        String attrText = "";

        // Rows are sorted newest first and only the first is read, so the latest setting whose
        // daytime is not after the current system date wins; a null text is read as N.
        String sql = "SELECT nvl(attribute_text, 'N') FROM ctrl_system_attribute WHERE attribute_type='ALLOW_WT_MULTISELECT' AND daytime<=ecdp_date_time.getCurrentSysdate ORDER BY daytime DESC";
        
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;    
        try {
            localDebug("Executing SQL: " +  sql);    
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()){
                attrText = rs.getString(1);
            }
            // With no matching row attrText stays empty and gives selectedRows; the comparison is
            // case-sensitive, so a lowercase y also gives selectedRows.
            if (attrText.equals("Y"))
                output = "all";
            else 
                output = "selectedRows";
        }catch(java.sql.SQLException e) {
            log.error( "sql failed: " + sql, e );
            throw e;
        }catch(NamingException e) {
            throw e;
        }finally{        
            ConnectionFactory.cleanUp(conn, pstmt,rs);
        }       
        
        localDebug("Scope=[" + output + "]");
        return output;
    }
    
    private static void localDebug(String msg) {
        if(log.isDebugEnabled()){
            log.debug(msg);
        }
    }
}
