/*
 * Stand-in for the framework's share-split validation base (host framework, not part of this slice). init reads,
 * as the subclasses use them: the class from /data/class/@name (else the first object's name); the owner from
 * parameter RetrieveArgs.nav.OBJECT_ID (else the first object's OBJECT_ID property); the daytime, as ISO
 * yyyy-MM-ddTHH:mm:ss, from RetrieveArgs.nav.DAYTIME, else RetrieveArgs.nav.FROMDATE, else the first object's
 * DAYTIME property; the phase from RetrieveArgs.nav.PHASE, else RetrieveArgs.PHASE, else the first object's PHASE
 * property. execute, the framework's own validation of the classes that its subclasses leave to it, accepts the
 * save.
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
        Element first = eventDoc == null ? null : (Element) eventDoc.selectSingleNode("/data/object");
        className = classElm != null ? classElm.attributeValue("name")
                : first != null ? first.attributeValue("name") : null;
        ownerId = firstOf(userEvent.getParameter("RetrieveArgs.nav.OBJECT_ID"), property(first, "OBJECT_ID"));
        daytime = firstOf(userEvent.getParameter("RetrieveArgs.nav.DAYTIME"),
                userEvent.getParameter("RetrieveArgs.nav.FROMDATE"), property(first, "DAYTIME"));
        if (daytime != null && daytime.length() == 10) {
            daytime = daytime + "T00:00:00";
        }
        phase = firstOf(userEvent.getParameter("RetrieveArgs.nav.PHASE"), userEvent.getParameter("RetrieveArgs.PHASE"),
                property(first, "PHASE"));
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        return new UserEventResponse();
    }

    private static String property(Element object, String name) {
        Element property = object == null ? null : (Element) object.selectSingleNode("property[@name='" + name + "']");
        return property == null ? null : property.attributeValue("datavalue");
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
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
