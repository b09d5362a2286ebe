/*
 * Builds the query document for a stream and node diagram from the objects that describe its data
 * classes. The query element carries the tokens $FROMDATE$ and $TODATE$ as literal text for its
 * date range. STREAM_NODE_DIAGRAM_META is always added as a class. Each distinct EC_DATA_CLASS
 * found in the input /data/object elements is added as a class. Classes of type NODE get an
 * ALLOC_FLAG = Y filter, and WELL also gets an OBJECT_ID = "-" filter. ALLOC_STREAM gets a filter
 * that excludes class names matching IMP_WELL%.
 */
package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Enrich the generic query with conditions specific for node type.
 */
public class StreamNodeDiagramDynamicQueryTransformer
  implements IDocumentTransformer
{
  private Category cat =
    Category.getInstance(StreamNodeDiagramDynamicQueryTransformer.class.getName());

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    try {
      cat.debug("DynamicNodeStreamQueryTransformer transform started");

      Document result = DocumentHelper.createDocument();
      
      Element dataElm = result.addElement("data");
      
      // Add query to the return document
      Element queryElm = dataElm.addElement("query");
      queryElm.addElement("recordstatus").setText("false");
      // The tokens are written as literal text; this method does not fill them in.
      queryElm.addElement("fromdate").setText("$FROMDATE$");
      queryElm.addElement("todate").setText("$TODATE$");

      // Add some fixed classes.
      dataElm.addElement("class").addAttribute("name", "STREAM_NODE_DIAGRAM_META");

      // Here we keep classes and their object type
      HashMap classes = new HashMap();

      // Examine the supplied objects and collect their data classes
      List objects = data.selectNodes("/data/object");

      Iterator objIt = objects.iterator();
      while (objIt.hasNext()) {
        Element objElm = (Element)objIt.next();

        String dataClass = null;
        String type = null;
        		
        // Check properties for data class name
        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
        	Element propElm = (Element)propIt.next();
	        String name = propElm.attributeValue("name");
	        if (name != null && name.equals("EC_DATA_CLASS") ) {
	            dataClass = propElm.attributeValue("datavalue");
	        } else if (name != null && name.equals("OBJECT_TYPE") ) {
	            type = propElm.attributeValue("datavalue");
	        }
        }
        // A class is kept even when it has no OBJECT_TYPE; it then gets a class element but no
        // NODE filter.
        if (dataClass != null && dataClass.length() > 0) {
            cat.debug("Found data class: " + dataClass + ", type is: " + type);
            // A repeated data class keeps the type of its last occurrence. Classes are emitted in
            // HashMap order.
            classes.put(dataClass, type);
        }
      }

      // Add all classes, with filter conditions for nodes and alloc streams.
      Iterator classIt = classes.entrySet().iterator();
      while ( classIt.hasNext() ) {
    	Map.Entry entry = (Map.Entry) classIt.next();
    	String name = (String)entry.getKey();
    	String type = (String)entry.getValue();
    	cat.debug("Adding data class " + name + " of type " + type + " to query");
        dataElm.addElement("class").addAttribute("name", name);
        // The type check ignores case, so "node" and "Node" also get the ALLOC_FLAG filter.
        if ( type != null && type.equalsIgnoreCase("NODE") ) {
	        Element objElm = dataElm.addElement("object").addAttribute("name", name);
	        Element propElm = objElm.addElement("property");
	        propElm.addAttribute("name", "ALLOC_FLAG");
	        propElm.addAttribute("datavalue", "Y");
	        propElm.addAttribute("operator", "=");
	        // The WELL condition is added to the same object element as ALLOC_FLAG, so both
	        // conditions apply together, and only when WELL is typed NODE.
	        if (name.equals("WELL")) {
		        propElm = objElm.addElement("property");
		        propElm.addAttribute("name", "OBJECT_ID");
		        propElm.addAttribute("datavalue", "-");
		        propElm.addAttribute("operator", "=");
	          }
        }
        // This check is separate from the type test, so an ALLOC_STREAM typed NODE would get two
        // object elements.
        if ( name.equals("ALLOC_STREAM") ) {
	        Element objElm = dataElm.addElement("object").addAttribute("name", name);
	        Element propElm = objElm.addElement("property");
	        propElm.addAttribute("name", "CLASS_NAME");
	        // With the % wildcard and NOT LIKE, this drops every class name that starts with
	        // IMP_WELL.
	        propElm.addAttribute("datavalue", "IMP_WELL%");
	        propElm.addAttribute("operator", "NOT LIKE");
        }
      }

      if (cat.isDebugEnabled()) {
        cat.debug("DynamicNodeStreamQueryTransformer transform completed.");
      }
      return result;
    }
    catch (Exception ex) {
      // Any failure is rethrown as a TransformerException that keeps the original cause.
      throw (new TransformerException("DynamicNodeStreamQueryTransformer transform failed, exception message is " + ex.getMessage(), ex));
    }
  }
}
