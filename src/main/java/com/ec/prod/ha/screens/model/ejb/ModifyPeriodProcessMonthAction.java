/*
 * Business action that, when the navigator From Date is empty or equals the To Date, turns the
 * period into one month starting at the old To Date. A distinct period is left untouched. It uses
 * the userEvent supplied by its AbstractBusinessAction base and reports parse or other failures as
 * status 2 on the response.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Category;

public class ModifyPeriodProcessMonthAction extends AbstractBusinessAction {

	private Category cat = Category.getInstance(ModifyPeriodProcessMonthAction.class.getName());

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);

		String fromDate = "";
		String toDate = "";
		fromDate = userEvent.getParameter("RetrieveArgs.nav.FROMDATE");
		toDate = userEvent.getParameter("RetrieveArgs.nav.TODATE");
		// The double negation reads as: fromDate is empty or equal to toDate. For example, both at
		// the start of month M gives FROMDATE M and TODATE at the start of M plus one.
		if (! (!fromDate.equals("") && !fromDate.equals(toDate)))
		{
			try
			{
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date newDate = dateFormat.parse(toDate);
				cal.setTime(newDate);
				// Adding a month through Calendar clamps the day when needed, so the 31st lands on
				// the last day of a shorter following month.
				cal.add(Calendar.MONTH, 1);
				String newToDate = dateFormat.format(cal.getTime());
				userEvent.setParameter("RetrieveArgs.nav.FROMDATE", toDate);
				userEvent.setParameter("RetrieveArgs.nav.TODATE", newToDate);
			}
			catch (ParseException e) {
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
		}
		return response;
	}

}
