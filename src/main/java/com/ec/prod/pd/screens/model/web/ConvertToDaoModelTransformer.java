/*
 * Reshapes a class/object XML document into a flat record form under one class name. transform
 * sets the name of /data/class and of every /data/object to the daoClassName argument, or to
 * "data" when that argument is missing or empty. It then drops the generic audit properties from
 * the class and, on each object, copies each such property into an attribute before removing it.
 * The same document instance is edited and returned, and isGenericColumn is the one test used for
 * both sections.
 */
package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ConvertToDaoModelTransformer implements IDocumentTransformer
{
  private Logger log = Logger.getLogger(ConvertToDaoModelTransformer.class);
  /**
   * Entries are lower case and are compared with lower-cased property names, so a property called
   * CREATED_BY also matches.
   */
  private String[] genericColumns = new String[]{"created_date", "created_by", "record_status", "last_updated_by", "last_updated_date", "rev_no", "rev_text"};
  /**
   * A fixed-size list view over genericColumns, built once in the constructor for contains
   * lookups.
   */
  private List<String> genericColumnLst;
  
  public ConvertToDaoModelTransformer()
  {
    genericColumnLst = Arrays.asList(genericColumns);    
  }

  public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException
  {
    
    String classPropertyXpath = "/data/class/property";
    String objectXpath = "/data/object";

    // Check if there is an argument for daoClassName
    String daoClassName = (args.get("daoClassName") != null && !((String)args.get("daoClassName")).equals("")) ? (String)args.get("daoClassName") : "data";
    // Set the new class name
    Element topClassElem = (Element) data.selectSingleNode("/data/class");
    // The document must contain /data/class; without it topClassElem is null and this call throws
    // NullPointerException.
    topClassElem.addAttribute("name", daoClassName);

    // Remove the generic column properties from the /data/class element
    List<Element> classProps = data.selectNodes(classPropertyXpath);
    Iterator<Element> iterator = classProps.iterator(); 
    while (iterator.hasNext()) { 
      Element classProp = iterator.next();
      // Every class property needs a name attribute, because its value is lower-cased before the
      // lookup.
      if (classProp != null && isGenericColumn(classProp.attributeValue("name").toLowerCase())) {
        classProp.detach();
      }
    }    
    
    // Move the generic column properties of each /data/object node into dataXXX attributes of that node
    String addingAttr = null;
    String addingAttrVal = null;
    
    List<Element> objectElems = data.selectNodes(objectXpath);
    Iterator<Element> iterator1 = objectElems.iterator(); 
    while (iterator1.hasNext()) { 
      Element objElem = iterator1.next(); 
        if (objElem != null) {
          objElem.addAttribute("name", daoClassName);
          
          // The property list is taken before the loop, so detaching properties inside it skips
          // none of them.
          Iterator<Element> objPropIter = objElem.selectNodes("property").iterator();
          while (objPropIter.hasNext()) {
            Element objProp = objPropIter.next();

            if (objProp != null && isGenericColumn(objProp.attributeValue("name").toLowerCase())) {   
              // Underscores are dropped, the name is lower-cased and then prefixed, so
              // last_updated_by with datavalue "admin" becomes the attribute
              // datalastupdatedby="admin" on the object.
              addingAttr = "data"+objProp.attributeValue("name").replace("_", "").toLowerCase(); 
              // Dont allow null to be added as values if datavalue is not in place
              addingAttrVal = objProp.attributeValue("datavalue");
              // addAttribute replaces an attribute of the same name, so if a generic property
              // repeats, the last one's value wins.
              objElem.addAttribute(addingAttr, (addingAttrVal == null ? "" : addingAttrVal));
              
              // Removed after its value is copied, so the object keeps only non-generic properties
              // as children.
              objProp.detach();
           }
         }
       }        
      }      
      debugXmlDoc(data, "After converting to DAO-like Model");      
      return data;
  }
  
  private boolean isGenericColumn(String attributeName)
  {
    boolean isGenCol = false;
    // contains compares whole strings, so a name must equal a list entry exactly once lower-cased.
    if(genericColumnLst.contains(attributeName)) {
      isGenCol = true;
    }
    return isGenCol;
  }

  private void debugXmlDoc(Document data, String msg)
  {
      if(log.isDebugEnabled()){
        try{
              log.debug(msg+":\n"+XMLFormatHelper.toXml(data));              
          }
          catch(Exception e){
            // Failures while logging are only printed and never reach the caller.
            e.printStackTrace();
          }
      }
  }
}
