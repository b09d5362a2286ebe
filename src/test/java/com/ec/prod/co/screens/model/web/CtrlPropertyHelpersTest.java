/*
 * Checks the web helpers that read system properties, each invoked through Runner. call loads
 * coweb/ctrl_property.sql before invoking, while again skips the load and sees the rows as call
 * and sql left them. Tests therefore call first, edit rows with sql, then use again. Every result
 * compares as the text Runner prints, so a null result reads "null".
 */
package com.ec.prod.co.screens.model.web;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/** The system-property helpers (CTRL_PROPERTY by daytime, CTRL_PROPERTY_META defaults, CUSTOMISE_PROPERTY). */
public class CtrlPropertyHelpersTest extends RunnerTestSupport {
    private static final String P = "com.ec.prod.co.screens.model.web.";

    /** Runs the method on ctrl_property.sql loaded into the test's database. */
    private static String call(String cls, String method, String... args) throws Exception {
        // Five fixed slots hold --data, the data file, call, the full class name and the method;
        // the method's arguments follow.
        String[] argv = new String[args.length + 5];
        argv[0] = "--data";
        argv[1] = file("coweb/ctrl_property.sql");
        argv[2] = "call";
        argv[3] = P + cls;
        argv[4] = method;
        System.arraycopy(args, 0, argv, 5, args.length);
        return Runner.run(argv);
    }

    /** Runs the method again on the data already loaded (and changed by sql). */
    private static String again(String cls, String method, String... args) throws Exception {
        // Same layout as call, without the two data slots.
        String[] argv = new String[args.length + 3];
        argv[0] = "call";
        argv[1] = P + cls;
        argv[2] = method;
        System.arraycopy(args, 0, argv, 3, args.length);
        return Runner.run(argv);
    }

    private static void sql(String text) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection()) {
            // Each batch gets a new connection that is closed afterwards; the text may hold
            // several statements separated by semicolons.
            ConnectionFactory.runSql(conn, text);
        }
    }

    @Test
    public void screenColumnCountIsTheLatestCurrentValue() throws Exception {
        // rows 3 (2020), 4 (2021) and 9 (2999): the future row does not count
        assertEquals("4", call("ScreenColumnCountHelper", "getCtrlProperty"));
    }

    @Test
    public void screenColumnCountIsAtLeastTwo() throws Exception {
        // Loads the data; the returned value is not needed.
        call("ScreenColumnCountHelper", "getCtrlProperty");
        // A value of 1 from 2024-01-01 becomes the current one and the result is raised to 2; the
        // non-numeric wide also gives 2.
        sql("INSERT INTO CTRL_PROPERTY (KEY, DAYTIME, VALUE_STRING) VALUES ('PRODTEST_SCREEN_COLUMN_COUNT', DATE '2024-01-01', '1');");
        assertEquals("2", again("ScreenColumnCountHelper", "getCtrlProperty"));
        sql("UPDATE CTRL_PROPERTY SET VALUE_STRING = 'wide' WHERE DAYTIME = DATE '2024-01-01';");
        assertEquals("2", again("ScreenColumnCountHelper", "getCtrlProperty"));
    }

    @Test
    public void screenColumnCountFallsBackToTheClampedDefault() throws Exception {
        call("ScreenColumnCountHelper", "getCtrlProperty");
        // With no dated rows left, the default 0 from the meta table is raised to 2, and the
        // unreadable default x also gives 2.
        sql("DELETE FROM CTRL_PROPERTY; INSERT INTO CTRL_PROPERTY_META (KEY, DEFAULT_VALUE_STRING) VALUES ('PRODTEST_SCREEN_COLUMN_COUNT', '0');");
        assertEquals("2", again("ScreenColumnCountHelper", "getCtrlProperty"));
        sql("UPDATE CTRL_PROPERTY_META SET DEFAULT_VALUE_STRING = 'x' WHERE KEY = 'PRODTEST_SCREEN_COLUMN_COUNT';");
        assertEquals("2", again("ScreenColumnCountHelper", "getCtrlProperty"));
    }

    @Test
    public void defaultActiveTabIsTheCurrentValueElseTheDefault() throws Exception {
        assertEquals("RESULT", call("DefaultActiveTabHelper", "getCtrlProperty"));
        // Removing the dated value leaves the default DETAIL.
        sql("DELETE FROM CTRL_PROPERTY WHERE KEY = 'PRODTEST_SCREEN_DEFAULT_TAB';");
        assertEquals("DETAIL", again("DefaultActiveTabHelper", "getCtrlProperty"));
    }

    @Test
    public void allowValOnMoveToGrpIsTheLatestValue() throws Exception {
        assertEquals("Y", call("AllowValOnMoveToGrp", "getAllowValOnMoveToGrp"));
    }

    @Test
    public void searchAllExtLocationWithoutValueIsTheDefaultElseEmpty() throws Exception {
        assertEquals("Y", call("SearchAllExtLocationHelper", "getCtrlProperty"));
        // Without a value or a default, the helper returns the empty string.
        sql("DELETE FROM CTRL_PROPERTY_META;");
        assertEquals("", again("SearchAllExtLocationHelper", "getCtrlProperty"));
    }

    @Test
    public void ctrlPropertyOfAnyKey() throws Exception {
        // An unknown key gives the empty string, not null.
        assertEquals("CODE|NAME", call("CtrlPropertyMetaHelper", "getCtrlProperty", "FINDER_WELL"));
        assertEquals("", call("CtrlPropertyMetaHelper", "getCtrlProperty", "NO_SUCH_KEY"));
    }

    @Test
    public void customisePropertyIsTheUserValueElseEmpty() throws Exception {
        // Keys are paths; an unknown path and the empty path both give the empty string.
        assertEquals("DETAIL", call("CtrlPropertyMetaHelper", "getCustomiseProperty", "/com/ec/prod/screen/DEFAULT_TAB"));
        assertEquals("operational", call("CtrlPropertyMetaHelper", "getCustomiseProperty",
                "/com/ec/eccommon/genericmodel/navigator/FACILITY"));
        assertEquals("", call("CtrlPropertyMetaHelper", "getCustomiseProperty", "/com/ec/no/such"));
        assertEquals("", call("CtrlPropertyMetaHelper", "getCustomiseProperty", ""));
    }

    @Test
    public void targetMandatoryIsParentOnlyForN() throws Exception {
        // A key with no row falls back to self rather than failing.
        assertEquals("parent", call("CtrlPropertyMetaHelper", "getTargetMandatory", "PARENT_MANDATORY"));
        assertEquals("self", call("CtrlPropertyMetaHelper", "getTargetMandatory", "STATIC_MANDATORY"));
        assertEquals("self", call("CtrlPropertyMetaHelper", "getTargetMandatory", "NO_SUCH_KEY"));
    }

    @Test
    public void staticTargetMandatoryIsTrueOnlyForY() throws Exception {
        // A key with no row gives false.
        assertEquals("true", call("CtrlPropertyMetaHelper", "getStaticTargetMandatory", "STATIC_MANDATORY"));
        assertEquals("false", call("CtrlPropertyMetaHelper", "getStaticTargetMandatory", "PARENT_MANDATORY"));
        assertEquals("false", call("CtrlPropertyMetaHelper", "getStaticTargetMandatory", "NO_SUCH_KEY"));
    }

    @Test
    public void emptyCurrentValueWithoutDefaultCountsAsNotSet() throws Exception {
        call("CtrlPropertyMetaHelper", "getCtrlProperty", "PARENT_MANDATORY");
        // A NULL value dated 2023 on PARENT_MANDATORY and NULLs on two other keys count as unset,
        // so each falls back to its default answer.
        sql("INSERT INTO CTRL_PROPERTY (KEY, DAYTIME, VALUE_STRING) VALUES ('PARENT_MANDATORY', DATE '2023-01-01', NULL);"
                + " UPDATE CTRL_PROPERTY SET VALUE_STRING = NULL WHERE KEY IN ('STATIC_MANDATORY', 'DEFERMENT_COMMON_REASON');");
        assertEquals("self", again("CtrlPropertyMetaHelper", "getTargetMandatory", "PARENT_MANDATORY"));
        assertEquals("false", again("CtrlPropertyMetaHelper", "getStaticTargetMandatory", "STATIC_MANDATORY"));
        // With the common reason flag unset, the code is built from the object type and number, as
        // in DEFER_TANK_REAS_2.
        assertEquals("DEFER_TANK_REAS_2", again("CtrlPropertyMetaHelper", "getReasonCode", "TANK", "2"));
    }

    @Test
    public void wellTestScopeFollowsTheLatestCurrentRow() throws Exception {
        call("WellTestScopeHelper", "getWellTestScope");
        // Of the two rows, the 2022 Y is the latest current one, so the scope is all.
        sql("INSERT INTO CTRL_SYSTEM_ATTRIBUTE (ATTRIBUTE_TYPE, DAYTIME, ATTRIBUTE_TEXT) VALUES ('ALLOW_WT_MULTISELECT', DATE '2020-01-01', 'N');"
                + " INSERT INTO CTRL_SYSTEM_ATTRIBUTE (ATTRIBUTE_TYPE, DAYTIME, ATTRIBUTE_TEXT) VALUES ('ALLOW_WT_MULTISELECT', DATE '2022-01-01', 'Y');");
        assertEquals("all", again("WellTestScopeHelper", "getWellTestScope"));
    }

    @Test
    public void reasonCodeByObjectTypeUnlessCommon() throws Exception {
        assertEquals("DEFER_WELL_HOOKUP_REAS_7", call("CtrlPropertyMetaHelper", "getReasonCode", "WELL_HOOKUP", "7"));
        assertEquals("DEFER_FCTY_1_REAS_10", call("CtrlPropertyMetaHelper", "getReasonCode", "FCTY_CLASS_1", "10"));
        assertEquals("DEFER_EQPM_REAS_1", call("CtrlPropertyMetaHelper", "getReasonCode", "EQPM", "1"));
        // WELL 11 and STREAM 1 have no reason code and come back as the text null.
        assertEquals("null", call("CtrlPropertyMetaHelper", "getReasonCode", "WELL", "11"));
        assertEquals("null", call("CtrlPropertyMetaHelper", "getReasonCode", "STREAM", "1"));
        // Setting DEFERMENT_COMMON_REASON to Y switches TANK 3 to WELL_DT_REAS_3 instead of a
        // per-type code.
        sql("UPDATE CTRL_PROPERTY SET VALUE_STRING = 'Y' WHERE KEY = 'DEFERMENT_COMMON_REASON';");
        assertEquals("WELL_DT_REAS_3", again("CtrlPropertyMetaHelper", "getReasonCode", "TANK", "3"));
    }
}
