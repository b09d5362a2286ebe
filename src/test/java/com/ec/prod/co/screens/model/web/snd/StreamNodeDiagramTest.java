/*
 * Exercises the stream node diagram classes through the runner's model, action and transform
 * commands on the snd SQL and XML fixtures, and matches on the returned text. Model tests check
 * which network members, group objects, labels and layouts appear. Action tests read back the rows
 * written, using rows(). Transformer tests cover network filtering, grouping of wells, labels,
 * default values, read-only popups and system preferences. The ec.access.level system property
 * decides whether layouts can be edited or saved, and defaultAccess clears it after each test.
 */
package com.ec.prod.co.screens.model.web.snd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.view.web.ViewEventException;

/** The jobs of co/screens/model/web/snd, run as the start command runs them. */
public class StreamNodeDiagramTest extends RunnerTestSupport {
    /**
     * Package prefix for the snd classes.
     */
    private static final String P = "com.ec.prod.co.screens.model.web.snd.";

    @After
    public void defaultAccess() {
        // Without this, a level of 20 set by one test would leave the following model and action
        // tests read-only.
        System.clearProperty("ec.access.level");
    }

    /**
     * Runs the query on a connection from ConnectionFactory and writes each row as its columns
     * joined by |, one line per row, with SQL NULL as the text null. For example, two rows give
     * CP1|x=30;y=40 and CP2|x=50;y=60, each followed by a newline. try-with-resources closes the
     * result set, the statement and the connection.
     */
    public static String rows(String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // JDBC column indexes start at 1, and the separator is written only before the
                // second and later columns.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    out.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** A property element as the transformers write it. */
    static String prop(String name, String value, String status) {
        // Writes name, datavalue and status in that order and leaves status out when it is null,
        // so it matches only output that uses the same attribute order. For example, prop("A",
        // "1", null) gives a property element with only name A and datavalue 1.
        return "<property name=\"" + name + "\" datavalue=\"" + value + "\"" + (status == null ? "" : " status=\""
                + status + "\"") + "/>";
    }

    private String model(String... pairs) throws Exception {
        // Eight fixed slots: the network and ended group data, the model args file, then model and
        // the class name; the key=value pairs follow.
        String[] argv = new String[8 + pairs.length];
        System.arraycopy(new String[] { "--data", file("snd/network.sql"), "--data", file("snd/ended_group.sql"),
                "--args", file("snd/diagram_model_args.xml"), "model", P + "StreamNodeDiagramModel" }, 0, argv, 0, 8);
        System.arraycopy(pairs, 0, argv, 8, pairs.length);
        return Runner.run(argv);
    }

    /**
     * One-day window starting 2024-01-01, shared by the model tests.
     */
    private static final String[] WINDOW = { "FROMDATE=2024-01-01T00:00:00", "TODATE=2024-01-02T00:00:00" };

    private String action() throws Exception {
        // Saves the event for NET1. The output starts with a status line, which the tests check.
        return Runner.run("--data", file("snd/network.sql"), "--args", file("snd/diagram_action_args.xml"), "action",
                P + "StreamNodeDiagramAction", file("snd/diagram_save_event.xml"), "ALLOC_NETWORK_ID=NET1");
    }

    private String transform(String cls, String doc, String... pairs) throws Exception {
        // The class name is passed whole, so callers prefix P themselves; only network.sql is
        // loaded.
        String[] argv = new String[5 + pairs.length];
        System.arraycopy(new String[] { "--data", file("snd/network.sql"), "transform", cls, file("snd/" + doc) },
                0, argv, 0, 5);
        System.arraycopy(pairs, 0, argv, 5, pairs.length);
        return Runner.run(argv);
    }

    @Test
    public void modelReadsTheNetworkThroughTheInlineQueryWithGroupsLabelsAndLayouts() throws Exception {
        // DATE and the window all fall on 2024-01-01, and the network id selects NET1's members.
        String out = model("ALLOC_NETWORK_ID=NET1", "DATE=2024-01-01T00:00:00", WINDOW[0], WINDOW[1]);
        // network members only (CP3 and S3 are outside NET1; S2's period MONTH does not fit DAY)
        assertTrue(out, out.contains("<id>CP1</id>") && out.contains("<id>CP2</id>") && out.contains("<id>S1</id>"));
        assertFalse(out, out.contains("<id>CP3</id>") || out.contains("<id>S2</id>") || out.contains("<id>S3</id>"));
        assertFalse(out, out.contains("<id>S4</id>")); // IMP_WELL streams are not queried
        // layout of CP1, labels from the user exit, new groups, the saved group without wells end-dated
        assertTrue(out, out.contains("name=\"NETWORK_LAYOUT_INFO\" status=\"unchanged\" datavalue=\"x=10;y=20\"/>"));
        assertTrue(out, out.contains("name=\"NETWORK_LAYOUT_INFO\" viewhidden=\"true\" vieweditable=\"true\"/>"));
        assertTrue(out, out.contains("datavalue=\"Inlet separator\"") && out.contains("datavalue=\"Export\""));
        // Group names carry their well count, for example OP (x 2) for a group of two wells.
        // ID_LIST quotes each well id and joins the ids with commas.
        assertTrue(out, out.contains("datavalue=\"OP (x 2)\"") && out.contains("datavalue=\"GP (x 1)\""));
        assertTrue(out, out.contains("<property name=\"ID_LIST\" datavalue=\"'W1','W2'\" status=\"create\"/>"));
        // The saved group G0 comes back with status modify, and its end date appears in the form
        // prop builds.
        assertTrue(out, out.matches("(?s).*<object name=\"SND_WELL_GROUP\" status=\"modify\">\\s*<id>G0</id>.*"));
        assertTrue(out, out.contains(prop("OBJECT_END_DATE", "2021-01-01T00:00:00", "modify")));
    }

    @Test
    public void modelLeavesOutGroupsAndStreamsThatEndedBeforeTheWindow() throws Exception {
        // With the window in March, the groups and streams GV and GVS are left out, while G0, GS0
        // and CP2 stay.
        String out = model("ALLOC_NETWORK_ID=NET1", "DATE=2024-03-01T00:00:00", "FROMDATE=2024-03-01T00:00:00",
                "TODATE=2024-03-02T00:00:00");
        assertFalse(out, out.contains("<id>GV</id>") || out.contains("<id>GVS</id>"));
        assertTrue(out, out.contains("<id>G0</id>") && out.contains("<id>GS0</id>") && out.contains("<id>CP2</id>"));
    }

    @Test
    public void modelLayoutIsReadOnlyBelowAccessLevel60AndNeedsMetadataClass() throws Exception {
        // Level 20 is below 60, so the layout property becomes vieweditable false.
        System.setProperty("ec.access.level", "20");
        String out = model("ALLOC_NETWORK_ID=NET1", "DATE=2024-01-01T00:00:00", WINDOW[0], WINDOW[1]);
        assertTrue(out, out.contains("name=\"NETWORK_LAYOUT_INFO\" viewhidden=\"true\" vieweditable=\"false\"/>"));
        try {
            // Without --args the model has no metadataClass and fails with a ViewEventException
            // naming that arg; fail() catches a run that does not throw.
            Runner.run("--data", file("snd/network.sql"), "model", P + "StreamNodeDiagramModel",
                    "daoQueryXml=/com.ec.prod.co.screens.snd/query/stream_node_diagram_meta.xml", "networkId=NET1");
            fail();
        } catch (ViewEventException e) {
            assertEquals("Missing value for required arg 'metadataClass'.", e.getMessage());
        }
    }

    @Test
    public void actionSavesChangedLayoutsThenTheObjects() throws Exception {
        // A status line of 0 means success, and the layout property is not echoed in the output.
        String out = action();
        assertTrue(out, out.startsWith("status: 0\n"));
        assertFalse(out, out.contains("NETWORK_LAYOUT_INFO"));
        // CP1 updated, CP2 and the new group G1 inserted, S1 (unchanged) left alone
        assertEquals("CP1|x=30;y=40\nCP2|x=50;y=60\nG1|x=70;y=80\n",
                rows("SELECT OBJECT_ID, LAYOUT_INFO FROM TV_ALLOC_NETWORK_LAYOUT ORDER BY OBJECT_ID"));
        // G0 keeps its end date and G1 is inserted without one; SQL NULL reads as null through
        // rows.
        assertEquals("G0|2021-01-01 00:00:00\nG1|null\n",
                rows("SELECT OBJECT_ID, OBJECT_END_DATE FROM DV_SND_WELL_GROUP ORDER BY OBJECT_ID"));
    }

    @Test
    public void actionRefusesLayoutChangesBelowAccessLevel60() throws Exception {
        // At level 20 the save is refused, and the message names the layout class.
        System.setProperty("ec.access.level", "20");
        try {
            action();
            fail();
        } catch (BusinessActionExecuteException e) {
            assertEquals("No access to update class ALLOC_NETWORK_LAYOUT", e.getMessage());
        }
        // Only CP1's original layout remains, so no layout row was written or updated.
        assertEquals("CP1|x=10;y=20\n", rows("SELECT OBJECT_ID, LAYOUT_INFO FROM TV_ALLOC_NETWORK_LAYOUT"));
    }

    @Test
    public void actionNeedsTheNetworkId() throws Exception {
        try {
            // No ALLOC_NETWORK_ID is passed, so the required networkId arg has no value.
            Runner.run("--args", file("snd/diagram_action_args.xml"), "action", P + "StreamNodeDiagramAction",
                    file("snd/diagram_save_event.xml"));
            fail();
        } catch (BusinessActionExecuteException e) {
            assertEquals("Missing value for required arg 'networkId'.", e.getMessage());
        }
    }

    @Test
    public void dynamicQueryFiltersNodesByNetworkAndSkipsImportedWellStreams() throws Exception {
        // Runs without --data; whitespace is removed before matching, so the layout of the output
        // does not matter.
        String out = Runner.run("transform", P + "StreamNodeDiagramDynamicQueryTransformer", file("snd/meta_doc.xml"));
        // COLLECTION_POINT is limited to network members by a where clause holding the
        // $ALLOC_NETWORK_ID$ placeholder. WELL gets an OBJECT_ID = - condition, and ALLOC_STREAM
        // excludes IMP_WELL classes with NOT LIKE.
        assertTrue(out, out.replaceAll("\\s", "").contains("<classname=\"STRM_NODE_DIAGRAM_META\"/>"
                + "<classname=\"COLLECTION_POINT\"/><objectname=\"COLLECTION_POINT\"><propertyname=\"ALLOC_FLAG\""
                + "datavalue=\"Y\"operator=\"=\"/><sql><where>OBJECT_IDIN(SELECTELEMENT_IDFROMdv_alloc_network_list"
                + "whereobject_id='$ALLOC_NETWORK_ID$')</where></sql></object><classname=\"WELL\"/>"
                + "<objectname=\"WELL\"><propertyname=\"ALLOC_FLAG\"datavalue=\"Y\"operator=\"=\"/>"
                + "<propertyname=\"OBJECT_ID\"datavalue=\"-\"operator=\"=\"/></object><classname=\"SND_WELL_GROUP\"/>"
                + "<classname=\"ALLOC_STREAM\"/><objectname=\"ALLOC_STREAM\"><propertyname=\"CLASS_NAME\""
                + "datavalue=\"IMP_WELL%\"operator=\"NOTLIKE\"/><sql><where>(from_node_idIN"));
        // Six pieces from the split mean five class elements in the output.
        assertEquals(6, out.split("<class ").length);
    }

    @Test
    public void networkFilterKeepsNetworkMembersTheirWellsAndStreamsOfTheNetworkPeriod() throws Exception {
        // NET2's period is MONTH: S1 (DAY) goes, S2 (MONTH) and S7 (DAY_MONTH) stay
        String out = transform(P + "StreamNodeDiagramNetworkFilterTransformer", "diagram_doc.xml",
                "ALLOC_NETWORK_ID=NET2", "DATE=2024-01-01T00:00:00");
        // Each id is matched as a whole id element, so for example CP1 cannot match inside a
        // longer id.
        for (String kept : new String[] { "CP1", "CP2", "W9", "S2", "S7", "GS9" }) {
            assertTrue(kept + out, out.contains("<id>" + kept + "</id>"));
        }
        for (String gone : new String[] { "CP3", "W8", "S1", "S3", "S4", "G0" }) {
            assertFalse(gone + out, out.contains("<id>" + gone + "</id>"));
        }
        // The class is written as STRM_NODE_DIAGRAM_META, and the longer spelling must not appear.
        assertTrue(out, out.contains("STRM_NODE_DIAGRAM_META") && !out.contains("STREAM_NODE_DIAGRAM_META"));
        // without a network id nothing is removed
        String all = Runner.run("transform", P + "StreamNodeDiagramNetworkFilterTransformer",
                file("snd/diagram_doc.xml"), "ALLOC_NETWORK_ID=");
        assertEquals(15, all.split("<object ").length);
    }

    @Test
    public void groupTransformerGroupsAllocWellsBySignature() throws Exception {
        // Only DATE is passed, so no network filtering takes part.
        String out = transform(P + "StreamNodeDiagramGroupTransformer", "diagram_doc.xml", "DATE=2024-01-01T00:00:00");
        assertFalse(out, out.contains("<id>S4</id>")); // W1's IMP_WELL stream is replaced by the group stream
        // new group for the oil wells; its stream dated from CP1's start date in the document
        assertTrue(out, out.matches("(?s).*<object name=\"SND_WELL_GROUP\" status=\"create\">\\s*<id>[0-9A-F]{32}</id>"
                + ".*"));
        // GROUP_KEY joins the group's fields with | and ;, here CR1|OP|O;OIL;CP1. Two oil wells
        // give the name OIL (x 2).
        assertTrue(out, out.contains(prop("GROUP_KEY", "CR1|OP|O;OIL;CP1", "create")));
        assertTrue(out, out.contains("<property name=\"NAME\" datavalue=\"OIL (x 2)\" status=\"create\"/>"));
        assertTrue(out, out.contains(prop("OBJECT_START_DATE", "2019-06-01T00:00:00", "create")));
        // the existing gas group is renamed and gets its missing stream, dated by ecdp_objects.GetObjStartDate(CP2)
        assertTrue(out, out.contains("<property name=\"NAME\" datavalue=\"GP (x 1)\" status=\"modify\"/>"));
        // The existing group G0 gets a new stream from G0, created with phase gas and started
        // 2020-02-01.
        assertTrue(out, out.contains("<property name=\"FROM_NODE_ID\" datavalue=\"G0\" status=\"create\"/>"));
        assertTrue(out, out.contains(prop("OBJECT_START_DATE", "2020-02-01T00:00:00", "create")));
        assertTrue(out, out.contains("<property name=\"STREAM_PHASE_POPUP\" datavalue=\"gas\" status=\"create\"/>"));
        // the stream of a group that does not exist is end-dated
        assertTrue(out, out.matches("(?s).*<object name=\"SND_WELL_GROUP_STREAM\" status=\"modify\">\\s*<id>GS9</id>.*"
                + "<property name=\"OBJECT_END_DATE\" datavalue=\"2021-03-01T00:00:00\" status=\"create\"/>.*"));
    }

    @Test
    public void labelTransformerTakesTheUserExitLabelOfObjectsValidAtTheDate() throws Exception {
        // CP2 starts 2020-02-01, so on 2020-01-15 it keeps its own label
        String out = transform(P + "StreamNodeDiagramLabelTransformer", "diagram_doc.xml", "ALLOC_NETWORK_ID=NET1",
                "DATE=2020-01-15T00:00:00");
        // The user exit label is taken for an object valid at the date.
        assertTrue(out, out.contains("<property name=\"SND_LABEL\" datavalue=\"Inlet separator\"/>"));
        assertTrue(out, out.contains("<property name=\"SND_LABEL\" datavalue=\"cp2\"/>"));
    }

    @Test
    public void addDefaultValuesFillsEmptyPropertiesOfCreatedObjects() throws Exception {
        // CODE and DAYTIME are the default values; whitespace is removed before matching.
        String out = Runner.run("transform", P + "AddDefaultValuesTransformer", file("snd/screen_doc.xml"),
                "CODE=NEW", "DAYTIME=2024-01-01T00:00:00").replaceAll("\\s", "");
        // An empty CODE is filled with NEW while a DAYTIME already set keeps its value, and an
        // object with its own CODE gets only the DAYTIME default. The object with id CP1 keeps its
        // empty CODE.
        assertTrue(out, out.contains("<propertyname=\"CODE\"datavalue=\"NEW\"/><propertyname=\"DAYTIME\""
                + "datavalue=\"2020-03-01T00:00:00\"/>"));
        assertTrue(out, out.contains("<propertyname=\"CODE\"datavalue=\"CP7\"/><propertyname=\"DAYTIME\""
                + "datavalue=\"2024-01-01T00:00:00\"/>"));
        assertTrue(out, out.contains("<id>CP1</id><propertyname=\"CODE\"datavalue=\"\"/>"));
    }

    @Test
    public void hideUnsupportedPropertiesMakesPopupsReadOnly() throws Exception {
        String out = Runner.run("transform", P + "HideUnsupportedPropertiesTransformer", file("snd/screen_doc.xml"));
        // Properties with a PopupURL or a PopupDependency get vieweditable false. Three pieces
        // from the split mean these two are the only ones.
        assertTrue(out, out.contains("PopupURL=\"/popup/fcty.jsp\" vieweditable=\"false\""));
        assertTrue(out, out.contains("PopupDependency=\"RetrieveArgs.DAYTIME\" vieweditable=\"false\""));
        assertEquals(3, out.split("vieweditable").length);
    }

    @Test
    public void systemPreferencesAreTheChildrenOfTheRootKey() throws Exception {
        // Loads preferences.sql and asks for the children of /snd/colours. Entries outside that
        // key, such as group, size or a class name, must not appear.
        String out = Runner.run("--data", file("snd/preferences.sql"), "transform", P + "SystemPreferenceTransformer",
                file("snd/screen_doc.xml"), "rootkey=/snd/colours");
        assertTrue(out, out.contains("<id>/snd/colours/node</id>"));
        assertTrue(out, out.contains("<property name=\"VALUE\" datavalue=\"blue\"/>"));
        assertTrue(out, out.contains("<property name=\"VALUE\" datavalue=\"orange\"/>"));
        assertFalse(out, out.contains("group") || out.contains("size") || out.contains("COLLECTION_POINT"));
        // The second case calls the transformer directly on an empty data document, with an args
        // map and null as the third argument.
        Map<String, String> args = new HashMap<String, String>();
        args.put("rootkey", "/snd");
        Document empty = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
        String text = ((SystemPreferenceTransformer) Class.forName(P + "SystemPreferenceTransformer")
                .getDeclaredConstructor().newInstance()).transformToString(empty, args, null);
        // Each preference becomes a VALUES object whose id and KEY are the full key; here
        // /snd/size, a child of /snd, has the value 12.
        assertTrue(text, text.contains("<object name=\"VALUES\" status=\"unchanged\" datarecordstatus=\"P\" "
                + "datalastupdateddate=\"\"><id>/snd/size</id><property name=\"KEY\" datavalue=\"/snd/size\"/>"
                + "<property name=\"VALUE\" datavalue=\"12\"/></object>"));
    }
}
