/*
 * Placeholder business action that records a calculation run in calc_process_log and reads back
 * the highest PROCESS_NO. It then attaches a detail row saying that the action must be replaced by
 * project-specific code. The run's dates come from the user event's startdate and enddate
 * parameters. SQL failures are only logged, so the response always carries status 0.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class PeriodProcessCalcAction extends AbstractBusinessAction {

	private static final Logger log = Logger.getLogger(PeriodProcessCalcAction.class.getName());

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0); // If no errors, set OK
		String startDate = userEvent.getParameter("startdate");
		String endDate = userEvent.getParameter("enddate");

		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
		ResultSet rs = null;
		int processNo = -1;
		try {
			String sql = "insert into calc_process_log (DAYTIME, START_DATE, END_DATE) values (" +
					"to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, DateHelper.getNow());
			pstmt.setString(2, startDate);
			// Without an enddate, the run is logged as covering only the start date.
			pstmt.setString(3, endDate == null ? startDate : endDate);
			log.info(("sql: "+sql));
			log.info(DateHelper.getToday()+", startDate: "+startDate+",endDate "+endDate);
			pstmt.executeUpdate();
			pstmt.close();

			// Takes the largest process number as the run just inserted, which relies on
			// PROCESS_NO being assigned on insert and increasing.
			sql = "select max(PROCESS_NO) from calc_process_log";
			log.info(("sql: "+sql));
			pstmt2 = conn.prepareStatement(sql);
			rs = pstmt2.executeQuery();
			if (rs.next()) {
				processNo = rs.getInt(1);
				sql = "insert into calc_process_detail_log (PROCESS_NO, SEQ, LOG_MSG) values (?, ?, ?)";
				log.info("sql: "+sql+", processNo: "+processNo);
				pstmt3 = conn.prepareStatement(sql);
				pstmt3.setInt(1, processNo);
				// The run's single detail message always uses sequence 1.
				pstmt3.setInt(2, 1);
				pstmt3.setString(3, "Business action must be project specific. Update Java class on business action 'PeriodProcessCalculations'");
				pstmt3.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("Error creating log file", e);
		} finally {
			// Each statement is released separately, and the result set is released together with
			// the second statement.
			ConnectionFactory.cleanUp(pstmt, null);
			ConnectionFactory.cleanUp(pstmt2, rs);
			ConnectionFactory.cleanUp(pstmt3, null);
		}
		// Logged on every call, whether or not the inserts succeeded.
		log.error("Business action must be project specific. Update Java class on business action 'PeriodProcessCalculations'");
		return response;

	}
}
