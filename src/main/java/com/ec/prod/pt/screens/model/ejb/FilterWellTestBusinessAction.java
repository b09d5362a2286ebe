/*
 * When the ALLOW_WT_MULTISELECT system attribute currently in force is "Y", detaches from the
 * event document each /data/object element whose WT_MULTISELECT property has a datavalue other
 * than "Y"; otherwise the document is left unchanged. execute reads the attribute through
 * getMultiSelectAttribute, which uses a connection of its own, then walks the objects and their
 * property children and returns a status-0 response. The document is logged before and after
 * filtering when debug logging is on.
 */
package com.ec.prod.pt.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * When well test multiselect is allowed by the system attribute, removes the well test
 * objects from the event document whose WT_MULTISELECT property is not "Y".
 */
public class FilterWellTestBusinessAction extends AbstractBusinessAction{
  private static Logger log = Logger.getLogger(FilterWellTestBusinessAction.class);
  

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();

    response.setText("FilterWellTestBusinessAction has been successfully ran.");
    response.setStatusCode(0);
    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    
    debugXmlDoc(userEvent.getDocument(), "Before well test filtering");
    
    String objectXpath = "/data/object";
    String propertyXpath = "property";
    String attrName = null; 
    String attrVal = null;
    String wtMultiselect = null;
    
    wtMultiselect = getMultiSelectAttribute();
    // getMultiSelectAttribute returns "" when no row exists or the query fails, so in those cases
    // nothing is filtered.
    if( wtMultiselect.equals("Y")){
      List<Element> objectElems = userEvent.getDocument().selectNodes(objectXpath);
      for (Iterator<Element> iterator = objectElems.iterator(); iterator.hasNext();) {
        Element objElem = iterator.next();
        if(objElem != null) {
          List<Element> objPropElems = objElem.selectNodes(propertyXpath);
          for (Iterator<Element> objPropIter = objPropElems.iterator(); objPropIter.hasNext();) {
            Element objProp = objPropIter.next();
            if(objProp != null) {
              attrName = objProp.attributeValue("name");
              attrVal = objProp.attributeValue("datavalue");
             
              // Objects with no WT_MULTISELECT property are kept; only an explicit value other
              // than "Y" removes one.
              if( attrName.equals("WT_MULTISELECT")){
                if( !attrVal.equals("Y")){
                  objElem.detach();
                  // The object has already been removed, so its remaining properties need not be
                  // checked.
                  break;
                }
              }
            }
          }
        }
      } 
    }
    
    debugXmlDoc(userEvent.getDocument(), "After well test filtering");
    
    return response;
  }
  
  private String getMultiSelectAttribute() {
    String result = "";    
    
    // Rows are ordered newest first and only the first is read, so the value is the one dated
    // latest at or before the current system date; nvl turns a null text into 'N'.
    String sql = "SELECT nvl(attribute_text, 'N') FROM ctrl_system_attribute WHERE attribute_type='ALLOW_WT_MULTISELECT' " +
        "AND daytime<=ecdp_date_time.getCurrentSysdate ORDER BY daytime DESC";
    PreparedStatement pstmt = null; 
    Connection conn = null;
    ResultSet rs = null;
    
    try {
      localDebug("Executing SQL for FilterWellTestBusinessAction: " + sql);      
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);      
      rs = pstmt.executeQuery();
      
      // Any text other than exactly "Y" counts as "N".
      if(rs.next()){
       String tempVal = rs.getString(1);
       if(tempVal.equals("Y")){
         result = "Y";
       }
       else {
         result = "N";
       }
      }
    } catch(SQLException e) {
      log.error("SQLException: "+ sql, e);
    } catch(NamingException e) {
      log.error("NamingException: "+ sql, e);
    } finally {
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    return result;
  }

  private void debugXmlDoc(Document data, String msg){
    // The whole document is serialized only when debug is enabled; an IOException while formatting
    // is printed and not rethrown.
    if(log.isDebugEnabled()) {
      try {
        log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static void localDebug(String msg) {
    if(log.isDebugEnabled()) {
      log.debug(msg);
    }
  }
}
