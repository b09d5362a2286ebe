/*
 * Stand-in for the EC framework's generic DAO screen model. Its configuration args: daoQueryXml, a query
 * document's URL (classpath resource or file) or a relative path to an inline query under the arg; transform,
 * the IDocumentTransformer(s) (class names, comma separated, applied in order) that the DAO's result document
 * goes through before it is returned (their args: the config args, resolved). $NAME$ placeholders of the query
 * take the view event's parameters (RetrieveArgs.NAME or NAME); unknown ones stay as they are.
 */
package com.ec.eccommon.genericmodel.model.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

public class GenericDaoModel extends AbstractWebModel implements DocumentModel {
    protected Logger log = Logger.getLogger(getClass());

    public String toXml() throws ViewEventException {
        try {
            return XMLFormatHelper.toXml(toDocument());
        } catch (IOException e) {
            throw new ViewEventException("Error parsing document", e);
        }
    }

    public Document toDocument() throws ViewEventException {
        try {
            Element config = getConfiguration();
            Element queryArg = (Element) config.selectSingleNode("arg[@name='daoQueryXml']");
            if (queryArg == null || queryArg.attributeValue("value") == null) {
                throw new IllegalArgumentException("Missing value for required arg 'daoQueryXml'.");
            }
            String location = queryArg.attributeValue("value");
            Document query;
            if (location.startsWith(".")) {
                Element inline = (Element) queryArg.selectSingleNode(location);
                if (inline == null) {
                    throw new IllegalArgumentException("No inline query at " + location);
                }
                query = DocumentHelper.createDocument(inline.createCopy());
            } else {
                query = new XMLFormatHelper().getDocumentFromUrl(location, true);
            }
            Map<String, Object> args = new HashMap<String, Object>();
            XMLResolveArgs resolver = new XMLResolveArgs();
            for (Iterator it = config.elementIterator("arg"); it.hasNext();) {
                Element arg = (Element) it.next();
                args.put(arg.attributeValue("name"), resolver.resolveArgumentValue(arg, getViewEvent()));
            }
            Document result = DAOUtil.getDAO().getObjects(replacePlaceholders(query), null);
            Element transform = (Element) config.selectSingleNode("arg[@name='transform']");
            if (transform != null && transform.attributeValue("value") != null) {
                for (String className : transform.attributeValue("value").split(",")) {
                    IDocumentTransformer transformer = (IDocumentTransformer) Class.forName(className.trim())
                            .getDeclaredConstructor().newInstance();
                    result = transformer.transform(result, args, getViewEvent());
                }
            }
            return result;
        } catch (ViewEventException e) {
            throw e;
        } catch (Exception e) {
            throw new ViewEventException(e.getMessage(), e);
        }
    }

    private Document replacePlaceholders(Document query) throws Exception {
        String text = query.asXML();
        Matcher m = Pattern.compile("\\$(\\w+)\\$").matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (m.find()) {
            String value = getViewEvent().getParameter("RetrieveArgs." + m.group(1));
            if (value == null) {
                value = getViewEvent().getParameter(m.group(1));
            }
            m.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? m.group()
                    : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
        }
        m.appendTail(replaced);
        return DocumentHelper.parseText(replaced.toString());
    }
}
