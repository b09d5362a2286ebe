/*
 * Stand-in for the EC framework's XML helper: printing documents, building <data> documents, loading a query
 * document from a URL (a classpath resource or a file) and replacing its $ARG$ placeholders.
 */
package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLFormatHelper {
    private Document document;
    private Document template;

    public XMLFormatHelper() {
    }

    public XMLFormatHelper(Document document) {
        this.document = document;
    }

    public static String toXml(Document doc) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(doc);
        writer.flush();
        return out.toString();
    }

    public String toXml() throws IOException {
        return toXml(document);
    }

    public Document createDocument() {
        document = DocumentHelper.createDocument();
        document.addElement("data");
        return document;
    }

    public Element createClass(String className) {
        return document.getRootElement().addElement("class").addAttribute("name", className);
    }

    public Element createObject(String className, String status) {
        Element object = document.getRootElement().addElement("object").addAttribute("name", className);
        if (status != null) {
            object.addAttribute("status", status);
        }
        return object;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** Loads the document at url: a classpath resource, else a file; keeps it as the template of replaceArguments. */
    public Document getDocumentFromUrl(String url, boolean validate) throws DocumentException, IOException {
        InputStream in = XMLFormatHelper.class.getResourceAsStream(url.startsWith("/") ? url : "/" + url);
        if (in == null) {
            in = new java.io.FileInputStream(url);
        }
        try {
            template = new SAXReader().read(in);
        } finally {
            in.close();
        }
        document = (Document) template.clone();
        return document;
    }

    /** Marks the document with the functional object (screen state) that it is read for. */
    public void addFunctionalObject(String stateId) {
        for (Document doc : new Document[] { document, template }) {
            if (doc != null && stateId != null) {
                doc.getRootElement().addAttribute("functionalobject", stateId);
            }
        }
    }

    /** Replaces each $NAME$ placeholder of the template's texts and attributes by its value in args. */
    public void replaceArguments(Map args) {
        document = (Document) (template != null ? template : document).clone();
        replace(document.getRootElement(), args);
    }

    private static void replace(Element elm, Map args) {
        for (Iterator it = elm.attributeIterator(); it.hasNext();) {
            Attribute attribute = (Attribute) it.next();
            attribute.setValue(substitute(attribute.getValue(), args));
        }
        for (Iterator it = elm.nodeIterator(); it.hasNext();) {
            Node node = (Node) it.next();
            if (node instanceof Element) {
                replace((Element) node, args);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                node.setText(substitute(node.getText(), args));
            }
        }
    }

    private static String substitute(String text, Map args) {
        String result = text;
        for (Iterator it = args.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            String key = name.startsWith("$") ? name : "$" + name + "$";
            result = result.replace(key, entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return result;
    }
}
