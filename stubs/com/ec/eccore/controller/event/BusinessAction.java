/* Stand-in for the EC framework's business action interface (host framework, not part of this slice). */
package com.ec.eccore.controller.event;

import java.sql.Connection;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

public interface BusinessAction {
    void init(UserEvent userEvent) throws UnableToMakeBusinessAction;

    Object execute(Connection conn) throws BusinessActionExecuteException, java.util.concurrent.ExecutionException;
}
