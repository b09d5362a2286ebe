/*
 * Builds a new data document listing the system values of the customisation properties under a
 * root key, without reading the incoming document. transform reads each child property's system
 * value as of the current time. It then writes a VALUES class with KEY and VALUE string properties
 * and one VALUES object per key, using the key as the object id. transformToString runs the same
 * transform and serialises the result to XML.
 */
package com.ec.prod.co.netscreens.model.web;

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

public class SystemPreferenceTransformer implements IDocumentTransformer, IDocumentToStringTransformer
{
	private Logger log = Logger.getLogger(this.getClass());

	public Document transform(Document data, Map args, ViewEvent event) throws TransformerException {
		try {
			if (log.isDebugEnabled()) log.debug("SystemPreferenceTransformer transform started");

			Map<String, String> prefs = new HashMap<String, String>(); 
			
			// Converts the current time into a java.sql.Date that serves as the effective date for
			// every system value lookup.
			Date now = new Date(DateHelper.toDate(DateHelper.getNow()).getTime());
			CustomiseView view = CustomiseMgr.getCustomiseView();

			String rootkey = (String) args.get("rootkey");
			// rootkey comes from the transformer arguments; the properties read are the children
			// under it.
			List props = view.getChildren(rootkey);

			for (Iterator iter = props.iterator(); iter.hasNext();) {
				CustomiseProperty prop = (CustomiseProperty) iter.next();
				String key = prop.getKey();
				String val = view.getProperty(key).getSystemValueString(now);
				// Values go into a HashMap, so the output order need not follow the children, and
				// a repeated key keeps only its last value.
				prefs.put(key, val);
			}

			Document doc = DocumentHelper.createDocument();
	
			// Add data node
			Element dataNode = doc.addElement("data");

			// Add class node
			Element classNode = dataNode.addElement("class");
			// The class element declares the two columns that each object below fills.
			classNode.addAttribute("name", "VALUES");
	
			// Add properties to class node
			Element propNode = null;
			
			// KEY
			propNode = classNode.addElement("property");
			propNode.addAttribute("name", "KEY");
			propNode.addAttribute("datatype", "STRING");

			// VALUE
			propNode = classNode.addElement("property");
			propNode.addAttribute("name", "VALUE");
			propNode.addAttribute("datatype", "STRING");

			// Add object nodes
			Element objNode = null;
	
			for (Iterator<String> iter = prefs.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();
				String val = prefs.get(key);

				// Each object is marked unchanged with record status P and an empty last-updated
				// date; its id is the key itself, so each key yields exactly one object.
				objNode = dataNode.addElement("object");
				objNode.addAttribute("name", "VALUES");
				objNode.addAttribute("status", "unchanged");
				objNode.addAttribute("datarecordstatus", "P");
				objNode.addAttribute("datalastupdateddate", "");

				objNode.addElement("id").setText(key);

				// KEY
				propNode = objNode.addElement("property");
				propNode.addAttribute("name", "KEY");
				propNode.addAttribute("datavalue", key);

				// VALUE
				propNode = objNode.addElement("property");
				propNode.addAttribute("name", "VALUE");
				propNode.addAttribute("datavalue", val);
			}

			// The full XML is only built when debug logging is on.
			if (log.isDebugEnabled()) log.debug("SystemPreferenceTransformer complete: " + doc.asXML());

			return doc;
		}
		catch (Exception e) {
			// Any exception from the lookups or document building is rethrown as a
			// TransformerException carrying the cause.
			throw new TransformerException("SystemPreferenceTransformer transform failed, exception message is " + e.getMessage(), e);
		}
	}

	public String transformToString(Document data, Map args, ViewEvent event) throws TransformerException {
		Document doc = transform(data, args, event);
		// Serialises the generated document; the data argument only reaches transform, which does
		// not read it.
		return doc == null ? null: doc.asXML(); 
	}

}
