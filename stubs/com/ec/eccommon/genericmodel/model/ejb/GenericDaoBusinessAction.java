/* Stand-in for the EC framework's generic DAO save: applies the event document's created, modified and deleted objects through the DAO. */
package com.ec.eccommon.genericmodel.model.ejb;

import java.sql.Connection;

import org.dom4j.Document;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

public class GenericDaoBusinessAction extends AbstractBusinessAction {
    protected Document eventDoc;
    protected String stateId;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        eventDoc = userEvent.getDocument();
        stateId = userEvent.getStateID();
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        try {
            DAOUtil.getDAO().changeObjects(eventDoc, conn);
        } catch (DAOException e) {
            response.setStatusCode(2);
            response.setText(e.getMessage());
        } catch (Exception e) {
            throw new BusinessActionExecuteException("Cannot save", e);
        }
        return response;
    }
}
