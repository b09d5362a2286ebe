/*
 * Rejects a navigation date range that reaches past the current system date, unless the
 * INITIATE_DAY system property allows future days. init stores the user event. execute reads the
 * FROMDATE and TODATE parameters and compares them day by day with the system date. It sets status
 * 2 with a message when either date is later and the flag is N. Any failure while parsing or
 * querying also yields status 2 with the error text.
 */
package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * Checks date parameters to see if dates are prohibited.
 *
 */
public class ValidateFutureDatesAction implements BusinessAction {
	private Category cat = Category.getInstance(ValidateFutureDatesAction.class.getName());

    /**
     * Kept by init for execute to read parameters from; execute needs init to have run first.
     */
    private UserEvent userEvent = null;

    /**
     * Rejects from/to dates after the current system date unless initiating future days is allowed.
     *
     */
    @Override
    public Object execute(Connection conn)
            throws BusinessActionExecuteException {


        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);

        String fromDate = "";
        String toDate = "";
        String currSysDate = "";
        
        // Either parameter may be null or malformed. parse then throws, and the catch below turns
        // that into status 2.
        fromDate = userEvent.getParameter("RetrieveArgs.nav.FROMDATE");
        toDate = userEvent.getParameter("RetrieveArgs.nav.TODATE");
        
        currSysDate = DateHelper.getCurrentSysdate();        
        cat.debug("fromDate = " + fromDate + " toDate = " + toDate + " Current SysDate = " + currSysDate);

        String viewFormatMask = "yyyy-MM-dd";
        // SimpleDateFormat.parse reads only the leading year-month-day part of each string, so any
        // time part is ignored and the comparison is by day.
        SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
        try {
            Date thefromDate = dateFormatMask.parse(fromDate);
            Date thetoDate = dateFormatMask.parse(toDate);
            Date thecurrSysDate = dateFormatMask.parse(currSysDate);
            
            String initiateDayFlag = getInitiateDayFlag(currSysDate);
            // after is strict, so a date equal to today passes. For example, with the flag N and
            // today's date, a TODATE one day later fails while the same day passes. Any flag other
            // than N skips the check.
            if ( initiateDayFlag.equalsIgnoreCase("N") && (thefromDate.after(thecurrSysDate)||thetoDate.after(thecurrSysDate)) ) {
                response.setText("Initiate days in future is prohibited.");            
                response.setStatusCode(2);
            }
            
        } catch (Exception e) {
            // Any exception, including SQL or naming errors from the flag lookup, becomes status 2
            // with its message.
            cat.error("ERROR: " +e.getMessage(), e);
            response.setText("ERROR: " + e.getMessage());
            response.setStatusCode(2);
        }
        
        return response;
    }

    
    private String getInitiateDayFlag(String daytime) throws SQLException, NamingException{
        String status = "";
        // nvl makes a missing property read as N, so future days are refused by default. The
        // argument must match the to_date mask with a literal T.
        String sql = "select nvl(ecdp_ctrl_property.getSystemProperty('INITIATE_DAY',to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')),'N') from dual";
                    
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;            
            try {
                // Uses its own connection from ConnectionFactory rather than the one passed to
                // execute; cleanUp in finally releases it.
                conn = ConnectionFactory.getConnection();
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1,daytime);
                rs = pstmt.executeQuery();
                while (rs.next() ) {
                    if ( rs.getString(1) != null ) {
                        status = rs.getString(1);
                    }
                }                
            } catch (SQLException e) {
                cat.error("sql failed: " + sql,e);
                throw e;
            } catch (NamingException e) {
                throw e;            
            } finally {
                ConnectionFactory.cleanUp(conn,pstmt,rs);
            } 
             
        return status;    
    }       
    
    /**
     * Initialization 
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.userEvent = userEvent;
        if (cat.isDebugEnabled()) {
            try {
                cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

}
