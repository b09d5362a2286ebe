/*
 * Expands each FACILITY object in the event's /data/object list into one new "create" object per
 * piece of equipment active under that facility on its DAYTIME, then removes the facility object.
 * Equipment comes from the database, queried on a fresh connection for each facility. Equipment
 * already present in the document as an unchanged or modified EQPM object is filtered out so it is
 * not added twice. The event document is changed in place, and the response carries only status
 * and text. A SQL or naming failure ends the loop with status 2, leaving facilities processed
 * before it already expanded.
 */
package com.ec.prod.pd.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Replaces Facility objects in the update with the individual equipment active within that Facility on the day of the transaction.
 */
public class EqpmFacilityExplodeBusinessAction extends AbstractBusinessAction
{
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{	
		UserEventResponse response = new UserEventResponse();
		response.setText("EqpmFacilityExplodeBusinessAction has been successfully ran. Facility record has been translated to individual equipment (if any).");
		response.setStatusCode(0);
		
		try{
		// selectNodes returns a list built before any change, so appended equipment objects are
		// not revisited and detaching the current facility does not disturb the iteration.
		List<Element> objects = userEvent.getDocument().selectNodes("/data/object");	
		
		Iterator<Element> objIter = objects.iterator();
		while(objIter.hasNext()) 
		{
			Element objElem = objIter.next();
			
			// Every object must carry an OBJECT_CLASS_NAME property; a missing one raises
			// NullPointerException, which the catch clauses below do not handle.
			String objClassName = ((Element)objElem.selectSingleNode("property[@name='OBJECT_CLASS_NAME']")).attributeValue("datavalue");
		
			if(objClassName.equalsIgnoreCase("FACILITY")){
				String facilityObjectId = ((Element)objElem.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
				String objDaytime = ((Element)objElem.selectSingleNode("property[@name='DAYTIME']")).attributeValue("datavalue");
				ArrayList<String> eqpmLst = getActiveEqpmsByFacility(facilityObjectId, objDaytime);
				// Filtering re-reads the whole document each time. Only objects with status
				// unchanged or modify count as existing, so equipment created earlier in this loop
				// is not matched.
				eqpmLst = removeExistingEqpmFromNewList(eqpmLst, userEvent.getDocument());
				
				Iterator eqpmIter = eqpmLst.iterator();
				while(eqpmIter.hasNext()){
					String eqpmObjId = (String)eqpmIter.next();
					Element newEqpmElem = createEqpmElement(eqpmObjId, objElem);
					if(newEqpmElem != null)
						objElem.getParent().add(newEqpmElem);
				}
				// Detached only after its equipment was appended, because the new elements copy
				// values from it and are added through its parent. A facility with no active
				// equipment is removed with nothing in its place.
				objElem.detach();
			}
		}
		debugXmlDoc(userEvent.getDocument(), "After exploding fcty.");
		
		}catch (SQLException e) {
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		}
		catch (NamingException e) {
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		}
		
		return response;
	}
	
	/**
	 * The new object takes the facility's name attribute and status create. OBJECT_ID holds the
	 * equipment id; DAYTIME and the four parent and downtime properties are copied from the
	 * facility. Each of those five facility properties must exist, or NullPointerException is
	 * raised.
	 */
	private Element createEqpmElement(String eqpmObjectId, Element facilityElem){
		Element newEqpmElem = DocumentHelper.createElement("object");
		newEqpmElem.addAttribute("name", facilityElem.attributeValue("name"));
		newEqpmElem.addAttribute("status", "create");
		Element eqpmProp = null;
		
		// Adds an empty id child; the variable is then reused for each property element.
		eqpmProp = newEqpmElem.addElement("id");
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "OBJECT_ID");
		eqpmProp.addAttribute("datavalue", eqpmObjectId);
		eqpmProp.addAttribute("status", "create");
		
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "DAYTIME");
		eqpmProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='DAYTIME']")).attributeValue("datavalue"));
		eqpmProp.addAttribute("status", "create");		
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "PARENT_OBJECT_ID");
		eqpmProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_OBJECT_ID']")).attributeValue("datavalue"));
		eqpmProp.addAttribute("status", "create");
		
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "PARENT_DAYTIME");
		eqpmProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_DAYTIME']")).attributeValue("datavalue"));
		eqpmProp.addAttribute("status", "create");
		
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "PARENT_EVENT_NO");
		eqpmProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_EVENT_NO']")).attributeValue("datavalue"));
		eqpmProp.addAttribute("status", "create");
		
		eqpmProp = newEqpmElem.addElement("property");
		eqpmProp.addAttribute("name", "DOWNTIME_CLASS_TYPE");
		eqpmProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='DOWNTIME_CLASS_TYPE']")).attributeValue("datavalue"));
		eqpmProp.addAttribute("status", "create");
		
		return newEqpmElem;
	}
	
	private ArrayList<String> getActiveEqpmsByFacility(String facilityObjectId, String daytime) throws SQLException, NamingException{
		ArrayList<String> eqpmLst = new ArrayList<String>();
		// An equipment row is active when START_DATE <= daytime < END_DATE. A null END_DATE is
		// replaced by daytime plus one day, so open-ended rows always pass the upper bound.
		String sql = "SELECT T.OBJECT_ID FROM TV_GROUPS T WHERE T.CLASS_NAME='EQPM' and T.PARENT_OBJECT_ID=? and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= T.START_DATE and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(T.END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1)";
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try
		{
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, facilityObjectId);
			pstmt.setString(2, daytime);
			pstmt.setString(3, daytime);
			// The same daytime string is bound to all three date placeholders.
			pstmt.setString(4, daytime);
			rs = pstmt.executeQuery();
			while(rs.next()){
				// Rows with a null OBJECT_ID are skipped.
				if(rs.getString(1)!=null)
				eqpmLst.add(rs.getString(1));
			}
		}
		catch (SQLException e)
		{
			log.error("sql failed: "+sql,e);
			throw e;
		}
		catch (NamingException e)
		{
			throw e;
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}		
		
		return eqpmLst;
	}
	
	/**
	 * Removes from src, in place, every id that already appears as the OBJECT_ID of an EQPM object
	 * with status unchanged or modify, and returns that same list. For example, src [A, B, C] with
	 * existing [B] becomes [A, C].
	 */
	private ArrayList<String> removeExistingEqpmFromNewList(ArrayList<String> src, Document ueDoc){
		String objectID = null;
		Element objElem = null;
		ArrayList<String> existingEqpmLst = new ArrayList<String>();
		
		List<Element> obj = ueDoc.selectNodes("/data/object[@status='unchanged' or @status='modify']/property[@name='OBJECT_CLASS_NAME' and @datavalue='EQPM']/parent::*");
		Iterator<Element> iterator = obj.iterator();
		while(iterator.hasNext()) 
		{
			objElem = iterator.next();
			
			objectID = ((Element)objElem.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
			
			// Null or empty ids are not collected, so they never cause a removal.
			if(objectID!=null && !objectID.equals(""))
				existingEqpmLst.add(objectID);
		}
		
		ListIterator<String> lstIter = src.listIterator();
		while(lstIter.hasNext()){
			String srcObjId = lstIter.next();
			if(existingEqpmLst.contains(srcObjId)){
				lstIter.remove();
			}
		}
		return src;
	}
	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		// The event document is serialized only when debug logging is on; a serialization failure
		// aborts init.
		if(log.isDebugEnabled())
		{
			try
			{
				log.debug("UserEvent xml = "+ XMLFormatHelper.toXml(userEvent.getDocument()));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}
	
	/**
	 * A serialization failure is only printed and never changes the response.
	 */
	private void debugXmlDoc(Document data, String msg)
	{
		if(log.isDebugEnabled())
		{
			try
			{
				log.debug(msg+":\n" + XMLFormatHelper.toXml(data));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
