/* Stand-in for the EC framework's view event: the request of a screen, with its parameters and session. */
package com.ec.eccore.controller.event;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;

public class ViewEvent {
    private final String viewID;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private Document document;
    private String realPath = System.getProperty("ec.web.root", "target/web");

    public ViewEvent(String viewID) {
        this.viewID = viewID;
    }

    public String getViewID() {
        return viewID;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** A session whose servlet context answers getRealPath under the folder of the setting ec.web.root. */
    public HttpSession getSession() {
        // Unlike a servlet container's, this session answers only getServletContext and the
        // context only getRealPath, under the ec.web.root folder it creates; other methods give
        // null, or throw NullPointerException for primitive results.
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletContext.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getRealPath")) {
                        new java.io.File(realPath).mkdirs(); // the web application's folder exists
                        String path = args[0] == null ? "" : (String) args[0];
                        return new java.io.File(realPath, path).getAbsolutePath();
                    }
                    return null;
                });
        return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
                (proxy, method, args) -> method.getName().equals("getServletContext") ? context : null);
    }
}
