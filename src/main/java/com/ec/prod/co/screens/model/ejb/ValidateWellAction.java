package com.ec.prod.co.screens.model.ejb;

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

/**
 * Strips the SELECT_IND helper properties from the user event document in place, so later actions
 * see the document without them.
 */
public class ValidateWellAction implements BusinessAction {
	private Logger log = Logger.getLogger(ValidateWellAction.class);
	private UserEvent userEvent = null;

	/**
	 * Removes the SELECT_IND properties from the class and object elements
	 * of the user event document.
	 * 
	 * @param conn the database connection
	 * @throws BusinessActionExecuteException
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		// Success text and status are set up front, so a document with no SELECT_IND properties
		// still reports success.
		response.setText("Extra attributes successfully removed.");
		response.setStatusCode(0);
		try {
			//-- extras from the "CLASS" element
			List<Element> clsElems = userEvent.getDocument().selectNodes("/data/class/property[@name = 'SELECT_IND']"); 
			Iterator iterator = clsElems.iterator();
			while (iterator.hasNext()) {
				Element classElement = (Element) iterator.next();
				// Only the class-level loop guards against null entries; the object loop detaches
				// without a check.
				if (classElement != null) {
					classElement.detach();
				}
			}
			debugXmlDoc(userEvent.getDocument(), "After detached from CLASS");
			
			//-- extras from the "OBJECT" element(s)
			List<Element> objElems = userEvent.getDocument().selectNodes("/data/object/property[@name = 'SELECT_IND']");
			iterator = objElems.iterator();
			while (iterator.hasNext()) {
				Element objElem = (Element) iterator.next();
				objElem.detach();
			}
			debugXmlDoc(userEvent.getDocument(), "After detached from OBJECT");
			
		} catch (Exception e) {
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		}
		return response;
	}


	/**
	 * Initializes the action with the incoming user event.
	 * 
	 * @param userEvent the incoming user event
	 * @throws UnableToMakeBusinessAction
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;
		// This is optional but good for debugging purposes
		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				// The document is serialized only when debug logging is on, so this failure can
				// only occur with debug enabled.
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

	}
	
	/**
	 * Prints a debugging message if enabled.
	 * 
	 * @param data the document to print
	 * @param msg the message to print before the document
	 */
	private void debugXmlDoc(Document data, String msg){
		if (log.isDebugEnabled()) {
			try {
				log.debug(msg+":\n"+XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				// A failure to print the document is not reported to the caller and does not
				// affect the response.
				e.printStackTrace();
			}
		}
	}
}
