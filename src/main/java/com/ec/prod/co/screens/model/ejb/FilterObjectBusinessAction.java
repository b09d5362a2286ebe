package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This <code>BusinessAction</code> is to filter HistoryObjects in a transformed Document
 *  - it is to remove HistoryObject when HistoryObject's status = unpicked
 */
public class FilterObjectBusinessAction extends AbstractBusinessAction{
    
    /** the status of unpicked HistoryObjects */
    private static final String unPicked = "unpicked";
    
    /**
     * Removes all objects with status unpicked from the event document.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        response.setText("FilterObjectBusinessAction has been successfully ran.");
        // Nothing later in this method changes the status, so this action always reports success.
        response.setStatusCode(0);
        // The XPath matches only direct children of data whose status attribute is exactly
        // "unpicked", compared case-sensitively. selectNodes returns its own list, so detaching
        // elements during the loop does not disturb the iteration.
        List objElems = userEvent.getDocument().selectNodes("/data/object[@status = '" +unPicked + "']");
        for (Iterator iterator = objElems.iterator(); iterator.hasNext();) {
           Element objElem = (Element) iterator.next();
           if (objElem != null){
               objElem.detach();
           }
        }
        // The filtered document is logged only when debug logging is on.
        debugXmlDoc(userEvent.getDocument(),"After removing unpicked");
        return response;
    }
    
    
    /**
     * Initialization that this <code>BusinessAction</code> uses.
     * @param userEvent user event from calling action.
     * @exception UnableToMakeBusinessAction unable to create and
     *                                       initialize this action.
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        if (log.isDebugEnabled()) {
            try {
                log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                // Serialization is attempted only with debug logging on, so this failure can only
                // happen then.
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }
    /**
     * Debug-only dump of a document. A serialization failure is printed and swallowed so it never
     * aborts the action.
     */
    private void debugXmlDoc(Document data,String msg){
        if (log.isDebugEnabled()) {
                    try {
                        log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
                    } catch(IOException e){
                        e.printStackTrace();
                    }
         }
    }
    
}
