/*
 * Collapses the wells in a dom4j node/stream diagram into group nodes, where wells with the same
 * calc rule, well type and set of stream connections share one group. transform first indexes the
 * document's objects by id, recording start dates and any existing group nodes. It then loads the
 * wells flagged ALLOC_FLAG 'Y' and the streams in force at DATE from the database, and attaches
 * each stream to the well or wells it touches. Plain stream objects touching those wells are
 * removed, and each well joins an existing or newly created group by its group key. A last pass
 * renames group nodes and group streams with the well count and marks empty ones for deletion.
 */
package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Instances keep per-call state in trh and a cached host name in localName, while the temporary id
 * counter is static and shared by every instance.
 */
public class StreamNodeDiagramGroupTransformer implements IDocumentTransformer {
    private Category cat = Category.getInstance(StreamNodeDiagramGroupTransformer.class.getName());

    /**
     * These class names are matched against each object's "name" attribute, both in the first
     * indexing pass and in the final renaming pass.
     */
    private final static String groupNodeClassName = "SND_WELL_GROUP";
    private final static String groupStreamClassName = "SND_WELL_GROUP_STREAM";

    /**
     * Both templates go to TextResourceHelper.doTranslation with two values: the stream phase or
     * well type first, then the group's well count as a string.
     */
    private static final String groupStreamNameTemplate = "$1$ (x $2$)"; // $1$ =
    // STREAM_PHASE,
    // $2$ =
    // number of wells in group
    private static final String groupNodeNameTemplate = "$1$ (x $2$)"; // $1$ = 
    // WELL_TYPE,

    private Random rnd = new Random();
    /**
     * Filled lazily by getGUID on its first call and reused for every later code this instance
     * makes.
     */
    private String localName = null;

    /**
     * Set at the start of transform and cleared in its finally block, so it is only usable while a
     * transform call runs.
     */
    TextResourceHelper trh = null;

    /**
     * Edits the given Document in place and returns it; any exception, including SQL and MD5
     * failures, comes out wrapped in TransformerException.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        Connection conn = null;
        try {
            cat.info("NodeStreamDiagramGroupTransformer transform started");

            // DATE goes unchanged into the SQL TO_DATE calls, so it must match
            // 'yyyy-mm-dd"T"hh24:mi:ss', the same shape as the "1900-01-01T00:00:00" defaults used
            // for new objects.
            String date = (String) args.get("DATE");

            // Only direct children of this element are examined; objects nested deeper are never
            // read or changed.
            Element dataElm = (Element) data.selectSingleNode("data");

            trh = new TextResourceHelper();

            // nodesToGroup maps well id to WellInfo from the database; groupsByKey and groupsByID
            // index group nodes, old and new, by group key and by id; startDatesByID holds
            // OBJECT_START_DATE for every object in the document.
            HashMap nodesToGroup = new HashMap();
            HashMap groupsByKey = new HashMap();
            HashMap groupsByID = new HashMap();
            HashMap startDatesByID = new HashMap();

            ArrayList elementsToRemove = new ArrayList();

            // *** read start date for stream from existing data so it will not
            // change
            // create look-up table for look-up of existing group nodes and
            // streams
            Iterator objIt = dataElm.elementIterator();
            while (objIt.hasNext()) {
                Element objElm = (Element) objIt.next();

                if (!objElm.getName().equals("object")) {
                    continue;
                }

                // Every object's start date is kept, not just the wells', because a new group
                // stream takes its start date from the node at its far end.
                String id = getID(objElm);
                String startDate = getPropertyValue(objElm, "OBJECT_START_DATE");
                startDatesByID.put(id, startDate);

                // check if node already is a group node
                String className = objElm.attributeValue("name");
                if (className.equals(groupNodeClassName)) {
                    // Registering the stored GROUP_KEY lets wells with a matching key join this
                    // group instead of creating a duplicate.
                    String key = getPropertyValue(objElm, "GROUP_KEY");
                    GroupNodeInfo gni = new GroupNodeInfo(id, key);
                    groupsByID.put(id, gni);
                    groupsByKey.put(key, gni);
                    cat.debug("Found existing group with id=" + id + ", key=" + key);
                }
            }

            // The connection is opened only after the document pass and is released in the finally
            // block even if a query fails.
            conn = ConnectionFactory.getConnection();

            // get nodes (wells) from database
            getWellsFromDatabase(conn, date, nodesToGroup);

            // get all streams, and add them to matching node
            ArrayList allStreamsInfo = getStreamInfoFromDatabase(conn, date);

            HashMap groupedStreamIDs = new HashMap();

            Iterator siIt = allStreamsInfo.iterator();
            while (siIt.hasNext()) {
                StreamInfo si = (StreamInfo) siIt.next();

                boolean willBeGrouped = false;

                // A stream that runs between two wells is added to both: once as the first well's
                // outgoing stream and once as the second's incoming stream.
                NodeInfo fromNode = (NodeInfo) nodesToGroup.get(si.fromNodeID);
                if (fromNode != null) {
                    fromNode.outgoingStreams.add(si);
                    willBeGrouped = true;
                }

                NodeInfo toNode = (NodeInfo) nodesToGroup.get(si.toNodeID);
                if (toNode != null) {
                    toNode.incomingStreams.add(si);
                    willBeGrouped = true;
                }

                if (willBeGrouped) {
                    // Used as a set: only the keys are read later, so the values are null.
                    groupedStreamIDs.put(si.objectID, null);
                }
            }
            // remove reference to data we don't need anymore
            allStreamsInfo.clear();
            allStreamsInfo = null;

            // remove all streams belonging to nodes that should be grouped
            // (should later on be replaced by a group stream)
            objIt = dataElm.elementIterator();
            while (objIt.hasNext()) {
                Element objElm = (Element) objIt.next();

                if (!objElm.getName().equals("object")) {
                    continue;
                }

                // Only STREAM and ALLOC_STREAM objects are removed here; existing group streams
                // stay and are renamed or marked in the final pass.
                if (isNonGroupStream(objElm.attributeValue("name"))) {
                    String id = getID(objElm);
                    if (groupedStreamIDs.containsKey(id)) {
                        elementsToRemove.add(objElm);
                    }
                }
            }

            // remove reference to data we don't need anymore
            groupedStreamIDs.clear();
            groupedStreamIDs = null;

            // Removal waits until the scan has ended so the child list is not changed while its
            // iterator is open.
            Iterator elmIt = elementsToRemove.iterator();
            while (elmIt.hasNext()) {
                Element elm = (Element) elmIt.next();
                dataElm.remove(elm);
            }

            cat.debug("Removed " + elementsToRemove.size() + " elements.");

            // remove reference to data we don't need anymore
            elementsToRemove.clear();
            elementsToRemove = null;

            // create / update group nodes and replacement streams.
            Iterator nodeIt = nodesToGroup.entrySet().iterator();
            while (nodeIt.hasNext()) {
                Map.Entry nodeEntry = (Map.Entry) nodeIt.next();

                String id = (String) nodeEntry.getKey();
                NodeInfo node = (NodeInfo) nodeEntry.getValue();

                // Example: calc rule "R1", well type "P" and one incoming OIL stream from N1 give
                // "R1|P|I;OIL;N1", and every well with that exact key lands in the same group.
                String key = node.getGroupKey();

                GroupNodeInfo group = (GroupNodeInfo) groupsByKey.get(key);
                if (group == null) {
                    // createGroup appends the node and its streams to dataElm at once; adding the
                    // group to both maps lets later wells with the same key reuse it and lets the
                    // final pass find it by id.
                    group = createGroup(dataElm, date, id, node, key, node, startDatesByID);

                    groupsByID.put(group.id, group);
                    groupsByKey.put(group.key, group);

                    cat.debug("Added new group with id=" + id + ", key=" + key);
                }

                // add well to group (count and id list)
                group.count++;
                if (group.idlist.length() > 0) {
                    group.idlist += ",";
                }
                group.idlist += "'" + id + "'";
            }

            // remove reference to data we don't need anymore
            nodesToGroup.clear();
            nodesToGroup = null;

            // go through all group nodes and group streams contained in the data
            // and modify NAME and/or delete if required
            objIt = dataElm.elementIterator();
            while (objIt.hasNext()) {
                Element objElm = (Element) objIt.next();

                // This pass also visits the group nodes and streams createGroup just appended,
                // which is where their empty NAME gets its value.
                if (objElm.getName().equals("object")
                        && objElm.attributeValue("name").equals(groupNodeClassName)) {

                    String key = getPropertyValue(objElm, "GROUP_KEY");
                    if (key != null && key.length() > 0) {
                        GroupNodeInfo group = (GroupNodeInfo) groupsByKey.get(key);

                        if (group != null) {
                            // Keys have the form nodeType|wellType|streams, so the text between
                            // the first and second '|' is the well type; "R1|P|I;OIL;N1" yields
                            // "P".
                            int i1 = key.indexOf('|');
                            int i2 = key.indexOf('|', i1 + 1);
                            String wellType = key.substring(i1 + 1, i2);

                            // update name
                            String name = trh.doTranslation(groupNodeNameTemplate,
                                    new Object[] { wellType, "" + group.count });
                            createOrModifyProperty(objElm, "NAME", name);
                            createOrModifyProperty(objElm, "ID_LIST", group.idlist);
                        }

                        // An existing group node whose key no current well matched keeps count 0
                        // and is only marked, not removed from the document.
                        if (group != null && group.count == 0) {
                            // delete!!!
                            markForDeletion(objElm);
                        }
                    }
                }
                else if (objElm.getName().equals("object")
                        && objElm.attributeValue("name").equals(groupStreamClassName)) {

                    String fromNodeID = getPropertyValue(objElm, "FROM_NODE_ID");
                    String toNodeID = getPropertyValue(objElm, "TO_NODE_ID");
                    String phase = getPropertyValue(objElm, "STREAM_PHASE");

                    // A group stream has its group at one end, so the from-node is tried before
                    // the to-node; groupsByID holds existing groups too, so older group streams
                    // still resolve.
                    GroupNodeInfo group = (GroupNodeInfo) groupsByID.get(fromNodeID);
                    if (group == null) {
                        group = (GroupNodeInfo) groupsByID.get(toNodeID);
                    }

                    if (group == null) {
                        cat.error("Found a group stream with no group.");
                    }
                    else {
                        // update name
                        String name = trh.doTranslation(groupStreamNameTemplate, new Object[] {
                                phase, "" + group.count });
                        createOrModifyProperty(objElm, "NAME", name);
                    }

                    // A group stream with no group at either end is marked for deletion as well as
                    // logged.
                    if (group == null || group.count == 0) {
                        // delete!!!
                        markForDeletion(objElm);
                    }
                }
            }

            // remove reference to data we don't need anymore
            groupsByID.clear();
            groupsByKey.clear();
            groupsByID = null;
            groupsByKey = null;

            return data;

        }
        catch (Exception ex) {
            // The cause is passed on so the original stack trace survives the wrapping.
            throw new TransformerException(
                    "NodeStreamDiagramGroupTransformer transform failed, exception message is "
                            + ex.getMessage(), ex);
        }
        finally {
            // Runs on success and failure alike, so trh never outlives the call and the connection
            // is always handed back.
            trh = null;
            ConnectionFactory.cleanUp(conn, null, null);

            cat.info("NodeStreamDiagramGroupTransformer transform done");
        }
    }

    /**
     * Collects the streams touching one node; transform fills the lists from the database rows,
     * and getGroupKey and createGroup read them.
     */
    private abstract class NodeInfo {
        public String nodeType;
        public ArrayList incomingStreams = new ArrayList(); // list of StreamInfo
        // objects
        public ArrayList outgoingStreams = new ArrayList(); // list of StreamInfo
        // objects

        public String getGroupKey() {
            // Each stream becomes "I;phase;fromNodeID" when incoming or "O;phase;toNodeID" when
            // outgoing, with null parts as empty text; a node with no streams returns "".
            int numStreams = incomingStreams.size() + outgoingStreams.size();

            if (numStreams == 0) {
                return "";
            }

            String[] streams = new String[numStreams];
            int destIndex = 0;

            Iterator it = incomingStreams.iterator();
            while (it.hasNext()) {
                StreamInfo si = (StreamInfo) it.next();
                streams[destIndex++] = "I;" + (si.phase == null ? "" : si.phase) + ";"
                        + (si.fromNodeID == null ? "" : si.fromNodeID);
            }

            it = outgoingStreams.iterator();
            while (it.hasNext()) {
                StreamInfo si = (StreamInfo) it.next();
                streams[destIndex++] = "O;" + (si.phase == null ? "" : si.phase) + ";"
                        + (si.toNodeID == null ? "" : si.toNodeID);
            }

            // Sorting makes the key independent of database row order: "O;GAS;N2" and "I;OIL;N1"
            // always join as "I;OIL;N1|O;GAS;N2".
            Arrays.sort(streams);

            String key = null;
            for (int i = 0; i < numStreams; i++) {
                if (key == null) {
                    key = streams[i];
                }
                else {
                    key = key + "|" + streams[i];
                }
            }

            return key;
        }
    }

    private class WellInfo extends NodeInfo {
        public String wellType;

        @Override
        public String getGroupKey() {
            // A null calc rule or well type appears as the text "null", and a well with no streams
            // ends in a trailing '|', as in "R1|P|".
            return "" + nodeType + "|" + wellType + "|" + super.getGroupKey();
        }
    }

    /**
     * Holds one database stream row; phaseText is the STREAM_PHASE_POPUP display value, which is
     * copied into the group streams.
     */
    private class StreamInfo {
        public String objectID = null;
        public String fromNodeID = null;
        public String toNodeID = null;
        public String phase = null;
        public String phaseText = null;
    }

    private class GroupNodeInfo {
        public String id;
        public String key;
        /**
         * Only transform's well loop raises count and extends idlist; createGroup returns the
         * group still at zero.
         */
        public int count = 0;

        /**
         * Comma-separated, single-quoted well ids, written to the group node's ID_LIST property.
         */
        public String idlist = "";

        public GroupNodeInfo(String id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    private boolean isNonGroupStream(String className) {
        // Only these two class names count as plain streams; every other name returns false.
        if (className.equals("ALLOC_STREAM")) {
            return true;
        }

        if (className.equals("STREAM")) {
            return true;
        }

        return false;
    }

    void markForDeletion(Element objElm) {
        // The element stays in the document; only its status attribute is overwritten with
        // "delete".
        objElm.addAttribute("status", "delete");
    }

    /**
     * Reads from-node, to-node and phase from an object's property children; if a property
     * repeats, the last one wins, while objectID and phaseText stay null.
     */
    private StreamInfo getStreamInfo(Element objElm) {
        StreamInfo info = new StreamInfo();

        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
            Element propElm = (Element) propIt.next();

            String name = propElm.attributeValue("name");
            if (name != null && name.equals("FROM_NODE_ID")) {
                info.fromNodeID = propElm.attributeValue("datavalue");
            }
            else if (name != null && name.equals("TO_NODE_ID")) {
                info.toNodeID = propElm.attributeValue("datavalue");
            }
            else if (name != null && name.equals("STREAM_PHASE")) {
                info.phase = propElm.attributeValue("datavalue");
            }
        }
        return info;
    }

    /**
     * CALC_RULE_ID goes into nodeType and WELL_TYPE into wellType; a repeated property overwrites
     * the earlier value.
     */
    private WellInfo getWellInfo(Element objElm) {
        WellInfo info = new WellInfo();

        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
            Element propElm = (Element) propIt.next();

            String name = propElm.attributeValue("name");
            if (name != null && name.equals("CALC_RULE_ID")) {
                info.nodeType = propElm.attributeValue("datavalue");
            }
            else if (name != null && name.equals("WELL_TYPE")) {
                info.wellType = propElm.attributeValue("datavalue");
            }
        }
        return info;
    }

    /**
     * Fills objectsToGroup, keyed by OBJECT_ID, with one WellInfo per matching OV_WELL row; a
     * repeated id replaces the earlier entry.
     */
    void getWellsFromDatabase(Connection conn, String date, HashMap objectsToGroup)
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            cat.info("Starting to load well data from database.");

            // DATE is bound three times: a row matches when daytime is at or before it and
            // end_date is after it, and a null end_date becomes DATE plus one day, so open-ended
            // rows always match.
            String sql = "SELECT OBJECT_ID,CALC_RULE_ID,WELL_TYPE FROM OV_WELL "
                    + "WHERE ALLOC_FLAG='Y' "
                    + "AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') "
                    + "AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ";

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, date);
            pstmt.setString(2, date);
            pstmt.setString(3, date);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);

                WellInfo wi = new WellInfo();
                wi.nodeType = rs.getString(2);
                wi.wellType = rs.getString(3);

                objectsToGroup.put(id, wi);

                cat.debug("Loaded well with id=" + id + " from database.");
            }
        }
        finally {
            // Cleanup errors are swallowed so they cannot replace the query's own result or
            // exception.
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs);
            }
            catch (Exception ex) {
            }
            cat.info("Done loading well data from database.");
        }
    }

    /**
     * Returns every IV_ALLOC_STREAM row with a non-null ALLOC_PERIOD that is in force at DATE,
     * using the same window as the well query, in row order.
     */
    ArrayList getStreamInfoFromDatabase(Connection conn, String date) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            ArrayList streams = new ArrayList();

            cat.info("Starting to load stream data from database.");

            // The presentation expression stored for ALLOC_STREAM.STREAM_PHASE is pasted into the
            // select list as column 5, so each row carries its phase's display text.
            String phaseTextSQL = getPresentationSyntax(conn, "ALLOC_STREAM", "STREAM_PHASE")
                    + " AS STREAM_PHASE_POPUP";

            String sql = new StringBuilder().append(
                    "SELECT OBJECT_ID,FROM_NODE_ID,TO_NODE_ID,STREAM_PHASE,").append(phaseTextSQL)
                    .append(" ").append("FROM IV_ALLOC_STREAM ").append(
                            "WHERE ALLOC_PERIOD IS NOT NULL ").append(
                            "AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ").append(
                            "AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ").toString();

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, date);
            pstmt.setString(2, date);
            pstmt.setString(3, date);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                StreamInfo si = new StreamInfo();

                si.objectID = rs.getString(1);
                si.fromNodeID = rs.getString(2);
                si.toNodeID = rs.getString(3);
                si.phase = rs.getString(4);
                si.phaseText = rs.getString(5);

                streams.add(si);

                cat.debug("Loaded stream with id=" + si.objectID + " from database.");
            }
            return streams;
        }
        finally {
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs);
            }
            catch (Exception ex) {
            }
            cat.info("Done loading well data from database.");
        }
    }

    /**
     * When several rows match, the last one read wins; when none match, the result is null.
     */
    private String getPresentationSyntax(Connection conn, String className, String propertyName)
            throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            String syntax = null;

            String sql = "SELECT db_pres_syntax FROM class_attr_presentation "
                    + "WHERE class_name=? AND attribute_name=?";

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, className);
            pstmt.setString(2, propertyName);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                syntax = rs.getString(1);
            }

            return syntax;
        }
        finally {
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the datavalue of the first property child with a matching name, or null if there is
     * no such child or it has no datavalue.
     */
    private String getPropertyValue(Element objElm, String propName) {
        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
            Element propElm = (Element) propIt.next();

            String name = propElm.attributeValue("name");
            if (name != null && name.equals(propName)) {
                return propElm.attributeValue("datavalue");
            }
        }
        return null;
    }

    private String getID(Element objElm) {
        return objElm.elementText("id");
    }

    /**
     * Appends a new group node with status "create" plus one group stream for each of the well's
     * incoming and outgoing streams, and returns a GroupNodeInfo with count 0 for the caller to
     * fill.
     */
    private GroupNodeInfo createGroup(Element dataElm, String date, String nodeID, NodeInfo node,
            String groupKey, NodeInfo firstNode, HashMap startDates) throws Exception {
        String groupID = getTmpID();

        Element objElm = createObjectElm(groupNodeClassName, groupID, "create");

        // NAME starts empty because the well count is only known later; transform's final pass
        // fills it in.
        objElm.add(createObjectPropertyElm("NAME", "", "create"));
        objElm.add(createObjectPropertyElm("GROUP_KEY", groupKey, "create"));
        objElm.add(createObjectPropertyElm("DIAGRAM_LAYOUT_INFO", "", "create"));
        objElm.add(createObjectPropertyElm("OBJECT_START_DATE", "1900-01-01T00:00:00", "create"));
        objElm.add(createObjectPropertyElm("CALC_RULE_ID", firstNode.nodeType, "create"));
        objElm.add(createObjectPropertyElm("NODE_CLASS_NAME", groupNodeClassName, "create"));
        objElm.add(createObjectPropertyElm("CALC_SEQ_NO", "99", "create"));

        String code = getUniqueCode(node);
        objElm.add(createObjectPropertyElm("CODE", code, "create"));

        dataElm.add(objElm);

        // create streams
        Iterator it = node.incomingStreams.iterator();
        while (it.hasNext()) {
            StreamInfo si = (StreamInfo) it.next();

            // The far-end node's start date is read from the document, with the fixed default used
            // when that node is not present there.
            String streamStartDate = (String) startDates.get(si.fromNodeID);
            if (streamStartDate == null) {
                streamStartDate = "1900-01-01T00:00:00";
            }

            // Incoming streams run from the external node into the group; the outgoing loop below
            // reverses the direction, from the group out.
            createGroupStream(dataElm, date, streamStartDate, si.fromNodeID, groupID, si.phase,
                    si.phaseText, node);

        }

        it = node.outgoingStreams.iterator();
        while (it.hasNext()) {
            StreamInfo si = (StreamInfo) it.next();

            String streamStartDate = (String) startDates.get(si.toNodeID);
            if (streamStartDate == null) {
                streamStartDate = "1900-01-01T00:00:00";
            }

            createGroupStream(dataElm, date, streamStartDate, groupID, si.toNodeID, si.phase,
                    si.phaseText, node);
        }

        GroupNodeInfo group = new GroupNodeInfo(groupID, groupKey);

        return group;
    }

    private void createGroupStream(Element dataElm, String navDate, String streamStartDate,
            String fromNodeID, String toNodeID, String phase, String phaseText, NodeInfo node)
            throws Exception {
        // Each group stream gets its own temporary id and its own code, so streams that share
        // endpoints and phase still stay distinct.
        Element objElm = createObjectElm(groupStreamClassName, getTmpID(), "create");

        objElm.add(createObjectPropertyElm("NAME", "", "create"));
        objElm.add(createObjectPropertyElm("OBJECT_START_DATE", streamStartDate, "create"));
        objElm.add(createObjectPropertyElm("STREAM_PHASE", phase, "create"));
        objElm.add(createObjectPropertyElm("STREAM_PHASE_POPUP", phaseText, "create"));

        objElm.add(createObjectPropertyElm("FROM_NODE_ID", fromNodeID, "create"));
        objElm.add(createObjectPropertyElm("TO_NODE_ID", toNodeID, "create"));

        objElm.add(createObjectPropertyElm("DIAGRAM_LAYOUT_INFO", "", "create"));

        String code = getUniqueCode(node, fromNodeID, toNodeID, phase);
        objElm.add(createObjectPropertyElm("CODE", code, "create"));

        dataElm.add(objElm);
    }

    /**
     * Static, so temporary ids stay distinct across instances in one JVM: the first call gives
     * "dummy_id_1000000" and the next "dummy_id_1000001".
     */
    static int nextId = 1000000;

    private String getTmpID() {
        return "dummy_id_" + (nextId++);
    }

    private Element createObjectElm(String className, String id, String status) {
        Element objElm = DocumentHelper.createElement("object");
        Element idElm = DocumentHelper.createElement("id");
        idElm.setText(id);
        objElm.add(idElm);

        objElm.addAttribute("name", className);
        objElm.addAttribute("status", status);

        return objElm;
    }

    /**
     * Only the first property with a matching name is changed, and only when its value differs;
     * its status becomes "modify" only if it was null, empty or "unchanged", so a "create"
     * property stays "create".
     */
    private void createOrModifyProperty(Element objElm, String propName, String newValue) {
        Iterator propIt = objElm.elementIterator();
        while (propIt.hasNext()) {
            Element propElm = (Element) propIt.next();

            String name = propElm.attributeValue("name");
            if (name != null && name.equals(propName)) {
                String oldValue = propElm.attributeValue("datavalue");
                if (oldValue == null || !oldValue.equals(newValue)) {
                    propElm.addAttribute("datavalue", newValue);

                    if (propElm.attributeValue("status") == null
                            || propElm.attributeValue("status").equals("")
                            || propElm.attributeValue("status").equals("unchanged")) {
                        propElm.addAttribute("status", "modify");
                    }
                }
                return;
            }
        }

        // not found, create new one
        objElm.add(createObjectPropertyElm(propName, newValue, "create"));
    }

    /**
     * Every property built here carries the same three attributes: name, datavalue and status.
     */
    private Element createObjectPropertyElm(String propName, String value, String status) {
        Element propElm = DocumentHelper.createElement("property");
        propElm.addAttribute("name", propName);
        propElm.addAttribute("datavalue", value);
        propElm.addAttribute("status", status);

        return propElm;
    }

    /**
     * Both overloads return a fresh getGUID value, so every group node and group stream gets a
     * different code.
     */
    private String getUniqueCode(NodeInfo node) throws Exception {
        return getGUID();
    }

    private String getUniqueCode(NodeInfo node, String fromNodeID, String toNodeID, String phase)
            throws Exception {
        return getGUID();
    }

    /**
     * Hashes "host:millis:randomLong" with MD5 and writes the 16 digest bytes as 32 uppercase hex
     * characters; getBytes uses the platform default charset.
     */
    private String getGUID() throws Exception {
        MessageDigest md5 = null;
        StringBuffer sbValueBeforeMD5 = new StringBuffer();
        md5 = MessageDigest.getInstance("MD5");

        long time = System.currentTimeMillis();
        long rand = rnd.nextLong();
        // The host lookup runs only on the first call and is cached in localName for later codes.
        if (localName == null) {
            localName = InetAddress.getLocalHost().toString();
        }

        sbValueBeforeMD5.append(localName);
        sbValueBeforeMD5.append(":");
        sbValueBeforeMD5.append(Long.toString(time));
        sbValueBeforeMD5.append(":");
        sbValueBeforeMD5.append(Long.toString(rand));

        md5.update(sbValueBeforeMD5.toString().getBytes());

        byte[] array = md5.digest();
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < array.length; ++j) {
            int b = array[j] & 0xFF;
            // A byte below 0x10 gets a leading zero, so a byte of 10 becomes "0a", later "0A", and
            // the length stays fixed at two characters per byte.
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return (sb.toString()).toUpperCase();
    }
}
