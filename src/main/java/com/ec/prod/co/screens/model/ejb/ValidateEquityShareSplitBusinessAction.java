/*
 * Validates equity share splits through a stored procedure and leaves every other class to the
 * inherited share validation. For class EQUITY_SHARE with at least one object in the event
 * document, it calls the procedure with the owner id, daytime and phase. A SQLException becomes
 * status 2 with a one-line message. With no objects it returns status 0 without calling the
 * database.
 */
package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.co.screens.model.ejb.ValidateShareBusinessAction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Category;

/**
 * This class handles the validation check for Equity Share split.
 * Other classes are validated by <code>ValidateShareBusinessAction</code>.
 */
public class ValidateEquityShareSplitBusinessAction extends ValidateShareBusinessAction {
    /**
     * Instance logger, so each action object looks it up once when created.
     */
    private Category cat = Category
            .getInstance(ValidateEquityShareSplitBusinessAction.class.getName());

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // Only EQUITY_SHARE is handled here; any other class name goes to super.execute.
        if ("EQUITY_SHARE".equals(getClassName())) {
            if (cat.isDebugEnabled()) {
                cat.debug("ownerId=" + getOwnerId() + ", daytime: " + getDaytime()
                        + ", className: " + getClassName());
            }
            List objects = getEventDoc().selectNodes("/data/object");
            boolean doIt = true;
            // A missing or empty object list skips the procedure call and still reports success.
            if (objects == null || objects.size() <= 0) {
                doIt = false;
            }

            UserEventResponse response = new UserEventResponse();
            if (doIt) {
                String sql = "call EcBp_Equity_Share.validateEquityShareSplit(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)";
                // JDBC escape braces around the call text. try-with-resources closes the statement
                // even when execute fails.
                try (CallableStatement cstmt = conn.prepareCall("{" + sql + "}")) {
                    cstmt.setString(1, getOwnerId());
                    cstmt.setString(2, getDaytime());
                    cstmt.setString(3, getPhase());

                    if (cat.isDebugEnabled()) {
                        cat.debug("execute sql: " + sql);
                    }
                    cstmt.execute();
                    response.setStatusCode(0);
                } catch (SQLException e) {
                    cat.warn("Validation failed: ", e);
                    String msg = e.getMessage();
                    // Line breaks in the database message are replaced with spaces, so the
                    // response text stays on one line.
                    msg = msg.replace('\n', ' ').replace('\r', ' ');
                    response.setStatusCode(2);
                    response.setText(msg);

                }
            } else {
                cat.info("do not perform validate on since it got no rows");
                response.setStatusCode(0);
            }
            return response;
        } else {
            // Inherited validation handles every class except EQUITY_SHARE.
            return super.execute(conn);
        }
    }
}
