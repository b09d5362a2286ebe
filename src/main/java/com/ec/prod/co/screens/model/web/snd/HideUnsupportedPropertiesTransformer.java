/*
 * Scans each property under /data/class and sets vieweditable to false on those that CanRender
 * rejects. The document is changed in place and returned, and object properties are not touched.
 */
package com.ec.prod.co.screens.model.web.snd;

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
 * Marks class properties that the client cannot render (popups, dependency arguments from query) as not
 * editable.
 */
public class HideUnsupportedPropertiesTransformer implements IDocumentTransformer {
    private Category cat = Category.getInstance(HideUnsupportedPropertiesTransformer.class.getName());

    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        try {
            cat.debug("HideUnsupportedPropertiesTransformer transform started");
            
            List props=data.selectNodes("/data/class/property");
            
            Iterator propIt=props.iterator();
            while (propIt.hasNext()) {
                Element prop = (Element) propIt.next();
                if(!CanRender(prop)){
                    // addAttribute overwrites an existing vieweditable value, so a true set
                    // earlier becomes false here. Properties that pass keep whatever value they
                    // had.
                    prop.addAttribute("vieweditable", "false");
                }
            }

            if (cat.isDebugEnabled()) {
                cat.debug("HideUnsupportedPropertiesTransformer transform completed.");
            }

            return data;

        } catch (Exception ex) {
            throw new TransformerException("HideUnsupportedPropertiesTransformer transform failed, exception message is " + ex.getMessage(), ex);
        }

    }

    /**
     * A property is rejected if it has a non-empty PopupURL, or a PopupDependency containing
     * RetrieveArg anywhere, case-sensitive. An empty PopupURL, or a dependency without that
     * substring, is accepted.
     */
    private boolean CanRender(Element prop) {
        String popupUrl = prop.attributeValue("PopupURL");
        if (popupUrl != null && !popupUrl.equals("")) { // don't know how to handle popups in client
            return false;
        }
        
        String popupDep = prop.attributeValue("PopupDependency");
        if (popupDep != null && popupDep.indexOf("RetrieveArg")>=0) { // don't know how to handle dependency arguments from query in client
            return false;
        }
        
        return true;
    }

}
