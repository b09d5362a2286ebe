/* Stand-in for the EC framework's screen model base: the configuration element and the view event the host hands in. */
package com.ec.eccore.model;

import org.dom4j.Element;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.view.web.ViewEventException;

public abstract class AbstractWebModel {
    private Element configuration;
    private ViewEvent viewEvent;

    public Element getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Element configuration) {
        this.configuration = configuration;
    }

    public ViewEvent getViewEvent() {
        return viewEvent;
    }

    public void setViewEvent(ViewEvent viewEvent) {
        this.viewEvent = viewEvent;
    }

    public abstract String toXml() throws ViewEventException;
}
