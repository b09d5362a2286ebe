/* Stand-in for the EC framework's interface of a screen model that gives a document. */
package com.ec.eccore.model;

import org.dom4j.Document;

import com.ec.eccore.view.web.ViewEventException;

public interface DocumentModel {
    Document toDocument() throws ViewEventException;

    String toXml() throws ViewEventException;
}
