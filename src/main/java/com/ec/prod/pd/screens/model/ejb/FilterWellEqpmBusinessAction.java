/*
 * Filters the event document down to the well objects that need saving. execute removes unpicked
 * and unchanged objects, and modified objects whose own DEFERMENT_TYPE property is unchanged. It
 * strips four listed properties from class and object definitions. It then drops every remaining
 * object whose well getWellStatus reports as N at its DAYTIME, and every create-status object that
 * overlappingWellCheck finds overlapping the parent period. The response is a shared field: an
 * overlap sets status 1 with a warning, and a database or lookup error sets status 2 and abandons
 * the remaining steps.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class FilterWellEqpmBusinessAction extends AbstractBusinessAction 
{
	
	private static final String unPicked = "unpicked";
	private static final String unChanged = "unchanged";
	private static final String modified = "modify";
	/**
	 * OBJECT_ID and DAYTIME are not listed, so both survive stripping and remain available to the
	 * status and overlap passes.
	 */
	private String[] nonClassAttribute = {"PARENT_GM_OBJECT_NAME","OBJECT_NAME", "PARENT_GM_OBJECT_ID","OBJECT_CLASS_NAME"};
	private List<String> nonClassAttributeLst = Arrays.asList(nonClassAttribute);
	
	/**
	 * A field rather than a local so overlappingWellCheck can set the warning; execute resets text
	 * and status on each run.
	 */
	UserEventResponse response = new UserEventResponse();
	
	public Object execute(Connection conn) throws BusinessActionExecuteException 
	{
		
		response.setText("FilterWellEqpmBusinessAction has been successfully ran.");
		response.setStatusCode(0);
		
		// Only SQLException and NamingException are caught; objects detached before the failure
		// stay removed.
		try {
			
			//first selecting all the unpicked objects
			//then removing from XML
			List<Element> objElems = userEvent.getDocument().selectNodes("/data/object[@status = '" + unPicked + "']");
			for(Iterator<Element> iterator = objElems.iterator(); iterator.hasNext();)
		    {
		        Element objElem = iterator.next();
		        if(objElem != null) objElem.detach();
		    } 
			
			List<Element> objUnchdElems = userEvent.getDocument().selectNodes("/data/object[@status = '" + unChanged + "']");
			for(Iterator<Element> iterator = objUnchdElems.iterator(); iterator.hasNext();)
		    {
		        Element objElem = iterator.next();
		        if(objElem != null) objElem.detach();
		    }
			
			List<Element> objModifyElems = userEvent.getDocument().selectNodes("/data/object[@status = '" + modified + "']");
			for(Iterator<Element> iterator = objModifyElems.iterator(); iterator.hasNext();)
		    {
		        Element objElem = iterator.next();
		        // Every modify object must carry a DEFERMENT_TYPE property with a status
		        // attribute. The object is kept only when that status, compared ignoring case,
		        // differs from unchanged.
		        Element defermentTypeNode = (Element)objElem.selectSingleNode("property[@name='DEFERMENT_TYPE']");
				String defermentTypeStatus = defermentTypeNode.attributeValue("status");
				if(defermentTypeStatus.equalsIgnoreCase(unChanged)) objElem.detach();
		    }
			
			//removing other class elements at document level
			String attributeName = "";
			
			for (Iterator<String> iterator2 = nonClassAttributeLst.iterator(); iterator2.hasNext();)
			{
				attributeName = iterator2.next();
				
				List<Element> clsElemsByAttr = userEvent.getDocument().selectNodes("/data/class/property[@name = '" + attributeName + "']");
				for(Iterator<Element> elemClassIter = clsElemsByAttr.iterator(); elemClassIter.hasNext();)
			    {
			        Element classElement = elemClassIter.next();
			        if(classElement != null) classElement.detach();
			    } 
					
				List<Element> objElemsByAttr = userEvent.getDocument().selectNodes("/data/object/property[@name = '" + attributeName + "']");
				for(Iterator<Element> elemObjIter = objElemsByAttr.iterator(); elemObjIter.hasNext();)
			    {
			        Element objElem = elemObjIter.next();
			        if(objElem != null) objElem.detach();
			    } 
			}
			
			
			
			//fetch all the objects:
			List<Element> objects = userEvent.getDocument().selectNodes("/data/object");
			
			//remove all the wells with status N.
			for(Iterator<Element> objIter = objects.iterator(); objIter.hasNext();)
			{
				// Selected after the removals above, so only the surviving objects cost a status
				// query, each on a fresh connection.
				Element objElem = objIter.next();
								
				Element wellObjectIdNode = (Element)objElem.selectSingleNode("property[@name='OBJECT_ID']");
			    String wellObjectId = wellObjectIdNode.attributeValue("datavalue");
			    
			    Element objDaytimeNode = (Element)objElem.selectSingleNode("property[@name='DAYTIME']");
			    String objDaytime = objDaytimeNode.attributeValue("datavalue");		    
			    
			    String wellStatus = getWellStatus(wellObjectId,objDaytime);
			    
			    // An empty status, returned when the query yields no non-null value, is not N, so
			    // such objects stay.
			    if(wellStatus.equalsIgnoreCase("N"))
			    {
			    	objElem.detach();
				}
			}
			
			//filter out overlapping wells
			List<Element> dupObjs = userEvent.getDocument().selectNodes("/data/object[@status = 'create']");
			// Runs after the status pass, so wells already removed as closed are not checked for
			// overlap.
			for(Iterator<Element> objIter = dupObjs.iterator(); objIter.hasNext();)
		    {
				Element objElem = objIter.next();
				String wellObjectId = ((Element)objElem.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
				
				String parentDaytime = userEvent.getParameter("RetrieveArgs.PARENT_DAYTIME");
				String parentEndDate = userEvent.getParameter("RetrieveArgs.PARENT_END_DATE");
				
				// The first overlap found also changes the shared response to status 1; later
				// objects are still checked and removed.
				boolean wellOverlap = overlappingWellCheck(wellObjectId,parentDaytime,parentEndDate);
				
				if(wellOverlap){
					objElem.detach();
				}
				
		    }
			
			debugXmlDoc(userEvent.getDocument(), "After exploding fcty.");
			
		} catch (SQLException e) {
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		} catch (NamingException e) {
			response.setText("ERROR - Exception: " + e.getMessage());
			response.setStatusCode(2);
		}
		
		return response;
	}
	
	/**
	 * Asks ecdp_well.isWellOpen for one well and day through a select from dual. The last non-null
	 * value read is returned, or an empty string when there is none.
	 */
	private String getWellStatus(String wellObjectId,  String daytime) throws SQLException, NamingException
	{
		String status = "";
		String sql = "select ecdp_well.isWellOpen(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try
		{
		    conn = ConnectionFactory.getConnection();
		    pstmt = conn.prepareStatement(sql);
		    
		    pstmt.setString(1, wellObjectId);
		    pstmt.setString(2, daytime);
		    
		    rs = pstmt.executeQuery();
		    while (rs.next())
		    {
		        if(rs.getString(1) != null) status = rs.getString(1);
		    }
		}
		catch (SQLException e)
		{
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

		return status;
	}
	
	/**
	 * Same overlap test as the equipment check. A row exists when the off-record ends after the
	 * parent daytime or is open-ended, and starts before the parent end date. A null end date
	 * leaves only the first test.
	 */
	private boolean overlappingWellCheck(String wellObjectId,String daytime, String endDate) throws SQLException, NamingException
	{
		
		boolean wellOverlap = false;
		
		String sql = "select object_id from tv_well_eqpm_off " +
				"where object_id = ? " +
				"AND (end_date >  to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') OR end_date is null) " +
				"AND (to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') > daytime OR to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') is null)";
		
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try
		{
		    conn = ConnectionFactory.getConnection();
		    pstmt = conn.prepareStatement(sql);
		    
		    pstmt.setString(1, wellObjectId);
		    pstmt.setString(2, daytime);
		    pstmt.setString(3, endDate);
		    pstmt.setString(4, endDate);
		    
		    rs = pstmt.executeQuery();
		    while (rs.next())
		    {
		        // One non-null row is enough; the warning is written and the loop stops.
		        if(rs.getString(1) != null) 
		        {
		        	wellOverlap = true;
		        	response.setText("Not all wells were included due to overlapping wells.");
		        	response.setStatusCode(1);
		        	break;
		        }
		    }
		}
		catch (SQLException e)
		{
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

		
		return wellOverlap;
	}
	
	/**
	 * A document that cannot be formatted for the debug log stops the action with
	 * UnableToMakeBusinessAction before execute.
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
	 * Formatting errors are printed and swallowed, so debug logging never changes the response.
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
