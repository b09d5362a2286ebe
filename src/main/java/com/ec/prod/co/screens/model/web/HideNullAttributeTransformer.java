/*
 * Removes object properties that carry no data value from a dom4j document with data/class and
 * data/object sections, and also removes the class property definitions with the same names. The
 * first data/object element is scanned first to collect the names of the empty properties. The
 * class section is then pruned against those names, so an empty column loses both its data and its
 * definition. The same document is changed in place and returned.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;


public class HideNullAttributeTransformer implements IDocumentTransformer {

	private final Logger log = Logger.getLogger(this.getClass());
	
	public HideNullAttributeTransformer(){
	
	}
	
	@Override
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		
		
		
		Element classElement = (Element) data.selectSingleNode("data/class");
		List classProperties = classElement.selectNodes("property");
		
		Element objectElement = (Element) data.selectSingleNode("data/object");
		List objectProperties = objectElement.selectNodes("property");
		
		Iterator op = objectProperties.iterator();
		Iterator cp = classProperties.iterator();
		
		List<String> nameArray = new ArrayList<String>();
		
		String attrName;
		String datavalue;
		Element objectProperty;
		
		while(op.hasNext()){
			objectProperty = (Element) op.next(); 
			datavalue = objectProperty.attributeValue("datavalue");
			log.debug("datavalue = " + datavalue);
			// A missing datavalue attribute and an empty string both count as empty. Removing from
			// the element does not disturb this loop because selectNodes gave a separate list to
			// iterate.
			if(datavalue == null || datavalue.equals("")) {
				attrName = objectProperty.attributeValue("name");
				nameArray.add(attrName);
				objectElement.remove(objectProperty);
			}
		}
		
		Element classProperty = null;
		while(cp.hasNext()){
			classProperty = (Element) cp.next();
			Iterator nameIt = nameArray.iterator();
			while(nameIt.hasNext()){
				String attrName2 = nameIt.next().toString();
				if(classProperty.attributeValue("name").equals(attrName2)){
					classElement.remove(classProperty);
				}
			}			
		}
		
		try {
			log.debug("After transform: \n" + XMLFormatHelper.toXml(data));
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		
		return data;
	}

}
