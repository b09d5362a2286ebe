/*
 * Runs the co/netscreens jobs through Runner as actions, models and transformers, most of them on
 * snd/node_types.sql and other snd scripts. Results are checked through the output text and, via
 * StreamNodeDiagramTest.rows, the CALC_RULE tables. Actions store node type definitions and PDF
 * reports. Models read the version valid at a date and write report files under a web root.
 * Transformers rewrite query and screen documents. The web root and access level are system
 * properties, so @After clears both to keep one test's settings out of the next.
 */
package com.ec.prod.co.netscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.prod.co.screens.model.web.snd.StreamNodeDiagramTest;

/** The jobs of co/netscreens/model/web, run as the start command runs them. */
public class NetScreensTest extends RunnerTestSupport {
    /**
     * This is the package prefix; run and the direct Runner calls append the class's simple name.
     */
    private static final String N = "com.ec.prod.co.netscreens.model.web.";
    private File webRoot;

    @Before
    public void webRootInBuildFolder() throws Exception {
        // The web root is a web-test folder beside the folder that holds the test classes, so
        // report files land in the build output.
        webRoot = new File(new File(NetScreensTest.class.getResource("/").toURI()).getParentFile(), "web-test");
        System.setProperty("ec.web.root", webRoot.getPath());
    }

    @After
    public void defaults() {
        System.clearProperty("ec.web.root");
        System.clearProperty("ec.access.level");
    }

    private String run(String kind, String cls, String... rest) throws Exception {
        String[] argv = new String[4 + rest.length];
        // node_types.sql is always loaded first, then come the job kind and full class name, then
        // the job's own arguments.
        System.arraycopy(new String[] { "--data", file("snd/node_types.sql"), kind, N + cls }, 0, argv, 0, 4);
        System.arraycopy(rest, 0, argv, 4, rest.length);
        return Runner.run(argv);
    }

    @Test
    public void definitionActionStoresTheXmlAndRenamesTheRule() throws Exception {
        String out = run("action", "NodeTypeDefinitionXMLAction", file("snd/node_type_definition_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // NT1's first version keeps its name with no LAST_UPDATED_BY. NT1's later version and NT2
        // take the names from their XML and are marked SYSTEM.
        assertEquals("NT1|2020-01-01 00:00:00|Separator|null\nNT1|2022-01-01 00:00:00|Two-phase separator|SYSTEM\n"
                + "NT2|2020-01-01 00:00:00|Flow splitter|SYSTEM\n", StreamNodeDiagramTest.rows(
                "SELECT CODE, DAYTIME, NAME, LAST_UPDATED_BY FROM OV_CALC_RULE ORDER BY CODE, DAYTIME"));
        // The definitions are stored per version as XML text, ordered by code and date.
        assertEquals("<node-type><name>Separator</name></node-type>\n"
                + "<node-type><name>Two-phase separator</name><inputs>3</inputs></node-type>\n"
                + "<node-type><name>Flow splitter</name></node-type>\n", StreamNodeDiagramTest.rows(
                "SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION ORDER BY OBJECT_CODE, DAYTIME"));
    }

    @Test
    public void actionsAnswerStatus2ForAMissingNameOrAnIdWithoutDate() throws Exception {
        String out = run("action", "NodeTypeDefinitionXMLAction", file("snd/node_type_bad_event.xml"));
        assertTrue(out, out.startsWith("status: 2\ntext: Missing mandatory key field 'Name'.\n"));
        // Without --data this run works on the database the first run loaded. The same event now
        // fails on the object ID instead of the name.
        out = Runner.run("action", N + "NodeTypeReportXMLAction", file("snd/node_type_bad_event.xml"));
        assertTrue(out, out.startsWith("status: 2\ntext: Invalid or missing object ID ('NT1').\n"));
        // Neither failed action renamed NT2.
        assertEquals("Splitter\n", StreamNodeDiagramTest.rows("SELECT NAME FROM OV_CALC_RULE WHERE CODE = 'NT2'"));
    }

    @Test
    public void definitionActionReadsTheNameWithoutLoadingTheNamedDtd() throws Exception {
        String out = run("action", "NodeTypeDefinitionXMLAction", file("snd/node_type_dtd_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        // The event names a DTD that is not loaded, yet the name is still read and stored.
        assertEquals("Flow splitter\n", StreamNodeDiagramTest.rows("SELECT NAME FROM OV_CALC_RULE WHERE CODE = 'NT2'"));
    }

    @Test
    public void definitionModelReadsTheVersionValidAtTheDate() throws Exception {
        String out = run("model", "NodeTypeDefinitionXMLModel", "$CODE$=NT1", "$DATE$=2023-05-01T00:00:00",
                "$IS_SYSTEM_CODE$=Y");
        // The id joins the code and the valid version's start with "$", and the definition is
        // XML-escaped in datavalue.
        assertTrue(out, out.contains("<id>NT1$2022-01-01T00:00:00</id>"));
        assertTrue(out, out.contains("datavalue=\"&lt;node-type&gt;&lt;name&gt;Separator&lt;/name&gt;&lt;inputs&gt;2"));
        assertTrue(out, out.contains("<property name=\"CALC_RULE_DEFINITION\" vieweditable=\"false\"/>"));
        // before the first version: no definition
        out = Runner.run("model", N + "NodeTypeDefinitionXMLModel", "$CODE$=NT1", "$DATE$=2019-01-01T00:00:00");
        // Before the first version the id carries null and the definition is empty.
        assertTrue(out, out.contains("<id>NT1$null</id>") && out.contains("datavalue=\"\""));
        System.setProperty("ec.access.level", "5");
        out = Runner.run("model", N + "NodeTypeDefinitionXMLModel", "$CODE$=NT1", "$DATE$=2023-05-01T00:00:00");
        // At access level 5 the output holds no CALC_RULE property at all; @After clears the level
        // again.
        assertFalse(out, out.contains("CALC_RULE"));
    }

    @Test
    public void reportActionStoresTheDecodedPdf() throws Exception {
        String out = run("action", "NodeTypeReportXMLAction", file("snd/node_type_report_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        // UTF8TOSTRING shows each stored document as text. Each document ends in its own newline
        // before the row's newline.
        assertEquals("NT1|%PDF-1.4 NT1 v1\n\nNT1|%PDF-1.4 NT1 v2\n\nNT2|%PDF-1.4 NT2\n\n", StreamNodeDiagramTest.rows(
                "SELECT OBJECT_CODE, UTF8TOSTRING(CALC_RULE_DOCUMENT) FROM CALC_RULE_VERSION ORDER BY 1, DAYTIME"));
    }

    @Test
    public void reportActionStoresThePdfOfAVersionWithoutDocument() throws Exception {
        // node_type_no_report.sql leaves NT2's version without a document, and the action still
        // stores the PDF for it.
        String out = Runner.run("--data", file("snd/node_types.sql"), "--data", file("snd/node_type_no_report.sql"),
                "action", N + "NodeTypeReportXMLAction", file("snd/node_type_report_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        assertEquals("%PDF-1.4 NT2\n\n", StreamNodeDiagramTest.rows(
                "SELECT UTF8TOSTRING(CALC_RULE_DOCUMENT) FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'NT2'"));
    }

    @Test
    public void reportModelWritesThePdfUnderTheUrlItReturns() throws Exception {
        String out = run("model", "NodeTypeReportModel", "$CODE$=NT1", "$DATE$=2021-06-01T00:00:00");
        // The file name is the model's name followed by 32 hex digits. The same name is then
        // looked up under node_type_reports in the web root.
        Matcher m = Pattern.compile("location.replace\\(\"/com.ec.prod.co.netscreens/node_type_reports/"
                + "(NodeTypeReportModel-[0-9a-f]{32}\\.pdf)\"\\);").matcher(out);
        assertTrue(out, m.find());
        File pdf = new File(new File(webRoot, "node_type_reports"), m.group(1));
        assertEquals("%PDF-1.4 NT1 v1\n", new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));
        // the 2022 version's report is empty; NT3 does not exist
        String noReport = "location.replace(\"/com.ec.prod.co.netscreens/no_report.htm\");";
        // An empty report and an unknown code both send the browser to no_report.htm.
        assertTrue(Runner.run("model", N + "NodeTypeReportModel", "$CODE$=NT1", "$DATE$=2023-06-01T00:00:00")
                .contains(noReport));
        assertTrue(Runner.run("model", N + "NodeTypeReportModel", "$CODE$=NT3", "$DATE$=2023-06-01T00:00:00")
                .contains(noReport));
    }

    @Test
    public void objectListQueryListsTheClassesOfTheTypeByTheirPrimaryProperty() throws Exception {
        // Whitespace is removed so the checks do not depend on indentation.
        String out = Runner.run("transform", N + "ObjectListElementDynamicQueryTransformer",
                file("snd/class_list_doc.xml"), "OBJECT_TYPE=NODE").replaceAll("\\s", "");
        assertTrue(out, out.contains("<classname=\"COLLECTION_POINT\"><propertyname=\"CODE\"/></class>"
                + "<sortname=\"COLLECTION_POINT\"><propertyname=\"CODE\"order=\"ASC\"/></sort>"));
        assertTrue(out, out.contains("<classname=\"SEPARATOR\"><propertyname=\"NAME\"/></class>"));
        assertFalse(out, out.contains("ALLOC_STREAM") || out.contains("TANK"));
        // The generated query carries this fixed date range.
        assertTrue(out, out.contains("<fromdate>1970-01-01T00:00:00</fromdate><todate>9999-01-01T00:00:00</todate>"));
    }

    @Test
    public void dynamicQueryFiltersAllocNodesAndImportedWellStreams() throws Exception {
        String out = Runner.run("transform", N + "StreamNodeDiagramDynamicQueryTransformer", file("snd/meta_doc.xml"))
                .replaceAll("\\s", "");
        assertTrue(out, out.contains("<classname=\"STREAM_NODE_DIAGRAM_META\"/>"));
        assertTrue(out, out.contains("<objectname=\"SND_WELL_GROUP\"><propertyname=\"ALLOC_FLAG\"datavalue=\"Y\""));
        assertTrue(out, out.contains("<objectname=\"WELL\"><propertyname=\"ALLOC_FLAG\"datavalue=\"Y\"operator=\"=\"/>"
                + "<propertyname=\"OBJECT_ID\"datavalue=\"-\"operator=\"=\"/></object>"));
        assertTrue(out, out.contains("<objectname=\"ALLOC_STREAM\"><propertyname=\"CLASS_NAME\"datavalue=\"IMP_WELL%\""
                + "operator=\"NOTLIKE\"/></object>"));
        // No raw SQL element is left in the query.
        assertFalse(out, out.contains("<sql>"));
    }

    @Test
    public void networkFilterKeepsItsOwnMetadataClass() throws Exception {
        String out = Runner.run("--data", file("snd/network.sql"), "transform",
                N + "StreamNodeDiagramNetworkFilterTransformer", file("snd/diagram_doc.xml"), "ALLOC_NETWORK_ID=NET1",
                "DATE=2024-01-01T00:00:00");
        // The metadata class keeps its full name, not the STRM_ form.
        assertTrue(out, out.contains("STREAM_NODE_DIAGRAM_META") && !out.contains("STRM_NODE_DIAGRAM_META"));
        // NET1's period is DAY: S2 (MONTH) goes, S1 stays
        assertTrue(out, out.contains("<id>S1</id>") && out.contains("<id>W9</id>"));
        // CP3 and W8 are dropped together with S2.
        assertFalse(out, out.contains("<id>S2</id>") || out.contains("<id>CP3</id>") || out.contains("<id>W8</id>"));
    }

    @Test
    public void groupTransformerGroupsWellsAndDeletesGroupStreamsWithoutGroup() throws Exception {
        String out = Runner.run("--data", file("snd/network.sql"), "transform",
                N + "StreamNodeDiagramGroupTransformer", file("snd/diagram_doc.xml"), "DATE=2024-01-01T00:00:00");
        // A new well group is created with a numbered dummy id.
        assertTrue(out, out.matches("(?s).*<object name=\"SND_WELL_GROUP\" status=\"create\">\\s*<id>dummy_id_\\d+</id>"
                + ".*"));
        assertTrue(out, out.contains("<property name=\"CALC_RULE_ID\" datavalue=\"CR1\" status=\"create\"/>"));
        // Group names carry their well count: two OIL wells in a created group, and one well in
        // the modified GP group.
        assertTrue(out, out.contains("<property name=\"NAME\" datavalue=\"OIL (x 2)\" status=\"create\"/>"));
        assertTrue(out, out.contains("<property name=\"NAME\" datavalue=\"GP (x 1)\" status=\"modify\"/>"));
        assertTrue(out, out.matches("(?s).*<object name=\"SND_WELL_GROUP_STREAM\" status=\"delete\">\\s*<id>GS9</id>"
                + ".*"));
        // Neither S4 nor the G0 group value is left in the result.
        assertFalse(out, out.contains("<id>S4</id>") || out.contains("datavalue=\"G0\""));
    }

    @Test
    public void hideUnsupportedPropertiesMakesPopupsReadOnly() throws Exception {
        String out = Runner.run("transform", N + "HideUnsupportedPropertiesTransformer", file("snd/screen_doc.xml"));
        assertTrue(out, out.contains("PopupURL=\"/popup/fcty.jsp\" vieweditable=\"false\""));
        // Splitting on the word gives three parts, so exactly two vieweditable attributes are
        // present.
        assertEquals(3, out.split("vieweditable").length);
    }

    @Test
    public void systemPreferencesNeedTheRootKey() throws Exception {
        String out = Runner.run("--data", file("snd/preferences.sql"), "transform", N + "SystemPreferenceTransformer",
                file("snd/screen_doc.xml"), "rootkey=/snd/colours");
        assertTrue(out, out.contains("<property name=\"KEY\" datavalue=\"/snd/colours/stream\"/>"));
        // Four parts from the split mean three "<object " elements in the output.
        assertEquals(4, out.split("<object ").length);
        // Without rootkey the transformer's failure reaches the caller as a TransformerException
        // rather than a status text, so the call must not return.
        try {
            Runner.run("transform", N + "SystemPreferenceTransformer", file("snd/screen_doc.xml"));
            fail();
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SystemPreferenceTransformer transform failed"));
        }
    }
}
