package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * Modify Allocation Month Action
 *
 * <p>Description: Based on Navigator</p>
 *
 */
public class ModifyAllocationMonthAction implements BusinessAction {

	/**
	* Category for logging.
	*/
	private Category cat = Category.getInstance(ModifyAllocationMonthAction.class.
			getName());

	/**
	* UserEvent received from Controller
	*/
	private UserEvent userEvent = null;

	/**
	* Extends the navigator To Date by one month on the user event.
	* See AbstractBusinessAction for more details.
	*
	* @param conn java.sql.Connection
	* @see BusinessAction
	* @throws BusinessActionExecuteException
	* @return UserEventResponse
	*/
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		// Moves TODATE one calendar month on. FROMDATE is replaced by the incoming TODATE only
		// when it is null or empty.
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0); // If no errors, set OK
		String fromDate = "";
		String toDate = "";
		fromDate = userEvent.getParameter("RetrieveArgs.nav.FROMDATE");
		toDate = userEvent.getParameter("RetrieveArgs.nav.TODATE");

		cat.debug("From Date is empty in navigator. Altering user event...");
		try
		{
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			Date newDate = dateFormat.parse(toDate);

			cal.setTime(newDate);
			// MONTH keeps the day of month but clamps it. For example, day 31 plus one month lands
			// on the last day of a 30-day month.
			cal.add(Calendar.MONTH, 1);

			String newToDate = dateFormat.format(cal.getTime());

			cat.debug("Setting From Date = To Date, To Date = To Date + 1.");
			// A FROMDATE equal to TODATE is kept here, so the window runs from that date to one
			// month later.
			if (fromDate == null || fromDate.equals(""))
			  userEvent.setParameter("RetrieveArgs.nav.FROMDATE", toDate);
			userEvent.setParameter("RetrieveArgs.nav.TODATE", newToDate);
		}
		catch (ParseException e) {
					// Nothing is written to the event on failure; the response reports status 2.
					response.setText("ERROR - Parsing Exception: " + e.getMessage());
					response.setStatusCode(2);
					cat.error("ERROR: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
				response.setText("ERROR - Exception: " + e.getMessage());
				response.setStatusCode(2);
				cat.error("ERROR: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Sets up any resources required for the business action
	 * See AbstractBusinessAction  for more details.
	 *
	 * @see BusinessAction
	 * @param userEvent UserEvent
	 * @throws UnableToMakeBusinessAction
	 */
	@Override
	public void init(UserEvent userEvent) throws
			UnableToMakeBusinessAction {
		this.userEvent = userEvent;
		if (cat.isDebugEnabled()) {
			try {
				cat.debug("UserEvent xml = " +
						XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction(
						"Error parsing document");
			}
		}
	}
}
