package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Marks each class property that the web view cannot render as read-only. The document is changed
 * in place and the same instance is returned.
 */
public class HideUnsupportedPropertiesTransformer implements IDocumentTransformer {
	private Category cat = Category.getInstance(HideUnsupportedPropertiesTransformer.class.getName());


	/**
	 * Default constructor
	 *
	 */
	public HideUnsupportedPropertiesTransformer() {
		super();
	}


	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		try {
			cat.debug("HideUnsupportedPropertiesTransformer transform started");

			// Only properties directly under /data/class are examined; object elements are left as
			// they are.
			List props = data.selectNodes("/data/class/property");
			Iterator propIt = props.iterator();
			while(propIt.hasNext()) {
				Element prop = (Element) propIt.next();
				//for all properties that are not supported, set editable to false
				if (!CanRender(prop)) {
					// This adds or overwrites vieweditable only. Supported properties keep
					// whatever value they already had.
					prop.addAttribute("vieweditable", "false");
				}
			}
			if (cat.isDebugEnabled()) {
				cat.debug("HideUnsupportedPropertiesTransformer transform completed.");
			}
		} catch (Exception ex) {
			throw new TransformerException("HideUnsupportedPropertiesTransformer transform failed, exception message is " + ex.getMessage(),ex);
		}
		return data;
	}

	
	/**
	 * A property is unsupported if its PopupURL is non-empty, or if its PopupDependency contains
	 * "RetrieveArg" anywhere in the string.
	 */
	private boolean CanRender(Element prop) {
		//properties with a popup url are not supported
		String popupUrl = prop.attributeValue("PopupURL");
		if (popupUrl!=null && !popupUrl.equals("")) {
			return false; // don't render
		}
		//neither are properties with a dependency on RetrieveArg
		String popupDep = prop.attributeValue("PopupDependency");
		if (popupDep!=null && popupDep.indexOf("RetrieveArg")>=0) {
			return false; // don't render
		}
		//default it's always supported
		return true;
	}
}
