package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOSecurity;
import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Use for Stream node diagram GenericDaoBusinessAction, extends default update functionality to save the layout
 * information.
 * 
 */
public class StreamNodeDiagramAction extends GenericDaoBusinessAction {

	private Logger log = Logger.getLogger(StreamNodeDiagramAction.class);
	
	/**
	 * Pairs an object id with the layout text to be saved for it.
	 */
	private class LayoutData {
		String objectId;
		String layoutInfo;
		
		public LayoutData(String objectId, String layoutInfo) {
			this.objectId = objectId;
			this.layoutInfo = layoutInfo;
		}

		public String getObjectId() {
			return objectId;
		}
		
		public String getLayoutInfo() {
			return layoutInfo;
		}
	}
	
	/**
	 * Removes every NETWORK_LAYOUT_INFO property from the event document, saves the changed
	 * layouts itself, then runs the generic update on the same connection. Layout rows are written
	 * before the generic update runs.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		log.info("In StreamNodeDiagramAction.execute");
		UserEventResponse response = new UserEventResponse();

		Document doc = super.eventDoc;
		String networkId = null;
		try {
			XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
			// Walk screen args and find network ID needed to be used in query
			Iterator i = screenArgXML.elementIterator("arg");
			while (i.hasNext()) {
				Element param = (Element) i.next();
				if ("networkId".equalsIgnoreCase(param.attributeValue("name"))) {
					networkId = (String) xmlResolveArgs.resolveArgumentValue(param, super.userEvent);
				}
			}
			
			// Aborts before the document is touched when the arg is absent or resolves to null.
			if (networkId == null) {
				throw new Exception("Missing value for required arg 'networkId'.");
			}
			
			//find diagram nodes with update status, and remove them from the document, add to a list instead
			List<Node> classLayoutProps = doc.selectNodes("data/class/property[@name='NETWORK_LAYOUT_INFO']");
			// The class-level layout property goes too, so the generic update sees no trace of the
			// layout column.
			for (Node n : classLayoutProps) {
				//detach node to avoid confusing default impl of update
				n.detach();
			}
			List<LayoutData> updatedLayouts = new ArrayList<LayoutData>();
			List<Node> objectLayoutProps = doc.selectNodes("data/object/property[@name='NETWORK_LAYOUT_INFO']");
			for (Node n : objectLayoutProps) {
				Element layoutElm = (Element) n;
				Element objectElm = layoutElm.getParent();
				Element idElm = (Element) objectElm.selectSingleNode("id");
				String id = idElm == null ? null : idElm.getText();
				String status = layoutElm.attributeValue("status");
				String layoutInfo = layoutElm.attributeValue("datavalue");
				//detach node to avoid confusing default impl of update
				n.detach();
				// The node is detached whether or not it is saved. Only objects with a non-empty
				// id and a status other than "unchanged" are saved. A missing status counts as
				// changed.
				if (id != null && id.length() > 0 && !"unchanged".equals(status)) {
					updatedLayouts.add(new LayoutData(id, layoutInfo));
				}
			}
			// If there is updated layouts then all required privileges must exist. If it is not, then throw an
			// exception
			if (updatedLayouts.size() > 0) {
				// Below level 60 the whole event fails, generic update included, but only when
				// some layout changed.
				if(getAccessLevel() < 60) {
					throw new DAOException("No access to update class ALLOC_NETWORK_LAYOUT");
				}
				
				updateLayouts(conn, networkId, updatedLayouts);
			}	
			
			// now use the default action to do the standard updates
			response = (UserEventResponse) super.execute(conn);
			// check if the response was a fail
			if (response.getStatusCode() == 2) {
				// A failed generic response (status 2) is returned as is, after the layout writes.
				return response;
			}
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			// Every failure, including the access check and a missing networkId, reaches the
			// caller as BusinessActionExecuteException.
			throw new BusinessActionExecuteException(e.getMessage(),e);
		}
		
		log.info("StreamNodeDiagramAction.execute done");
		return response;
	}
	
	/**
	 * 
	 * @return access level of the current state
	 * @throws NamingException
	 * @throws CreateException
	 * @throws RemoteException
	 * @throws FinderException
	 */
	private int getAccessLevel() throws NamingException, CreateException, RemoteException, FinderException {
		DAOSecurity security = new DAOSecurity(super.stateId);
		return security.getAccessLevel();
	}
	
	/**
	 * Tries an update per layout first, then inserts the ones no update reached.
	 */
	private void updateLayouts(Connection conn, String networkId, List<LayoutData> updatedLayouts) throws SQLException {
		List<LayoutData> layoutsNeedingInsert = new ArrayList<LayoutData>();
		//update for existence of layout, layout not found, queue for insert
		try (PreparedStatement pstmt = conn.prepareStatement("update TV_ALLOC_NETWORK_LAYOUT set layout_info=? where network_id=? and object_id=?")) {
			int curBatchStartIndex = 0;
			for (int i = 0; i < updatedLayouts.size(); ++i) {
				LayoutData uld = updatedLayouts.get(i);
				pstmt.setString(1, uld.getLayoutInfo());
				pstmt.setString(2, networkId);
				pstmt.setString(3, uld.getObjectId());
				pstmt.addBatch();
				// Sends a batch every 50 rows and at the end. For example, 120 layouts flush at i
				// = 49, 99 and 119.
				if (i % 50 == 49 || i == updatedLayouts.size() - 1) {
					int[] countArr = pstmt.executeBatch();
					for (int countIndex = 0; countIndex < countArr.length; ++countIndex) {
						// A count of zero or less means the row was not updated. This includes the
						// negative "no info" count some drivers report. curBatchStartIndex maps
						// the batch position back to the list; the second batch starts at 50.
						if (countArr[countIndex] <= 0) {
							//record for potential insert of layout
							layoutsNeedingInsert.add(updatedLayouts.get(curBatchStartIndex + countIndex));
						}
					}
					curBatchStartIndex = i + 1; 
				}
			}
		}
		
		//any layout that were not found for update, ensure they are inserted
		try (PreparedStatement pstmt = conn.prepareStatement(
			"insert into TV_ALLOC_NETWORK_LAYOUT(layout_info, network_id, object_id) select ?, ?, ? from dual where not exists(select object_id from TV_ALLOC_NETWORK_LAYOUT where network_id=? and object_id=?)"
		)) {
			// The NOT EXISTS guard keeps a row from being duplicated even when the update count
			// was not a real zero.
			for (int i = 0; i < layoutsNeedingInsert.size(); ++i) {
				LayoutData ild = layoutsNeedingInsert.get(i);
				pstmt.setString(1, ild.getLayoutInfo());
				pstmt.setString(2, networkId);
				pstmt.setString(3, ild.getObjectId());
				pstmt.setString(4, networkId);
				pstmt.setString(5, ild.getObjectId());
				pstmt.addBatch();
				// Same batching as the update, every 50 rows and at the end.
				if (i % 50 == 49 || i == layoutsNeedingInsert.size() - 1) {
					pstmt.executeBatch();
				}
			}			
		}
	}
}
