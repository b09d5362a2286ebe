package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOSecurity;
import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Really does the same as a Generic DAO Model with query metadata
 * It adds one additional property - NETWORK_LAYOUT_INFO - to each object
 * that is not of the metadata class, by fetching any data from
 * TV_ALLOC_NETWORK_LAYOUT.
 *
 * Also, adds a NETWORK_LAYOUT_INFO property to each class in order for the client
 * to know what is a regular class and what is a layout class
 * 
 */
public class StreamNodeDiagramModel extends GenericDaoModel {

    private static final Logger log = Logger.getLogger(StreamNodeDiagramModel.class);

    /**
     * The same property name is added to class definitions and to objects, which lets the client
     * tell which classes carry layout data.
     */
    public static final String LAYOUT_ATTR_NAME = "NETWORK_LAYOUT_INFO";
    
    private static final String INLINE_QUERY = "./inlineQuery/data";
    
    /**
     * Set on each sndTransform call from the view's security settings.
     */
    private int accessLevel = 0;

    public String toXml() throws ViewEventException {

        String xml = null;

        try {
            xml = XMLFormatHelper.toXml(this.toDocument());
        } catch (IOException ex) {
            throw new ViewEventException("Error parsing document", ex);
        }

        return xml;
    }

        /**
         * Returns the document as a dom4j Doc.
         * 
         * @return Document
         */
    @Override
    public Document toDocument() throws ViewEventException {
        log.info("toDocument is called");
    
        Element originalConfig = this.getConfiguration();
        
        String daoQueryXml =
        ((Element) originalConfig.selectSingleNode("arg[@name='daoQueryXml']")).
        attributeValue("value");
        
        // The extra query-building step runs only when the arg value is exactly the inline marker.
        // Any other value goes straight to the normal superclass call.
        if (INLINE_QUERY.equals(daoQueryXml)){
            try {
                String queryModelXml =
                    "<model name=\"query_model\" scope=\"renderer\" class=\"com.ec.eccommon.genericmodel.model.web.GenericDaoModel\">\n"+
                    "  <arg name=\"daoQueryXml\" value=\"/com.ec.prod.co.screens.snd/query/stream_node_diagram_meta.xml\" />\n" +
                    "  <arg name=\"transform\" value=\"com.ec.prod.co.screens.model.web.snd.StreamNodeDiagramDynamicQueryTransformer\"/>\n" +
                    "</model>\n";

                Document queryDoc = DocumentHelper.parseText(queryModelXml);
                                
                this.setConfiguration(queryDoc.getRootElement());
                Document dynamicQueryDoc = super.toDocument();
                
                // The generated document's root is appended under the inlineQuery element of the
                // original configuration. That places the dynamic query at the path the marker
                // value names.
                Element inlineQ = ((Element)originalConfig.selectSingleNode("arg[@name='daoQueryXml']/inlineQuery"));
                inlineQ.add(dynamicQueryDoc.getRootElement());

                this.setConfiguration(originalConfig);                
                                
                if (log.isDebugEnabled()) {
                    log.debug("StreamNodeDiagram Dynamic Query returned :\n" + XMLFormatHelper.toXml(dynamicQueryDoc));
                }                
            } catch (DocumentException | IOException ex) {
                // DocumentException can only come from parseText, before the configuration is
                // swapped. IOException can only come from toXml, after it is restored. Either way,
                // processing continues with the original configuration.
                java.util.logging.Logger.getLogger(StreamNodeDiagramModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // This is the main query run, using the original configuration with the inline query now
        // attached.
        Document doc = super.toDocument();

        return sndTransform(doc);
    }
    
    private Document sndTransform (Document doc)throws ViewEventException {
        String networkId = null;
        String metadataClass = null;

        Connection conn = null;

        try {
            
            if (log.isDebugEnabled()) {
                log.debug("Original xml:\r\n" + XMLFormatHelper.toXml(doc));
            }

            XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

            // Arg names are compared ignoring case, and each value is resolved against the current
            // view event.
            Iterator i = this.getConfiguration().elementIterator("arg");

            while (i.hasNext()) {
                Element param = (Element) i.next();
                if ("networkId".equalsIgnoreCase(param.attributeValue("name"))) {
                    networkId = (String) xmlResolveArgs.resolveArgumentValue(param, this.getViewEvent());
                } else if ("metadataClass".equalsIgnoreCase(param.attributeValue("name"))) {
                    metadataClass = (String) xmlResolveArgs.resolveArgumentValue(param, this.getViewEvent());
                }
            }

            // Both args are required. The plain Exception thrown here is logged and rethrown as
            // ViewEventException by the catch below.
            if (networkId == null) {
                throw new Exception("Missing value for required arg 'networkId'.");
            }
            if (metadataClass == null) {
                throw new Exception("Missing value for required arg 'metadataClass'.");
            }

            // The connection is used only by readLayoutData and is closed in the finally block.
            conn = ConnectionFactory.getConnection();

            accessLevel = getAccessLevel();

            // Add layout class property to each class
            List<Node> classNodes = doc.selectNodes("/data/class");
            for (Node classNode : classNodes) {
                Element classElm = (Element) classNode;
                String className = classElm.attributeValue("name");
                // Objects of the metadata class get no layout property, which is how the client
                // tells layout classes from regular ones.
                if (!metadataClass.equals(className)) {
                    
                    Element classLayoutPropElm = classElm.addElement("property");
                    classLayoutPropElm.addAttribute("name", LAYOUT_ATTR_NAME);
                    classLayoutPropElm.addAttribute("viewhidden", "true");
                    // Access level 60 or higher makes the layout property editable. For example,
                    // level 60 gives true and level 50 gives false.
                    if (accessLevel >= 60) {
                        classLayoutPropElm.addAttribute("vieweditable", "true");
                    } else {
                        classLayoutPropElm.addAttribute("vieweditable", "false");
                    }
                }
            }

            // Keyed by object_id. If a network has two rows for the same object, the later row
            // read wins.
            HashMap<String, String> layoutData = readLayoutData(conn, networkId);

            // Add layout info to each object
            List<Node> objectNodes = doc.selectNodes("/data/object");
            for (Node objectNode : objectNodes) {
                Element objElm = (Element) objectNode;
                String className = objElm.attributeValue("name");
                if (!metadataClass.equals(className)) {
                    
                    // The OBJECT_ID property's datavalue is the key into the layout map. An object
                    // without that property looks up a null key.
                    String objectId = getPropertyValue(objElm, "OBJECT_ID");
                    String layout = layoutData.get(objectId);
                    
                    // Objects with no stored layout still get the property, with an empty
                    // datavalue.
                    if (layout == null) {
                        layout = "";
                    }
                    
                    Element objLayoutPropElm = objElm.addElement("property");
                    objLayoutPropElm.addAttribute("name", LAYOUT_ATTR_NAME);
                    objLayoutPropElm.addAttribute("status", "unchanged");
                    objLayoutPropElm.addAttribute("datavalue", layout);
                    
                }
                
            }

            if (log.isDebugEnabled()) {
                log.debug("Modified xml:\r\n" + XMLFormatHelper.toXml(doc));
            }

        } catch (Exception e) {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new ViewEventException(e.getMessage(), e);
        } finally {
            // Only the connection is passed, because the statement and result set are closed in
            // readLayoutData.
            ConnectionFactory.cleanUp(conn, null, null);
        }
        log.info("toDocument is done");
        return doc;
    }
    /**
     * Builds an XPath predicate from propName and returns the datavalue of the first matching
     * property child, or null when none matches.
     */
    private String getPropertyValue(Element objElm, String propName) {
        Element propElm = (Element) objElm.selectSingleNode("property[@name='" + propName + "']");
        return propElm == null ? null : propElm.attributeValue("datavalue");
    }

    /**
     * Reads the access level configured for the current view id through DAOSecurity.
     */
    int getAccessLevel() throws NamingException, CreateException, RemoteException, FinderException {
        String viewId = getViewEvent().getViewID();
        DAOSecurity security = new DAOSecurity(viewId);
        return security.getAccessLevel();
    }

    /**
     * Returns every object_id to layout_info pair for the network. An empty map means no layouts
     * are stored.
     */
    HashMap<String, String> readLayoutData(Connection conn, String networkId) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        HashMap<String, String> result = new HashMap<String, String>();
        try {
            String sql = "SELECT object_id, layout_info FROM TV_ALLOC_NETWORK_LAYOUT WHERE network_id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, networkId);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            // The connection is passed as null so that only the statement and result set are
            // closed. The caller keeps and closes the connection.
            ConnectionFactory.cleanUp(null, pstmt, rs);
        }
        return result;
    }

}
