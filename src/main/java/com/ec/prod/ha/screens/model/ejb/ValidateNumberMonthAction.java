/*
 * Checks that a requested date range spans no more months than the system allows, returning a
 * UserEventResponse with status 0 when the range is accepted and 2 when it is rejected or any step
 * fails. init must run first to store the user event. execute then reads the FROMDATE and TODATE
 * navigation arguments, looks up the MAX_ALLOC_MONTHS setting in effect on the end date, and
 * compares it with the month difference the database computes between the two dates.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

public class ValidateNumberMonthAction implements BusinessAction {

	private Category cat = Category.getInstance(ValidateNumberMonthAction.class.getName());

	/**
	 * Set by init and read by execute; it stays null until init runs, so execute depends on init
	 * having been called.
	 */
	private UserEvent userEvent = null;


	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
	   

		UserEventResponse response = new UserEventResponse();
		// Starts as success; only the rejection branch and the catch block change the status to 2.
		response.setStatusCode(0);

        String fromDate 	 		= "";
        String toDate 				= "";
        String strMaxAllocMonth 	= "";
        int maxAllocMonth 			= 0;
        String strMonthDiff 		= "";
        int monthDiff 				= 0;
        boolean allowAllocProcess	= false;

        PreparedStatement stmt 	= null;
        ResultSet rset 			= null;
            
		 
		fromDate  = userEvent.getParameter("RetrieveArgs.nav.FROMDATE");
		toDate    = userEvent.getParameter("RetrieveArgs.nav.TODATE");
		
		// Dates arrive as strings with a literal T between date and time. Rows are sorted by
		// daytime descending so the first row is the setting most recently in effect at toDate.
		String sqlStmt = "SELECT attribute_value FROM ctrl_system_attribute where daytime <= TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') and attribute_type = 'MAX_ALLOC_MONTHS' order by daytime desc";
		
		try {				 	
		 	    stmt = conn.prepareStatement(sqlStmt);    
		    	stmt.setString(1,toDate);
		    	rset = stmt.executeQuery();		
		    	if ( rset.next() )
		    	{   
		        	strMaxAllocMonth = rset.getString(1);
		    	}

				// With no row, or a null or empty value, the limit falls back to one month.
				if (strMaxAllocMonth == null || strMaxAllocMonth.equals("")) {
					strMaxAllocMonth = "1";
				}

		    	// A non-numeric setting throws NumberFormatException, which lands in the catch
		    	// block and returns status 2 with that message.
		    	maxAllocMonth = Integer.parseInt(strMaxAllocMonth);
		    	
		 	    // Closed and nulled before the statement is reused, so the finally block handles
		 	    // only the second statement and result set.
		 	    rset.close(); rset = null;
		 	    stmt.close(); stmt = null;

		 	    sqlStmt = "";
								
				// MONTHS_BETWEEN(toDate, fromDate) is fractional and is negative when toDate
				// precedes fromDate.
				sqlStmt = 
					  "select MONTHS_BETWEEN(TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss'), TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";
				
		    	stmt = conn.prepareStatement(sqlStmt);	     	
		    	stmt.setString(1,toDate);
		    	stmt.setString(2,fromDate);
		    	rset = stmt.executeQuery();
		    	if ( rset.next() )
		    	{   
		        	strMonthDiff = rset.getString(1);
		    	}
		    
		    	// Rounds up, so any part month counts as a whole month: 1.1 becomes 2, which
		    	// exceeds a limit of 1. An empty or null result throws while parsing and ends with
		    	// status 2.
		    	monthDiff = (int) Math.ceil(Double.parseDouble(strMonthDiff));
		    
		    cat.debug(fromDate+" ** "+toDate+" ** "+monthDiff+" ** "+maxAllocMonth);
		    
		    // A difference equal to the limit is accepted: 3 months against a limit of 3 passes.
		    if( monthDiff <= maxAllocMonth )
		    {
		        allowAllocProcess = true;
		    }
		    
		    if( !allowAllocProcess )
		    {
					response.setText("Exceed the maximum allocation months ["+maxAllocMonth+"] which allowed to be processed at a time.");
				 	response.setStatusCode(2);
		    }
		}
		catch (Exception e) 
		{
		 	// Any exception, including parse errors, ends with status 2 and the exception message
		 	// as the response text.
		 	cat.error("ERROR: "+e.getMessage(),e);
		 	response.setText(e.getMessage());
		 	response.setStatusCode(2);
		}
	 	finally
	 	{
	 		ConnectionFactory.cleanUp(stmt, rset);	
	 	}
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;

		// The event document is serialized only when debug logging is on; a serialization failure
		// aborts init.
		if (cat.isDebugEnabled()) {
			try {
				cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}

}
