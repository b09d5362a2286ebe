/*
 * Stand-in for the EC framework's generic DAO screen model. Its configuration args: daoQueryXml, a query
 * document's URL (classpath resource or file) or a relative path to an inline query under the arg; transform,
 * an IDocumentTransformer applied to the query before it runs (its args: the other config args). $NAME$
 * placeholders of the query take the view event's parameters (RetrieveArgs.NAME or NAME).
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
            String location = queryArg.attributeValue("value");
            Document query;
            if (location.startsWith(".")) {
                query = DocumentHelper.createDocument(((Element) queryArg.selectSingleNode(location)).createCopy());
            } else {
                query = new XMLFormatHelper().getDocumentFromUrl(location, true);
            }
            Map<String, Object> args = new HashMap<String, Object>();
            XMLResolveArgs resolver = new XMLResolveArgs();
            for (Iterator it = config.elementIterator("arg"); it.hasNext();) {
                Element arg = (Element) it.next();
                args.put(arg.attributeValue("name"), resolver.resolveArgumentValue(arg, getViewEvent()));
            }
            Element transform = (Element) config.selectSingleNode("arg[@name='transform']");
            if (transform != null) {
                IDocumentTransformer transformer = (IDocumentTransformer) Class
                        .forName(transform.attributeValue("value")).getDeclaredConstructor().newInstance();
                query = transformer.transform(query, args, getViewEvent());
            }
            String text = query.asXML();
            Matcher m = Pattern.compile("\\$(\\w+)\\$").matcher(text);
            StringBuffer replaced = new StringBuffer();
            while (m.find()) {
                String value = getViewEvent().getParameter("RetrieveArgs." + m.group(1));
                if (value == null) {
                    value = getViewEvent().getParameter(m.group(1));
                }
                m.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            m.appendTail(replaced);
            return DAOUtil.getDAO().getObjects(DocumentHelper.parseText(replaced.toString()), null);
        } catch (Exception e) {
            throw new ViewEventException(e.getMessage(), e);
        }
    }
}
