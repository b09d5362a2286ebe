/* Stand-in for the EC framework's transformer of a document to text. */
package com.ec.eccore.util.transform;

import java.util.Map;

import org.dom4j.Document;

import com.ec.eccore.controller.event.ViewEvent;

public interface IDocumentToStringTransformer {
    String transformToString(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
