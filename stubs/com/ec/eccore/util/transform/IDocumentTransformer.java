/* Stand-in for the EC framework's document transformer interface. */
package com.ec.eccore.util.transform;

import java.util.Map;

import org.dom4j.Document;

import com.ec.eccore.controller.event.ViewEvent;

public interface IDocumentTransformer {
    Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
