/*
 * Replaces each FACILITY object in the posted data document with one new object per well that
 * belongs to that facility and is open at the facility's start date. execute walks /data/object
 * and fetches the wells with getActiveWellsByFacility. It drops wells already present in the
 * document through removeExistingWellFromNewList and builds a create element for each remaining
 * well with createWellElement. Each new element is appended beside the facility before the
 * facility element is detached. All changes are made in place on the user event document, and the
 * returned response carries only a status and text.
 */
package com.ec.prod.co.screens.model.ejb;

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

public class FacilityCPExplodeBusinessAction extends AbstractBusinessAction {

	public Object execute(Connection conn) throws BusinessActionExecuteException {
        // The response starts as success with status 0. Only an SQLException or NamingException
        // replaces it with status 2 and the exception message, and objects processed before the
        // failure stay modified.
        UserEventResponse response = new UserEventResponse();
        response.setText("FacilityExplodeBusinessAction has been successfully ran. Facility record has been translated to individual well (if any).");
        response.setStatusCode(0);
        
        try {
            // The node list is taken once, before the loop, so the well elements appended during
            // the loop are not themselves visited.
            List<Element> objects = userEvent.getDocument().selectNodes("/data/object");
            
            for(Iterator<Element> objIter = objects.iterator();objIter.hasNext();) {
                Element objElem = objIter.next();
                // OBJECT_CLASS_NAME must be present on every object, because its datavalue is
                // compared directly. The comparison with FACILITY ignores case.
                String objClassName = ((Element) objElem.selectSingleNode("property[@name='OBJECT_CLASS_NAME']")).attributeValue("datavalue");
                
                if (objClassName.equalsIgnoreCase("FACILITY")) {
                    // The facility's OBJECT_NAME datavalue is what the well query uses as the
                    // parent object id.
                    String facilityObjectId = ((Element) objElem.selectSingleNode("property[@name='OBJECT_NAME']")).attributeValue("datavalue");
                    String objDaytime = ((Element) objElem.selectSingleNode("property[@name='START_DATE']")).attributeValue("datavalue");
                    ArrayList<String> wellLst = getActiveWellsByFacility(facilityObjectId, objDaytime);
                    wellLst = removeExistingWellFromNewList(wellLst, userEvent.getDocument());
                    
                    Iterator wellIter = wellLst.iterator();
                    while (wellIter.hasNext()) {
                        String wellObjId = (String) wellIter.next();
                        Element newWellElem = createWellElement(wellObjId, objElem);
                        if (newWellElem != null)
                            objElem.getParent().add(newWellElem);
                    }
                    
                    // The facility element is detached even when no wells remain, so a facility
                    // with no open or new wells is simply removed from the document.
                    objElem.detach();
                }
            }

            debugXmlDoc(userEvent.getDocument(), "After exploding fcty.");
        } catch (SQLException e) {
            e.printStackTrace();
            response.setStatusCode(2);
            response.setText(e.getMessage());
        } catch (NamingException e) {
            e.printStackTrace();
            response.setStatusCode(2);
            response.setText(e.getMessage());
        }
        
		return response;
	}
    
    /**
     * Create well element based on a supplied well object and the facility attributes.
     * 
     * @param wellObjectId
     * @param facilityElem
     * @return
     */
    private Element createWellElement(String wellObjectId, Element facilityElem) {
        // The new object copies the facility's name attribute and gets status create. Its
        // OBJECT_NAME holds the well id, while START_DATE, OBJECT_ID, PARENT_START_DATE and
        // OBJECT_CLASS are copied from the facility. Each of those four properties must exist on
        // the facility element, because the lookups are dereferenced directly.
        Element newWellElem = DocumentHelper.createElement("object");
        
        newWellElem.addAttribute("name", facilityElem.attributeValue("name"));
        newWellElem.addAttribute("status", "create");
        
        Element wellProp = null;
        
        // Insert id element
        wellProp = newWellElem.addElement("id");
        
        // Insert OBJECT_NAME property
        wellProp = newWellElem.addElement("property");
        wellProp.addAttribute("name", "OBJECT_NAME");
        wellProp.addAttribute("datavalue", wellObjectId);
        wellProp.addAttribute("status", "create");
        
        // Insert START_DATE property
        wellProp = newWellElem.addElement("property");
        wellProp.addAttribute("name", "START_DATE");
        wellProp.addAttribute("datavalue", ((Element) facilityElem.selectSingleNode("property[@name='START_DATE']")).attributeValue("datavalue"));
        wellProp.addAttribute("status", "create");
        
        // Insert OBJECT_ID property
        wellProp = newWellElem.addElement("property");
        wellProp.addAttribute("name", "OBJECT_ID");
        wellProp.addAttribute("datavalue", ((Element) facilityElem.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue"));
        wellProp.addAttribute("status", "create");
        
        // Insert PARENT_START_DATE property
        wellProp = newWellElem.addElement("property");
        wellProp.addAttribute("name", "PARENT_START_DATE");
        wellProp.addAttribute("datavalue", ((Element) facilityElem.selectSingleNode("property[@name='PARENT_START_DATE']")).attributeValue("datavalue"));
        wellProp.addAttribute("status", "create");
        
        // Insert OBJECT_CLASS property
        wellProp = newWellElem.addElement("property");
        wellProp.addAttribute("name", "OBJECT_CLASS");
        wellProp.addAttribute("datavalue", ((Element) facilityElem.selectSingleNode("property[@name='OBJECT_CLASS']")).attributeValue("datavalue"));
        wellProp.addAttribute("status", "create");
        
        return newWellElem;
    }
    
    /**
     * Get open and effective wells based on a supplied facility object and start date
     * 
     * @param facilityObjectId
     * @param daytime
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    private ArrayList<String> getActiveWellsByFacility(String facilityObjectId, String daytime) throws SQLException, NamingException {
        ArrayList<String> wellLst = new ArrayList<String>();
        // Selects tv_groups rows of class WELL under the facility that ecdp_well.IsWellOpen
        // reports as open at daytime and whose validity covers daytime. A null END_DATE is
        // replaced by daytime+1, so the upper-bound test always passes for such rows. Placeholder
        // 1 is the daytime for IsWellOpen, 2 is the facility id, and 3 to 5 are the daytime again.
        String sql = "select w.OBJECT_ID from tv_groups w where w.CLASS_NAME='WELL' and ecdp_well.IsWellOpen(w.OBJECT_ID,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) = 'Y' and w.PARENT_OBJECT_ID=? and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= w.START_DATE and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(w.END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1)";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            // The query runs on its own connection from ConnectionFactory, not on the one passed
            // to execute. The finally closes that connection together with the statement and
            // result set.
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, daytime);
            pstmt.setString(2, facilityObjectId);
            pstmt.setString(3, daytime);
            pstmt.setString(4, daytime);
            pstmt.setString(5, daytime);
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                if (rs.getString(1) != null)
                    wellLst.add(rs.getString(1));
            }
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return wellLst;
    }
    
    /**
     * Filters src in place and returns the same list. A well counts as existing if it is a WELL
     * object with status unchanged or modify and a non-empty OBJECT_NAME. Objects with status
     * create, such as wells added for an earlier facility, are not counted. Example: src [W1, W2,
     * W3] with W2 present as unchanged leaves [W1, W3].
     */
    private ArrayList<String> removeExistingWellFromNewList(ArrayList<String> src, Document ueDoc) {
        String objectID = null;
        Element objElem = null;
        ArrayList<String> existingWellLst = new ArrayList<String>();
        List<Element> obj = ueDoc.selectNodes("/data/object[@status='unchanged' or @status='modify']/property[@name='OBJECT_CLASS_NAME' and @datavalue='WELL']/parent::*");
        
        for (Iterator<Element> iterator = obj.iterator(); iterator.hasNext();) {
            objElem = iterator.next();
            objectID = ((Element) objElem.selectSingleNode("property[@name='OBJECT_NAME']")).attributeValue("datavalue");
            
            if (objectID != null && !objectID.equals(""))
                existingWellLst.add(objectID);
        }
        
        // ListIterator.remove deletes through the iterator itself, so the iteration stays valid
        // while entries are removed.
        for (ListIterator<String> lstIter = src.listIterator(); lstIter.hasNext();) {
            String srcObjId = lstIter.next();
            
            if (existingWellLst.contains(srcObjId)) {
                lstIter.remove();
            }
        }
        
        return src;
    }
    
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // When debug logging is on, the incoming document is dumped to the log. A serialisation
        // error aborts creation of the action.
        super.init(userEvent);
        if (log.isDebugEnabled()) {
            try {
                log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }
    
    /**
     * Formats the document only when debug logging is on. An IOException from formatting is
     * printed rather than propagated, so the debug dump cannot fail the action.
     */
    private void debugXmlDoc(Document data, String msg) {
        if (log.isDebugEnabled()) {
            try {
                log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
