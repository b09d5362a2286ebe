/*
 * Replaces each FACILITY object in the event document with one new object per well that is open
 * under that facility at the facility's DAYTIME. execute walks the /data/object nodes and asks
 * getActiveWellsByFacility for well ids. It then drops ids already present as unchanged or
 * modified WELL objects, through removeExistingWellFromNewList. For each remaining id it appends a
 * create-status object built by createWellElement, then detaches the facility. The document is
 * edited in place; the response holds only text and a status code, 0 on success or 2 when a
 * database or naming lookup fails.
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

public class FacilityExplodeBusinessAction extends AbstractBusinessAction
{
	/**
	 * Status is overwritten only on SQLException or NamingException; any other runtime failure
	 * leaves execute by exception. The conn argument is not read, because each query opens its own
	 * connection through ConnectionFactory.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException 
	{
		UserEventResponse response = new UserEventResponse();
		
		response.setText("FacilityExplodeBusinessAction has been successfully ran. Facility record has been translated to individual well (if any).");
		response.setStatusCode(0);
		
		try
		{
			String childClassName = userEvent.getParameter("CHILD_CLASS_NAME");
			// The node list is gathered once before the loop, so wells appended to the same parent
			// during the loop are not visited as candidates, and detaching a facility does not
			// disturb the iteration.
			List<Element> objects = userEvent.getDocument().selectNodes("/data/object");
			
			for(Iterator<Element> objIter = objects.iterator(); objIter.hasNext();)
			{
				Element objElem = objIter.next();
				
				Element objClassNameNode = (Element)objElem.selectSingleNode("property[@name='OBJECT_CLASS_NAME']");
				String objClassName = objClassNameNode.attributeValue("datavalue");
				
				if(objClassName.equalsIgnoreCase("FACILITY"))  
				{
					Element facilityObjectIdNode = (Element)objElem.selectSingleNode("property[@name='OBJECT_ID']");
					String facilityObjectId = facilityObjectIdNode.attributeValue("datavalue");
					
					Element objDaytimeNode = (Element)objElem.selectSingleNode("property[@name='DAYTIME']");
					String objDaytime = objDaytimeNode.attributeValue("datavalue");		    
					
					ArrayList<String> wellLst = getActiveWellsByFacility(facilityObjectId, objDaytime);
					// The filter rescans the whole document for every facility but counts only
					// objects with status unchanged or modify, so wells created for an earlier
					// facility carry status create and are not treated as existing.
					wellLst = removeExistingWellFromNewList(wellLst, userEvent.getDocument());
					
					for(Iterator wellIter = wellLst.iterator(); wellIter.hasNext(); )
					{
						String wellObjId = (String)wellIter.next();
						
						Element newWellElem = createWellElement(wellObjId, childClassName, objElem);
						// The new object is added under the facility's own parent, so it matches
						// the same /data/object path the facility did.
						if(newWellElem != null) objElem.getParent().add(newWellElem);
					}
					
					// The facility is detached even when no wells were found, so a facility with
					// no open wells simply leaves the document.
					objElem.detach();
		    	}
			}
			
			debugXmlDoc(userEvent.getDocument(), "After exploding fcty.");
		} 
		catch (SQLException e) 
		{
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		} 
		catch (NamingException e) 
		{
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		}

		return response;
	}
	
	/**
	 * Builds a detached object for one well, marked create at object and property level, copying
	 * the facility's name attribute and its DAYTIME, PARENT_OBJECT_ID, PARENT_DAYTIME,
	 * PARENT_EVENT_NO and END_DATE values; each of these properties must exist on the facility or
	 * the attribute read throws.
	 */
	private Element createWellElement(String wellObjectId, String childClassName, Element facilityElem)
	{
		Element wellProp = null;
		Element newWellElem = DocumentHelper.createElement("object");
		newWellElem.addAttribute("name", facilityElem.attributeValue("name"));
		newWellElem.addAttribute("status", "create");
		
		wellProp = newWellElem.addElement("id");
		
		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "OBJECT_ID");
		wellProp.addAttribute("datavalue", wellObjectId);
		wellProp.addAttribute("status", "create");
		
		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "DAYTIME");
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='DAYTIME']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");
		
		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "PARENT_OBJECT_ID");
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_OBJECT_ID']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");
		
		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "PARENT_DAYTIME");
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_DAYTIME']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");

		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "PARENT_EVENT_NO");
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='PARENT_EVENT_NO']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");
		
		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", "END_DATE");
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='END_DATE']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");
		
		//downtime_class_type or deferment_type
		String deferClassName = null;
		// Only the exact value WELL_DEFERMENT_CHILD copies DEFERMENT_TYPE; null or any other
		// value, including another letter case, copies DOWNTIME_CLASS_TYPE, and the facility must
		// carry whichever property is chosen.
		if(childClassName != null && childClassName.equals("WELL_DEFERMENT_CHILD")) deferClassName = "DEFERMENT_TYPE";
		else deferClassName = "DOWNTIME_CLASS_TYPE";

		wellProp = newWellElem.addElement("property");
		wellProp.addAttribute("name", deferClassName);
		wellProp.addAttribute("datavalue", ((Element)facilityElem.selectSingleNode("property[@name='" + deferClassName + "']")).attributeValue("datavalue"));
		wellProp.addAttribute("status", "create");
		
		return newWellElem;
	}
	
	/**
	 * Returns the ids of WELL rows under the facility that IsWellOpen reports as open, whose start
	 * and end window holds the day, and that the swing check does not report as swung out. Wells
	 * the swing check reports as swung in are appended after them. The day string must fit the
	 * yyyy-mm-dd"T"hh24:mi:ss mask.
	 */
	private ArrayList<String> getActiveWellsByFacility(String facilityObjectId, String daytime) throws SQLException, NamingException
	{
		ArrayList<String> wellLst = new ArrayList<String>();
		// open wells under the facility, without wells swung out and with wells swung in
		String sql = "select w.OBJECT_ID from tv_groups w where w.CLASS_NAME='WELL' and ecdp_well.IsWellOpen(w.OBJECT_ID,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) = 'Y' and w.PARENT_OBJECT_ID=? and " +
					 "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= w.START_DATE and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(w.END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) "
				   + "AND OBJECT_ID NOT IN "
				   + "( "
				   + "SELECT wsc.object_id "
				   + "FROM WELL_SWING_CONNECTION wsc "
				   + "WHERE ecdp_deferment.checkSwingWell('OUT', 'SINGLE', wsc.OBJECT_ID, ecdp_productionday.getProductionDay(NULL,wsc.OBJECT_ID,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')), ?, 'operational', 'FCTY_CLASS_1') = 'Y'"
				   + ") "
				   + "UNION ALL "
				   + "SELECT DISTINCT object_id "
				   + "FROM WELL_SWING_CONNECTION wsc "
				   + "WHERE ecdp_deferment.checkSwingWell('IN', 'SINGLE', wsc.OBJECT_ID, ecdp_productionday.getProductionDay(NULL,wsc.OBJECT_ID,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')), ?, 'operational', 'FCTY_CLASS_1') = 'Y'";
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try
		{
		    conn = ConnectionFactory.getConnection();
		    pstmt = conn.prepareStatement(sql);
		    
		    // Nine placeholders are bound in query order: 1 the IsWellOpen day, 2 the parent id, 3
		    // to 5 the window test, 6 and 7 the swung-out day and facility, 8 and 9 the swung-in
		    // day and facility.
		    pstmt.setString(1, daytime);
		    pstmt.setString(2, facilityObjectId);
		    pstmt.setString(3, daytime);
		    // A null END_DATE is replaced by the day plus one, so day < day+1 holds and an
		    // open-ended well counts as current.
		    pstmt.setString(4, daytime);
		    pstmt.setString(5, daytime);
		    pstmt.setString(6, daytime);
		    pstmt.setString(7, facilityObjectId);
		    pstmt.setString(8, daytime);
		    pstmt.setString(9, facilityObjectId);
		    
		    rs = pstmt.executeQuery();
		    while (rs.next())
		    {
		        if(rs.getString(1) != null) wellLst.add(rs.getString(1));
		    }
		}
		catch (SQLException e)
		{
		    // The failing statement is logged before the exception is rethrown, and execute turns
		    // it into status 2.
		    log.error("sql failed: " + sql, e);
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

		return wellLst;
	}
	
	/**
	 * Removes from src, in place, every id that already appears as the OBJECT_ID of a WELL object
	 * with status unchanged or modify, and returns the same list; for example src [W1, W2, W3]
	 * against an unchanged WELL object W2 gives [W1, W3].
	 */
	private ArrayList<String> removeExistingWellFromNewList(ArrayList<String> src, Document ueDoc)
	{
		String objectID = null;
		Element objElem = null;
		ArrayList<String> existingWellLst = new ArrayList<String>();
		
		// The XPath matches the OBJECT_CLASS_NAME property and then steps back to its parent, so
		// each hit is the object element itself.
		List<Element> obj = ueDoc.selectNodes("/data/object[@status='unchanged' or @status='modify']/property[@name='OBJECT_CLASS_NAME' and @datavalue='WELL']/parent::*");
        for(Iterator<Element> iterator = obj.iterator(); iterator.hasNext();)
        {
        	objElem = iterator.next();	
            objectID = ((Element)objElem.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
            if (objectID != null && !objectID.equals("")) existingWellLst.add(objectID);
        }
        
        for (ListIterator<String> lstIter = src.listIterator(); lstIter.hasNext(); )
        {
        	String srcObjId = lstIter.next();
        	// Removing through the ListIterator keeps the iteration valid while the list shrinks,
        	// and every repeat of an existing id is removed.
        	if(existingWellLst.contains(srcObjId)) lstIter.remove();
        }
        
		return src;
	}

	/**
	 * Logs the whole incoming document when debug is on; a formatting IOException becomes
	 * UnableToMakeBusinessAction, so execute is never reached.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
	{
		super.init(userEvent);
	    if (log.isDebugEnabled())
	    {
	    	try
	        {
	    		log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
	        }
	    	catch (IOException e)
	    	{
	    		throw new UnableToMakeBusinessAction("Error parsing document");
	    	}
	    }
	}
	
	/**
	 * Formatting errors are printed and swallowed here, so debug output never changes the
	 * response.
	 */
	private void debugXmlDoc(Document data, String msg)
	{
		if (log.isDebugEnabled())
	    {
			try
			{
				log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
	        }
			catch (IOException e)
	        {
	        	e.printStackTrace();
	        }
		}
	}
}
