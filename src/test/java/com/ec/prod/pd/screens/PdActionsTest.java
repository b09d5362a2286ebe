/*
 * Tests the deferment and well-equipment business actions. Each call loads pd/pd_data.sql, runs
 * one action class on an event XML file with optional key=value pairs, and checks the status line
 * and the XML that follows. Unlike the ha tests, action passes --data on every call and does not
 * trim the output, so object and property checks search the returned document. count counts
 * literal occurrences of a marker in that document.
 */
package com.ec.prod.pd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** The business actions of the deferment and well-equipment screens, run as the host runs them. */
public class PdActionsTest extends RunnerTestSupport {
    private static final String PKG = "com.ec.prod.pd.screens.model.ejb.";

    /**
     * Five fixed slots hold the data option, its file, "action", the class and the event file;
     * caller pairs follow from index 5.
     */
    private static String action(String cls, String event, String... pairs) throws Exception {
        String[] argv = new String[5 + pairs.length];
        argv[0] = "--data";
        argv[1] = file("pd/pd_data.sql");
        argv[2] = "action";
        argv[3] = PKG + cls;
        argv[4] = file("pd/" + event);
        System.arraycopy(pairs, 0, argv, 5, pairs.length);
        return Runner.run(argv);
    }

    private static int count(String text, String part) {
        // Splitting on the quoted literal with limit -1 keeps trailing empty pieces, so pieces
        // minus one is the number of occurrences. For example, "a<b<" split on "<" gives "a", "b"
        // and "", which is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void validateWellEqmRemovesSelectInd() throws Exception {
        // The action strips every SELECT_IND attribute but keeps both objects, whose two OBJECT_ID
        // properties remain.
        String out = action("ValidateWellEqmAction", "select_event.xml");
        assertTrue(out, out.startsWith("status: 0\ntext: Extra attributes successfully removed.\n"));
        assertFalse(out, out.contains("SELECT_IND"));
        assertEquals(out, 2, count(out, "<property name=\"OBJECT_ID\" datavalue="));
    }

    @Test
    public void validateWellEqmLeavesDocumentWithoutSelectInd() throws Exception {
        // A document with no SELECT_IND still returns status 0 with its data values intact.
        String out = action("ValidateWellEqmAction", "dao_doc.xml");
        assertTrue(out, out.startsWith("status: 0\n"));
        assertTrue(out, out.contains("datavalue=\"anna\""));
    }

    @Test
    public void filterEqpmDropsOverlappingEquipment() throws Exception {
        // For a parent period of 2024-03-02 to 2024-03-04, E1 overlaps and is dropped with a
        // status 1 warning. Unpicked rows and the name and class properties are also removed from
        // the output.
        String out = action("FilterEqpmBusinessAction", "eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-02T06:00:00", "RetrieveArgs.PARENT_END_DATE=2024-03-04T06:00:00");
        assertTrue(out, out.startsWith("status: 1\ntext: Not all equipments were included due to overlapping equipments.\n"));
        assertFalse(out, out.contains("\"E1\""));
        assertTrue(out, out.contains("\"E2\"") && out.contains("\"E4\""));
        assertFalse(out, out.contains("unpicked") || out.contains("OBJECT_NAME") || out.contains("OBJECT_CLASS_NAME"));
    }

    @Test
    public void filterEqpmKeepsEquipmentWhoseDowntimeEndedAtParentStart() throws Exception {
        // With the parent starting 2024-03-03 06:00 and no end date, a downtime ending at that
        // instant does not count as overlapping, so E1 stays and the status is 0.
        String out = action("FilterEqpmBusinessAction", "eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-03T06:00:00");
        assertTrue(out, out.startsWith("status: 0\ntext: FilterEqpmBusinessAction has been successfully ran.\n"));
        assertTrue(out, out.contains("\"E1\"") && out.contains("\"E2\""));
    }

    @Test
    public void filterWellEqpmDropsClosedUnchangedAndOverlappingWells() throws Exception {
        String out = action("FilterWellEqpmBusinessAction", "well_eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-02T06:00:00", "RetrieveArgs.PARENT_END_DATE=2024-03-04T06:00:00");
        assertTrue(out, out.startsWith("status: 1\ntext: Not all wells were included due to overlapping wells.\n"));
        // W1 overlaps its open-ended downtime, W3 is closed, the unchanged W4 row and unpicked W5 go
        assertEquals(out, 2, count(out, "<object "));
        // W2 stays together with its modified GROUP property, and the PARENT_GM_OBJECT_ID property
        // is removed from the output.
        assertTrue(out, out.contains("\"W2\"") && out.contains("datavalue=\"GROUP\" status=\"modify\""));
        assertFalse(out, out.contains("\"W1\"") || out.contains("\"W3\"") || out.contains("\"W5\""));
        assertFalse(out, out.contains("PARENT_GM_OBJECT_ID"));
    }

    @Test
    public void filterWellEqpmKeepsWellsWhenParentPeriodEndsBeforeDowntime() throws Exception {
        // A parent period ending 2024-03-02 06:00 keeps W1, whose downtime starts later. W3 is
        // still dropped because it is closed.
        String out = action("FilterWellEqpmBusinessAction", "well_eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-01T06:00:00", "RetrieveArgs.PARENT_END_DATE=2024-03-02T06:00:00");
        assertTrue(out, out.startsWith("status: 0\ntext: FilterWellEqpmBusinessAction has been successfully ran.\n"));
        assertTrue(out, out.contains("\"W1\"") && out.contains("\"W2\""));
        assertFalse(out, out.contains("\"W3\""));
    }

    @Test
    public void facilityExplodeGivesOpenWellsWithSwingsInAndOut() throws Exception {
        // CHILD_CLASS_NAME sets the object name of each created child.
        String out = action("FacilityExplodeBusinessAction", "fcty_event.xml", "CHILD_CLASS_NAME=WELL_DEFERMENT_CHILD");
        assertTrue(out, out.startsWith("status: 0\ntext: FacilityExplodeBusinessAction has been successfully ran."));
        // W1 open under F1; W4 swung in from F2; W2 swung out, W3 closed, W5 no longer under F1
        assertEquals(out, 2, count(out, "<object name=\"WELL_DEFERMENT_CHILD\" status=\"create\">"));
        assertTrue(out, out.contains("datavalue=\"W1\"") && out.contains("datavalue=\"W4\""));
        assertFalse(out, out.contains("\"W2\"") || out.contains("\"W3\"") || out.contains("\"W5\""));
        // Each created child gets DEFERMENT_TYPE SINGLE and the END_DATE 2024-03-04T06:00:00, and
        // this event yields no DOWNTIME_CLASS_TYPE.
        assertEquals(out, 2, count(out, "<property name=\"DEFERMENT_TYPE\" datavalue=\"SINGLE\" status=\"create\"/>"));
        assertEquals(out, 2, count(out, "<property name=\"END_DATE\" datavalue=\"2024-03-04T06:00:00\" status=\"create\"/>"));
        assertFalse(out, out.contains("DOWNTIME_CLASS_TYPE") || out.contains("datavalue=\"Facility\""));
    }

    @Test
    public void facilityExplodeSkipsWellsAlreadyInTheEvent() throws Exception {
        // Wells already in the event are not created again, so only W4 is added, here carrying
        // DOWNTIME_CLASS_TYPE WELL_OFF.
        String out = action("FacilityExplodeBusinessAction", "fcty_event_existing.xml");
        assertEquals(out, 1, count(out, "status=\"create\">"));
        assertTrue(out, out.contains("<property name=\"OBJECT_ID\" datavalue=\"W4\" status=\"create\"/>"));
        assertTrue(out, out.contains("<property name=\"DOWNTIME_CLASS_TYPE\" datavalue=\"WELL_OFF\" status=\"create\"/>"));
    }

    @Test
    public void eqpmFacilityExplodeGivesActiveEquipment() throws Exception {
        // Equipment explosion creates E1 and E2 but not E3, without the END_DATE or DEFERMENT_TYPE
        // that the well explosion adds.
        String out = action("EqpmFacilityExplodeBusinessAction", "fcty_event.xml");
        assertTrue(out, out.startsWith("status: 0\ntext: EqpmFacilityExplodeBusinessAction has been successfully ran."));
        assertEquals(out, 2, count(out, "status=\"create\">"));
        assertTrue(out, out.contains("datavalue=\"E1\"") && out.contains("datavalue=\"E2\""));
        assertFalse(out, out.contains("\"E3\"") || out.contains("END_DATE") || out.contains("DEFERMENT_TYPE"));
    }

    @Test
    public void eqpmFacilityExplodeSkipsEquipmentAlreadyInTheEvent() throws Exception {
        // Equipment already in the event is skipped, so only E2 is created.
        String out = action("EqpmFacilityExplodeBusinessAction", "fcty_event_existing.xml");
        assertEquals(out, 1, count(out, "status=\"create\">"));
        assertTrue(out, out.contains("<property name=\"OBJECT_ID\" datavalue=\"E2\" status=\"create\"/>"));
    }

    @Test
    public void explodeReportsFailedWellAndEquipmentLookup() throws Exception {
        // a facility row whose DAYTIME has no time part: the database cannot read it
        String out = action("FacilityExplodeBusinessAction", "fcty_event_no_time.xml", "CHILD_CLASS_NAME=WELL_DEFERMENT_CHILD");
        // Both explode actions turn the database error into status 2 with an "ERROR - Exception: "
        // text rather than throwing.
        assertTrue(out, out.startsWith("status: 2\ntext: ERROR - Exception: "));
        out = action("EqpmFacilityExplodeBusinessAction", "fcty_event_no_time.xml");
        assertTrue(out, out.startsWith("status: 2\ntext: ERROR - Exception: "));
    }

    @Test
    public void filterReportsFailedOverlapCheck() throws Exception {
        // a parent end date without its time part: the overlap query fails
        String out = action("FilterEqpmBusinessAction", "eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-02T06:00:00", "RetrieveArgs.PARENT_END_DATE=2024-03-04");
        // Both filter actions report the failed overlap query the same way, with status 2 and an
        // "ERROR - Exception: " text.
        assertTrue(out, out.startsWith("status: 2\ntext: ERROR - Exception: "));
        out = action("FilterWellEqpmBusinessAction", "well_eqpm_event.xml",
                "RetrieveArgs.PARENT_DAYTIME=2024-03-02T06:00:00", "RetrieveArgs.PARENT_END_DATE=2024-03-04");
        assertTrue(out, out.startsWith("status: 2\ntext: ERROR - Exception: "));
    }
}
