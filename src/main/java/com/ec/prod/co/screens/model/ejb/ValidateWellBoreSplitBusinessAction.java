/*
 * Validates well bore split data in the database for three screen classes, and leaves every other
 * class to the parent share validation. init picks the owner id from a retrieve argument that
 * depends on the class name. execute chooses a stored procedure by class name and calls it with
 * that owner id and the daytime. A database error becomes a status 2 response that carries the
 * error text.
 */
package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.co.screens.model.ejb.ValidateShareBusinessAction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Category;

public class ValidateWellBoreSplitBusinessAction extends ValidateShareBusinessAction{

	private Category cat = Category.getInstance(ValidateWellBoreSplitBusinessAction.class.getName());

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		String sql = null;
		Object res = null;
		if(getClassName() != null) {
			if (cat.isDebugEnabled()) {
				cat.debug("ownerId="+getOwnerId()+", daytime: "+getDaytime()+", className: "+getClassName());
			}
			@SuppressWarnings("rawtypes")
			List objects = getEventDoc().selectNodes("/data/object");
			// When the document has no object rows, no procedure is called and the response is
			// status 0 with no text.
			boolean doIt = objects!=null && objects.size()>0;			
			UserEventResponse response = new UserEventResponse();
			if (doIt) {
                switch (getClassName()) {
                  case "WELL_BORE_INTERVAL_SPLIT":
                    // The daytime goes in as a string, so it must match this mask, for example
                    // 2021-03-15T00:00:00, or to_date fails and the SQLException path reports it.
                    sql = "call EcDp_Well_Reservoir.validateWeboIntervalSplit(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
                    break;
                  case "PERF_INTERVAL_SPLIT":
                    sql = "call EcDp_Well_Reservoir.validatePerfIntervalSplit(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";                    
                    break;
	  	              case "WELL_BORE_SPLIT_FACTOR":
		                sql = "call EcDp_Well_Reservoir.validateWeboSplitFactor(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";                    
	                    break;
	                default:
	                  // Class names not listed here skip this validation and return the parent's
	                  // result instead.
	                  return super.execute(conn);
                }

				try (CallableStatement cstmt = conn.prepareCall("{"+sql+"}")) {
					cstmt.setString(1,getOwnerId());
					cstmt.setString(2,getDaytime());
					if (cat.isDebugEnabled()) {
						cat.debug("execute sql: "+sql);
					}
					cstmt.execute();
					// The procedure returns nothing, so success here only means the call raised no
					// SQL error.
					response.setStatusCode(0);
				} catch (SQLException e) {
					cat.warn("Validation failed: ", e);
					String msg = e.getMessage();
					// remove line breaks
					msg = msg.replace('\n', ' ').replace('\r', ' ');
					response.setStatusCode(2);
					response.setText(msg);
				} 
            } else {
				cat.info("do not perform validate on since it got no rows");
				response.setStatusCode(0);;
			}
			res = response;
		} else {
			res = super.execute(conn);
		}

		return res;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		// This runs after super.init, so the owner id set here replaces the one set there. For
		// other class names it stays unchanged.
		if("WELL_BORE_INTERVAL_SPLIT".equals(getClassName())){
			setOwnerId(userEvent.getParameter("RetrieveArgs.well_bores.OBJECT_ID"));
		} else if("PERF_INTERVAL_SPLIT".equals(getClassName())){
			setOwnerId(userEvent.getParameter("RetrieveArgs.well_bore_intervals.OBJECT_ID"));
        } else if("WELL_BORE_SPLIT_FACTOR".equals(getClassName())){
          setOwnerId(userEvent.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID"));
	}
	}
}
