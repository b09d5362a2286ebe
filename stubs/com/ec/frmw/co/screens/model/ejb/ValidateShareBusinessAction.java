/*
 * Stand-in for the framework's share-split validation base (host framework, not part of this slice). init takes
 * the class from /data/class/@name, the owner from parameter RetrieveArgs.nav.OBJECT_ID, the daytime from
 * RetrieveArgs.nav.DAYTIME (else RetrieveArgs.nav.FROMDATE) and the phase from RetrieveArgs.PHASE. execute, the
 * framework's own validation of the classes that its subclasses leave to it, accepts the save.
 */
package com.ec.frmw.co.screens.model.ejb;

import java.sql.Connection;

import org.dom4j.Document;
import org.dom4j.Element;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

public class ValidateShareBusinessAction implements BusinessAction {
    private String className;
    private String ownerId;
    private String daytime;
    private String phase;
    private Document eventDoc;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        eventDoc = userEvent.getDocument();
        Element classElm = eventDoc == null ? null : (Element) eventDoc.selectSingleNode("/data/class");
        className = classElm == null ? null : classElm.attributeValue("name");
        ownerId = userEvent.getParameter("RetrieveArgs.nav.OBJECT_ID");
        daytime = userEvent.getParameter("RetrieveArgs.nav.DAYTIME");
        if (daytime == null) {
            daytime = userEvent.getParameter("RetrieveArgs.nav.FROMDATE");
        }
        phase = userEvent.getParameter("RetrieveArgs.PHASE");
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        return new UserEventResponse();
    }

    public String getClassName() {
        return className;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getDaytime() {
        return daytime;
    }

    public String getPhase() {
        return phase;
    }

    public Document getEventDoc() {
        return eventDoc;
    }
}
