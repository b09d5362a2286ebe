/* Stand-in for the EC framework's business action base class (host framework, not part of this slice). */
package com.ec.eccore.controller.event;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

public abstract class AbstractBusinessAction implements BusinessAction {
    protected Logger log = Logger.getLogger(getClass());
    protected UserEvent userEvent;
    protected Element screenArgXML;

    public AbstractBusinessAction() {
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.userEvent = userEvent;
        if (screenArgXML == null && userEvent != null) {
            screenArgXML = userEvent.getScreenArgXML();
        }
    }

    public abstract Object execute(Connection conn) throws BusinessActionExecuteException;

    public void setScreenArgXML(Element screenArgXML) {
        this.screenArgXML = screenArgXML;
    }

    public Logger getLogger() {
        return log;
    }
}
