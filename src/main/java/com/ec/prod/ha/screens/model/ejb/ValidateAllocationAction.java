/*
 * Decides whether an allocation run may start for a calculation collection over a period,
 * answering with a UserEventResponse that keeps status 0 and the text "Can Allocate" or gets
 * status 2 and a reason. init must run first to store the UserEvent. The event's document supplies
 * the simulate flag and run time, and getParam resolves the screen arguments for period,
 * networkId, dates and the rerun flag. execute picks queries by period. Daily runs are checked
 * against approved monthly and daily runs, and monthly runs against monthly ones. Hourly runs have
 * their dates shifted by the production-day offset, then are checked against monthly, daily and
 * hourly runs. Unless a system attribute allows it, each branch also asks the database whether the
 * range touches a locked month.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.prod.co.screens.model.web.CtrlPropertyMetaHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.dom4j.Element;

/**
 * execute reads userEvent and elm as instance fields, so init has to run on the same instance
 * before execute.
 */
public class ValidateAllocationAction extends AbstractBusinessAction {
	
	
	private Category cat = Category.getInstance(ValidateAllocationAction.class.getName());
	
	/**
	 * Set by init; execute and getParam dereference it, so it is null until init has run.
	 */
	private UserEvent userEvent = null;
	/**
	 * Scratch holder for the property element being read from the DATE_START_JOB object, reused
	 * for SIMULATE and then DAYTIME.
	 */
	private Element elm = null;
	/**
	 * Used only to default the run start time to the current time when DAYTIME is empty.
	 */
	private SimpleDateFormat isoFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");  
	
	/**
	 * Period codes compared with the period argument. DAY and 1DAY share the daily branch, MTH
	 * takes the monthly one and 1H the sub-daily one. Any other value runs no check and returns
	 * "Can Allocate".
	 */
	private final static String PERIOD_DAY  = "DAY";
	private final static String PERIOD_MTH  = "MTH";
	private final static String PERIOD_1H   = "1H";
	private final static String PERIOD_1DAY = "1DAY";
	
	
	/**
	 * Starts from an allowed response, and each failing check overwrites the text and sets status
	 * 2. When several checks fail, the text is that of the last failing one, and nothing sets the
	 * status back to 0. SQL, parse and naming errors become status 2 with the exception message.
	 * The shared stmt and rset are handed to cleanUp in finally on every path.
	 */
	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setText("Can Allocate");
		response.setStatusCode(0);
		PreparedStatement stmt= null;
		ResultSet rset = null;
		
		String runStartDate = "";
		String networkID = "";
		String networkName = "";
		String fromDate = "";
		String toDate = "";
		String period = "";
		String offsetFromDate = "";
		String offsetToDate = "";
		String simulate = "";
		String rerunCalc = "";

		try {
			// The event document must hold a DATE_START_JOB object with SIMULATE and DAYTIME
			// properties; if a node is absent, the following dereference throws a
			// NullPointerException, which none of the catch blocks handle.
			Element object = (Element)this.userEvent.getDocument().selectSingleNode("/data/object[@name = 'DATE_START_JOB']");
			elm = (Element) object.selectSingleNode("property[@name=\"SIMULATE\"]");
			simulate = elm.attributeValue("datavalue");
			if (simulate != null && simulate.equals("Y")) {
				return response; // allow to always run in simulation mode
			}
			elm = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]");
			runStartDate = elm.attributeValue("datavalue");
			// runStartDate is only logged; it falls back to the current time when DAYTIME is
			// empty, and the literal-first equals keeps a null value from throwing before the null
			// test.
			if ("".equals(runStartDate) || runStartDate == null) {
				runStartDate = isoFormatLong.format(DateHelper.getCalendarInstance().getTime());
			}
			
			// getParam never returns null, so the equals calls on these values below cannot throw;
			// an empty toDate makes the parse below throw ParseException, which ends as status 2.
			period = getParam("period");
			networkID = getParam("networkId");
			networkName = getParam("networkName");
			fromDate = getParam("fromDate");
			toDate = getParam("toDate");
			rerunCalc = getParam("rerunCalc");
			// A non-empty rerun flag is resolved through the control property lookup. Only a
			// resolved value of Y, in any case, lets the run proceed despite an existing approved
			// run, and it does not bypass the locked-month checks.
			if(rerunCalc != null && !rerunCalc.equals("")) {
				rerunCalc=CtrlPropertyMetaHelper.getCtrlProperty(rerunCalc);
			}
			
			
			cat.debug("Run Start Date " + runStartDate);
			cat.debug("Network ID " + networkID);
			cat.debug("Network Name " + networkName);
			cat.debug("From Date " + fromDate);
			cat.debug("To Date " + toDate);
			cat.debug("Period " + period);
			cat.debug("ReRun Approved Calc " + rerunCalc);

			// For DAY the inclusive end becomes one day before toDate, so a request with fromDate
			// 2024-03-01T00:00:00 and toDate 2024-03-02T00:00:00 checks daily runs only from
			// 2024-03-01T00:00:00 to 2024-03-01T00:00:00. Other periods parse toDate but keep it
			// unchanged.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date newDate = dateFormat.parse(toDate);
			cal.setTime(newDate);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String OrigToDate = dateFormat.format(cal.getTime());
			if(period.equals(PERIOD_DAY)) {
					cat.debug("The Original To date " + OrigToDate);
					toDate = OrigToDate;
			}		

			// Matches approved monthly runs of any collection sharing an element with the
			// requested collection (NW2), with both element links valid during the run. TRUNC to
			// MONTH compares whole months between the start and end year-month.
			String chkIfMonthly4DailyUse = 
			    	"SELECT 1  " +
			    	"FROM alloc_job_log\t"+
			    		"RUN , "+
			    		"CALC_COLLECTION " +
			    	"NW1, \t" +
			    		"CALC_COLLECTION_ELEMENT\t"+
			    	"NL1,  " +
			    		"CALC_COLLECTION "+
			    	"NW2,  " +
			    		"CALC_COLLECTION_ELEMENT "+
			    	"NL2  " +
			    "WHERE\t"+
			    	"RUN.TIME_SPAN ='MTH' AND "+ 
			    	"RUN.EXIT_STATUS='SUCCESS' AND "+
			    	"RUN.RECORD_STATUS='A' AND\t\t"+
			    		"NW2.OBJECT_ID=? AND\t"+
			    	"RUN.CALC_COLLECTION_ID=NW1.OBJECT_ID AND "+
			    	"NW1.OBJECT_ID=NL1.OBJECT_ID AND\t\t"+
			    		"NL1.DAYTIME < RUN.END_DATE  AND (NL1.END_DATE IS NULL OR NL1.END_DATE > RUN.DAYTIME) AND\t\t"+
			    		"NL1.ELEMENT_ID=NL2.ELEMENT_ID AND "+
			    	"NL2.OBJECT_ID=NW2.OBJECT_ID AND "+
			    	"NL2.DAYTIME < RUN.END_DATE  AND \t" +
			    	"(NL2.End_Date IS NULL OR NL2.END_DATE > RUN.DAYTIME) AND\t\t"+
			    		"TRUNC(RUN.DAYTIME, 'MONTH') BETWEEN TO_DATE(?,'YYYY-MM') AND TO_DATE(?,'YYYY-MM')";
			
			// Matches approved daily runs of the requested collection itself whose start lies in
			// the inclusive date range, provided at least one of its elements is valid at that
			// run.
			String chkIfDaily4DailyUse = 
			    	"SELECT\t1 "+ 
			    	" FROM\talloc_job_log\t"+
			    		"\tRUN ,\t"+
			    		"\tCALC_COLLECTION\t"+
			    		"\tNW1, \t"+
			    		"CALC_COLLECTION_ELEMENT\t"+
			    	"NL1 " +
			    	" WHERE\tRUN.TIME_SPAN ='DAY' AND\t"+
			    		"\tRUN.EXIT_STATUS='SUCCESS' AND\t"+
			    		"\tRUN.RECORD_STATUS='A' AND\t"+
			    		"\tNW1.OBJECT_ID=? AND\t"+
			    		"\tRUN.CALC_COLLECTION_ID=NW1.OBJECT_ID AND\t"+
			    		"\tNW1.OBJECT_ID=NL1.OBJECT_ID AND\t"+
			    		"\tRUN.DAYTIME BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') AND\t"+
			    		"\tNL1.DAYTIME < RUN.END_DATE  AND " +
			    		"\t(NL1.END_DATE IS NULL OR NL1.END_DATE > RUN.DAYTIME)";
			
			// Finds approved monthly runs of the collection that overlap the window in one of four
			// cases: the run starts inside it, spans its start, ends inside it, or lies within it.
			// Each bound is pulled back one second (1/86400 of a day). The nine placeholders are
			// the collection id followed by four from/to pairs.
			String chkIfMonthly4HourlyUse = 
				"SELECT\t1 " +
				" FROM\talloc_job_log"+ 
					"\t\tRUN ,"+
					"\t\tCALC_COLLECTION" +
					"\t\tNW1, "+
					"\tCALC_COLLECTION_ELEMENT" +
					"\tNL1 " +
				" WHERE\tRUN.TIME_SPAN ='MTH' AND" +
					"\t\tRUN.EXIT_STATUS='SUCCESS' AND" +
					"\t\tRUN.RECORD_STATUS='A' AND" +
					"\t\tNW1.OBJECT_ID=? AND" +
					"\t\tRUN.CALC_COLLECTION_ID=NW1.OBJECT_ID AND" +
					"\t\tNW1.OBJECT_ID=NL1.OBJECT_ID AND" +
					"\t\t((RUN.DAYTIME BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"          (RUN.DAYTIME <= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND RUN.END_DATE >= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"          (RUN.END_DATE - (1/86400) BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"          (TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) <= RUN.DAYTIME AND TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) >= RUN.END_DATE )) ";


			// Uses the first three overlap cases for approved daily runs, plus element validity;
			// seven placeholders: collection id then three from/to pairs.
			String chkIfDaily4HourlyUse =
				"SELECT\t1 " +
			    " FROM\talloc_job_log"+ 
					"\t\tRUN ,"+
					"\t\tCALC_COLLECTION" +
					"\t\tNW1, "+
					"\tCALC_COLLECTION_ELEMENT" +
					"\tNL1 " +
				" WHERE\tRUN.TIME_SPAN ='DAY' AND" +
					"\t\tRUN.EXIT_STATUS='SUCCESS' AND" +
					"\t\tRUN.RECORD_STATUS='A' AND" +
					"\t\tNW1.OBJECT_ID=? AND" +
					"\t\tRUN.CALC_COLLECTION_ID=NW1.OBJECT_ID AND" +
					"\t\tNW1.OBJECT_ID=NL1.OBJECT_ID AND" +
					"\t  ((RUN.DAYTIME BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"        (RUN.DAYTIME <= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND RUN.END_DATE >= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"        (RUN.END_DATE - (1/86400) BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)))  AND" +
					"\t\tNL1.DAYTIME < RUN.END_DATE  AND " +
					"\t(NL1.END_DATE IS NULL OR NL1.END_DATE > RUN.DAYTIME)";

			// Same shape as the daily overlap query but for 1H runs, so it takes the same seven
			// values in the same order.
			String chkIfSubDaily =
				"SELECT\t1 " +
				" FROM\talloc_job_log"+ 
					"\t\tRUN ,"+
					"\t\tCALC_COLLECTION" +
					"\t\tNW1, " +
					"\t\tCALC_COLLECTION_ELEMENT" +
					"\tNL1 " +
				" WHERE\tRUN.TIME_SPAN ='1H'  AND" + 
					"\t\tRUN.EXIT_STATUS='SUCCESS' AND" +
					"\t\tRUN.RECORD_STATUS='A' AND" +
					"\t\tNW1.OBJECT_ID=? AND" +
					"\t\tRUN.CALC_COLLECTION_ID=NW1.OBJECT_ID AND" +
					"\t\tNW1.OBJECT_ID=NL1.OBJECT_ID AND" +
					"\t\t((RUN.DAYTIME BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"          (RUN.DAYTIME <= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400) AND RUN.END_DATE >= TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)) OR " +
        			"          (RUN.END_DATE - (1/86400) BETWEEN TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') AND TO_DATE(?, 'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - (1/86400)))  AND" +
					"\t\tNL1.DAYTIME < RUN.END_DATE  AND " +
					"\t(NL1.END_DATE IS NULL OR NL1.END_DATE > RUN.DAYTIME)";
			
			// Monthly runs of the collection starting between two year-month bounds; here the
			// collection id is the last placeholder, not the first.
			String chkIfMonthlyOnly = 
				"SELECT\t1"+ 
					" FROM\talloc_job_log RUN"+
					" WHERE\tRUN.TIME_SPAN='MTH'  AND"+
					"\tRUN.EXIT_STATUS='SUCCESS' AND"+	
					" RUN.RECORD_STATUS='A'  AND"+
					" RUN.DAYTIME BETWEEN TO_DATE(?,'YYYY-MM') AND TO_DATE(?,'YYYY-MM') "+
					" AND\tRUN.CALC_COLLECTION_ID=? ";
			
			
			if (period.equals(PERIOD_DAY) || period.equals(PERIOD_1DAY)) {
					
				// Year-month strings carry no zero padding, e.g. 2024-3, and are bound against the
				// YYYY-MM mask.
				Calendar sCal = DateHelper.toCalendar(fromDate);
				Calendar tCal = DateHelper.toCalendar(toDate);
			
				String startYearMonth = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
				String endYearMonth   = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1);
					
				cat.debug("Start Year Month " + startYearMonth);
				cat.debug("End Year Month " + endYearMonth);
					
				cat.debug("Monthly Query: "+chkIfMonthly4DailyUse);
				stmt = con.prepareStatement(chkIfMonthly4DailyUse);
				stmt.setString(1, networkID);
				stmt.setString(2, startYearMonth);
				stmt.setString(3, endYearMonth);
					
				rset = stmt.executeQuery();
				// A matching row blocks the run unless the rerun flag is Y; closing and nulling
				// rset and stmt before the next query leaves only the statement still open for the
				// finally cleanUp.
				if (rset.next()) {
					if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
						response.setText("Daily allocation for " + networkName + " cannot be run, because an approved monthly run exists for the period");
						response.setStatusCode(2);
					}
				}
				rset.close();
				rset = null;
				stmt.close();
				stmt = null;

				cat.debug("Start Date " + fromDate);
				cat.debug("To Date " + toDate);
					
				cat.debug("Daily Query: "+chkIfDaily4DailyUse);
				stmt = con.prepareStatement(chkIfDaily4DailyUse);
				stmt.setString(1, networkID);
				stmt.setString(2, fromDate);
				stmt.setString(3, toDate);
					
				rset = stmt.executeQuery();
				if (rset.next()) {
					if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
						response.setText("Daily allocation for " + networkName + " cannot be run, because an approved daily run exists for the given day");
						response.setStatusCode(2);
					}
				}
					
				rset.close();
				rset = null;
				stmt.close();
				stmt = null;
				
				// Locked months are checked only when the system attribute forbids allocating into
				// them.
				if (!isAllowAllocLockMonth(con)) {
					String checkLockedMonth = "";
					String startDate = fromDate;
					String endDate = "";

					// For 1DAY the range is the start day alone and the SQL adds one day to the
					// end; for DAY the end is the raw toDate argument, not the day-shifted value.
					if (period.equals(PERIOD_1DAY)) {
						endDate = startDate;
						checkLockedMonth = "SELECT ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'yyyy-mm-dd'), TO_DATE(?,'yyyy-mm-dd')+1) FROM DUAL";
					} else {
						endDate = getParam("toDate");
						checkLockedMonth = "SELECT ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'yyyy-mm-dd'), TO_DATE(?,'yyyy-mm-dd')) FROM DUAL";
					}
					sCal = DateHelper.toCalendar(startDate);
					tCal = DateHelper.toCalendar(endDate);
					// Stepping back one minute turns an exclusive midnight end into the previous
					// day: 2024-04-01T00:00 gives tDate 2024-3-31, so a range ending on a month
					// boundary does not reach the next month. For 1DAY this moves the end to the
					// day before the start, and the +1 in the SQL brings it back.
					tCal.add(Calendar.MINUTE, -1);
					
					String sDate = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1) + "-" + sCal.get(Calendar.DATE);
					String tDate = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1) + "-" + tCal.get(Calendar.DATE);
					String checkResult = "";
					stmt = con.prepareStatement(checkLockedMonth);
					stmt.setString(1, sDate);
					stmt.setString(2, tDate);
					rset = stmt.executeQuery();
	
					String tDateMsg = "";
					String sDateMsg = "";

					if (rset.next()) {
						checkResult = rset.getString(1);
						if (period.equals(PERIOD_1DAY)) {
							// Restores the minute for 1DAY so the message uses the start day's
							// month rather than that of the day before.
							tCal.add(Calendar.MINUTE, 1);
						}
						// Builds YYYY-MM labels for the message, choosing the padding branch by
						// whether the end month is January or the start month is below 10.
						if (tCal.get(Calendar.MONTH) == 0) {
							tDateMsg = tCal.get(Calendar.YEAR) + "-01";
							sDateMsg = sCal.get(Calendar.YEAR) + "-01";
						} else if ((sCal.get(Calendar.MONTH) + 1) < 10) {
							sDateMsg = sCal.get(Calendar.YEAR) + "-0"+ (sCal.get(Calendar.MONTH) + 1);
							tDateMsg = tCal.get(Calendar.YEAR) + "-0"+ (tCal.get(Calendar.MONTH) + 1);
						} else {
							sDateMsg = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
							tDateMsg = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1);
						}
						// lockedMonthAffected reports a lock by returning a non-empty value; null
						// or empty leaves the response unchanged.
						if (checkResult != null && !"".equals(checkResult)) {
							response.setText("Daily allocation for "+ networkName	+ " cannot be run because there is a locked month between "+sDateMsg + " and "+ tDateMsg + ".");
							response.setStatusCode(2);
						}
					}
					rset.close();
					rset = null;
					stmt.close();
					stmt = null;
				}													
		
				}
					
				else if (period.equals(PERIOD_MTH)) {
					// endDate re-reads toDate, which the MTH branch never shifted.
					String startDate = fromDate;
					String endDate = getParam("toDate");

					Calendar sCal = DateHelper.toCalendar(startDate);
					Calendar tCal = DateHelper.toCalendar(endDate);
					
					// The end month is the one before toDate's month, because Calendar months
					// start at 0 and no 1 is added. For example, 2024-04-01 gives 2024-3 and
					// 2024-01-01 gives 2023-12, so the range stops before the month that toDate
					// opens.
					String startYearMonth = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
					String endYearMonth;
					if (tCal.get(Calendar.MONTH) == 0) {
						endYearMonth = (tCal.get(Calendar.YEAR) - 1) + "-12"; 
					} else {
						endYearMonth = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH));
					}
					
					cat.debug("Start Month " + startYearMonth);
					cat.debug("End Month " + endYearMonth);
					
					cat.debug("Daily Query: "+chkIfMonthlyOnly);
					// Binds in query order: start and end year-month first, collection id last.
					stmt = con.prepareStatement(chkIfMonthlyOnly);
					stmt.setString(1, startYearMonth);
					stmt.setString(2, endYearMonth);
					stmt.setString(3, networkID);

					rset = stmt.executeQuery();
					if (rset.next()) {
						if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
							// Recomputes the same start and end labels as above for use in the
							// message.
							startYearMonth = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
							if (tCal.get(Calendar.MONTH) == 0) {
								endYearMonth = (tCal.get(Calendar.YEAR) - 1) + "-12"; 
							} else {
								endYearMonth = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH));
							}

							response.setText("Monthly allocation for " + networkName + " cannot be run, because approved monthly run already exists between "+startYearMonth+" and "+endYearMonth+".");
							response.setStatusCode(2);
					}	}		
					rset.close();
					rset = null;
					stmt.close();
					stmt = null;
					
					
					// Same locked-month check as the daily branch without the 1DAY adjustment; the
					// end is toDate less one minute.
					if (!isAllowAllocLockMonth(con)) {
						String checkLockedMonth = "SELECT ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'yyyy-mm-dd'), TO_DATE(?,'yyyy-mm-dd')) FROM DUAL";
						
						sCal = DateHelper.toCalendar(startDate);
						tCal = DateHelper.toCalendar(endDate);
						tCal.add(Calendar.MINUTE, -1);
						String sDate = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1) + "-" + sCal.get(Calendar.DATE);
						String tDate = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1) + "-" + tCal.get(Calendar.DATE);
						String checkResult = "";
						stmt = con.prepareStatement(checkLockedMonth);
						stmt.setString(1, sDate);
						stmt.setString(2, tDate);
						rset = stmt.executeQuery();
		
						String tDateMsg = "";
						String sDateMsg = "";

						if (rset.next()) {
							checkResult = rset.getString(1);
							if (tCal.get(Calendar.MONTH) == 0) {
								tDateMsg = tCal.get(Calendar.YEAR) + "-01";
								sDateMsg = sCal.get(Calendar.YEAR) + "-01";
							} else if ((sCal.get(Calendar.MONTH) + 1) < 10) {
								sDateMsg = sCal.get(Calendar.YEAR) + "-0" + (sCal.get(Calendar.MONTH) + 1);
								tDateMsg = tCal.get(Calendar.YEAR) + "-0" + (tCal.get(Calendar.MONTH) + 1);
							} else {
								sDateMsg = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
								tDateMsg = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1);
							}
							if (checkResult != null && !"".equals(checkResult)) {
								response.setText("Monthly allocation for "+ networkName	+ " cannot be run because there is a locked month between " + sDateMsg+ " and " + tDateMsg + "."); 
								response.setStatusCode(2);
							}
						}
						rset.close();
						rset = null;
						stmt.close();
						stmt = null;
					}
						
					
					
				}
				else if (period.equals(PERIOD_1H)) {

					Calendar sCal = DateHelper.toCalendar(fromDate);
					Calendar tCal = DateHelper.toCalendar(toDate);

					cat.debug("Start Date Before AddDaytimeWithDefaultOffset : " + fromDate);
					cat.debug("To Date Before AddDaytimeWithDefaultOffset : " + toDate);		
					// The offset-shifted values replace fromDate and toDate for all three overlap
					// queries and become the start of the locked-month check.
					offsetFromDate=AddDaytimeWithDefaultOffSet(con, fromDate);
					offsetToDate =AddDaytimeWithDefaultOffSet(con, toDate);
					cat.debug("StringfromDate : " + offsetFromDate);
					cat.debug("StringtoDate : " + offsetToDate);
					fromDate = offsetFromDate;
					toDate = offsetToDate;
					cat.debug("Start Date " + fromDate);
					cat.debug("To Date " + toDate);
					
					// check for monthlies
				
					cat.debug("Monthly Query: "+chkIfMonthly4HourlyUse);
					cat.debug("Network Name " + networkName);
					
					
					
					// Binding order must match the placeholders: collection id, then fromDate and
					// toDate repeated four times.
					stmt = con.prepareStatement(chkIfMonthly4HourlyUse);
					stmt.setString(1, networkID);
					stmt.setString(2, fromDate);
					stmt.setString(3, toDate);
					stmt.setString(4, fromDate);
					stmt.setString(5, toDate);
					stmt.setString(6, fromDate);					
					stmt.setString(7, toDate);
					stmt.setString(8, fromDate);
					stmt.setString(9, toDate);

					rset = stmt.executeQuery();
					if (rset.next()) {
						if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
						response.setText("Sub Daily allocation for " + networkName + " cannot be run, because an approved monthly run exists for the period");
						response.setStatusCode(2);
					}}
					rset.close();
					rset = null;
					stmt.close();
					stmt = null;

					// check for daily

					cat.debug("Start Date " + fromDate);
					cat.debug("To Date " + toDate);
					
					cat.debug("Daily Query: "+chkIfDaily4HourlyUse);
					
					// Seven placeholders here: collection id and three from/to pairs, the same
					// layout the sub-daily query below uses.
					stmt = con.prepareStatement(chkIfDaily4HourlyUse);
					stmt.setString(1, networkID);
					stmt.setString(2, fromDate);
					stmt.setString(3, toDate);
					stmt.setString(4, fromDate);
					stmt.setString(5, toDate);
					stmt.setString(6, fromDate);					
					stmt.setString(7, toDate);
					

					rset = stmt.executeQuery();
					if (rset.next()) {
						if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
						cat.debug("Violated To Date = [" + toDate + "] at checking Sub Daily for an approved daily run");
						response.setText("Sub Daily allocation for " + networkName + " cannot be run, because an approved daily run exists for the given day");
						response.setStatusCode(2);
					}}
					rset.close();
					rset = null;
					stmt.close();
					stmt = null;



					// check for subdailies
					
					cat.debug("Start Date " + fromDate);
					cat.debug("To Date " + toDate);
					cat.debug("Sub Daily Query: "+chkIfSubDaily);
					
					stmt = con.prepareStatement(chkIfSubDaily);
					stmt.setString(1, networkID);
					stmt.setString(2, fromDate);
					stmt.setString(3, toDate);
					stmt.setString(4, fromDate);
					stmt.setString(5, toDate);
					stmt.setString(6, fromDate);					
					stmt.setString(7, toDate);

					rset = stmt.executeQuery();
					if (rset.next()) {
						if (rerunCalc == null || !rerunCalc.equalsIgnoreCase("Y")) {
						cat.debug("Violated To Date = [" + toDate + "] at checking Sub Daily for an approved monthly run");
						response.setText("Sub Daily allocation for " + networkName + " cannot be run, because an approved sub daily run exists for the given day");
						response.setStatusCode(2);
					}}
					rset.close();
					rset = null;
					stmt.close();
					stmt = null;
					
					// Starts at the shifted fromDate but takes its end from the
					// RetrieveArgs.nav.TODATE request parameter, without the offset. The SQL
					// extends the end to the last second of its day, so an end of 2024-03-02T00:00
					// becomes 2024-03-01 23:59:59.
					if (!isAllowAllocLockMonth(con)) {
						String startDate = fromDate;
						String endDate = userEvent.getParameter("RetrieveArgs.nav.TODATE");
						String checkLockedMonth = "SELECT ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'yyyy-mm-dd'), TO_DATE(?,'yyyy-mm-dd')+1-(1/86400)) FROM DUAL";
						
						sCal = DateHelper.toCalendar(startDate);
						tCal = DateHelper.toCalendar(endDate);
						tCal.add(Calendar.MINUTE, -1);
						String sDate = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1) + "-" + sCal.get(Calendar.DATE);
						String tDate = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1) + "-" + tCal.get(Calendar.DATE);
						String checkResult = "";
						stmt = con.prepareStatement(checkLockedMonth);
						stmt.setString(1, sDate);
						stmt.setString(2, tDate);
						rset = stmt.executeQuery();
		
						String tDateMsg = "";
						String sDateMsg = "";
		
						if (rset.next()) {
							checkResult = rset.getString(1);
							if (tCal.get(Calendar.MONTH) == 0) {
								tDateMsg = tCal.get(Calendar.YEAR) + "-01";
								sDateMsg = sCal.get(Calendar.YEAR) + "-01";
							} else if ((sCal.get(Calendar.MONTH) + 1) < 10) {
								sDateMsg = sCal.get(Calendar.YEAR) + "-0"+ (sCal.get(Calendar.MONTH) + 1);
								tDateMsg = tCal.get(Calendar.YEAR) + "-0"+ (tCal.get(Calendar.MONTH) + 1);
							} else {
								sDateMsg = sCal.get(Calendar.YEAR) + "-" + (sCal.get(Calendar.MONTH) + 1);
								tDateMsg = tCal.get(Calendar.YEAR) + "-" + (tCal.get(Calendar.MONTH) + 1);
							}
							if (checkResult != null && !"".equals(checkResult)) {
								response.setText("Sub Daily allocation for " + networkName + " cannot be run because there is a locked month between " + sDateMsg+ " and " + tDateMsg + ".");
								response.setStatusCode(2);
							}
						}
						rset.close();
						rset = null;
						stmt.close();
						stmt = null;
					}				
				}
		} catch (SQLException e) {
			// Line breaks in the SQL error message become spaces so the response text stays on one
			// line.
			cat.fatal("Error validation calculation parameters", e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
		} catch (ParseException e) {
			cat.fatal("Error validation calculation parameters", e);
			response.setStatusCode(2);
			response.setText(e.getMessage());	
		}  catch (NamingException e) {
			cat.fatal("Unable to get CtrlPropertyMeta for rerunCalc");
			response.setStatusCode(2);
			response.setText(e.getMessage());
		} finally{
			// Runs on every path, including the simulation return, and closes whichever statement
			// and result set are still open.
			ConnectionFactory.cleanUp(stmt, rset);
		}
		return response;
	}

	/**
	 * Finds the arg element with this name in screenArgXML, which is declared outside this class.
	 * Its value attribute is returned as is unless valuetype is requestParam; then a non-empty
	 * value names a request parameter, read from the event. A missing argument or parameter gives
	 * an empty string.
	 */
	String getParam(String name) throws ParseException  {
		Element argElement;
		String value;		
		
		argElement = (Element)screenArgXML.selectSingleNode("arg[@name='"+name+"']");
		value = null;
		if (argElement != null) {
			value = argElement.attributeValue("value");
			String type = argElement.attributeValue("valuetype");
			if (type != null && type.equals("requestParam")) {
				if (value != null && !value.equals("")) {
					value = userEvent.getParameter(value);
				}
			}
		}
		return value==null?"":value;

	}

	/**
	 * Keeps the event for execute and getParam; with debug logging on, it logs the whole event
	 * XML, and a failure to serialise it aborts setup with UnableToMakeBusinessAction.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {   
		super.init(userEvent);
		this.userEvent = userEvent;

		if(cat.isDebugEnabled()) {
			try {
				cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch(IOException e) {   
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}
	
	/**
	 * Returns false only when a CTRL_SYSTEM_ATTRIBUTE row of type ALLOW_ALLOC_LOCK_MONTH has text
	 * N or no text. With no such row, any other text, or any exception during the query, it
	 * returns true and the locked-month checks are skipped.
	 */
	private boolean isAllowAllocLockMonth(Connection con) {
		boolean allowAlloc = true;
		PreparedStatement stmt1 = null;
		ResultSet rset1 = null;

		String checkIfAllowAllocLockMonth = "SELECT\t1 " +
				" FROM\tCTRL_SYSTEM_ATTRIBUTE CA "+
				" WHERE\tCA.ATTRIBUTE_TYPE='ALLOW_ALLOC_LOCK_MONTH' AND"+ 
				"\t\t(CA.ATTRIBUTE_TEXT='N' OR CA.ATTRIBUTE_TEXT IS NULL)";

		cat.debug("Allow Alloc: "+checkIfAllowAllocLockMonth);
		
		try {
			stmt1 = con.prepareStatement(checkIfAllowAllocLockMonth);
			rset1 = stmt1.executeQuery();
				
			if (rset1.next()) {
				allowAlloc = false;
			}
		} catch (Exception e) {
			cat.error("ERROR: " + e.getMessage(), e);
			return allowAlloc;
		} finally {
			ConnectionFactory.cleanUp(stmt1, rset1);
		}		
		return allowAlloc;
	}   
	
	/**
	 * Shifts an ISO daytime back by the time-zone offset, in days, of the default production-day
	 * definition in force at that time; NVL turns a missing offset into zero. The same string
	 * fills all three placeholders, so an offset of 0.25 moves 2024-03-01T00:00:00 to
	 * 2024-02-29T18:00:00. A null database result returns the input unchanged, while no row or an
	 * exception returns an empty string.
	 */
	private String AddDaytimeWithDefaultOffSet (Connection con, String daytime) {
	
		PreparedStatement pstmt2 = null;
		ResultSet  rs2 = null;
		String tempVal = "";
		String result = "";
		String sql2 =
			"SELECT TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS') - NVL(EcDp_Date_Time.getTZoffsetInDays("+
			" ec_production_day_version.offset("+
			" EcDp_Date_time.getDefaultProdDayDefinition("+
			" TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS')), TO_DATE(?,'YYYY-MM-DD"+'"'+"T"+'"'+"HH24:MI:SS'), '<=')),0) from dual";   		

		try{
			cat.debug("Original Date " + daytime);
			cat.debug("Query to get Default Offset Time : "+sql2);
			pstmt2  = con.prepareStatement(sql2);
			pstmt2.setString(1, daytime);
			pstmt2.setString(2, daytime);
			pstmt2.setString(3, daytime);
			
			rs2 = pstmt2.executeQuery();
			if (rs2.next()) {
				tempVal = rs2.getString(1);
				cat.debug("tempVal : " + DAOHelper.parseToIsoDate(tempVal));
				if (tempVal == null) {
					result = daytime;
					cat.debug("Daytime with Null Offset " + daytime);
				}
				else {
					result = DAOHelper.parseToIsoDate(tempVal);
				}
			}	
		}
		catch (Exception e) {   
			cat.error("ERROR: " + e.getMessage(), e);
			return result;
		}
		finally{
			ConnectionFactory.cleanUp(pstmt2, rs2);
		}		
		return result;
	}	
}
