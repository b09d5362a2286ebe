/*
 * Builds a dom4j document of system preference values for the children of a configured root key.
 * The input document is never read. transform reads the "rootkey" arg and asks the customise view
 * for that key's child properties. It resolves each property's system value as of the current time
 * into a map, then writes a class header with KEY and VALUE string properties followed by one
 * object element per map entry. transformToString runs transform and serializes the result to XML
 * text.
 */
package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.transform.IDocumentToStringTransformer;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SystemPreferenceTransformer implements IDocumentTransformer, IDocumentToStringTransformer {

    private Logger log = Logger.getLogger(getClass());

    /**
     * Transform a document according to the args and viewEvent passed.
     *
     * @param data
     * The input document to be transformed.
     * @param args
     * The string args passed from the viewDoc that called this doc.
     * @param viewEvent
     * The object containing the request parameters etc.
     * @return Document The document after transformation.
     * @throws TransformerException
     * Thrown if any transformation error occurs.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("SystemPreferenceTransformer transform started");
            }

            // Keyed by property key, so a repeated child key keeps only its last value. HashMap
            // iteration also means the object elements below come out in no fixed order.
            Map<String, String> preferences = new HashMap<String, String>();
            // The current time as a java.sql.Date, passed to each property so that the system
            // value in force now is the one read.
            Date now = new java.sql.Date(DateHelper.toDate(DateHelper.getNow()).getTime());

            CustomiseView view = CustomiseMgr.getCustomiseView();
            // The root key comes only from args; the data parameter plays no part in the result.
            String rootKey = (String) args.get("rootkey");
            List properties = view.getChildren(rootKey);
            for (Iterator it = properties.iterator(); it.hasNext();) {
                CustomiseProperty prop = (CustomiseProperty) it.next();
                String key = prop.getKey();

                // Looks the property up again by key on the view rather than using prop directly,
                // then takes its system value at now.
                String value = view.getProperty(key).getSystemValueString(now);

                preferences.put(key, value);
            }

            // Output shape: a data root holding one class element that declares the KEY and VALUE
            // columns, followed by sibling object elements carrying the rows.
            Document result = DocumentHelper.createDocument();
            Element rootElm = result.addElement("data");
            Element classElm = rootElm.addElement("class");
            classElm.addAttribute("name", "VALUES");

            Element propertyElm = null;
            propertyElm = classElm.addElement("property");
            propertyElm.addAttribute("name", "KEY");
            propertyElm.addAttribute("datatype", "STRING");

            propertyElm = classElm.addElement("property");
            propertyElm.addAttribute("name", "VALUE");
            propertyElm.addAttribute("datatype", "STRING");

            for (Iterator<String> keyIter = preferences.keySet().iterator(); keyIter.hasNext(); ) {
                String key = keyIter.next();
                String value = preferences.get(key);

                // Each row is marked unchanged, with record status P and an empty last-updated
                // date. It carries the key both as its id text and as the KEY property value.
                Element objectElm = rootElm.addElement("object");
                objectElm.addAttribute("name", "VALUES");
                objectElm.addAttribute("status", "unchanged");
                objectElm.addAttribute("datarecordstatus", "P");
                objectElm.addAttribute("datalastupdateddate", "");

                objectElm.addElement("id").setText(key);

                Element keyElm = objectElm.addElement("property");
                keyElm.addAttribute("name", "KEY");
                keyElm.addAttribute("datavalue", key);

                Element valueElm = objectElm.addElement("property");
                valueElm.addAttribute("name", "VALUE");
                valueElm.addAttribute("datavalue", value);
            }

            if (log.isDebugEnabled()) {
                log.debug("SystemPreferenceTransformer complete: " + result.asXML());
            }

            return result;
        } catch (Exception ex) {
            throw new TransformerException("SystemPreferenceTransformer transform failed, exception message is " +
                                           ex.getMessage(), ex);
        }
    }

    public String transformToString(Document data, Map args, ViewEvent viewEvent) throws  TransformerException {
        Document doc = transform(data, args, viewEvent);
        // transform either returns a document or throws, so this check only covers a null return.
        return doc == null ? null : doc.asXML();
    }
}
