package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Perf Test: Retrieves the parent facility id of the navigated object and sets it on the facility node of the user event, so that it can be used for updating. 
 * 
 */
public class ReassignFacilityId extends AbstractBusinessAction
{
    private Logger log = Logger.getLogger(ReassignFacilityId.class);

    /**
     * This is the execute method used for processing performing the business logic on the data set.
     * This method trusts the data structure coming from the client.
     * This will retrieve the parent facility id of the navigated object and set it on the facility node of each created object, so that it can be used for updating.
     * 
     * <p>
     * The data structure for a UserEvent is as follows:
     * </p>
     * 
     * <pre>
     *   &lt;event>
     *        &lt;parameter name='ALL'> true &lt;/parameter>
     *        &lt;data>
     *         &lt;object>
     *           &lt;property/>
     *           &lt;property/>....
     *         &lt;/object>
     *         &lt;object>
     *           &lt;property/>
     *           &lt;property/>....
     *         &lt;/object>
     *        &lt;/data>
     *     &lt;/event>
     * </pre>
     * 
     * <p>
     * The method will assume that the <em>event</em> node is passed in already. The method will parse
     * the contents of the <em>data</em> node, processing <em>object</em> nodes.
     * </p>
     * 
     * <p>
     * Finally, this method will return an appropriate object containing the response code.
     * </p>
     * 
     * @param conn The JDBC connection to make use of.
     * 
     * @return Object A UserEventResponse object containing results of the execution.
     * @exception BusinessActionExecuteException If an error occurs during the processing of the event
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException
    {
    	UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
    	Document userEventDoc = null;
    	String groupType = null;
    	String prntClassName = null;
    	String navClassName = null;
    	String objectId = null;
    	
    	userEventDoc = userEvent.getDocument();
    	groupType = userEvent.getParameter("RetrieveArgs.nav.GROUP_TYPE");
    	prntClassName = userEvent.getParameter("RetrieveArgs.nav.NAV_PARENT_CLASS_NAME");
    	navClassName = userEvent.getParameter("RetrieveArgs.nav.NAV_CLASS_NAME");
    	objectId = userEvent.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID");

    	
		if (log.isDebugEnabled())
		{
	    	log.debug("- prntClassName :" + prntClassName + " -  groupType :" + groupType + " - navClassName :" + navClassName + " - objectId :" + objectId + " - ");			
		}
	try
	{  	
    	// Only classes below the facility level are processed
    	if(navClassName != null && !"FCTY_CLASS_1".equals(navClassName) && !"COLLECTION_POINT".equals(navClassName)) 
    	{
    		// The user event document is changed in place; nothing is returned from updateClass.
    		updateClass(userEventDoc, groupType, prntClassName, navClassName, objectId);
    	} 
	}
	catch (Exception e)
	{
		// The status is set before rethrowing, but the response object is not returned on this
		// path.
		response.setStatusCode(2);
		log.error("Error Calling updateClass() function.", e);
        throw new BusinessActionExecuteException("Error Calling updateClass() function.", e); 
	}
    	return response;
	}
	/**
	 * This method looks up the parent facility id for each created object and sets it on the facility node of the user event. 
	 * @param data - Document containing the user event.
	 * @param groupType
	 * @param prntClassName
	 * @param navClassName
	 * @param objectId
	 * @throws ParseException
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	@SuppressWarnings("unchecked")
	private void updateClass(Document data, String groupType, String prntClassName, String navClassName, String objectId) throws SQLException, NamingException, ParseException
	{
		String fromDate = null;
		String facilityId = null;
        Element fctyIdElement = null;

		// Only objects being created are given a parent id; updated or deleted objects keep their
		// submitted values. The absolute path requires the document root to be data.
		List nodes = data.selectNodes("/data/object[@status='create']");
		Iterator nodeIter = nodes.iterator();
		while (nodeIter.hasNext())
		{
			Element objectNode = (Element) nodeIter.next();
			// Each created object must carry a DAYTIME property formatted as
			// YYYY-MM-DDTHH24:MI:SS. If it is missing, a NullPointerException reaches execute and
			// is wrapped there.
			fromDate = ((Element)objectNode.selectSingleNode("property[@name='DAYTIME']")).attributeValue("datavalue");
			// One lookup, on a new connection, per created object.
			facilityId = getFacilityId(groupType, prntClassName, navClassName, objectId, fromDate);
			
			// groupType must not be null. Group types other than operational and collection_point
			// never set fctyIdElement, so those objects are left untouched.
			if (groupType.equalsIgnoreCase("operational")) {
				fctyIdElement = ((Element)objectNode.selectSingleNode("property[@name='FACILITY_ID']"));
			}

			if (groupType.equalsIgnoreCase("collection_point")) {
				fctyIdElement = ((Element)objectNode.selectSingleNode("property[@name='COLLECTION_POINT_ID']"));
			}
			
			//set the facilityId to the nodes on the result data
			if (fctyIdElement != null)
				fctyIdElement.addAttribute("datavalue", facilityId);
		}
	}

	/**
	 * This method retrieves the facility_id from a SQL prepare statement and returns the value to the userEvent for inserting.
	 * @param groupType - Navigation group type e.g Operational.
	 * @param prntClassName - The parent class name of the navigation.
	 * @param navClassName - The class name of the selected node.
	 * @param objectId - The current object ID of the selected node 
	 * @param fromDate - The selected node's from date.
	 * @return - Returns the Facility_ID otherwise will return a null value.
	 * @throws NamingException 
	 * @throws SQLException
	 */
	private String getFacilityId(String groupType, String prntClassName, String navClassName, String objectId, String fromDate) throws SQLException, NamingException
	{
		String retVal = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try{
			// This lookup does not use the Connection passed to execute; it gets its own from
			// ConnectionFactory.
			conn =  ConnectionFactory.getConnection();
			String sql = null;
			

			if (log.isDebugEnabled())
			{
				log.debug("sql :" + sql + " - " + prntClassName + " - " + groupType + " - " + navClassName + " - " + objectId + " - " + fromDate + " - ");
			}

			// Classes other than FCTY_CLASS_1 and COLLECTION_POINT look up their parent object id
	    	if(!"FCTY_CLASS_1".equals(navClassName) && !"COLLECTION_POINT".equals(navClassName)) 
	    	{
		   		// For WELL_HOOKUP the parent class is looked up as FCTY_CLASS_1
				if("WELL_HOOKUP".equals(prntClassName)){
					sql="select ECDP_Groups.findParentObjectId('FCTY_CLASS_1', ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')) from dual";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, groupType);
					pstmt.setString(2, navClassName);
					pstmt.setString(3, objectId);
					pstmt.setString(4, fromDate);
				}else{
		    		// default
					sql  = "select ECDP_Groups.findParentObjectId(?, ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')) from dual";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, prntClassName);
					pstmt.setString(2, groupType);
					pstmt.setString(3, navClassName);
					pstmt.setString(4, objectId);
					pstmt.setString(5, fromDate);
				}

				if (log.isDebugEnabled())
				{
					log.debug("sql :" + sql + " - " + prntClassName + " - " + groupType + " - " + navClassName + " - " + objectId + " - " + fromDate + " - ");
				}

				rs = pstmt.executeQuery();
				// Only the first row is used. With no rows, or a NULL result, the method returns
				// null.
				if(rs.next())
				{
					retVal =  rs.getString(1);
				}
			} else {
				// COLLECTION_POINT and FCTY_CLASS_1 values can take the object Id
				retVal = objectId;
			}
				
		}
		catch (SQLException e) {
			log.error("sql failed", e);
			throw e;
		}
		catch(NamingException e)
		{
			throw e;
		}
		finally 
		{
			ConnectionFactory.cleanUp(conn, pstmt, rs);		
		}
	
		return retVal;
	}
}
