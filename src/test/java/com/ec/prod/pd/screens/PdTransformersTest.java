/*
 * Runs each deferment and well-equipment document transformer on a fixed XML file through
 * Runner.run and checks the output with substring tests and occurrence counts. Transformer
 * parameters follow the document path as name=value strings. setType prepends a fixed parameter
 * set for the type transformer, so its tests supply only the event type and the two CSV lists.
 */
package com.ec.prod.pd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** The document transformers of the deferment and well-equipment screens, run as the host runs them. */
public class PdTransformersTest extends RunnerTestSupport {
    private static final String PKG = "com.ec.prod.pd.screens.model.web.";

    private static String transform(String cls, String doc, String... pairs) throws Exception {
        String[] argv = new String[5 + pairs.length];
        argv[0] = "--data";
        argv[1] = file("pd/pd_data.sql");
        argv[2] = "transform";
        argv[3] = PKG + cls;
        argv[4] = file("pd/" + doc);
        System.arraycopy(pairs, 0, argv, 5, pairs.length);
        return Runner.run(argv);
    }

    private static int count(String text, String part) {
        // Counts occurrences by splitting on the quoted literal with limit -1, so trailing empty
        // pieces are kept. For example, "aXbX" split on "X" gives three pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void convertToDaoModelMovesGenericColumnsToAttributes() throws Exception {
        // The generic columns CREATED_BY, Rev_No and LAST_UPDATED_DATE become the lower-case
        // object attributes datacreatedby, datarevno and datalastupdateddate and vanish as
        // properties. REV_TEXT_2 is not one of them, so it stays as an ordinary property.
        String out = transform("ConvertToDaoModelTransformer", "dao_doc.xml", "daoClassName=DV_WELL_EQPM_EVENT");
        assertTrue(out, out.contains("<class name=\"DV_WELL_EQPM_EVENT\">"));
        assertTrue(out, out.contains("<object name=\"DV_WELL_EQPM_EVENT\" status=\"modify\" datacreatedby=\"anna\" datarevno=\"3\">"));
        // An empty column value still yields the attribute, with an empty value.
        assertTrue(out, out.contains("status=\"create\" datalastupdateddate=\"\">"));
        assertFalse(out, out.contains("CREATED_BY") || out.contains("Rev_No") || out.contains("LAST_UPDATED_DATE"));
        assertEquals(out, 2, count(out, "REV_TEXT_2"));
    }

    @Test
    public void convertToDaoModelDefaultsClassNameToData() throws Exception {
        // An empty daoClassName falls back to "data" for the class and for both objects.
        String out = transform("ConvertToDaoModelTransformer", "dao_doc.xml", "daoClassName=");
        assertTrue(out, out.contains("<class name=\"data\">"));
        assertEquals(out, 2, count(out, "<object name=\"data\""));
    }

    @Test
    public void lossAccStreamReportTransposesStreamsAndNumbers() throws Exception {
        String out = transform("LossAccStreamReportTransformer", "loss_doc.xml");
        // Each stream becomes a NUMBER property named by its id, with the stream's label and unit.
        // Each row becomes an object whose NUMBERS property holds the row label.
        assertTrue(out, out.contains("<class name=\"DEF_LOSS_STRM_DAY_REPORT\">"));
        assertTrue(out, out.contains("<property name=\"S1\" datatype=\"NUMBER\" viewlabel=\"Export oil\""));
        assertTrue(out, out.contains("viewtype=\"label\" dataunit=\"MSM3\"/>"));
        assertEquals(out, 2, count(out, "<object name=\"DEF_LOSS_STRM_DAY_REPORT\" status=\"unchanged\">"));
        assertTrue(out, out.contains("<property name=\"NUMBERS\" datavalue=\"Loss Oil [Sm3]\" status=\"unchanged\"/>"));
        assertTrue(out, out.contains("<property name=\"NUMBERS\" datavalue=\"Gas\" status=\"unchanged\"/>"));
        assertTrue(out, out.contains("<property name=\"S1\" status=\"unchanged\" datavalue=\"12.5\"/>"));
        // a stream without a value for a row gets a property without datavalue
        assertTrue(out, out.contains("<property name=\"S2\" status=\"unchanged\"/>"));
    }

    @Test
    public void showWellEqpmCheckBoxIsLabelForGroupAndMissingType() throws Exception {
        String out = transform("ShowWellEqpmCheckBoxTransformer", "checkbox_doc.xml");
        // The class header keeps the checkbox. Two objects (the group one and the one without a
        // type) get a read-only empty label, and the third gets a plain property with status
        // modify; all three objects remain.
        assertTrue(out, out.contains("<class name=\"WELL_EQPM_EVENT\" label=\"Events\">\n    <property name=\"SELECT_IND\" viewtype=\"checkbox\"/>"));
        assertEquals(out, 2, count(out, "<property name=\"SELECT_IND\" viewtype=\"label\" datavalue=\"\" status=\"unchanged\"/>"));
        assertEquals(out, 1, count(out, "<property name=\"SELECT_IND\" datavalue=\"\" status=\"modify\"/>"));
        assertEquals(out, 3, count(out, "<key name=\"EVENT_NO\""));
    }

    @Test
    public void showWellEqpmCheckBoxForcedEverywhere() throws Exception {
        // forceShowCheckbox=TRUE removes every label view, leaving all three objects with the
        // plain SELECT_IND.
        String out = transform("ShowWellEqpmCheckBoxTransformer", "checkbox_doc.xml", "forceShowCheckbox=TRUE");
        assertFalse(out, out.contains("viewtype=\"label\""));
        assertEquals(out, 3, count(out, "<property name=\"SELECT_IND\" datavalue=\"\""));
    }

    @Test
    public void showWellDefermentCheckBoxKeysOnDefermentType() throws Exception {
        String out = transform("ShowWellDefermentCheckBoxTransformer", "checkbox_doc.xml");
        // "group" (any case) gives a label, SINGLE a checkbox; the object without DEFERMENT_TYPE gets none
        assertEquals(out, 1, count(out, "<property name=\"SELECT_IND\" viewtype=\"label\" datavalue=\"\" status=\"unchanged\"/>"));
        assertEquals(out, 1, count(out, "<property name=\"SELECT_IND\" datavalue=\"\" status=\"modify\"/>"));
        // Three occurrences are the class header plus one label and one plain property, since the
        // object without DEFERMENT_TYPE gets none.
        assertEquals(out, 3, count(out, "SELECT_IND"));
    }

    @Test
    public void populateGroupModelAppendsParentArgsAndClasses() throws Exception {
        // Each dependency starts with DAYTIME. OBJECT_ID then carries the same parent arguments
        // produceGroupModelArgs builds for prefix "nav", and OBJECT_TYPE lists the child classes
        // without the top class AREA.
        String out = transform("PopulateGroupModelWellEqmTransformer", "group_view.xml");
        assertTrue(out, out.contains("<property name=\"OBJECT_ID\" PopupDependency=\"RetrieveArg.DAYTIME=RetrieveArgs.nav.DAYTIME"
                + "$RetrieveArg.PRT_ID_FCTY_CLASS_1=RetrieveArgs.nav.OBJECT_ID1$RetrieveArg.PRT_ID_WELL=RetrieveArgs.nav.OBJECT_ID2"
                + "$RetrieveArg.PRT_ID_EQPM=RetrieveArgs.nav.OBJECT_ID2\"/>"));
        assertTrue(out, out.contains("<property name=\"OBJECT_TYPE\" PopupDependency=\"RetrieveArg.DAYTIME=RetrieveArgs.nav.DAYTIME"
                + "$RetrieveArg.OBJECT_TYPES=FCTY_CLASS_1,WELL,EQPM\"/>"));
        // The popup property is left without a dependency.
        assertTrue(out, out.contains("<property name=\"OBJECT_ID_POPUP\"/>"));
    }

    @Test
    public void populateGroupModelDropsNavObjectOfAnotherClass() throws Exception {
        // OBJECT_ID2 is a WELL while level 2 is FCTY_CLASS_1: no level links to it
        String out = transform("PopulateGroupModelWellEqmTransformer", "group_view_mismatch.xml");
        // Only the FCTY_CLASS_1 argument remains, and the OBJECT_TYPE popup is left bare.
        assertTrue(out, out.contains("PopupDependency=\"RetrieveArg.DAYTIME=RetrieveArgs.nav.DAYTIME"
                + "$RetrieveArg.PRT_ID_FCTY_CLASS_1=RetrieveArgs.nav.OBJECT_ID1\"/>"));
        assertTrue(out, out.contains("<property name=\"OBJECT_TYPE_POPUP\"/>"));
    }

    /**
     * Fixed parameters naming the base model, the single-equipment model and the two event type
     * values the transformer compares against.
     */
    private static final String[] TYPE_ARGS = { "base_model=WELL_EQPM", "eqpm_single_model=IW_EQPM",
            "eventSingleType=SINGLE", "eventGroupType=GROUP" };

    /**
     * Puts TYPE_ARGS first and the test's own pairs after them.
     */
    private static String setType(String... more) throws Exception {
        String[] pairs = new String[TYPE_ARGS.length + more.length];
        System.arraycopy(TYPE_ARGS, 0, pairs, 0, TYPE_ARGS.length);
        System.arraycopy(more, 0, pairs, TYPE_ARGS.length, more.length);
        return transform("SetWellEqpmTypeTransformer", "object_type_doc.xml", pairs);
    }

    @Test
    public void setWellEqpmTypeSingleTakesTheSingleModelObjects() throws Exception {
        // The lower-case "single" still selects the single type. The objects come from the IW_EQPM
        // model: IW_LIFT appears, PW_EQPM does not.
        String out = setType("eventTypeValue=single", "groupModelObjectCSV=", "excludeGroupModelCSV=");
        assertTrue(out, out.contains("<class name=\"ASSIGN_OBJECT_TYPE\">\n    <property name=\"CLASS_NAME\"/>\n    <property name=\"CLASS_LABEL\"/>"));
        assertEquals(out, 2, count(out, "<object name=\"ASSIGN_OBJECT_TYPE\">"));
        assertTrue(out, out.contains("\"IW_LIFT\"") && !out.contains("PW_EQPM"));
    }

    @Test
    public void setWellEqpmTypeGroupReadsClassLabelsLessExcluded() throws Exception {
        // The CSV list minus the excluded AREA gives the classes, whose labels are read from their
        // class definitions. O'NEIL yields no object, leaving two.
        String out = setType("eventTypeValue=GROUP", "groupModelObjectCSV=AREA,FCTY_CLASS_1,WELL_EQPM,O'NEIL",
                "excludeGroupModelCSV=AREA");
        assertEquals(out, 2, count(out, "<object name=\"ASSIGN_OBJECT_TYPE\">"));
        assertTrue(out, out.contains("<property name=\"CLASS_NAME\" datavalue=\"FCTY_CLASS_1\"/>\n    <property name=\"CLASS_LABEL\" datavalue=\"Facility\"/>"));
        assertTrue(out, out.contains("datavalue=\"Well equipment\""));
        assertFalse(out, out.contains("Area") || out.contains("IW_EQPM"));
    }

    @Test
    public void setWellEqpmTypeOtherEventTypeGivesNoObjects() throws Exception {
        // A value matching neither event type gives a class with no objects.
        String out = setType("eventTypeValue=NONE", "groupModelObjectCSV=AREA", "excludeGroupModelCSV=");
        assertEquals(out, 0, count(out, "<object "));
    }
}
