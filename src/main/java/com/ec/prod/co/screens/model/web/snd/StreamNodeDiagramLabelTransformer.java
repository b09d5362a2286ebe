/*
 * Fills in the datavalue attribute of each object's SND_LABEL property with a label computed by
 * the database function Ue_Stream_Node_Diagram.label. transform walks the object children of the
 * data element twice. The first pass groups the ids of objects that carry SND_LABEL by their class
 * name. Each class is then mapped to its DAO source view, and that view is queried in chunks into
 * a class-to-id-to-label map. The second pass writes the labels back. One connection serves all
 * classes and is closed afterwards, and any failure is rethrown as a TransformerException.
 */
package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Injects labels resolved by the function Ue_Stream_Node_Diagram.label,
 * based on the property SND_LABEL
 * 
 */
public class StreamNodeDiagramLabelTransformer implements IDocumentTransformer {

    private Logger log = Logger.getLogger(getClass());

    @Override
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        
        
        try {
            if (log.isDebugEnabled()) {
                log.debug("StreamNodeDiagramLabelTransformer transform started:\r\n" + data.asXML());
            }
        
            // Both values are read from args and cast to String. DATE is parsed in SQL with the
            // mask yyyy-mm-dd"T"hh24:mi:ss, so it must match that form, for example
            // 2020-01-31T00:00:00.
            String networkid = (String) args.get("ALLOC_NETWORK_ID");
            String date = (String) args.get("DATE");
            
            // Only direct object children of this element are examined by both passes below.
            Element dataElm = (Element) data.selectSingleNode("data");
            
            // Collect object ids to retrieve, by class
            HashMap<String, HashSet<String>> objectIdsByClass = new HashMap<String, HashSet<String>>();
            
            // Objects without an SND_LABEL property are ignored. The per-class HashSet drops
            // duplicate ids, so an id that appears twice is queried once.
            for (Element elm : (java.util.List<Element>) dataElm.elements("object")) {
                Element sndLabelElm = getPropertyElement(elm, "SND_LABEL");
                if (sndLabelElm != null) {
                    String className = elm.attributeValue("name");
                    HashSet<String> ids = objectIdsByClass.get(className);
                    if (ids == null) {
                        ids = new HashSet<String>();
                        objectIdsByClass.put(className, ids);
                    }
                    String id = elm.elementText("id");
                    ids.add(id);
                }    
            }
            
            // Now fetch the data
            
            HashMap<String, HashMap<String, String>> labelByClassAndObjectid = new HashMap<String, HashMap<String, String>>();
            
            Connection conn = null;
            
            try {
                // A single connection is opened for all classes, so the number of connections does
                // not grow with the number of classes.
                conn = ConnectionFactory.getConnection();
                
                for (String className : objectIdsByClass.keySet()) {
                    // The class metadata supplies the view or table name, and the label query
                    // selects from it.
                    DAOClass daoClass = getDAOClass(className);
                    String viewName = daoClass.getSourceName();
                    readObjectLabels(conn, className, viewName, objectIdsByClass.get(className), date, networkid, labelByClassAndObjectid);
                }
            } finally {
                // The finally block closes the connection even when a class lookup or query
                // throws.
                ConnectionFactory.cleanUp(conn);
            }
            
            // finally, add attributes
            
            for (Element elm : (java.util.List<Element>) dataElm.elements("object")) {
                // The same SND_LABEL test as the first pass is repeated, so only the objects whose
                // ids were queried can receive a label.
                Element sndLabelElm = getPropertyElement(elm, "SND_LABEL");
                if (sndLabelElm != null) {
                    String className = elm.attributeValue("name");
                    HashMap<String, String> labelById = labelByClassAndObjectid.get(className);
                    // A class gets an inner map only when at least one of its rows returned a
                    // non-null label, so a null here means nothing is written for that class.
                    if (labelById != null) {
                        String id = elm.elementText("id");
                        String labelOverride = labelById.get(id);
                        if (labelOverride != null) {
                            // Objects without a returned label keep their SND_LABEL property
                            // unchanged.
                            sndLabelElm.addAttribute("datavalue", labelOverride);
                        }
                        
                    }
                }    
            }
            
            if (log.isDebugEnabled()) {
                log.debug("StreamNodeDiagramLabelTransformer complete:\r\n" + data.asXML());
            }
            
            return data;
            
        } catch (Exception ex) {
            // SQL errors, metadata errors and runtime errors are all wrapped, and the original
            // message is kept in the text.
            throw new TransformerException("StreamNodeDiagramLabelTransformer transform failed, exception message is " + ex.getMessage(), ex);
        }
    }

    private DAOClass getDAOClass(String className) {
        return DaoMetaClassEJB.getInstance().getClassObject(className);
    }
    
    /**
     * The id set is split into slices of at most maxIdsPerQuery, and the array overload runs once
     * per slice. For example, 2500 ids run three queries, starting at 0, 1000 and 2000, with
     * lengths 1000, 1000 and 500. An empty set runs no query.
     */
    private void readObjectLabels(Connection conn, String className, String viewName, HashSet<String> objectIds, String date, String networkid, HashMap<String, HashMap<String, String>> labelByClassAndObjectid) throws SQLException {
        
        // Oracle impose a limit of 1000 items in expressions in and () list
        int maxIdsPerQuery = 1000;
        
        String[] objectIdList = objectIds.toArray(new String[objectIds.size()]);
        
        for (int startIndex = 0; startIndex < objectIdList.length; startIndex += maxIdsPerQuery) {
            // The last slice is shortened to the ids that remain. With 2500 ids and startIndex
            // 2000, this gives 2500 - 2000 = 500.
            int length = objectIdList.length - startIndex;
            if (length > maxIdsPerQuery) {
                length = maxIdsPerQuery;
            }
            readObjectLabels(conn, className, viewName, objectIdList, startIndex, length, date, networkid, labelByClassAndObjectid);
        }
    }
    
    /**
     * Runs one query for objectIds[startIndex .. startIndex+length-1] and adds each non-null label
     * to labelByClassAndObjectid under className.
     */
    private void readObjectLabels(Connection conn, String className, String viewName, String[] objectIds, int startIndex, int length, String date, String networkid, HashMap<String, HashMap<String, String>> labelByClassAndObjectid) throws SQLException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            
            StringBuilder sql = new StringBuilder();
            // The view name is appended as text because a bind placeholder cannot stand for a
            // table name. The label function receives object_id and daytime from the row, then the
            // bound class name, date and network id.
            sql.append("select object_id, Ue_Stream_Node_Diagram.label(object_id, daytime, ?, to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss'), ?) from ").append(viewName).append(' ');
            sql.append("where daytime <= to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') "); // date
            // nvl replaces a null end_date with the date plus one day, so open-ended rows pass the
            // end_date > date test. The filter keeps only rows valid at the date.
            sql.append("and nvl(end_date, to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') + 1) >  to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') "); //date
            sql.append("and object_id in (");
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(')');
            stmt = conn.prepareStatement(sql.toString());
            // Bind order must follow placeholder order: class name, date and network id for the
            // function, then three dates for the filter, then the ids. With a slice of 3 ids, the
            // ids are bound at positions 7, 8 and 9.
            int pi = 1;
            stmt.setString(pi++, className);
            stmt.setString(pi++, date);
            stmt.setString(pi++, networkid);
            stmt.setString(pi++, date);
            stmt.setString(pi++, date);
            stmt.setString(pi++, date);
            for (int i = 0; i < length; i++) {
                stmt.setString(pi++, objectIds[startIndex + i]);
            }
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                String label = rs.getString(2);
                
                // Null labels are skipped. If the view returns several valid rows for one id, the
                // later row overwrites the earlier label in the map.
                if (label != null) {
                    HashMap<String, String> labelById = labelByClassAndObjectid.get(className);
                    if (labelById == null) {
                        labelById = new HashMap<String, String>();
                        labelByClassAndObjectid.put(className, labelById);
                    }
                    labelById.put(id, label);
                }
            }
            
        } finally {
            // The finally block closes the statement and result set. The connection belongs to the
            // caller.
            ConnectionFactory.cleanUp(stmt, rs);
        }
    }
    
    /**
     * Scans only the direct children of the object and returns the first one whose name attribute
     * equals propName. It returns null when none matches.
     */
    private Element getPropertyElement(Element objElm, String propName) {
        
        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
            Element propElm = (Element) propIt.next();
            String name = propElm.attributeValue("name");
            if (name != null && name.equals(propName)) {
                return propElm;
            }
        }

        return null;
    }
    

    

}
