/*
 * Filters the user event document in three passes and returns a UserEventResponse. First it
 * detaches objects whose status is unpicked. Then it removes property elements with the listed
 * names under both class and object elements. Last, for each remaining object, it asks the
 * database whether the well is open at the object's START_DATE and detaches the object when the
 * answer is N. A SQLException or NamingException sets status 2 and keeps the removals made up to
 * that point.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This <code>BusinessAction</code> is to filter HistoryObjects in a transformed Document
 *  - it is to remove HistoryObject when HistoryObject's status = unpicked
 *  - it removes the non-class attribute properties
 *  - it removes objects whose well is not open
 */
public class FilterWellCPBusinessAction extends AbstractBusinessAction{
    /** the status of unpicked HistoryObjects */
    private static final String unPicked = "unpicked";
    /**
     * Property names removed from both the class definitions and the object rows; OBJECT_NAME and
     * START_DATE are not listed, so the well check later in execute can still read them.
     */
    private String[] nonClassAttribute = new String[]{"PARENT_GM_OBJECT_NAME","WELL_OBJECT_NAME","PARENT_GM_OBJECT_ID","OBJECT_CLASS_NAME"};
    /**
     * Fixed-size list view over the array, used only for iteration in execute.
     */
    private List<String> nonClassAttributeLst = Arrays.asList(nonClassAttribute);
    
    /**
     * Removes unpicked objects, non-class attribute properties and objects of wells that are not open.
     * @throws BusinessActionExecuteException
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // The response starts as success (status 0) and is changed only by the SQLException or
        // NamingException handlers below.
        UserEventResponse response = new UserEventResponse();
        response.setText("FilterWellEqpmBusinessAction has been successfully ran.");
        response.setStatusCode(0);
        try {
            // Matches only object elements directly under the data root whose status attribute is
            // exactly "unpicked", compared case-sensitively. Detaching them first means the well
            // check further down never queries the database for them.
            List objElems = userEvent.getDocument().selectNodes("/data/object[@status = '" +unPicked + "']");
            for (Iterator iterator = objElems.iterator(); iterator.hasNext();) {
                Element objElem = (Element) iterator.next();
                if (objElem != null){
                    objElem.detach();
                }
            }
            
            String attributeName = "";
            Element objElem = null;
            Element classElement = null;
            // remove the non-class attributes from both the class and the object level
            for (Iterator iterator = nonClassAttributeLst.iterator();iterator.hasNext();) {
                attributeName = (String)iterator.next();
                // Property definitions at class level with the current name; each is detached so
                // the class no longer declares the column.
                List clsElemsByAttr = userEvent.getDocument().selectNodes("/data/class/property[@name = '" +attributeName + "']");
                for (Iterator elemClassIter = clsElemsByAttr.iterator(); elemClassIter.hasNext();) {
                    classElement = (Element) elemClassIter.next();
                    if (classElement != null){
                        classElement.detach();
                    }
                }
                // The same property name on every object row, detached so object rows stay
                // consistent with the trimmed class definition.
                List objElemsByAttr = userEvent.getDocument().selectNodes("/data/object/property[@name = '" +attributeName + "']");
                for (Iterator elemObjIter = objElemsByAttr.iterator(); elemObjIter.hasNext();) {
                    objElem = (Element) elemObjIter.next();
                    if (objElem != null){
                        objElem.detach();
                    }
                }
            }               
            
            // Selected again after the detachments above, so only surviving objects are checked
            // against the database.
            List objects = userEvent.getDocument().selectNodes("/data/object");
            for (Iterator objIter = objects.iterator();objIter.hasNext();) {
                objElem = (Element)objIter.next();
                // The OBJECT_NAME value is passed as the first query argument. The START_DATE
                // value must be in the text form the to_date mask in getWellStatus expects.
                String wellObjectId = ((Element) objElem.selectSingleNode("property[@name='OBJECT_NAME']")).attributeValue("datavalue");
                //daytime
                String objDaytime = ((Element) objElem.selectSingleNode("property[@name='START_DATE']")).attributeValue("datavalue");
                String wellStatus = getWellStatus(wellObjectId, objDaytime);
                // Only N, in any case, removes the object. An empty status, returned when the
                // query yields no row or a null, keeps the object.
                if (wellStatus.equalsIgnoreCase("N")){
                    objElem.detach();
                } 
            }
            
            debugXmlDoc(userEvent.getDocument(),"After exploding fcty.");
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
     * This function is to check whether the well is open at the given daytime
     * @param wellObjectId
     * @param daytime
     * @return
     * @throws SQLException
     * @throws NamingException
     */
    private String getWellStatus(String wellObjectId,String daytime) throws SQLException, NamingException{
        String status = "";
        // Single-row query on dual. The second argument must read as year-month-day, a literal T,
        // then 24-hour hour:minute:second, or to_date raises a SQLException.
        String sql = "select ecdp_well.isWellOpen(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";
                    
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;            
            try {
                // Opens its own connection from ConnectionFactory instead of the one given to
                // execute, so one connection is taken and released per object checked.
                conn = ConnectionFactory.getConnection();
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1,wellObjectId);
                pstmt.setString(2,daytime);
                rs = pstmt.executeQuery();
                // Keeps the last non-null value read. With no row, or only nulls, the method
                // returns the empty string.
                while (rs.next() ) {
                    if ( rs.getString(1) != null ) {
                        status = rs.getString(1);
                    }
                }                
            } catch (SQLException e) {
                // Logged together with the SQL text, then rethrown; execute turns it into status
                // 2.
                log.error("sql failed: " + sql,e);
                throw e;
            } catch (NamingException e) {
                throw e;            
            } finally {
                ConnectionFactory.cleanUp(conn,pstmt,rs);
            } 
             
        return status;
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
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }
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
