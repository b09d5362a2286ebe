/* Stand-in for the EC framework's user event: the document, parameters, state id and screen args of a save. */
package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class UserEvent {
    private Document document;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private String stateID;
    private Element screenArgXML;

    public UserEvent(Document document, String stateID) {
        this.document = document;
        this.stateID = stateID;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String getStateID() {
        return stateID;
    }

    public Element getScreenArgXML() {
        return screenArgXML;
    }

    public void setScreenArgXML(Element screenArgXML) {
        this.screenArgXML = screenArgXML;
    }
}
