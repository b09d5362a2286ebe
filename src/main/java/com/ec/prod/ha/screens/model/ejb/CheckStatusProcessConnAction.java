/*
 * Business action that reports whether a job in a network has process connections active during a
 * date period whose process lacks a status record spanning both period ends. init stores the user
 * event, and execute reads fromDate, toDate, networkId and jobNo through getParam. getParam
 * resolves each screen arg either as a literal value or as a request parameter of that event, so
 * init must run before execute. execute runs one query and sets the response status: 0 for no such
 * connection, 1 for a missing job number, 2 for a found connection or an SQL or parse error.
 */
package com.ec.prod.ha.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Category;
import org.dom4j.Element;

/**
 * CheckStatusProcessConnAction
 *
 * <p>Description: BusinessAction that checks whether a job has process
 * connections in the given period that have no matching process status</p>
 */
public class CheckStatusProcessConnAction extends AbstractBusinessAction {

    /**
    * Category for logging.
    */
    private Category cat = Category.getInstance(CheckStatusProcessConnAction.class.
                                                     getName());

    /**
    * UserEvent received from Controller
    */
    private UserEvent userEvent = null;

    /**
    * Checks for existing process connections.
    * See AbstractBusinessAction  for more details.
    *
    * @param conn java.sql.Connection
    * @see BusinessAction
    * @throws BusinessActionExecuteException
    * @return UserEventResponse
    */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        String fromDate = "";
        String toDate = "";
        String networkId = "";
        String jobNo = "";

        PreparedStatement stmt = null;
        ResultSet rset = null;
        response.setStatusCode(0); // If no errors, set OK
        // Selects job process connections whose period overlaps the range: end_date on or after
        // fromDate or still open, and daytime on or before toDate. A row is kept only when no
        // STAT_PROCESS_STATUS row for the same process has daytime and end_date enclosing both
        // fromDate and toDate. Date strings must be text in yyyy-MM-ddTHH:mm:ss form to match the
        // to_date mask.
        String checkConn = " SELECT  * " +
                           "    FROM ALLOC_JOB_STATUS_PROCESS  a " +
                           "  WHERE  a.ALLOC_NETWORK_ID = ? " +
                           "  AND  a.JOB_ID = ? " +
                           "  AND ( " +
                           " (a.end_date  >=  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') " +
                           "  OR  a.end_date is null)  " +
                           "AND (a.daytime <= to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') ) " +
                           " ) " +
                           "    AND PROCESS_ID NOT  IN " +
                           " ( " +
                           "SELECT PROCESS_ID " +
                           " FROM STAT_PROCESS_STATUS b " +
                           "  WHERE b.process_id = a.process_id " +
                           "  AND  ( to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')  between b.daytime and b.end_date) " +
                           " AND ( to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') between b.daytime and b.end_date)" +
                           ") " +
                           "order by DAYTIME ASC ";
        try {

            fromDate = getParam("fromDate");
            toDate = getParam("toDate");
            networkId = getParam("networkId");
            jobNo = getParam("jobNo");

            // A missing job number stops here with status 1 before any SQL runs. A missing
            // fromDate falls back to toDate, which turns the check into a single instant.
            if (jobNo.equals("")) {
                cat.debug("Invalid Job No");
                response.setStatusCode(1);
                response.setText("Invalid Job No");
                return response;
            } else if (fromDate.equals("")) {
                fromDate = toDate;
                cat.debug("In fromDate is null");
            }
            cat.debug("Checking CheckStatusProcessConnAction SQL: " + checkConn);
            stmt = conn.prepareStatement(checkConn);
            // Placeholders 3 and 5 take fromDate and placeholders 4 and 6 take toDate, matching
            // the order in which they appear in the query.
            stmt.setString(1, networkId);
            stmt.setString(2, jobNo);
            stmt.setString(3, fromDate);
            stmt.setString(4, toDate);
            stmt.setString(5, fromDate);
            stmt.setString(6, toDate);
            rset = stmt.executeQuery();
            // Only the first row matters: any match sets status 2 with the text CONNECTION_EXIST,
            // which the caller can test for.
            if (rset.next())
            {
                cat.debug("There's existing connection.");
                response.setStatusCode(2);
                response.setText("CONNECTION_EXIST");
            } else
            {
                cat.debug("There's no existing connection.");
            }

            rset.close();
            stmt.close();

        } catch (SQLException x) {
            response.setText("ERROR - Exception: " + x.getMessage());
            response.setStatusCode(2);
            cat.error("ERROR: " + x.getMessage(), x);
            return response;
        } catch (ParseException e) {
            cat.fatal("Error validation calculation parameters", e);
            response.setStatusCode(2);
            response.setText(e.getMessage());
            return response;
        } finally {
            // Runs on every exit path, including the early return for a missing job number and
            // both error returns.
            ConnectionFactory.cleanUp(stmt, rset);
        }

        return response;
    }

    /**
     * Reads a screen argument; request parameter arguments are resolved
     * from the user event.
     *
     * @param name argument name
     * @return the argument value, or an empty string if not set
     * @throws ParseException
     */
    String getParam(String name) throws ParseException {
        // Finds the arg element by its name attribute in screenArgXML. The name is placed directly
        // inside the XPath string, so it must not contain a single quote.
        Element argElement = (Element)screenArgXML.selectSingleNode("arg[@name='" + name + "']");
        String value = null;

        if (argElement != null) {
            value = argElement.attributeValue("value");
            String type = argElement.attributeValue("valuetype");

            // For valuetype requestParam, the value attribute holds a request parameter name,
            // which is looked up on the stored user event. An empty name is left as it is.
            if (type != null && type.equals("requestParam")) {
                if (value != null && !value.equals("")) {
                    value = userEvent.getParameter(value);
                }
            }
        }
        // A missing arg, a missing value attribute or a null from the user event all yield an
        // empty string, which execute treats as not set.
        return (value == null ? "" : value);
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
        // Stored for getParam. The XML dump below runs only when debug logging is on, and an
        // IOException there aborts the action.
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
