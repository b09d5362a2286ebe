/*
 * Rewrites an XML document that has a /data/class element and /data/object elements into a form
 * keyed by a single class name, pulling seven audit-style columns out of the property lists. The
 * class element loses those properties entirely. Each object element keeps their values as its own
 * attributes. The same document is modified in place and returned.
 */
package com.ec.prod.co.screens.model.web;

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

public class ConvertToDaoModelTransformer implements IDocumentTransformer {

    private Logger log = Logger.getLogger(ConvertToDaoModelTransformer.class);

    /**
     * These are lower-case names compared against lower-cased property names, so matching ignores
     * case.
     */
    private String[] genericColumns = new String[]{
        "created_date"
        ,"created_by"
        ,"record_status"
        ,"last_updated_by"
        ,"last_updated_date"
        ,"rev_no"
        ,"rev_text" 
    };
    private List<String> genericColumnLst = Arrays.asList(genericColumns);

    /**
     * The daoClassName argument, or "data" when it is absent or empty, replaces the name attribute
     * on the class element and on every object element.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        String classPropertyXpath = "/data/class/property";
        String objectXpath = "/data/object";
        String daoClassName = (args.get("daoClassName") == null || ((String)args.get("daoClassName")).equals(""))?"data":(String) args.get("daoClassName");

        // change class name
        Element topClassElem = (Element) data.selectSingleNode("/data/class") ;
        topClassElem.addAttribute("name", daoClassName);

        // Remove all generic columns from class element
        List<Element> classProps = data.selectNodes(classPropertyXpath);
        for (Iterator<Element> iterator = classProps.iterator(); iterator.hasNext();) {
            Element classProp = iterator.next();
            if(classProp != null){
                if(isGenericColumn(classProp.attributeValue("name").toLowerCase())){
                    classProp.detach();
                }
            }
        }

        String addingAttr = null, addingAttrVal = null;
        // Add all generic columns to object element and remove from property
        List<Element> objectElems = data.selectNodes(objectXpath);
        for (Iterator<Element> iterator = objectElems.iterator(); iterator.hasNext();) {
            Element objElem = iterator.next();
            if(objElem == null){
                continue;
            }
            objElem.addAttribute("name", daoClassName);
            List<Element> objPropLst = objElem.selectNodes("property");
            for (Iterator<Element> objPropIter = objPropLst.iterator(); objPropIter.hasNext();) {
                Element objProp = objPropIter.next();
                if(objProp != null){
                    if(isGenericColumn(objProp.attributeValue("name").toLowerCase())){
                        // The attribute name is "data" plus the property name without underscores,
                        // lower-cased. For example, LAST_UPDATED_BY with datavalue "x" becomes
                        // datalastupdatedby="x", and a missing datavalue becomes "".
                        addingAttr = "data" + objProp.attributeValue("name").replace("_","").toLowerCase();
                        addingAttrVal = objProp.attributeValue("datavalue");
                        objElem.addAttribute(addingAttr,addingAttrVal==null?"":addingAttrVal);
                        // Detaching removes the property from the object, so its value survives
                        // only as the attribute set above.
                        objProp.detach();
                    }
                }
            }
        }
        debugXmlDoc(data, "After converting to DAO-like Model");
        return data;
    }

    private boolean isGenericColumn(String attributeName){
        boolean isGenCol = false;
        if(genericColumnLst.contains(attributeName)){
            isGenCol = true;
        }
        return isGenCol;
    }

    /**
     * Serialises the document only when debug logging is on, and swallows formatting errors so
     * that logging never makes the transform fail.
     */
    private void debugXmlDoc(Document data, String msg){
       if (log.isDebugEnabled()){
           try {
               log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
           }catch (Exception e){
               e.printStackTrace();
           }
       }
    }
}
