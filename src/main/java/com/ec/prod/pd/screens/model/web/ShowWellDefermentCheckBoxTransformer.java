package com.ec.prod.pd.screens.model.web;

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

/**************************************************************************
 * Description: Transforms Deferment structure data. If DT type is not Group, then
 * show a checkbox on that DT row. If DT type = Group, then show a label instead
 * of a checkbox on that DT row.
 * 
 **************************************************************************
 */

public class ShowWellDefermentCheckBoxTransformer
  implements IDocumentTransformer   
{
    private Logger log  = Logger.getLogger(ShowWellDefermentCheckBoxTransformer.class);
			
    public ShowWellDefermentCheckBoxTransformer() {
    }
		
    private static final String CHECKBOX_ATTRIBUTE = "SELECT_IND";    
    private static final String DT_TYPE_ATTRIBUTE = "DEFERMENT_TYPE";    
		
	/**
	 * Set afresh from the arguments on every transform call.
	 */
	private boolean forceShowCheckbox = false;
 		
	/**
     * The transformer method. This is our IDocumentTransformer's public API
     *
     * @param data A dom4j Document to be transformed.
     * @param args transformation arguments if required
     * @return a transformed document.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
        
        Element root = null;                    // data node
        Element classElem = null;
        Element objectElem = null;              // object node
        Element propertyElement = null;         // property node
        Iterator propertyIterator = null;       // property iterator
        List attributeLst = null;               // list of attributes
        Iterator objectIterator = null;         // object iterator
           
		String forceShowCheckBoxFlag = (String)args.get("forceShowCheckbox");
		// Only "true", in any case, forces checkboxes. A null or any other value keeps the per-row
		// type rule.
		forceShowCheckbox = (forceShowCheckBoxFlag == null)? false:forceShowCheckBoxFlag.equalsIgnoreCase("true");
        
        Document newData = DocumentHelper.createDocument();
        root = newData.addElement( "data" );  
        
        //add class to data after appending the select_ind column
        classElem = root.addElement("class");
        // The attributes are copied first, because detaching them one by one would change the live
        // list being iterated.
        attributeLst = new ArrayList(((Element)data.selectSingleNode("/data/class")).attributes());
        Iterator locIter = attributeLst.iterator();
        
		Attribute attrElem = null;
        while(locIter.hasNext()){
        	attrElem = (Attribute)locIter.next();
            classElem.add(attrElem.detach());
            
            debugXmlDoc(newData, "After add attribute");
        }
        
        // Added before the moved class properties, so SELECT_IND is the first property of the
        // class node.
        propertyElement = classElem.addElement("property");
        propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
        propertyElement.addAttribute("viewtype","checkbox");
        
        //move the class properties to the new Class element
        Iterator it = data.selectNodes("/data/class/property").iterator();			
        // detach() removes each property from the input document.
        while( it.hasNext() ){
            Element elem = (Element) it.next();
            classElem.add( elem.detach() );    
        }
        
        objectIterator = data.getRootElement().elementIterator("object");
        while(objectIterator.hasNext()){
        	Element oldObjectElem = (Element) objectIterator.next();

            attributeLst = new ArrayList(oldObjectElem.attributes());
            // Status is read before the attributes are detached, since detaching removes @status
            // from the old element.
            String oldObjElemStatus = oldObjectElem.valueOf("@status");

        	objectElem = root.addElement("object");
        	
        	Iterator locIter1 = attributeLst.iterator();
            while(locIter1.hasNext()){
            	attrElem = (Attribute)locIter1.next();
                objectElem.add(attrElem.detach());
                
                debugXmlDoc(newData, "After add attribute");
            }
                        
            //append the ID child element for this currrent object: <object>.
            propertyElement = oldObjectElem.element("id");
            // The id goes first, ahead of SELECT_IND and the other properties.
            objectElem.add(propertyElement.detach());
            
            if(!forceShowCheckbox){
	            propertyIterator = oldObjectElem.elementIterator("property");
	            while(propertyIterator.hasNext()){
	            	
	            	Element elem = (Element) propertyIterator.next();//also a property
	                // Only the first DEFERMENT_TYPE property decides. An object without one gets
	                // no SELECT_IND property at all.
	                if(elem.attributeValue("name").equalsIgnoreCase(DT_TYPE_ATTRIBUTE)){
	                
	                    String dtType = elem.attributeValue("datavalue");
	                    // A missing datavalue is treated like "group" and gets a label.
	                    if(dtType==null || dtType.equalsIgnoreCase("group"))
	                    {
	                    	//------------------------------------------------------------------
	                        //display a LABEL instead of CHECKBOX for group node
	                        //------------------------------------------------------------------
	                        propertyElement = objectElem.addElement("property");
	                    	propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
	                        propertyElement.addAttribute("viewtype","label");
	                        propertyElement.addAttribute("datavalue","");
	                        // The row's status is copied so the new cell carries the same status
	                        // as its object.
	                        propertyElement.addAttribute("status",oldObjElemStatus);
	                        	                        
	                    } else {
	                    	//------------------------------------------------------------------
	                        //Append CHECKBOX for individual node
	                        //------------------------------------------------------------------
	                    	propertyElement = objectElem.addElement("property");
	                    	propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
	                        // No viewtype is set here, unlike the group case.
	                        propertyElement.addAttribute("datavalue","");
	                        propertyElement.addAttribute("status",oldObjElemStatus);
	                    }
	                    //only the first DT type property is used
	                    break;
	                	
					} // end if of DT type
				}// end while loop property of select_ind
            } else {
            	//------------------------------------------------------------------
                //Append CHECKBOX for individual node
                //------------------------------------------------------------------
            	propertyElement = objectElem.addElement("property");
            	// In forced mode every object gets a checkbox, whatever its type.
            	propertyElement.addAttribute("name", CHECKBOX_ATTRIBUTE);
                propertyElement.addAttribute("datavalue","");
                propertyElement.addAttribute("status",oldObjElemStatus);
            }
            
            //append the rest of the element for this current object tag.
            propertyIterator = oldObjectElem.elementIterator("property");
            // The remaining properties, including the type property, follow SELECT_IND in their
            // original order.
            while(propertyIterator.hasNext()){
            	Element elem = (Element) propertyIterator.next();//also a property
                objectElem.add(elem.detach());
            }			
            
        }// end while object iterator
        
    	debugXmlDoc(newData, "Final DOC, appended checkbox: ");
        return (newData);
    }
    
    private static org.w3c.dom.Element toW3CElement(Element d4Element)throws DocumentException {
		//sets the d4Element as the root element of a new Dom4j document
		Document d4Doc = DocumentFactory.getInstance().createDocument();
		DOMWriter d4Writer = new DOMWriter();    
		//make a copy because setRootElement will automatically remove d4Element from it's current document
		d4Doc.setRootElement(d4Element.createCopy());
		org.w3c.dom.Document w3cDoc = d4Writer.write(d4Doc);
    	return w3cDoc.getDocumentElement();
    }
    
    private static org.w3c.dom.Document toW3CDocument(Document d4Document) throws DocumentException{
        DOMWriter d4Writer = new DOMWriter();    
    	org.w3c.dom.Document w3cDoc = d4Writer.write(d4Document);
    	return w3cDoc;
    }
    
    private static Document toDom4jDocument(org.w3c.dom.Document w3cDocument){
        DOMReader d4Reader = new DOMReader();  
    	return d4Reader.read(w3cDocument);
    }
    
    private void debugXmlDoc(Document data, String msg){
        
        if(log.isDebugEnabled()){}
    }
    
}
