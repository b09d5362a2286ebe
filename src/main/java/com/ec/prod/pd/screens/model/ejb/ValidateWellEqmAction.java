/*
 * Strips every property element named SELECT_IND from the class and object sections of the XML
 * carried by a user event, editing that event's document in place. init must run first: it keeps
 * the event that execute later reads and, at debug level, logs the incoming XML. execute returns a
 * UserEventResponse with status 0 and a success text, or with status 2 and the exception message
 * if any step fails.
 */
package com.ec.prod.pd.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ValidateWellEqmAction implements BusinessAction
{
  private Logger log = Logger.getLogger(ValidateWellEqmAction.class);
  /**
   * Set only by init and null until then, so calling execute first fails inside its try and
   * reports status 2.
   */
  private UserEvent userEvent = null;
  
  public ValidateWellEqmAction()
  {
    super();
  }

  public Object execute(Connection conn) throws BusinessActionExecuteException
  {
    UserEventResponse response = new UserEventResponse();
    // Success is the default; the catch below overwrites both the text and the code.
    response.setText("Extra attributes successfully removed.");
    response.setStatusCode(0);
    
   try {      
      // Only property children of /data/class whose name attribute is exactly SELECT_IND match;
      // the matches are gathered into a list first, and detach only unlinks each one from its
      // parent.
      List<Element> clsElems = userEvent.getDocument().selectNodes("/data/class/property[@name = 'SELECT_IND']");
      Iterator iterator = clsElems.iterator(); 
      while (iterator.hasNext()) { 
        Element classElement = (Element) iterator.next();
        if (classElement != null) {
          classElement.detach();
        }
      }
      debugXmlDoc(userEvent.getDocument(), "After detached from CLASS");
            
      List<Element> objElems = userEvent.getDocument().selectNodes("/data/object/property[@name = 'SELECT_IND']");
      Iterator iterator1 = objElems.iterator(); 
      while (iterator1.hasNext()) { 
        Element objElem = (Element) iterator1.next(); 
        objElem.detach();
      }  
      
      debugXmlDoc(userEvent.getDocument(), "After detached from OBJECT");
    } catch (Exception e) {
      response.setText("ERROR - Exception: " + e.getMessage());
      response.setStatusCode(2);
    }

    return response;
  }

  public void init( UserEvent userEvent ) throws UnableToMakeBusinessAction
  {
    this.userEvent = userEvent;
    if(log.isDebugEnabled())
    {
      try{
        log.debug("UserEvent xml = " +XMLFormatHelper.toXml(userEvent.getDocument()));
      }
      catch(IOException e1){
        // Reached only when debug logging is on, since formatting the XML is the only step here
        // that can throw.
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }
  }
  
  private void debugXmlDoc(Document data, String msg)
  {
      if(log.isDebugEnabled()){
        try{
              log.debug(msg+":\n"+XMLFormatHelper.toXml(data));              
          }
          catch(IOException e){
            // A formatting failure is printed to standard error and otherwise ignored, so it never
            // changes execute's result.
            e.printStackTrace();
          }
      }
  }
  
}
