package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**************************************************************************
 * Description: Builds an ASSIGN_OBJECT_TYPE document holding the class name and
 * class label choices. It picks up either the properties of the corresponding
 * base model (e.g: WELL_EQPM etc.), the object of a single model (e.g: IW_LIFT), or
 * the group model objects read from the database, depending on the event type.
 * 
 **************************************************************************
 */

public class SetWellEqpmTypeTransformer
  implements IDocumentTransformer   
{
    private Logger log  = Logger.getLogger(SetWellEqpmTypeTransformer.class);
			
    public SetWellEqpmTypeTransformer() {
    }
		
    private static final String OUT_CLASS = "ASSIGN_OBJECT_TYPE";    
 		
	/**
     * The transformer method. This is our IDocumentTransformer's public API
     *
     * @param data A dom4j Document to be transformed.
     * @param args transformation arguments if required
     * @return a transformed document.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
        
        // The output is a data node holding one ASSIGN_OBJECT_TYPE class node with the base
        // model's properties. Object nodes are added only when eventTypeValue matches the single
        // or the group event type, ignoring case. Otherwise the class node is returned with no
        // objects.
        Document dataOut = DocumentHelper.createDocument();
        String IN_BASE_MODEL = (String)args.get("base_model");  
        String IN_SINGLE_MODEL = (String)args.get("eqpm_single_model"); 
        String ARG_GROUP_MODEL_OBJ_CSV = (String)args.get("groupModelObjectCSV"); 
        String ARG_EXCLUDE_GROUP_MODEL_OBJ_CSV = (String)args.get("excludeGroupModelCSV"); 
        String ARG_EVENT_TYPE_VALUE = (String)args.get("eventTypeValue"); 
        String ARG_EVENT_SINGLE_TYPE = (String)args.get("eventSingleType"); 
        String ARG_EVENT_GROUP_TYPE = (String)args.get("eventGroupType"); 
       
        //Processing the list of excluded models from the ARG_GROUP_MODEL_OBJ_CSV
        if(!ARG_EXCLUDE_GROUP_MODEL_OBJ_CSV.equals("")){
        	// The CSVs are split on "," without trimming, so an exclusion matches only an exact
        	// entry: excluding "B" from "A, B" leaves " B" in place.
        	ArrayList<String> includeItems = new ArrayList<String>(Arrays.asList(ARG_GROUP_MODEL_OBJ_CSV.split(",")));
        	ArrayList<String> excludeItems = new ArrayList<String>(Arrays.asList(ARG_EXCLUDE_GROUP_MODEL_OBJ_CSV.split(",")));
			
        	// remove(Object) drops only the first copy, so a name listed twice in the include CSV
        	// survives one exclusion. List.toString joins with ", ", so [A, C] becomes "A, C". If
        	// every item is excluded, "[]" becomes "", and no group objects are added.
        	for( String item : excludeItems){ includeItems.remove( item ); }
			
        	//The new list of include without the trimmed items in exclusion.
			ARG_GROUP_MODEL_OBJ_CSV = includeItems.toString().replace("[","").replace("]", "");
        }
        
        //Root Element (<data> rootnode).        
        Element root = dataOut.addElement( "data" );  
        
        //child node for root class node
        Element clsElem = root.addElement( "class" );
        clsElem.addAttribute( "name", OUT_CLASS );
        
        //Select the property nodes of the base model, e.g: WELL_EQPM, WELL_EXPL etc.
        Iterator<Element> it = data.selectNodes("/object_type/data/class[@name='"+IN_BASE_MODEL+"']/property").iterator();
        
        //move the base model properties to the Class node (clsElem)
        while( it.hasNext() ){
            Element elem = it.next();
            // detach() takes each property out of the input document, so the caller's document is
            // changed. dom4j refuses to add a node that still has a parent.
            clsElem.add( elem.detach() );    
        }
        
        //The adding of <object> tags to <data>
        //handled here depending on the event type
        //Only event type single or group required
        if(ARG_EVENT_TYPE_VALUE.equalsIgnoreCase(ARG_EVENT_SINGLE_TYPE)){
        	
        	//Get the object with name IN_SINGLE_MODEL, which should be "IW_EQPM, IW_LIFT etc."
        	Iterator<Element> nodeIter = data.selectNodes("/object_type/data/object[@name='"+IN_SINGLE_MODEL+"']").iterator();
		     
            //rename and move each <object> element to the <data> node
	        while( nodeIter.hasNext() ){
	            Element singleTypeElem = nodeIter.next();
	            // The object keeps its children but takes the class name, so it matches the class
	            // node above it.
	            singleTypeElem.addAttribute( "name", OUT_CLASS );
	            
	            // Objects go directly under data, as siblings of class, not inside it.
	            root.add( singleTypeElem.detach() );    
	        }	

        } else if(ARG_EVENT_TYPE_VALUE.equalsIgnoreCase(ARG_EVENT_GROUP_TYPE)){
	        
        	try {
        		Hashtable<String, String> gmObjElem = getObjectClassNamePair(ARG_GROUP_MODEL_OBJ_CSV);
        		
        		//Add nodes to the <data> and not to the <class>
	        	//Using the object class name and label from the table.
				Iterator<String> gmIt = gmObjElem.keySet().iterator();
				// Hashtable iteration order is unspecified, so group objects do not follow CSV or
				// query order. Each class_name yields one object, and a repeated name keeps the
				// last label read.
				while(gmIt.hasNext())
				{
					String gmKey = gmIt.next();
					String gmVal = gmObjElem.get(gmKey);
					
					root.add(createElement("object", gmKey, gmVal));
				}
			} catch (NamingException e) {
				
				// A NamingException from the connection lookup is only printed. The document is
				// still returned, without group objects.
				e.printStackTrace();
			}        	
        }
        
        debugXmlDoc(dataOut, "After attaching objects");
        return (dataOut);
    }

	/**************************************************************************
	 * Description: Helper method to create the different node elements and its children
	 * 
	 * @param nodeType name of the element to create
	 * @param className value of the CLASS_NAME property
	 * @param classLabel value of the CLASS_LABEL property
	 * @return the new element
	 **************************************************************************
	 */
    private Element createElement(String nodeType, String className, String classLabel){
    	
    	//Root Element (<object> element type).        
        Element newElem = DocumentHelper.createElement(nodeType);
        newElem.addAttribute("name", OUT_CLASS);
        
        //child node for newElem element
        Element gmProp = newElem.addElement( "property" );
        gmProp.addAttribute("name", "CLASS_NAME");
        gmProp.addAttribute("datavalue", className);

        gmProp = newElem.addElement( "property" );
        gmProp.addAttribute("name", "CLASS_LABEL");
        gmProp.addAttribute("datavalue", classLabel);

		return newElem;
    }
    
    /**************************************************************************
	 * Description: Helper method to retrieve the Object Name and Label from Database 
	 *
	 **************************************************************************
	 */
    private Hashtable<String, String> getObjectClassNamePair(String classNameCsv)  throws NamingException{  
        
        String sql = "", objClassName = "", objClassLabel = "";

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        //Key/Value pair object class value and label.
        Hashtable<String, String> objClassNamePair = new Hashtable<String,String>();
        
        // A null or empty CSV returns an empty table without touching the database.
        if (classNameCsv != null && !classNameCsv.equals("")) {
            
            try{
                
                // Each name is trimmed and quoted before it is placed in the IN list, e.g. "A, C"
                // becomes 'A','C'.
                classNameCsv = appendSingleQuote(classNameCsv);
            	sql = "SELECT class_name, label FROM class WHERE class_name IN ("+classNameCsv+")";
                
            	conn = ConnectionFactory.getConnection();
                
            	pstmt = conn.prepareStatement(sql);
                
                rset = pstmt.executeQuery();
                
                while (rset.next()) {
                
                    objClassName = rset.getString(1);
                    objClassLabel = rset.getString(2);
                    
                    objClassNamePair.put(objClassName, objClassLabel);
                }
                
            } catch (SQLException e) {
                // On failure the table keeps any rows read before the error, so the caller may get
                // a partial or empty result.
                log.error("SQL failed: " + sql, e);
            } finally {
                // Runs on success and failure alike; conn, pstmt or rset may still be null if an
                // earlier step threw.
                ConnectionFactory.cleanUp(conn, pstmt, rset);
            }
        }
        
        return objClassNamePair;
    }

	/**************************************************************************
	 * Description: formats the csv string into a list of quoted SQL string
	 *            	literals, each value trimmed and with its quotes escaped
	 *            
	 * example: WELL_EQPM, GROUP, WELL_ME => 'WELL_EQPM','GROUP','WELL_ME' 
	 * 
	 **************************************************************************
	 */
    private String appendSingleQuote(String csv){
        
        StringBuffer sbWithQuote = new StringBuffer();
        // String.split drops trailing empty entries, but an inner one survives: "A,,B" gives
        // 'A','','B'.
        String[] arrCsv = csv.split(",");
        
        for (int i = 0; i < arrCsv.length ; i++) {
            if (sbWithQuote.length() > 0) sbWithQuote.append(",");
            
            // Doubling embedded quotes keeps a value inside its literal, e.g. O'B becomes 'O''B'.
            sbWithQuote.append("'")
            	.append(arrCsv[i].trim().replace("'", "''"))
                .append("'");
        }
        
        debug("After appending QUOTE: " + sbWithQuote.toString());
        return sbWithQuote.toString();
    }
    
    private void debugXmlDoc(Document data, String msg){
        
        try {
            
            // Checking the level first avoids serializing the whole document when debug logging is
            // off.
            if(log.isDebugEnabled())
                log.debug(msg+":\n"+XMLFormatHelper.toXml(data));
            
        } catch(IOException e) {
            // A serialization failure is only printed and does not stop the transform.
            e.printStackTrace();
        }
    }
    
    private void debug(String msg){
        
        try {
            
            if(log.isDebugEnabled())
                log.debug(msg);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
   
}
