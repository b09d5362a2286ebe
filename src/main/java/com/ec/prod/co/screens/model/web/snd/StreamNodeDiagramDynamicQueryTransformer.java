/*
 * Builds a fresh query document from stream node diagram data, leaving the input unchanged. It
 * holds a query header with $FROMDATE$ and $TODATE$ written as literal text, a class entry for
 * STRM_NODE_DIAGRAM_META, and then a class entry for each distinct EC_DATA_CLASS found on the
 * input objects. For node classes and for ALLOC_STREAM it also adds object filters that restrict
 * rows to the network named by the literal $ALLOC_NETWORK_ID$ placeholder. Any exception is
 * rethrown as a TransformerException.
 */
package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Dynamicly builds a query requesting data from the metaData that describes the data classes of the items in the sndDocument
 * 
 * 
 */
public class StreamNodeDiagramDynamicQueryTransformer implements IDocumentTransformer {
    private Category cat = Category.getInstance(StreamNodeDiagramDynamicQueryTransformer.class.getName());
    
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {    

        try {
        	
        	cat.debug("DynamicNodeStreamQueryTransformer transform started");

        	//<data>
        	Document result = DocumentHelper.createDocument();
        	Element dataElm = result.addElement("data");
        	
        	//<query>
        	Element queryElm = dataElm.addElement("query");
        	queryElm.addElement("recordstatus").setText("false");
        	queryElm.addElement("fromdate").setText("$FROMDATE$");
        	queryElm.addElement("todate").setText("$TODATE$");

        	
        	//Query to get node diagram meta data
        	Element metaClassElm = dataElm.addElement("class");
        	metaClassElm.addAttribute("name", "STRM_NODE_DIAGRAM_META");
        	
        	
        	// find data classes from document and build query
        	LinkedHashMap classes = new LinkedHashMap();
        	List objects = data.selectNodes("/data/object");
    		Iterator objIt = objects.iterator();
    		while (objIt.hasNext()) {
    			Element objElm = (Element) objIt.next();
    			String dataClass = null;
    			String type = null;
    			
    			// All child elements are scanned, not only property elements; if EC_DATA_CLASS or
    			// OBJECT_TYPE appears more than once, the last occurrence wins.
    			Iterator propIt = objElm.elementIterator();
    			while(propIt.hasNext()) {
    				Element propElm = (Element) propIt.next();
    				String name = propElm.attributeValue("name");
    				
    				if (name != null && name.equals("EC_DATA_CLASS")) {
    					dataClass = propElm.attributeValue("datavalue");
    				} else if (name != null && name.equals("OBJECT_TYPE")) {
    					type = propElm.attributeValue("datavalue");
    				}
    				
				}
    		
    			// Objects without a non-empty data class are skipped. A class with a null type
    			// still gets a class element, but no object filter.
    			if (dataClass != null && dataClass.length() > 0) {
    				cat.debug("Found data class: " + dataClass + ", type is: " + type);
    				classes.put(dataClass, type);
    			}
    		}
    		
    		Iterator it = classes.entrySet().iterator();
    		while(it.hasNext()) {
    			Map.Entry entry = (Map.Entry) it.next();

    			String name = (String) entry.getKey();
    			String type = (String) entry.getValue();
    			cat.debug("Adding data class " + name + " of type " + type + " to query");
				Element classElm = dataElm.addElement("class");
				classElm.addAttribute("name", name);

				// only get data from plant within target network, or from data class itself
				if (type != null && type.equalsIgnoreCase("NODE") && 
					!name.equals("SND_WELL_GROUP")) {
					
					Element objElm = dataElm.addElement("object").addAttribute("name", name);
					
					Element propElm = objElm.addElement("property");
					propElm.addAttribute("name", "ALLOC_FLAG");
					propElm.addAttribute("datavalue", "Y");
					propElm.addAttribute("operator", "=");
	    			
					if (name.equals("WELL")) {
						propElm = objElm.addElement("property");
						propElm.addAttribute("name", "OBJECT_ID");
						propElm.addAttribute("datavalue", "-");
						propElm.addAttribute("operator", "=");
					} else {
						Element whereElm = objElm.addElement("sql").addElement("where");
						String sql = "OBJECT_ID IN (SELECT ELEMENT_ID FROM dv_alloc_network_list where object_id='$ALLOC_NETWORK_ID$')";
						whereElm.setText(sql);
					}
				}
				
				// This check is independent of the type test above, so an ALLOC_STREAM class typed
				// NODE would receive two object elements. It keeps streams whose class name is not
				// like IMP_WELL% and whose from node or to node lies in the network.
				if (name.equals("ALLOC_STREAM")) {
					Element objElm = dataElm.addElement("object").addAttribute("name", name);
					
					Element propElm = objElm.addElement("property");
					propElm.addAttribute("name", "CLASS_NAME");
					propElm.addAttribute("datavalue", "IMP_WELL%");
					propElm.addAttribute("operator", "NOT LIKE");
					
					Element whereElm = objElm.addElement("sql").addElement("where");
					String sql = "(from_node_id IN (SELECT ELEMENT_ID FROM dv_alloc_network_list where object_id='$ALLOC_NETWORK_ID$') or to_node_id IN (SELECT ELEMENT_ID FROM dv_alloc_network_list where object_id='$ALLOC_NETWORK_ID$'))";
					whereElm.setText(sql);
				}
			}
    		       	
			if (cat.isDebugEnabled()) {
				cat.debug("DynamicNodeStreamQueryTransformer transform completed.");
			}

            return result;

        } catch(Exception ex) {
             throw new TransformerException("DynamicNodeStreamQueryTransformer transform failed, exception message is " + ex.getMessage(), ex);
        }
          
    }    
}
