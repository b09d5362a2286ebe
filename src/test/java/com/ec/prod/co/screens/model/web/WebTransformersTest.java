/*
 * Runs the web document transformers on XML fixtures through the runner's transform command,
 * parses the returned text with dom4j and checks the result with XPath. Transformer arguments are
 * key=value strings placed after the document, and an empty value such as daoClassName= is passed
 * as given. The tests cover which properties get viewhidden, dropping empty properties, regrouping
 * columns into a DAO model, and choosing a checkbox or a label for SELECT_IND on each object.
 */
package com.ec.prod.co.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** The document transformers of co/screens/model/web, run as the host runs them. */
public class WebTransformersTest extends RunnerTestSupport {
    private static final String P = "com.ec.prod.co.screens.model.web.";

    private static Document transform(String cls, String doc, String... args) throws Exception {
        // Five fixed slots: one --data pair, transform, the class and the fixture path under
        // coweb; the key=value arguments follow.
        String[] argv = new String[args.length + 5];
        argv[0] = "--data";
        argv[1] = file("coweb/classes.sql");
        argv[2] = "transform";
        argv[3] = P + cls;
        argv[4] = file("coweb/" + doc);
        System.arraycopy(args, 0, argv, 5, args.length);
        // Parsing fails the test if the output is not well-formed XML.
        return DocumentHelper.parseText(Runner.run(argv));
    }

    /**
     * Names of the class properties marked viewhidden='true', in document order, which the tests
     * compare as ordered lists.
     */
    private static List<String> hidden(Document doc) {
        List<String> names = new java.util.ArrayList<String>();
        for (Object o : doc.selectNodes("/data/class/property[@viewhidden='true']/@name")) {
            names.add(((org.dom4j.Node) o).getText());
        }
        return names;
    }

    @Test
    public void hideAttributeKeepsDependentAndExcludedNumbers() throws Exception {
        // W1 has code WELL_A, on which OIL_RATE and GAS_RATE depend; CHOKE is excluded; include hides the rest
        Document doc = transform("HideAttributeTransformer", "hide_attribute.xml", "codeType1=WELL_ATTR",
                "codeType2=WELL_CODE", "code2=W1", "exclude=CHOKE", "include=COMMENTS:WATER_RATE");
        // The list follows the property order of the class, so WATER_RATE comes before COMMENTS.
        assertEquals(java.util.Arrays.asList("WATER_RATE", "COMMENTS"), hidden(doc));
    }

    @Test
    public void hideAttributeWithUnknownObjectAndIncludeHidesAllNumbers() throws Exception {
        Document doc = transform("HideAttributeTransformer", "hide_attribute.xml", "codeType1=WELL_ATTR",
                "codeType2=WELL_CODE", "code2=W9", "include=NO_SUCH:COMMENTS");
        // W9 has no code, so no attribute is kept as dependent, and with no exclude argument all
        // five properties are hidden. The unknown NO_SUCH entry in include changes nothing.
        assertEquals(java.util.Arrays.asList("OIL_RATE", "GAS_RATE", "WATER_RATE", "CHOKE", "COMMENTS"),
                hidden(doc));
    }

    @Test
    public void hideNullAttributeDropsEmptyPropertiesOfTheFirstObject() throws Exception {
        Document doc = transform("HideNullAttributeTransformer", "dao_model.xml");
        // RECORD_STATUS has no datavalue: removed from object 1; object 2 keeps its empty OIL_RATE
        assertEquals(4, doc.selectNodes("/data/class/property").size());
        assertEquals(0, doc.selectNodes("/data/object[1]/property[@name='RECORD_STATUS']").size());
        assertEquals(1, doc.selectNodes("/data/object[2]/property[@name='OIL_RATE']").size());
        // On a second fixture, COMMENTS disappears everywhere, from the class and from the objects
        // alike.
        doc = transform("HideNullAttributeTransformer", "hide_attribute.xml");
        assertEquals(0, doc.selectNodes("//property[@name='COMMENTS']").size());
    }

    @Test
    public void convertToDaoModelMovesGenericColumnsToAttributes() throws Exception {
        Document doc = transform("ConvertToDaoModelTransformer", "dao_model.xml", "daoClassName=WELL_DATA");
        // daoClassName renames the class and every object. The class keeps two properties, and the
        // first object's record columns become attributes such as datacreatedby and datarevno.
        assertEquals("WELL_DATA", doc.valueOf("/data/class/@name"));
        assertEquals(2, doc.selectNodes("/data/class/property").size());
        Element first = (Element) doc.selectSingleNode("/data/object[1]");
        assertEquals("WELL_DATA", first.attributeValue("name"));
        assertEquals("ANNA", first.attributeValue("datacreatedby"));
        assertEquals("2", first.attributeValue("datarevno"));
        // An empty record status becomes an empty attribute, which is present rather than missing,
        // since attributeValue gives null only for a missing attribute.
        assertEquals("", first.attributeValue("datarecordstatus"));
        assertEquals(2, first.elements("property").size());
        assertEquals("BOB", doc.valueOf("/data/object[2]/@datacreatedby"));
    }

    @Test
    public void convertToDaoModelWithEmptyClassNameUsesData() throws Exception {
        // An empty daoClassName falls back to the name data for the class and for both objects.
        Document doc = transform("ConvertToDaoModelTransformer", "dao_model.xml", "daoClassName=");
        assertEquals("data", doc.valueOf("/data/class/@name"));
        assertEquals(2, doc.selectNodes("/data/object[@name='data']").size());
    }

    @Test
    public void showWellEqpmCheckBoxFollowsDowntimeClassType() throws Exception {
        Document doc = transform("ShowWellEqpmCheckBoxTransformer", "checkbox.xml");
        assertEquals("Deferment", doc.valueOf("/data/class/@viewname"));
        // The class gets viewname Deferment, and the first class property is SELECT_IND with
        // viewtype checkbox.
        assertEquals("checkbox", doc.valueOf("/data/class/property[1][@name='SELECT_IND']/@viewtype"));
        // SINGLE: a checkbox; group: a label; no DOWNTIME_CLASS_TYPE: nothing
        assertEquals("SELECT_IND", doc.valueOf("/data/object[1]/property[1]/@name"));
        // A missing viewtype reads as empty text through valueOf; on an object this means the
        // plain checkbox is shown.
        assertEquals("", doc.valueOf("/data/object[1]/property[1]/@viewtype"));
        assertEquals("label", doc.valueOf("/data/object[2]/property[1]/@viewtype"));
        assertEquals("modify", doc.valueOf("/data/object[2]/property[1]/@status"));
        assertEquals("OBJECT_ID", doc.valueOf("/data/object[3]/property[1]/@name"));
        // Object 3 keeps its id even though it gets no SELECT_IND.
        assertEquals("3", doc.valueOf("/data/object[3]/id"));
    }

    @Test
    public void showWellEqpmCheckBoxIsForcedOnlyByTrue() throws Exception {
        Document forced = transform("ShowWellEqpmCheckBoxTransformer", "checkbox.xml", "forceShowCheckbox=TRUE");
        // Only the exact text TRUE forces the checkbox: all three objects then carry SELECT_IND
        // without a viewtype. The value yes behaves as if the argument were absent and leaves two.
        assertEquals(3, forced.selectNodes("/data/object/property[@name='SELECT_IND'][not(@viewtype)]").size());
        Document notForced = transform("ShowWellEqpmCheckBoxTransformer", "checkbox.xml", "forceShowCheckbox=yes");
        assertEquals(2, notForced.selectNodes("/data/object/property[@name='SELECT_IND']").size());
    }

    @Test
    public void showCPObjectCheckBoxFollowsCpClassType() throws Exception {
        Document doc = transform("ShowCPObjectCheckBoxTransformer", "checkbox.xml");
        // GROUP and an empty value: labels; WELL: a checkbox
        assertEquals("label", doc.valueOf("/data/object[1]/property[@name='SELECT_IND']/@viewtype"));
        assertEquals("label", doc.valueOf("/data/object[2]/property[@name='SELECT_IND']/@viewtype"));
        Element third = (Element) doc.selectSingleNode("/data/object[3]/property[@name='SELECT_IND']");
        // The WELL object keeps a plain checkbox, with no viewtype and status unchanged.
        assertEquals(null, third.attributeValue("viewtype"));
        assertEquals("unchanged", third.attributeValue("status"));
        assertTrue(doc.selectNodes("/data/object/property[@name='OBJECT_ID']").size() == 3);
        // This transformer writes no viewhidden attribute anywhere in the document.
        assertFalse(doc.asXML().contains("viewhidden"));
    }
}
