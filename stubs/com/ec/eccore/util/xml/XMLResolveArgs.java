/*
 * Stand-in for the EC framework's resolver of screen-configuration args. An <arg> resolves to: the event
 * parameter named by its "param" attribute; with an object, the datavalue of the object property named by its
 * "property" attribute; else its "value" attribute.
 */
package com.ec.eccore.util.xml;

import org.dom4j.Element;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.ViewEvent;

public class XMLResolveArgs {

    public Object resolveArgumentValue(Element arg, UserEvent userEvent) {
        return resolveArgumentValue(arg, userEvent, null);
    }

    public Object resolveArgumentValue(Element arg, UserEvent userEvent, Element objectElm) {
        String property = arg.attributeValue("property");
        if (property != null && objectElm != null) {
            Element prop = (Element) objectElm.selectSingleNode("property[@name='" + property + "']");
            return prop == null ? null : prop.attributeValue("datavalue");
        }
        String param = arg.attributeValue("param");
        return param != null ? userEvent.getParameter(param) : arg.attributeValue("value");
    }

    public Object resolveArgumentValue(Element arg, ViewEvent viewEvent) {
        String param = arg.attributeValue("param");
        return param != null ? viewEvent.getParameter(param) : arg.attributeValue("value");
    }
}
