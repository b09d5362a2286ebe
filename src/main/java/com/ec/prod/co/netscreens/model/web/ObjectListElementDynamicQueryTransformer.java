/*
 * Builds a query document listing every class whose type matches the OBJECT_TYPE argument. It
 * reads each /data/object from the input and looks for three properties: CLASS_NAME,
 * CLASS_OBJECT_TYPE and SQL_SYNTAX. For each kept class it emits a class element that selects the
 * property named by SQL_SYNTAX, and a sort element that orders ascending on that same property.
 * The query element uses a fixed, very wide date range and has recordstatus set to false.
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
 * Build a query for all classes of the requested object type, selecting
 * and sorting on each class's primary property.
 */
public class ObjectListElementDynamicQueryTransformer
  implements IDocumentTransformer
{
  private Category cat =
    Category.getInstance(ObjectListElementDynamicQueryTransformer.class.getName());

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    try {
      cat.debug("ObjectListElementDynamicQueryTransformer transform started");
      
      // Get arguments.
      String objectType = (String)args.get("OBJECT_TYPE");
      
      cat.debug ("Object type is '" + objectType + "'.");

      Document result = DocumentHelper.createDocument();
      
      Element dataElm = result.addElement("data");
      
      // Add query to the return document
      Element queryElm = dataElm.addElement("query");
      queryElm.addElement("recordstatus").setText("false");
      // The date range is a fixed span wide enough to cover every record, so no time filter
      // applies.
      queryElm.addElement("fromdate").setText("1970-01-01T00:00:00");
      queryElm.addElement("todate").setText("9999-01-01T00:00:00");

      // Here we keep classes and their primary property
      HashMap classes = new HashMap();

      // Examine the supplied objects and collect the classes of the requested type
      List objects = data.selectNodes("/data/object");

      Iterator objIt = objects.iterator();
      while (objIt.hasNext()) {
        Element objElm = (Element)objIt.next();

        String dataClass = null;
        String type = null;
        String dbmapping = null;
        		
        // Check properties for data class name
        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
        	Element propElm = (Element)propIt.next();
	        String name = propElm.attributeValue("name");
	        // If a property name repeats within one object, the last value read wins.
	        if (name != null && name.equals("CLASS_NAME") ) {
	            dataClass = propElm.attributeValue("datavalue");
	        } else if (name != null && name.equals("CLASS_OBJECT_TYPE") ) {
	            type = propElm.attributeValue("datavalue");
	        } else if (name != null && name.equals("SQL_SYNTAX") ) {
	            dbmapping = propElm.attributeValue("datavalue");
	        }
        }
        // A class is kept only when all three values are present and the type equals OBJECT_TYPE
        // exactly. A null OBJECT_TYPE never matches, so the result then holds only the query
        // element.
        if (dataClass != null && dataClass.length() > 0 &&
        	type != null && type.equals(objectType) &&
        	dbmapping != null && dbmapping.length() > 0) {
            cat.debug("Found data class: " + dataClass + ", db mapping=" + dbmapping);
            // The map is keyed by class name, so a duplicate class keeps its last mapping. The
            // output order follows HashMap iteration, not the input order.
            classes.put(dataClass, dbmapping);
        }
      }

      // Add all classes with the primary property.
      Iterator classIt = classes.entrySet().iterator();
      while ( classIt.hasNext() ) {
    	Map.Entry entry = (Map.Entry) classIt.next();
    	String name = (String)entry.getKey();
    	String dbmapping = (String)entry.getValue();
    	cat.debug("Adding data class " + name + " with db mapping " + dbmapping + " to query");
        // The class and sort elements are siblings under data, written in pairs, one pair per
        // class.
        Element classElm = dataElm.addElement("class");
        classElm.addAttribute("name", name);
        Element propElm = classElm.addElement("property");
        propElm.addAttribute("name", dbmapping);
        Element sortElm = dataElm.addElement("sort");
        sortElm.addAttribute("name", name);
        Element sortPropElm = sortElm.addElement("property");
        sortPropElm.addAttribute("name", dbmapping);
        sortPropElm.addAttribute("order", "ASC");
      }

      if (cat.isDebugEnabled()) {
        cat.debug("ObjectListElementDynamicQueryTransformer transform completed.");
      }
      return result;
    }
    catch (Exception ex) {
      // Every failure, including a ClassCastException from a non-String argument, is rethrown as a
      // TransformerException that keeps the cause.
      throw (new TransformerException("ObjectListElementDynamicQueryTransformer transform failed, exception message is " + ex.getMessage(), ex));
    }
  }
}
