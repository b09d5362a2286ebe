/*
 * Creates one TANK_STRAPPING row for each object in the user event document and saves them through
 * the DAO. init keeps the event document and state id. execute copies each object's OBJECT_ID and
 * DAYTIME into a new document, adds zero-valued DIP_LEVEL and STORAGE_VALUE properties, marks
 * everything as create and hands it to changeObjects on the caller's connection. DAO and
 * number-format failures come back as status 2, while naming and IO failures are thrown.
 */
package com.ec.prod.co.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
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

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This <code>BusinessAction</code> is to handle insert on TANK_STRAPPING instance class. Will do a
 * dummy insert since there is no explicit item of TANK_STRAPPING instance class.
 * 
 */
public class InsertTankStrappingBusinessAction implements BusinessAction {

	private Logger log = Logger.getLogger(InsertTankStrappingBusinessAction.class);
	/**
	 * Set by init and read by execute, so init must run before execute.
	 */
	protected Document eventDoc = null;
	protected String stateId;

	/**
	 * Creates a dummy TANK_STRAPPING row for each object in the event document.
	 * 
	 * @exception BusinessActionExecuteException
	 *                main business logic execution error.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		// A fresh document separate from the event document. Its data root holds a class element
		// naming TANK_STRAPPING, followed by one object element per event object.
		Element root = DocumentHelper.createElement("data");
		Element classElement = DocumentHelper.createElement("class");
		classElement.addAttribute("name", "TANK_STRAPPING");
		root.add(classElement);

		// parse content
		String tankId = null;
		// Declared outside the loop, so an object without an OBJECT_ID or DAYTIME property reuses
		// the previous object's value, or null for the first object.
		String daytime = null;
		List objects = eventDoc.selectNodes("/data/object");
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			Element queryObject = (Element) iterator.next();

			Iterator properties = queryObject.elementIterator("property");
			while (properties.hasNext()) {
				Element prop = (Element) properties.next();
				String name = prop.attributeValue("name");
				// Names are matched case-insensitively, and other properties are ignored. If a
				// name repeats within one object, the last value wins.
				if (name.equalsIgnoreCase("OBJECT_ID")) {
					tankId = prop.attributeValue("datavalue");
				} else if (name.equalsIgnoreCase("DAYTIME")) {
					daytime = prop.attributeValue("datavalue");
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("tankId: " + tankId + ", daytime: " + daytime);
			}

			// adding data
			Element objectElemnt = DocumentHelper.createElement("object");
			objectElemnt.addAttribute("name", "TANK_STRAPPING");
			// The create status on the object and on each property tells changeObjects to insert
			// rather than update.
			objectElemnt.addAttribute("status", "create");
			root.add(objectElemnt);

			// tank id
			Element property = DocumentHelper.createElement("property");
			property.addAttribute("name", "OBJECT_ID");
			property.addAttribute("status", "create");
			property.addAttribute("datavalue", tankId);
			objectElemnt.add(property);

			// daytime
			property = DocumentHelper.createElement("property");
			property.addAttribute("name", "DAYTIME");
			property.addAttribute("status", "create");
			property.addAttribute("datavalue", daytime);
			objectElemnt.add(property);

			// dummy data
			property = DocumentHelper.createElement("property");
			// DIP_LEVEL and STORAGE_VALUE are fixed at "0". Two event objects therefore produce
			// two TANK_STRAPPING objects, each with four properties.
			property.addAttribute("name", "DIP_LEVEL");
			property.addAttribute("status", "create");
			property.addAttribute("datavalue", "0");
			objectElemnt.add(property);

			// dummy data
			property = DocumentHelper.createElement("property");
			property.addAttribute("name", "STORAGE_VALUE");
			property.addAttribute("status", "create");
			property.addAttribute("datavalue", "0");
			objectElemnt.add(property);

		}

		Document doc = DocumentHelper.createDocument(root);
		try {
			DAO dao = DAOUtil.getDAO();
			XMLFormatHelper helper = new XMLFormatHelper(doc);

			// save the function object name
			helper.addFunctionalObject(stateId);
			if (log.isDebugEnabled()) {
				log.debug("DAO query " + helper.toXml());
			}

			// Every created row goes to the database in one changeObjects call on the caller's
			// connection. Status 0 is set only after that call returns.
			dao.changeObjects(helper.getDocument(), conn);
			response.setStatusCode(0);

		} catch (NamingException ne) {
			// Naming and IO failures abort the action by throwing, so no response is returned for
			// them.
			log.fatal("Failed to look up User", ne);
			throw new BusinessActionExecuteException("Failed to look up User");
		} catch (IOException re) {
			log.fatal("Failed update ", re);
			throw new BusinessActionExecuteException("Failed to update ");
		} catch (DAOException | NumberFormatException de) {
			// DAO and number-format failures are not thrown. The DAO message becomes the response
			// text with status 2.
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText(de.getMessage());
		}

		return response;
	}

	/**
	 * Initialization that this <code>BusinessAction</code> uses.
	 * 
	 * @param userEvent
	 *            user event from calling action.
	 * @exception UnableToMakeBusinessAction
	 *                unable to create and initialize this action.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		eventDoc = userEvent.getDocument();
		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

		stateId = userEvent.getStateID();
	}

}
