package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * get the eqpm type from initial state and put into dom
 *
 */
public class InsertEqpmTypeBusinessAction implements IDocumentTransformer {
	private static Category cat = Category.getInstance(InsertEqpmTypeBusinessAction.class.getName());
	/**
	 * find the EQPM_TYPE properties of the EQPM objects and set their datavalue attribute
	 * to the equipment type given in the view event
	  @see com.ec.eccore.util.transform.IDocumentTransformer#transform(org.dom4j.Document, java.util.Map, com.ec.eccore.controller.event.ViewEvent)
	 */
	public Document transform(Document data, Map params, ViewEvent viewEvent) throws TransformerException {
		// Only EQPM_TYPE properties of objects named EQPM are touched. All other properties keep
		// their values.
		List objects = data.selectNodes("/data/object[@name='EQPM']/property[@name='EQPM_TYPE']");
		if(objects.size()>0){
			// Every matched property receives the same equipment type, taken from the view event.
			appendEqpmType(objects.iterator(), viewEvent);
		}
		
		try {
			// A serialization failure here is printed and ignored, and the document is still
			// returned.
			cat.debug("InsertEqpmTypeBusinessAction: " + XMLFormatHelper.toXml(data));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	private void appendEqpmType(Iterator it,ViewEvent viewEvent) {
		String eqpmType = viewEvent.getParameter("RetrieveArgs.nav.EQUIPMENT_TYPE");
		cat.debug("eqpmType:" + eqpmType);
		while(it.hasNext()){
			// eg: <property name="EQPM_TYPE" daytime="" datavalue="MANIFOLD" status="picked" displayName="Type"/>
			Element propertyElm = (Element)it.next();
			// addAttribute replaces an existing datavalue. If the parameter is null, dom4j removes
			// the attribute instead.
			propertyElm.addAttribute("datavalue", eqpmType);
		}
	}
}
