/*
 * Replaces each allocated well in a stream-diagram document with a shared group node, and redraws
 * the well streams as group streams. Existing group nodes are collected from the document's
 * objects first. Wells and allocation streams valid at the DATE argument are then loaded over one
 * connection, and each stream is attached to the well or wells at its ends. The individual stream
 * elements that touch those wells are removed. Each well joins the group whose key matches its
 * node type, well type and sorted streams; the group node and its streams are created when no such
 * group exists. A final pass names the groups, sets their ID lists, and end-dates any groups or
 * group streams left without members.
 */
package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Keeps two pieces of instance state, the random source and the cached host name, and only getGUID
 * uses them; transform itself builds all of its maps freshly on each call.
 */
public class StreamNodeDiagramGroupTransformer implements IDocumentTransformer {

    /**
     * The key puts node type and well type in front of the stream key. For example, nodeType R1
     * and wellType P with one incoming OIL stream from N9 give "R1|P|I;OIL;N9". A well with no
     * streams gives "R1|P|", and a null type is concatenated as the text "null".
     */
    private class WellInfo extends NodeInfo {

        public String wellType;

        public String getGroupKey() {
            return nodeType + "|" + wellType + "|" + super.getGroupKey();
        }

    }

    /**
     * Both stream lists start empty and are filled by transform once all well and stream rows are
     * loaded, so getGroupKey is only meaningful after that step.
     */
    private abstract class NodeInfo {
        public String nodeType;
        public List<StreamInfo> incomingStreams = new ArrayList<StreamInfo>();
        public List<StreamInfo> outgoingStreams = new ArrayList<StreamInfo>();

        /**
         * Each stream becomes a "direction;phase;other end" descriptor, with null parts written as
         * empty text, and the descriptors are joined with bars. Duplicate streams are kept, so two
         * identical rows appear twice in the key. Example: incoming OIL from A and outgoing GAS to
         * B give "I;OIL;A|O;GAS;B".
         */
        public String getGroupKey() {
            int numStreams = incomingStreams.size() + outgoingStreams.size();
            if (numStreams == 0) {
                return "";
            }

            String[] streams = new String[numStreams];
            int destIndex = 0;

            for (StreamInfo si : incomingStreams) {
                streams[destIndex++] = "I;" + (si.phase == null ? "" : si.phase)
                        + ";" + (si.fromNodeId == null ? "" : si.fromNodeId);
            }

            for (StreamInfo si : outgoingStreams) {
                streams[destIndex++] = "O;" + (si.phase == null ? "" : si.phase)
                        + ";" + (si.toNodeId == null ? "" : si.toNodeId);
            }

            // Sorting makes the key independent of the order in which streams were loaded, so
            // wells with the same stream set always produce equal keys; incoming ("I;") entries
            // sort before outgoing ("O;") ones.
            Arrays.sort(streams);
            // Starting from null avoids a leading bar; because numStreams is above zero here, the
            // loop always sets a non-null key.
            String key = null;
            for (int i = 0; i < numStreams; i++) {
                if (key == null) {
                    key = streams[i];
                } else {
                    key = key + "|" + streams[i];
                }
            }
            return key;
        }
    }

    /**
     * Holds one row of the allocation stream query; phaseText is the display column built from the
     * presentation syntax.
     */
    private class StreamInfo {

        public String objectId = null;
        public String fromNodeId = null;
        public String toNodeId = null;
        public String phase = null;
        public String phaseText = null;

    }

    /**
     * count and idlist start empty on every run, including for groups read from the document, so a
     * group that no well joins in this run ends with count 0 and is end-dated in the final pass.
     */
    private class GroupNodeInfo {
        public String id;
        public String key;
        public int count = 0;
        /**
         * Comma-separated list of quoted well IDs, for example 'W1','W2', built up in the grouping
         * loop.
         */
        public String idlist = "";

        public GroupNodeInfo(String id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    private static final Logger log = Logger.getLogger(StreamNodeDiagramGroupTransformer.class);

    /**
     * These class names mark the objects this transformer creates, and they also identify existing
     * groups and group streams in the input.
     */
    private static final String groupNodeClassName = "SND_WELL_GROUP";
    private static final String groupStreamClassName = "SND_WELL_GROUP_STREAM";

    /**
     * Passed to doTranslation with two arguments: the well type (for nodes) or the phase (for
     * streams) as the first, and the member count as text as the second.
     */
    private static final String groupStreamNameTemplate = "$1$ (x $2$)";
    private static final String groupNodeNameTemplate = "$1$ (x $2$)";

    /**
     * Used only by getGUID; localName is looked up once and then reused for every ID this instance
     * generates.
     */
    private Random rnd = new Random();
    private String localName = null;

    /**
     * Runs the whole pipeline on one connection, which try-with-resources closes. The document is
     * changed in place, and any exception is rethrown as a TransformerException carrying the
     * cause.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        try (Connection conn = ConnectionFactory.getConnection()) {
            log.info("StreamNodeDiagramGroupTransformer transform started");

            // The date must match the yyyy-mm-ddThh24:mi:ss mask used by every TO_DATE in the
            // queries, because it is bound as a string.
            String date = (String) args.get("DATE");
            TextResourceHelper trh = new TextResourceHelper();

            // Get the data element, where all object and property elements live.
            Element dataElm = (Element) data.selectSingleNode("data");

            // Keyed by well object ID; filled by getWellsFromDatabase, and its values later
            // receive their streams.
            Map<String, NodeInfo> nodesToGroup = new HashMap<String, NodeInfo>();

            // IDs of existing group nodes
            Map<String, GroupNodeInfo> groupsByKey = new HashMap<String, GroupNodeInfo>();
            // The final pass finds a group stream's group through this map, by the stream's end
            // node ID.
            Map<String, GroupNodeInfo> groupsById = new HashMap<String, GroupNodeInfo>();

            // Map from objectId to startDate, used when creating stream to/from group
            // nodes.
            Map<String, String> startDatesById = new HashMap<String, String>();

            // Elements to remove after processing.
            List<Element> elementsToRemove = new ArrayList<Element>();

            // Find and collect essential data from existing, new and changed
            // elements.
            for (Element objElm : getElements(dataElm)) {
                // Only object elements hold IDs, properties and class names; other children of
                // data are skipped.
                if (!"object".equals(objElm.getName())) {
                    continue;
                }

                String id = getID(objElm);

                String startDate = getPropertyValue(objElm, "OBJECT_START_DATE");
                // The start date of every object is cached so that getStreamStartDate rarely needs
                // the database. A missing property stores null, which still triggers a database
                // lookup later.
                startDatesById.put(id, startDate);

                String className = objElm.attributeValue("name");
                // If two existing groups share a key, groupsByKey keeps the last one seen, while
                // groupsById keeps both.
                if (className.equals(groupNodeClassName)) {
                    String key = getPropertyValue(objElm, "GROUP_KEY");
                    GroupNodeInfo gni = new GroupNodeInfo(id, key);
                    groupsById.put(id, gni);
                    groupsByKey.put(key, gni);
                    log.debug("Found existing group with id=" + id + ", key=" + key);
                }

            }
            // Get the nodes that we will group, i.e. wells
            getWellsFromDatabase(conn, date, nodesToGroup);

            // Load the allocation streams valid at the given date
            List<StreamInfo> allStreamsInfo = getStreamInfoFromDatabase(conn, date);

            Map<String, String> groupedStreamIDs = new HashMap<String, String>();
            // A stream between two wells is added to both wells' lists, so it shapes both group
            // keys.
            for (StreamInfo si : allStreamsInfo) {

                boolean willBeGrouped = false;

                NodeInfo fromNode = nodesToGroup.get(si.fromNodeId);
                if (fromNode != null) {
                    fromNode.outgoingStreams.add(si);
                    willBeGrouped = true;
                }

                NodeInfo toNode = nodesToGroup.get(si.toNodeId);
                if (toNode != null) {
                    toNode.incomingStreams.add(si);
                    willBeGrouped = true;
                }

                // Used as a set of stream IDs; the null values are never read.
                if (willBeGrouped)
                    groupedStreamIDs.put(si.objectId, null);
            }

            // The stream rows are no longer needed because each well already holds references to
            // its own streams.
            allStreamsInfo.clear();
            allStreamsInfo = null;

            // Only plain stream objects whose ID matches a stream touching a loaded well are
            // removed; group streams created later take their place.
            for (Element objElm : getElements(dataElm)) {
                if (!"object".equals(objElm.getName())) {
                    continue;
                }
                String className = objElm.attributeValue("name");
                if (!isNonGroupStream(className)) {
                    continue;
                }
                String id = getID(objElm);
                if (groupedStreamIDs.containsKey(id)) {
                    elementsToRemove.add(objElm);
                }
            }

            groupedStreamIDs.clear();
            groupedStreamIDs = null;

            // Removal is deferred until now because removing elements inside the loop would change
            // the element list being iterated.
            for (Element elm : elementsToRemove) {
                dataElm.remove(elm);
            }

            log.debug("Removed " + elementsToRemove.size() + " elements.");
            elementsToRemove.clear();
            elementsToRemove = null;

            // HashMap iteration order is unspecified, so the order of IDs in idlist and which well
            // first creates a group can differ between runs.
            for (Map.Entry<String, NodeInfo> nodeEntry : nodesToGroup.entrySet()) {
                String id = nodeEntry.getKey();
                NodeInfo node = nodeEntry.getValue();
                String key = node.getGroupKey();

                GroupNodeInfo group = groupsByKey.get(key);
                // A group found by key, whether it came from the document or was created earlier
                // in this loop, only receives the streams it lacks. Wells with equal keys have the
                // same phases and other ends, so their streams map onto the same group streams.
                if (group == null) {
                    // create new group
                    group = createGroup(dataElm, date, id, node, key, startDatesById, conn);
                    groupsById.put(group.id, group);
                    groupsByKey.put(group.key, group);
                    log.debug("Added new group with id=" + id + ", key=" + key);
                } else {
                    createMissingGroupStreams(dataElm, group.id, node, startDatesById,
                            conn);
                }

                // Each well counts once toward its group, and these totals drive the names and
                // deletions in the final pass.
                group.count++;
                if (group.idlist.length() > 0) {
                    group.idlist += ",";
                }
                group.idlist += ("'" + id + "'");

            }

            nodesToGroup.clear();
            nodesToGroup = null;

            // Update the group nodes, including name, id-list, etc.
            for (Element objElm : getElements(dataElm)) {

                // For groups, we just set the id list and name
                if ("object".equals(objElm.getName())
                        && groupNodeClassName.equals(objElm.attributeValue("name"))) {

                    // check if groups have to be deleted
                    String key = getPropertyValue(objElm, "GROUP_KEY");
                    // Group objects without a key are left untouched.
                    if (key == null || key.length() <= 0) {
                        continue;
                    }

                    GroupNodeInfo group = groupsByKey.get(key);
                    if (group == null) {
                        continue;
                    }

                    // A count of 0 means no well valid at this date produced this key, so the
                    // group is end-dated rather than removed.
                    if (group.count == 0) {
                        // delete group
                        markForDeletion(objElm);
                        continue;
                    }

                    // Update object name
                    int firstBar = key.indexOf('|');
                    int secondBar = key.indexOf('|', firstBar + 1);
                    String wellType = key.substring(firstBar + 1, secondBar);
                    String name = trh.doTranslation(groupNodeNameTemplate, new Object[] {
                            wellType,
                            "" + group.count });
                    createOrModifyProperty(objElm, "NAME", name);
                    // Set id list
                    createOrModifyProperty(objElm, "ID_LIST", group.idlist);
                }
                else if ("object".equals(objElm.getName()) &&
                    groupStreamClassName.equals(objElm.attributeValue("name"))) {

                    // An outgoing group stream starts at the group, and an incoming one ends
                    // there, so the stream's from-end is tried first and then its to-end.
                    String fromNodeID = getPropertyValue(objElm, "FROM_NODE_ID");

                    GroupNodeInfo group = groupsById.get(fromNodeID);
                    if (group == null) {
                      String toNodeID = getPropertyValue(objElm, "TO_NODE_ID");
                      group = groupsById.get(toNodeID);
                    }

                    // A stream whose group is unknown or emptied in this run is end-dated together
                    // with it.
                    if (group == null || group.count == 0) {
                        // delete stream
                        if (log.isDebugEnabled()) {
                            log.debug("Deleting group stream with no group: " + getPropertyValue(objElm, "NAME"));
                        }
                        markForDeletion(objElm);
                    }
                    else {
                      // The stream's name uses the phase code, not its presentation text.
                      String phase = getPropertyValue(objElm, "STREAM_PHASE");
                      String name = trh.doTranslation(groupStreamNameTemplate, new Object[] {
                        phase,
                        "" + group.count });
                      // Update object name
                      createOrModifyProperty(objElm, "NAME", name);
                    }
                }

            }

            groupsById.clear();
            groupsByKey.clear();
            groupsById = null;
            groupsByKey = null;

            // The same document that was passed in is returned, now modified.
            return data;
        } catch (Exception ex) {
            throw new TransformerException("StreamNodeDiagramGroupTransformer transform failed, exception message is " +
                    ex.getMessage(), ex);
        } finally {
            log.info("StreamNodeDiagramGroupTransformer transform done");
        }
    }

    /**
     * These are the plain stream classes that grouped streams replace.
     */
    private boolean isNonGroupStream(String className) {
        return "ALLOC_STREAM".equals(className) || "STREAM".equals(className);
    }

    /**
     * The element is kept in the document but closed by giving it an end date equal to its start
     * date, and it is flagged as modified so the change is saved.
     */
    private void markForDeletion(Element objElm) {
        // Set end date property
        createOrModifyProperty(objElm, "OBJECT_END_DATE",
                getPropertyValue(objElm, "OBJECT_START_DATE"));
        // and set status of element
        objElm.addAttribute("status", "modify");
    }

    /**
     * Returns the child elements of the parent; transform removes elements only after its loops
     * over this list finish.
     */
    private List<Element> getElements(Element parentElm) {
        return parentElm.elements();
    }

    /**
     * Loads the wells flagged for allocation that are valid at the given date.
     */
    private void getWellsFromDatabase(Connection conn, String date, Map<String, NodeInfo> objectsToGroup) throws SQLException {
        log.info("Starting to load well data from database.");
        // The date is bound three times. A well is valid when DAYTIME is on or before the date and
        // END_DATE is after it. A null END_DATE is treated as the date plus one day, which means
        // it never ends.
        String sql =
                "SELECT OBJECT_ID, CALC_RULE_ID, WELL_TYPE " +
                        " FROM OV_WELL" +
                        " WHERE ALLOC_FLAG='Y' " +
                        "  AND DAYTIME <= TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') " +
                        "  AND NVL(END_DATE, TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') + 1) > TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')";
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, date);
                pstmt.setString(2, date);
                pstmt.setString(3, date);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        WellInfo wi = new WellInfo();
                        // The node type is taken from the CALC_RULE_ID column, so wells fall into
                        // separate groups per calc rule as well as per well type.
                        wi.nodeType = rs.getString(2);
                        wi.wellType = rs.getString(3);

                        String id = rs.getString(1);
                        // If a well ID appears in more than one row, the later row replaces the
                        // earlier one.
                        objectsToGroup.put(id, wi);
                        log.debug("Loaded well with id=" + id + " from database.");
                    }
                }
            }

        } finally {
            log.info("Done loading well data from database.");
        }
    }

    private List<StreamInfo>  getStreamInfoFromDatabase(Connection conn, String date) throws SQLException {
        log.info("Starting to load stream data from database.");
        // The stored presentation expression is inserted into the SELECT as a column. When no
        // syntax row exists, getPresentationSyntax returns null and the column becomes the SQL
        // literal null.
        String phaseTextSQL = getPresentationSyntax(conn, "ALLOC_STREAM",
                "STREAM_PHASE") + " AS STREAM_PHASE_POPUP";

        // Loads only streams that have an allocation period, whose class name starts with
        // IMP_WELL, and that are valid at the date under the same window rule used for wells.
        String sql =
            "SELECT OBJECT_ID, FROM_NODE_ID, TO_NODE_ID, STREAM_PHASE, " +
            phaseTextSQL +
            "  FROM IV_ALLOC_STREAM" +
            " WHERE ALLOC_PERIOD IS NOT NULL" +
            "   AND CLASS_NAME LIKE 'IMP_WELL%'" +
            "   AND DAYTIME <= TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')" +
            "   AND NVL(END_DATE, TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') + 1) > TO_DATE(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')";
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                List<StreamInfo> streams = new ArrayList<StreamInfo>();

                pstmt.setString(1, date);
                pstmt.setString(2, date);
                pstmt.setString(3, date);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        StreamInfo si = new StreamInfo();
                        si.objectId = rs.getString(1);
                        si.fromNodeId = rs.getString(2);
                        si.toNodeId = rs.getString(3);
                        si.phase = rs.getString(4);
                        si.phaseText = rs.getString(5);

                        streams.add(si);
                        log.debug("Loaded stream with id=" + si.objectId + " from database.");
                    }
                }

                return streams;

            }

        } finally {
            log.info("Done loading stream data from database.");
        }
    }

    /**
     * Returns the presentation syntax from the first matching row, or null when there is none.
     */
    private String getPresentationSyntax(Connection conn, String className, String propertyName)
            throws SQLException {

        String sql =
                "SELECT db_pres_syntax FROM class_attr_presentation " +
                        "WHERE class_name=? AND attribute_name=?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, className);
            pstmt.setString(2, propertyName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    return rs.getString(1);
                }
            }
        }

        return null;

    }

    /**
     * Returns the datavalue of the first child whose name attribute matches, or null if no child
     * matches. The id child has no name attribute, so it is skipped.
     */
    private String getPropertyValue(Element objElm, String propName) {
        List<Element> propertyElements = objElm.elements();
        for (Element propElm : propertyElements) {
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
     * Creates a group object element and connects new streams to the node.
     * 
     * @param dataElm
     *            data element
     * @param date
     *            date for group creation
     * @param nodeID
     *            first node in the group
     * @param groupKey
     *            group node key
     */
    private GroupNodeInfo createGroup(Element dataElm, String date, String nodeID, NodeInfo node, String groupKey,
            Map<String, String> startDates, Connection con) throws Exception {

        // Create group node and add its id
        String groupID = getGUID();
        String code = getGUID();

        // The group starts with an empty NAME and ID_LIST, which the final pass fills in. Its
        // start date is fixed at 1900-01-01, so it is not bounded by the diagram date.
        Element objElm = createObjectElm(groupNodeClassName, groupID, "create");
        objElm.add(createObjectPropertyElm("OBJECT_ID", groupID, "create"));
        objElm.add(createObjectPropertyElm("CODE", code, "create"));
        objElm.add(createObjectPropertyElm("NAME", "", "create"));
        objElm.add(createObjectPropertyElm("OBJECT_START_DATE", "1900-01-01T00:00:00", "create"));
        objElm.add(createObjectPropertyElm("OBJECT_END_DATE", "", "create"));
        objElm.add(createObjectPropertyElm("DAYTIME", "1900-01-01T00:00:00", "create"));
        objElm.add(createObjectPropertyElm("END_DATE", "", "create"));
        objElm.add(createObjectPropertyElm("GROUP_KEY", groupKey, "create"));
        objElm.add(createObjectPropertyElm("DIAGRAM_LAYOUT_INFO", "", "create"));
        objElm.add(createObjectPropertyElm("ALLOC_FLAG", "Y", "create"));
        objElm.add(createObjectPropertyElm("ID_LIST", "", "create"));
        objElm.add(createObjectPropertyElm("NODE_CLASS_NAME", groupNodeClassName, "create"));
        objElm.add(createObjectPropertyElm("CALC_RULE_ID", "", "create"));
        objElm.add(createObjectPropertyElm("CALC_RULE_CODE", "", "create"));
        objElm.add(createObjectPropertyElm("CALC_SEQ_NO", "99", "create"));

        // The group is added to the document now so that groupStreamExists and the final pass can
        // find it.
        dataElm.add(objElm);

        // The group's streams are copied from the first well's streams, with the well replaced by
        // the group at that end.
        createGroupStreams(dataElm, groupID, node, startDates, con);

        GroupNodeInfo group = new GroupNodeInfo(groupID, groupKey);
        return group;

    }

    /**
     * Incoming streams become other node to group, and outgoing streams become group to other
     * node. Each new stream's start date is the start date of its other node.
     */
    private void createGroupStreams(Element dataElm, String groupId,
            NodeInfo node, Map<String, String> startDates, Connection con) throws Exception {
        for (StreamInfo si : node.incomingStreams) {
            createGroupStream(dataElm, getStreamStartDate(si.fromNodeId, startDates, con),
                si.fromNodeId, groupId, si.phase, si.phaseText);
        }

        for (StreamInfo si : node.outgoingStreams) {
            createGroupStream(dataElm, getStreamStartDate(si.toNodeId, startDates, con),
                groupId, si.toNodeId, si.phase, si.phaseText);
        }
    }

    /**
     * Each candidate stream is checked by XPath against the live document, which includes streams
     * created earlier in this run, so no duplicate is added for wells that share a group.
     */
    private void createMissingGroupStreams(Element dataElm, String groupId,
            NodeInfo node, Map<String, String> startDates, Connection con) throws Exception {
        for (StreamInfo si : node.incomingStreams) {
            if (!groupStreamExists(dataElm, si.fromNodeId, groupId, si.phase)) {
              createGroupStream(dataElm, getStreamStartDate(si.fromNodeId, startDates, con),
                  si.fromNodeId, groupId, si.phase, si.phaseText);
            }
        }

        for (StreamInfo si : node.outgoingStreams) {
            if (!groupStreamExists(dataElm, groupId, si.toNodeId, si.phase)) {
              createGroupStream(dataElm, getStreamStartDate(si.toNodeId, startDates, con),
                groupId, si.toNodeId, si.phase, si.phaseText);
            }
        }
    }

    /**
     * Every new stream gets fresh random IDs for its object ID and code. Its name stays empty
     * until the final pass, and its code and popup fields are left blank.
     */
    private void createGroupStream(Element dataElm, String streamStartDate,
        String fromNodeId, String toNodeId,
        String phase, String phaseText) throws Exception {

        // Create group stream and add its id
        String streamID = getGUID();
        String code = getGUID();

        Element objElm = createObjectElm(groupStreamClassName, streamID, "create");
        objElm.add(createObjectPropertyElm("OBJECT_ID", streamID, "create"));
        objElm.add(createObjectPropertyElm("CODE", code, "create"));
        objElm.add(createObjectPropertyElm("NAME", "", "create"));
        // OBJECT_START_DATE and DAYTIME both take the other node's start date.
        objElm.add(createObjectPropertyElm("OBJECT_START_DATE", streamStartDate, "create"));
        objElm.add(createObjectPropertyElm("OBJECT_END_DATE", "", "create"));
        objElm.add(createObjectPropertyElm("DAYTIME", streamStartDate, "create"));
        objElm.add(createObjectPropertyElm("END_DATE", "", "create"));
        objElm.add(createObjectPropertyElm("STREAM_PHASE", phase, "create"));
        objElm.add(createObjectPropertyElm("STREAM_PHASE_POPUP", phaseText, "create"));
        objElm.add(createObjectPropertyElm("DIAGRAM_LAYOUT_INFO", "", "create"));
        objElm.add(createObjectPropertyElm("FROM_NODE_ID", fromNodeId, "create"));
        objElm.add(createObjectPropertyElm("FROM_NODE_CODE", "", "create"));
        objElm.add(createObjectPropertyElm("FROM_NODE_POPUP", "", "create"));
        objElm.add(createObjectPropertyElm("TO_NODE_ID", toNodeId, "create"));
        objElm.add(createObjectPropertyElm("TO_NODE_CODE", "", "create"));
        objElm.add(createObjectPropertyElm("TO_NODE_POPUP", "", "create"));

        dataElm.add(objElm);
    }

    /**
     * Matches a group stream by its from node, to node and phase, with null values compared as
     * empty text. The values are inserted between double quotes in the expression.
     */
    private boolean groupStreamExists(Element dataElm,
            String fromNodeId, String toNodeId, String phase) {
        StringBuilder xpath = new StringBuilder();
        xpath.append("./object[@name=\"").append(groupStreamClassName).append("\"]");
        xpath.append("[./property[@name=\"FROM_NODE_ID\" and @datavalue=\"").append(emptyIfNull(fromNodeId)).append("\"]]");
        xpath.append("[./property[@name=\"TO_NODE_ID\" and @datavalue=\"").append(emptyIfNull(toNodeId)).append("\"]]");
        xpath.append("[./property[@name=\"STREAM_PHASE\" and @datavalue=\"").append(emptyIfNull(phase)).append("\"]]");
        return dataElm.selectSingleNode(xpath.toString()) != null;
    }

    /**
     * The document's start dates are used first. Any value fetched from the database is stored in
     * the shared map, so each node is queried at most once per run.
     */
    private String getStreamStartDate(String nodeId,
            Map<String, String> startDates, Connection con) throws SQLException {
        String startDate = startDates.get(nodeId);
        if (startDate == null) {
            startDate = getObjectStartDate(con, nodeId);
            startDates.put(nodeId, startDate);
        }
        return startDate;
    }

    /**
     * Builds the object element with its id child and its class name and status attributes;
     * properties are added by the caller.
     */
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
     * The value is written only when it differs. The status becomes modify only if it was absent,
     * empty or unchanged, so a property marked create keeps that status. A missing property is
     * added with status create.
     */
    private void createOrModifyProperty(Element objElm, String propName, String newValue) {
        List<Element> propertyElements = objElm.elements();
        for (Element propElm : propertyElements) {
            String name = propElm.attributeValue("name");
            if (name != null && name.equals(propName)) {
                // Modify existing
                String oldValue = propElm.attributeValue("datavalue");
                if (oldValue == null || !oldValue.equals(newValue)) {
                    propElm.addAttribute("datavalue", newValue);
                    String status = propElm.attributeValue("status");
                    if (status == null || status.isEmpty()
                            || "unchanged".equals(status)) {
                        propElm.addAttribute("status", "modify");
                    }
                }
                return;
            }
        }
        // Create new if no existing was found
        objElm.add(createObjectPropertyElm(propName, newValue, "create"));

    }

    private Element createObjectPropertyElm(String propName, String value, String status) {
        Element propElm = DocumentHelper.createElement("property");
        propElm.addAttribute("name", propName);
        propElm.addAttribute("datavalue", value);
        propElm.addAttribute("status", status);
        return propElm;
    }

    /**
     * Produces a 32-character uppercase hex MD5 digest of "host:time:random".
     */
    private String getGUID() throws Exception {

        MessageDigest md5 = null;
        StringBuffer sbValueBeforeMD5 = new StringBuffer();
        md5 = MessageDigest.getInstance("MD5");

        long time = System.currentTimeMillis();
        long rand = rnd.nextLong();

        if (localName == null)
            localName = InetAddress.getLocalHost().toString();

        sbValueBeforeMD5.append(localName);
        sbValueBeforeMD5.append(":");
        sbValueBeforeMD5.append(Long.toString(time));
        sbValueBeforeMD5.append(":");
        sbValueBeforeMD5.append(Long.toString(rand));

        md5.update(sbValueBeforeMD5.toString().getBytes());
        byte[] array = md5.digest();

        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < array.length; index++) {
            // Java bytes are signed, so each byte is masked to 0-255 and padded to two digits; for
            // example 0x0A becomes "0A" rather than "A".
            int unsignedByte = array[index] & 0xff;
            if (unsignedByte < 16)
                sb.append('0');
            sb.append(Integer.toHexString(unsignedByte));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Gets an object's start date by calling a stored database function and converts the returned
     * date to an ISO string with DateHelper.
     */
    private String getObjectStartDate(Connection con, String objectId) throws SQLException {

        String sql = "{ ? = call ecdp_objects.GetObjStartDate(?) }";
        try (CallableStatement cstmt = con.prepareCall(sql)) {
            cstmt.registerOutParameter(1, Types.DATE);
            cstmt.setString(2, objectId);
            cstmt.execute();

            return DateHelper.toIsoDate(cstmt.getDate(1));
        }
    }

    /**
     * Used to build XPath literals, so that null properties compare as empty text.
     */
    private String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

}
