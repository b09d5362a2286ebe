/*
 * Exercises the default-value, deferment and well-equipment helpers by handing command-line style
 * argument arrays to Runner.run and comparing the text it returns. A null result arrives as the
 * text "null". Most calls load pd/pd_data.sql first. Well-equipment calls also pass a view file
 * whose navigator levels decide which classes and parent objects the group SQL and model arguments
 * contain. Some tests first change CTRL_SYSTEM_ATTRIBUTE through sql(), so their later asserts
 * depend on the rows inserted earlier in the same test.
 */
package com.ec.prod.pd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/** The helpers of the deferment and well-equipment screens, each public method called as a screen calls it. */
public class PdHelpersTest extends RunnerTestSupport {
    /**
     * Fully qualified class names that the runner's "call" command takes as the target, followed
     * by the method name.
     */
    private static final String DEFAULTS = "com.ec.prod.pd.screens.model.web.DefaultValueHelper";
    private static final String DEFERMENT = "com.ec.prod.pd.screens.model.web.DefermentHelper";
    private static final String WELL_EQPM = "com.ec.prod.pd.screens.model.web.WellEqpmHelper";

    private static String call(String cls, String method, String... args) throws Exception {
        String[] argv = new String[5 + args.length];
        argv[0] = "--data";
        argv[1] = file("pd/pd_data.sql");
        argv[2] = "call";
        argv[3] = cls;
        argv[4] = method;
        System.arraycopy(args, 0, argv, 5, args.length);
        return Runner.run(argv);
    }

    private static String callWellEqpm(String view, String method, String... args) throws Exception {
        String[] argv = new String[7 + args.length];
        argv[0] = "--data";
        argv[1] = file("pd/pd_data.sql");
        argv[2] = "--view";
        argv[3] = file("pd/" + view);
        argv[4] = "call";
        argv[5] = WELL_EQPM;
        argv[6] = method;
        System.arraycopy(args, 0, argv, 7, args.length);
        return Runner.run(argv);
    }

    /**
     * Runs the statement on its own connection, closed by try-with-resources, so later runner
     * calls in the same test see the changed rows.
     */
    private static void sql(String text) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection()) {
            ConnectionFactory.runSql(conn, text);
        }
    }

    /**
     * Fixes object W1 and class WELL_DEFERMENT; attribute picks the class attribute whose default
     * is looked up, and returnDaytime is the date used when no known default applies.
     */
    private static String defaultDate(String attribute, String returnDaytime) throws Exception {
        return call(DEFAULTS, "getDefaultDate", "W1", "WELL_DEFERMENT", attribute, returnDaytime);
    }

    @Test
    public void activePhasesListsOpenPhases() throws Exception {
        // Both open phases of W1 come back joined by '/'.
        assertEquals("WI/PROD", call(DEFAULTS, "getActivePhases", "W1", "2024-03-02T10:00:00"));
        // W3 was closed from 2024-02-01
        assertEquals("null", call(DEFAULTS, "getActivePhases", "W3", "2024-03-02T10:00:00"));
        // The day before W3's phase closed still lists the phase.
        assertEquals("PROD", call(DEFAULTS, "getActivePhases", "W3", "2024-01-31T10:00:00"));
    }

    @Test
    public void defaultDateFollowsClassAttributeDefault() throws Exception {
        // production day of W1 starts at 06:00
        assertEquals("2024-03-02T06:00:00", defaultDate("DAYTIME", "2024-03-02T00:00:00"));
        // START_DATE gives the production day before the given one, still at the 06:00
        // production-day start.
        assertEquals("2024-03-01T06:00:00", defaultDate("START_DATE", "2024-03-02T00:00:00"));
        assertEquals("2024-03-02T06:00:00", defaultDate("END_DATE", "2024-03-02T00:00:00"));
        // TODAY_DATE and YESTERDAY_DATE follow the clock, not returnDaytime; TODAY keeps the 06:00
        // start while YESTERDAY comes back at midnight.
        assertEquals(LocalDate.now() + "T06:00:00", defaultDate("TODAY_DATE", "2024-03-02T00:00:00"));
        assertEquals(LocalDate.now().minusDays(1) + "T00:00:00", defaultDate("YESTERDAY_DATE", "2024-03-02T00:00:00"));
        // NOW_DATE can only be matched by pattern, since the seconds differ from run to run; it
        // needs no returnDaytime, so an empty one is passed.
        assertTrue(defaultDate("NOW_DATE", "").matches(LocalDate.now() + "T\\d\\d:\\d\\d:\\d\\d"));
        // NULL_DATE gives null even though a returnDaytime is supplied.
        assertEquals("null", defaultDate("NULL_DATE", "2024-03-02T00:00:00"));
    }

    @Test
    public void defaultDateWithoutKnownDefaultGivesReturnDaytime() throws Exception {
        // FIRST_OF_MONTH is not a default the helper knows; an attribute without a default is the same
        assertEquals("2024-03-02T00:00:00", defaultDate("OTHER_DATE", "2024-03-02T00:00:00"));
        // With an empty returnDaytime there is nothing to fall back to, so the result is null.
        assertEquals("2024-03-02T00:00:00", defaultDate("MISSING", "2024-03-02T00:00:00"));
        assertEquals("null", defaultDate("MISSING", ""));
    }

    @Test
    public void corrActionDefaultDateIsLatestEndDateElseParentStart() throws Exception {
        // Event 7 has closed corrective actions, and the latest of their end dates wins over the
        // parent start passed first.
        assertEquals("2024-03-04T18:15:00", call(DEFAULTS, "getCorrActionDefaultDate", "2024-03-01T06:00:00", "7"));
        // event 8 has only an open corrective action, event 9 none
        assertEquals("2024-03-01T06:00:00", call(DEFAULTS, "getCorrActionDefaultDate", "2024-03-01T06:00:00", "8"));
        assertEquals("2024-03-01T06:00:00", call(DEFAULTS, "getCorrActionDefaultDate", "2024-03-01T06:00:00", "9"));
    }

    @Test
    public void corrActionEndDateIsAtMostOneDayAfterStart() throws Exception {
        // The end is capped at start plus one day: 2024-03-02T10:00 + 1 day = 2024-03-03T10:00,
        // which is earlier than 03-05, so the cap wins. 12:00 on the same day lies inside the cap
        // and is kept, and an empty end takes the cap.
        assertEquals("2024-03-03T10:00:00", call(DEFAULTS, "getCorrActionEndDate", "2024-03-02T10:00:00", "2024-03-05T00:00:00"));
        assertEquals("2024-03-02T12:00:00", call(DEFAULTS, "getCorrActionEndDate", "2024-03-02T10:00:00", "2024-03-02T12:00:00"));
        assertEquals("2024-03-03T10:00:00", call(DEFAULTS, "getCorrActionEndDate", "2024-03-02T10:00:00", ""));
    }

    @Test
    public void productionDayOffsetGivesLastSecondOfProductionDay() throws Exception {
        // W1: production day 2024-03-01 runs 06:00 to 06:00; W3's own definition has no offset
        assertEquals("2024-03-02T05:59:59", call(DEFAULTS, "getProductionDayOffset", "W1", "WELL", "2024-03-02T00:00:00"));
        assertEquals("2024-03-01T23:59:59", call(DEFAULTS, "getProductionDayOffset", "W3", "WELL", "2024-03-02T00:00:00"));
    }

    /**
     * The runner invokes the helper reflectively, so the helper's own failure on a date with no
     * time part surfaces wrapped in InvocationTargetException.
     */
    @Test(expected = java.lang.reflect.InvocationTargetException.class)
    public void productionDayOffsetRejectsDateWithoutTime() throws Exception {
        call(DEFAULTS, "getProductionDayOffset", "W1", "WELL", "2024-03-02");
    }

    @Test
    public void defCalcEndDateIsDayAfterProductionDay() throws Exception {
        // At 05:00 on 03-02, W1 is still in production day 03-01 because its day starts at 06:00,
        // so the day after is 03-02. W3 has no offset, so 03-02 leads to 03-03 at midnight.
        assertEquals("2024-03-02T00:00:00", call(DEFERMENT, "getDefCalcEndDateProductionDay", "W1", "2024-03-02T05:00:00"));
        assertEquals("2024-03-03T00:00:00", call(DEFERMENT, "getDefCalcEndDateProductionDay", "W3", "2024-03-02T05:00:00"));
        // a date it cannot read is logged and gives null
        assertEquals("null", call(DEFERMENT, "getDefCalcEndDateProductionDay", "W1", "2024-13-45"));
    }

    @Test
    public void defermentClassesFollowCurrentDefermentVersion() throws Exception {
        // PD.0006 is in force; the PD.0001.02 row lies in the future
        assertEquals("WELL_EQPM_EVENT", call(DEFERMENT, "getDefermentClass"));
        // The event, corrective-action and summary class names all come from the same version row.
        assertEquals("WELL_EQPM_CORR_ACTION", call(DEFERMENT, "getCorrActionClass"));
        assertEquals("DEF_WELL_DT_CT_SUM_VIEW", call(DEFERMENT, "getDefSummaryClass"));
    }

    @Test
    public void defermentClassesOfOtherVersions() throws Exception {
        // Each insert adds a DEFERMENT_VERSION row with a later DAYTIME, and the rows accumulate.
        // Each block of asserts shows the three classes once that row is added: NULL text gives
        // the DEF_DAILY set, PD.0001.02 the DEFER_EVENT set, and PD.0099 the WELL_DEFERMENT set.
        sql("INSERT INTO CTRL_SYSTEM_ATTRIBUTE (ATTRIBUTE_TYPE, DAYTIME, ATTRIBUTE_TEXT) VALUES ('DEFERMENT_VERSION', DATE '2024-01-01', NULL)");
        assertEquals("DEF_DAILY_EVENT", call(DEFERMENT, "getDefermentClass"));
        assertEquals("DEF_DAILY_CORR_ACTION", call(DEFERMENT, "getCorrActionClass"));
        assertEquals("DEF_DAY_SUMMARY_VIEW", call(DEFERMENT, "getDefSummaryClass"));
        sql("INSERT INTO CTRL_SYSTEM_ATTRIBUTE (ATTRIBUTE_TYPE, DAYTIME, ATTRIBUTE_TEXT) VALUES ('DEFERMENT_VERSION', DATE '2025-01-01', 'PD.0001.02')");
        assertEquals("DEFER_EVENT", call(DEFERMENT, "getDefermentClass"));
        assertEquals("DEFER_EVENT_CORR_ACTION", call(DEFERMENT, "getCorrActionClass"));
        assertEquals("DEF_LOW_OFF_SUMMARY_VIEW", call(DEFERMENT, "getDefSummaryClass"));
        sql("INSERT INTO CTRL_SYSTEM_ATTRIBUTE (ATTRIBUTE_TYPE, DAYTIME, ATTRIBUTE_TEXT) VALUES ('DEFERMENT_VERSION', DATE '2026-01-01', 'PD.0099')");
        assertEquals("WELL_DEFERMENT_CORR", call(DEFERMENT, "getDefermentClass"));
        assertEquals("WELL_DEF_CORR_ACTION", call(DEFERMENT, "getCorrActionClass"));
        assertEquals("DEF_WELL_DEF_SUM_VIEW", call(DEFERMENT, "getDefSummaryClass"));
    }

    @Test
    public void defermentClassWithoutVersionIsNull() throws Exception {
        // Removing every system attribute leaves no deferment version at all, so the class name is
        // null.
        sql("DELETE FROM CTRL_SYSTEM_ATTRIBUTE");
        assertEquals("null", Runner.run("call", DEFERMENT, "getDefermentClass"));
    }

    /**
     * The fixed pieces of each object-type condition. The parent id literal comes first, then
     * FIND, then the parent class and child class, and DATE closes the call with OBJECT_ID and the
     * daytime. For example:
     * 'A1'=ecgp_group.findParentObjectId('operational','AREA','FCTY_CLASS_1',OBJECT_ID,to_date(...)).
     */
    private static final String FIND = "=ecgp_group.findParentObjectId('operational','";
    private static final String DATE = "',OBJECT_ID,to_date('2024-03-02T00:00:00','yyyy-mm-dd\"T\"hh24:mi:ss'))";

    @Test
    public void groupSqlLinksEachClassToItsNavigatorParent() throws Exception {
        // The level-2 facility class is linked to the selected area A1, and WELL is linked to the
        // selected facility F1.
        String fcty = "(OBJECT_TYPE='FCTY_CLASS_1' AND 'A1'" + FIND + "AREA','FCTY_CLASS_1" + DATE + ")";
        String well = "(OBJECT_TYPE='WELL' AND 'F1'" + FIND + "FCTY_CLASS_1','WELL" + DATE + ")";
        // EQPM shares level 3 with WELL: its parent is the facility of level 2, not WELL
        assertEquals("DOWNTIME_CLASS_TYPE='GROUP' AND (" + fcty + " OR " + well + " OR (OBJECT_TYPE='EQPM' AND 'F1'" + FIND
                + "FCTY_CLASS_1','EQPM" + DATE + "))", callWellEqpm("group_view.xml", "getGroupSQL", "operational", "2024-03-02T00:00:00"));
        // produceGroupSQL with an empty exclusion list gives the same text as getGroupSQL.
        assertEquals("DOWNTIME_CLASS_TYPE='GROUP' AND (" + fcty + " OR " + well + " OR (OBJECT_TYPE='EQPM' AND 'F1'" + FIND
                + "FCTY_CLASS_1','EQPM" + DATE + "))", callWellEqpm("group_view.xml", "produceGroupSQL", "operational",
                "2024-03-02T00:00:00", ""));
        // The third argument is a ':'-separated list of classes to drop. EQPM's condition
        // disappears, and AREA, which is no child class here, changes nothing.
        assertEquals("DOWNTIME_CLASS_TYPE='GROUP' AND (" + fcty + " OR " + well + ")",
                callWellEqpm("group_view.xml", "produceGroupSQL", "operational", "2024-03-02T00:00:00", "EQPM:AREA"));
    }

    @Test
    public void groupSqlWalksUpPastNavObjectOfAnotherClass() throws Exception {
        // In this view the navigator object at level 2 is a WELL rather than the level's
        // FCTY_CLASS_1, so WELL's parent is taken from the area A1 instead.
        assertEquals("DOWNTIME_CLASS_TYPE='GROUP' AND ((OBJECT_TYPE='FCTY_CLASS_1' AND 'A1'" + FIND + "AREA','FCTY_CLASS_1"
                + DATE + ") OR (OBJECT_TYPE='WELL' AND 'A1'" + FIND + "AREA','WELL" + DATE + "))",
                callWellEqpm("group_view_mismatch.xml", "produceGroupSQL", "operational", "2024-03-02T00:00:00", ""));
    }

    @Test
    public void groupSqlWithoutChildClassesMatchesNoObject() throws Exception {
        // With no child class left, the condition list is the always-false 1=0, so the filter
        // matches no object; excluding every child class gives the same.
        String none = "DOWNTIME_CLASS_TYPE='GROUP' AND (1=0)";
        assertEquals(none, callWellEqpm("group_view_top.xml", "getGroupSQL", "operational", "2024-03-02T00:00:00"));
        assertEquals(none, callWellEqpm("group_view_top.xml", "produceGroupSQL", "operational", "2024-03-02T00:00:00", ""));
        assertEquals(none, callWellEqpm("group_view.xml", "produceGroupSQL", "operational", "2024-03-02T00:00:00",
                "FCTY_CLASS_1:WELL:EQPM"));
    }

    @Test
    public void groupSqlWithNoObjectSelectedUpToTheTop() throws Exception {
        // With nothing selected, both the parent id and the parent class come out as empty
        // literals, and only the first child class gets a condition.
        assertEquals("DOWNTIME_CLASS_TYPE='GROUP' AND ((OBJECT_TYPE='FCTY_CLASS_1' AND ''" + FIND + "','FCTY_CLASS_1" + DATE + "))",
                callWellEqpm("group_view_unselected.xml", "produceGroupSQL", "operational", "2024-03-02T00:00:00", ""));
    }

    @Test
    public void groupModelArgsAndClasses() throws Exception {
        // Arguments are joined by '$' as PRT_ID_<class>=RetrieveArgs.<prefix>.OBJECT_ID<n>. WELL
        // and EQPM both use OBJECT_ID2, because both sit under the level-2 object.
        assertEquals("RetrieveArg.PRT_ID_FCTY_CLASS_1=RetrieveArgs.nav.OBJECT_ID1$RetrieveArg.PRT_ID_WELL=RetrieveArgs.nav.OBJECT_ID2"
                + "$RetrieveArg.PRT_ID_EQPM=RetrieveArgs.nav.OBJECT_ID2", callWellEqpm("group_view.xml", "produceGroupModelArgs", "nav"));
        // The first argument is the separator. Without a flag the top class AREA is listed,
        // "false" leaves it out, and "true" keeps it.
        assertEquals("AREA;FCTY_CLASS_1;WELL;EQPM", callWellEqpm("group_view.xml", "produceGroupModelClassesCSV", ";"));
        assertEquals("FCTY_CLASS_1,WELL,EQPM", callWellEqpm("group_view.xml", "produceGroupModelClassesCSV", ",", "false"));
        assertEquals("AREA,FCTY_CLASS_1,WELL,EQPM", callWellEqpm("group_view.xml", "produceGroupModelClassesCSV", ",", "true"));
    }

    @Test
    public void objectClassNameFromObjects() throws Exception {
        // An id not found among the objects gives null.
        assertEquals("FCTY_CLASS_1", callWellEqpm("group_view.xml", "getObjectClassName", "F1"));
        assertEquals("null", callWellEqpm("group_view.xml", "getObjectClassName", "X9"));
    }
}
