/*
 * Rebuilds a data/class/object document into a new one in which the class carries an extra
 * SELECT_IND checkbox property. Objects get a matching SELECT_IND entry ahead of their other
 * properties. Attributes and child elements are detached from the input and moved, so the input is
 * emptied as the new document fills. The class part is built first, then each object in turn. The
 * forceShowCheckbox argument decides whether every object gets the entry or only those with a
 * CP_CLASS_TYPE property.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;

public class ShowCPObjectCheckBoxTransformer implements IDocumentTransformer{

	private Logger log = Logger.getLogger(ShowCPObjectCheckBoxTransformer.class);
	
	private static final String CHECKBOX_ATTRIBUTE = "SELECT_IND";
	private static final String DT_TYPE_ATTRIBUTE = "CP_CLASS_TYPE";
	/**
	 * Set from args at the start of each transform call; only the text "true", in any letter case,
	 * turns it on.
	 */
	private boolean forceShowCheckbox;
    
	public ShowCPObjectCheckBoxTransformer() {
	}

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {


		Element root = null;
		Element classElem = null;
		Element objectElem = null;
		Element propertyElement = null;
		Iterator propertyIterator = null;
		List attributeLst = null;
		Iterator objectIterator = null;

			String forceShowCheckBoxFlag = (String) args.get("forceShowCheckbox");

			forceShowCheckbox = (forceShowCheckBoxFlag != null && forceShowCheckBoxFlag.equalsIgnoreCase("true"));

			Document newData = DocumentHelper.createDocument();
			root = newData.addElement("data");

    		classElem = root.addElement("class");

			// The attribute list is copied first because detaching an attribute removes it from
			// the live list being walked.
			attributeLst = new ArrayList(((Element)data.selectSingleNode("/data/class" )).attributes());

			for (Iterator locIter = attributeLst.iterator(); locIter.hasNext();) {
				Attribute attrElem = (Attribute)locIter.next();
				classElem.add(attrElem.detach());
				debugXmlDoc(newData, "After add attribute");
			}

			// Added before the original properties are moved across, so SELECT_IND is the first
			// class property.
			propertyElement = classElem.addElement("property");
		    propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
			propertyElement.addAttribute("viewtype", "checkbox");

			Iterator it = data.selectNodes("/data/class/property").iterator();
			Element elem = null;
  		while(it.hasNext()) {
	  	   elem = (Element)it.next();
 			   classElem.add(elem.detach());
      }



	    objectIterator = data.getRootElement().elementIterator("object");
    	while(objectIterator.hasNext()) {

 	    Element oldObjectElem = (Element)objectIterator.next();
			attributeLst = new ArrayList(oldObjectElem.attributes());
			String oldObjElemStatus = oldObjectElem.valueOf("@status");

	    objectElem = root.addElement("object");
			for (Iterator locIter = attributeLst.iterator(); locIter.hasNext();) {
				Attribute attrElem = (Attribute)locIter.next();
				objectElem.add(attrElem.detach());
				debugXmlDoc(newData, "After add attribute");
			}
			// The object's id child is moved across first, so it precedes SELECT_IND and the other
			// properties.
			propertyElement = oldObjectElem.element("id");
			objectElem.add(propertyElement.detach());
  		
  		// Without forcing, the first CP_CLASS_TYPE property decides. A null datavalue or "group"
  		// in any case gives a SELECT_IND with viewtype label, and any other value gives one with
  		// no viewtype. An object with no CP_CLASS_TYPE property gets no SELECT_IND at all.
  		if(!forceShowCheckbox) {
    		propertyIterator = oldObjectElem.elementIterator("property");
    		while(propertyIterator.hasNext()) {
    			elem = (Element)propertyIterator.next();
    			if (elem.attributeValue("name").equalsIgnoreCase(DT_TYPE_ATTRIBUTE)) {
    				String dtType = elem.attributeValue("datavalue");
    				if (dtType == null || dtType.equalsIgnoreCase("group")) {
    					propertyElement = objectElem.addElement("property");
    					propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
    					propertyElement.addAttribute("viewtype", "label");
    					propertyElement.addAttribute("datavalue", "");
    					propertyElement.addAttribute("status", oldObjElemStatus);
						break;
    				}
    				else {
    					propertyElement = objectElem.addElement("property");
    					propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
    					propertyElement.addAttribute("datavalue", "");
    					propertyElement.addAttribute("status",  oldObjElemStatus);
    					break;
    				}
    			}
      		}			
  		} else {
  	    // Forced mode adds the SELECT_IND entry without a viewtype to each object, whatever its
  	    // CP_CLASS_TYPE.
  	    propertyElement = objectElem.addElement("property");
          propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
          propertyElement.addAttribute("datavalue", "");
          propertyElement.addAttribute("status",  oldObjElemStatus);
  			
  		}
  	    // The remaining properties, CP_CLASS_TYPE included, are moved after SELECT_IND, so the new
  	    // entry comes first among the object's properties.
  	    propertyIterator = oldObjectElem.elementIterator("property");
  	    
  	    while(propertyIterator.hasNext()) {
  	      elem = (Element)propertyIterator.next();
  	      objectElem.add(elem.detach());
        }

			}

	  	debugXmlDoc(newData, "Final DOC, appended checkbox: ");
			return newData;

	}

	/**
	 * Converts a copy of the element rather than the element itself, so the element stays attached
	 * to its source document.
	 */
	private static org.w3c.dom.Element toW3CElement(Element d4Element) throws DocumentException {
		Document d4Doc = DocumentFactory.getInstance().createDocument();
		DOMWriter d4Writer =  new DOMWriter();
		d4Doc.setRootElement(d4Element.createCopy());
		org.w3c.dom.Document w3cDoc = d4Writer.write(d4Doc);
		return  w3cDoc.getDocumentElement();
	}

	private static org.w3c.dom.Document toW3CDocument(Document d4Document) throws DocumentException {

		DOMWriter d4Writer =  new DOMWriter();

		org.w3c.dom.Document w3cDoc = d4Writer.write(d4Document);

		return  w3cDoc;
	}




	/**
	 * Wraps a W3C DOM document as a dom4j document via DOMReader.
	 */
	private static Document toDom4jDocument(org.w3c.dom.Document w3cDocument)  {

		DOMReader d4Reader = new DOMReader();
		return d4Reader.read(w3cDocument);

	}


	private void debugXmlDoc(Document data, String msg) {
    	if(log.isDebugEnabled()) {
		}
	}




}
