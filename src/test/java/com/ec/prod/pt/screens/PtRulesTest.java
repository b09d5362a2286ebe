/*
 * Checks the branches and error paths behind the pt jobs, reusing PtJobsTest's run and its
 * parsers. Each case adds or swaps a data file or a navigation argument to reach another rule.
 * Each test loads its data on its first run, and later runs pass "" to reuse it.
 */
package com.ec.prod.pt.screens;

import static com.ec.prod.pt.screens.PtJobsTest.WEB;
import static com.ec.prod.pt.screens.PtJobsTest.count;
import static com.ec.prod.pt.screens.PtJobsTest.data;
import static com.ec.prod.pt.screens.PtJobsTest.point;
import static com.ec.prod.pt.screens.PtJobsTest.run;
import static com.ec.prod.pt.screens.PtJobsTest.xy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ec.eccore.runner.RunnerTestSupport;

/** The rules, branches and error paths the pt jobs rest on. */
public class PtRulesTest extends RunnerTestSupport {

    @Test
    public void codeTypeWithoutDefaultGivesEmptyCodeAndNoText() throws Exception {
        String d = data("well_tests.sql");
        // A code type with no default code gives "" for CODE.
        assertEquals("", run(d, "call", WEB + "DefaultValueHelper", "getDefaultECCode", "WELL_TREND_METHOD", "CODE"));
        // For CODE_TEXT the same case comes back as the text "null", not "".
        assertEquals("null", run("", "call", WEB + "DefaultValueHelper", "getDefaultECCode", "WELL_TREND_METHOD",
                "CODE_TEXT"));
    }

    @Test
    public void pvtAllowedUnlessAcceptedAndUsedInAllocation() throws Exception {
        String out = run(data("well_tests.sql"), "action", WEB + "CheckPVTStatus", file("pt/pvt_event_allowed.xml"));
        // An allowed result gives status 0 and a null text.
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // no RESULT_NO in the event: an error response
        out = run("", "action", WEB + "CheckPVTStatus", file("pt/filter_event.xml"));
        // The filter event is reused only because it has no RESULT_NO.
        assertTrue(out, out.startsWith("status: 2\n"));
    }

    @Test
    public void reassignSetsCollectionPointAndSkipsFacilityNavigation() throws Exception {
        // Collection point grouping: the parent class is COLLECTION_POINT and the child is well
        // W1.
        String out = run(data("well_tests.sql"), "action", WEB + "ReassignFacilityId", file("pt/reassign_event.xml"),
                "RetrieveArgs.nav.GROUP_TYPE=collection_point",
                "RetrieveArgs.nav.NAV_PARENT_CLASS_NAME=COLLECTION_POINT",
                "RetrieveArgs.nav.NAV_CLASS_NAME=WELL", "RetrieveArgs.nav.NAV_OBJECT_ID=W1");
        // The first created row finds CP1 as its parent.
        assertTrue(out, out.contains("<property name=\"COLLECTION_POINT_ID\" datavalue=\"CP1\"/>"));
        // the second created row is dated before the well joined the group: no parent
        assertTrue(out, out.contains("<property name=\"COLLECTION_POINT_ID\"/>"));
        // No NAV_PARENT_CLASS_NAME, and a facility is navigated to directly.
        out = run("", "action", WEB + "ReassignFacilityId", file("pt/reassign_event.xml"),
                "RetrieveArgs.nav.GROUP_TYPE=operational", "RetrieveArgs.nav.NAV_CLASS_NAME=FCTY_CLASS_1",
                "RetrieveArgs.nav.NAV_OBJECT_ID=F1");
        // Both rows keep an empty FACILITY_ID, so this navigation assigns nothing.
        assertEquals(out, 2, count(out, "<property name=\"FACILITY_ID\" datavalue=\"\"/>"));
    }

    @Test
    public void reassignLeavesTheRowsOfOtherGroupTypes() throws Exception {
        // The geographical group type is not handled for facility assignment.
        String out = run(data("well_tests.sql"), "action", WEB + "ReassignFacilityId", file("pt/reassign_event.xml"),
                "RetrieveArgs.nav.GROUP_TYPE=geographical", "RetrieveArgs.nav.NAV_PARENT_CLASS_NAME=AREA",
                "RetrieveArgs.nav.NAV_CLASS_NAME=WELL", "RetrieveArgs.nav.NAV_OBJECT_ID=W1");
        assertTrue(out, out.startsWith("status: 0\n"));
        // The action still succeeds, yet both rows stay empty.
        assertEquals(out, 2, count(out, "<property name=\"FACILITY_ID\" datavalue=\"\"/>"));
    }

    @Test
    public void reassignWellHookupParentLooksUpFacility() throws Exception {
        // With a well hookup as parent, the facility comes from the hookup, which gives F1.
        String out = run(data("well_tests.sql"), "action", WEB + "ReassignFacilityId", file("pt/reassign_event.xml"),
                "RetrieveArgs.nav.GROUP_TYPE=operational", "RetrieveArgs.nav.NAV_PARENT_CLASS_NAME=WELL_HOOKUP",
                "RetrieveArgs.nav.NAV_CLASS_NAME=WELL", "RetrieveArgs.nav.NAV_OBJECT_ID=W1");
        assertTrue(out, out.contains("<property name=\"FACILITY_ID\" datavalue=\"F1\"/>"));
    }

    @Test
    public void wellTestsKeptWhenMultiselectNotAllowed() throws Exception {
        // With well_tests.sql instead of curve_helper.sql, W2 is no longer removed.
        String out = run(data("well_tests.sql"), "action",
                "com.ec.prod.pt.screens.model.ejb.FilterWellTestBusinessAction", file("pt/filter_event.xml"));
        assertTrue(out, out.contains("name=\"W2\""));
    }

    @Test
    public void latestVersionOfASystemAttributeIsRead() throws Exception {
        // attribute_versions.sql is loaded after curve_helper.sql and changes both the filter and
        // the axis read below.
        String out = run(data("curve_helper.sql", "attribute_versions.sql"), "action",
                "com.ec.prod.pt.screens.model.ejb.FilterWellTestBusinessAction", file("pt/filter_event.xml"));
        assertTrue(out, out.contains("name=\"W2\""));
        // Same date as in PtJobsTest, but now "y".
        assertEquals("y", run("", "call", WEB + "PerformanceCurveHelper", "getSelectedAxis", "2024-01-01T00:00:00",
                "PERF_CURVE_X_AXIS"));
    }

    @Test
    public void colourFollowsPreferenceAtDateAndEmptyTestHasNone() throws Exception {
        // At 2024-07-01 the first colour is #000000 instead of #ff0000.
        assertEquals("#000000,Turquoise,#0000ff", run(data("prod_test.sql"), "call", WEB + "ProdTestGraphHelper",
                "getColors", "7", "2024-07-01T00:00:00"));
        // Empty test number and date give "null".
        assertEquals("null", run("", "call", WEB + "ProdTestGraphHelper", "getColors", "", ""));
        // A test with no bands gives an empty JSON array.
        assertEquals("[]", run("", "call", WEB + "ProdTestGraphHelper", "getPlotBandJSON", "8"));
    }

    @Test
    public void prodTestGraphRejectsBadDate() throws Exception {
        try {
            // An unparseable start date and an empty end date; the model must throw.
            run(data("prod_test.sql"), "model", WEB + "ProdTestGraphModel", "test_no=7", "startdate=1st of May",
                    "enddate=");
            fail();
        } catch (Exception e) {
            // The message quotes both raw values in brackets, the empty one as [].
            assertTrue(e.getMessage(), e.getMessage().contains("Problem parsing dates [1st of May] []"));
        }
    }

    @Test
    public void performanceCurvesByChokeFromPointsAndInversePolynomial() throws Exception {
        // Curve 21 holds two curves of different choke sizes (z = 32 and 48).
        String out = run(data("perf_curve.sql"), "model", WEB + "PerformanceCurveGraphModel", "curve_id=21",
                "phase=OIL");
        assertEquals(out, 3, count(out, "<object name=\"points\">"));
        // This curve has no previous version to draw.
        assertFalse(out, out.contains("prev_curve"));
        // CURVE_POINT: straight lines through the points, extended to y = 0 at x = 50
        assertTrue(out, out.contains(point("curves", "0.0", "600.0", "32.0")));
        // At x = 35, y = 225 lies on the line between the given points.
        assertTrue(out, out.contains(point("curves", "35.0", "225.0", "32.0")));
        assertTrue(out, out.contains(point("curves", "50.0", "0.0", "32.0")));
        // INV_POLYNOM_2: x = 40 + 0.1y - 0.0005y^2, from y = 400 at x = 0 up to its top x = 45 at y = 100
        assertTrue(out, out.contains(point("curves", "0.0", "400.0", "48.0")));
        // The top is reached only numerically, so y is close to 100 and not exact.
        assertTrue(out, out.contains(point("curves", "45.0", "99.99999868291098", "48.0")));
    }

    @Test
    public void unknownFormulaDrawsNoCurve() throws Exception {
        // perf_curve_unknown.sql changes curve 11 so that its formula is not recognised.
        String out = run(data("perf_curve.sql", "perf_curve_unknown.sql"), "model", WEB + "PerformanceCurveGraphModel",
                "curve_id=11", "phase=OIL");
        assertEquals(out, 3, count(out, "<object name=\"points\">"));
        assertEquals(out, 0, count(out, "<object name=\"curves\">"));
        // The points and the previous curve are still drawn.
        assertEquals(out, 51, count(out, "<object name=\"prev_curve\">"));
        // The subtitle is empty as well.
        assertEquals("", run("", "call", WEB + "PerformanceCurveGraphModel", "getGraphSubtitle", "11"));
    }

    @Test
    public void trendBandsKeepTheCurveMaxRange() throws Exception {
        // Same trend as PtJobsTest.trendTestResultGraphModel.
        String out = PtJobsTest.trend("2024-02-01T00:00:00", "2023-12-01T00:00:00");
        // oil: 100 - x with a 10 % band, points above the max range 95 skipped on all three series
        for (String c : new String[] { "CURVE", "HIGH_CURVES", "LOW_CURVES" }) {
            // 46 samples each instead of 51.
            assertEquals(c, 46, count(out, "<object name=\"NET_OIL_RATE_ADJ_" + c + "\">"));
        }
        // On day 5 the curve is 100 − 5 = 95, and the 10 % band gives 95·1.1 = 104.5.
        assertTrue(out, out.contains(xy("NET_OIL_RATE_ADJ_HIGH_CURVES", "2024-01-06T00:00:00", "104.5")));
        // 2024-02-20 is day 50, and 100 − 50 = 50 less 10 % gives 45.
        assertTrue(out, out.contains(xy("NET_OIL_RATE_ADJ_LOW_CURVES", "2024-02-20T00:00:00", "45.0")));
        // The 100 test point at x = 0 is above 95, so it is skipped.
        assertFalse(out, out.contains(xy("NET_OIL_RATE_ADJ_POINTS", "2024-01-01T00:00:00", "100")));
        // gas: 5000 e^(0.004 x) with a 5 % band
        assertTrue(out, out.contains(xy("GAS_RATE_ADJ_HIGH_CURVES", "2024-01-01T00:00:00", "5250.000")));
    }

    @Test
    public void trendPointsKeepTheirDatesWhenTheRateIsShownInAnotherUnit() throws Exception {
        // trend_view_unit.sql changes the unit in which the rates are shown.
        String out = run(data("well_tests.sql", "trend.sql", "trend_view_unit.sql"), "model",
                WEB + "TrendTestResultGraphModel", "object_id=W1", "date=2024-02-01T00:00:00",
                "fromdate=2023-12-01T00:00:00", "todate=2024-03-01T00:00:00", "data_class=PWEL_RESULT");
        // The gas value appears in the other unit (5200000) while the point keeps its date.
        assertTrue(out, out.contains(xy("GAS_RATE_ADJ_POINTS", "2024-01-11T00:00:00", "5200000")));
    }

    @Test
    public void trendWithTooFewTestsIsEmpty() throws Exception {
        // Starting from 2024-01-25 leaves too few tests for a trend.
        String out = PtJobsTest.trend("2024-02-01T00:00:00", "2024-01-25T00:00:00");
        // The model then writes an empty data element.
        assertTrue(out, out.trim().endsWith("<data/>"));
    }

    @Test
    public void hyperbolicDeclineUsesCurveExponentAndUnknownMethodDrawsNothing() throws Exception {
        String out = PtJobsTest.decline("HYPERBOLIC");
        // At x = 98 the hyperbolic curve gives about 36.48, above the exponential 30.40.
        assertTrue(out, out.contains(xy("CURVE", "98.0", "36.48484302508896")));
        out = PtJobsTest.decline("LINEAR");
        // An unhandled trend method draws no curve samples.
        assertEquals(out, 0, count(out, "<object name=\"CURVE\">"));
    }

    @Test
    public void curveColumnIsCheckedAndMissingVersionsGiveNull() throws Exception {
        try {
            // The column name is checked before any SQL is built.
            run(data("curve_helper.sql", "well_tests.sql"), "call", WEB + "PerformanceCurveHelper", "getXYValue",
                    "1001", "WH_PRESS; DROP TABLE X", "W1");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Runner call failures arrive wrapped in InvocationTargetException; the message is on
            // its cause.
            assertEquals("Unknown column for TV_CURVE_PTST_RESULT: WH_PRESS; DROP TABLE X", e.getCause().getMessage());
        }
        // No attribute version as of 2019 gives "null".
        assertEquals("null", run("", "call", WEB + "PerformanceCurveHelper", "getSelectedAxis", "2019-01-01T00:00:00",
                "PERF_CURVE_X_AXIS"));
        // W2 over January to mid-February gives F1.
        assertEquals("F1", run("", "call", WEB + "ScreenArgUtils", "getFacilityID", "WELL", "W2",
                "2024-01-01T00:00:00", "2024-02-15T00:00:00"));
        // Without a to date there is no facility for W2 on 2024-01-01.
        assertEquals("null", run("", "call", WEB + "ScreenArgUtils", "getFacilityID", "WELL", "W2",
                "2024-01-01T00:00:00"));
        // For a COLLECTION_POINT object, its own id is returned.
        assertEquals("CP9", run("", "call", WEB + "ScreenArgUtils", "getCollectionPointID", "COLLECTION_POINT", "CP9",
                "2024-01-01T00:00:00", "2024-02-15T00:00:00"));
        // W2 has no trend start in this window.
        assertEquals("null", run("", "call", WEB + "TrendTestResultHelper", "getTrendStartDaytime", "W2",
                "2024-02-01T00:00:00", "2023-12-01T00:00:00", "2024-03-01T00:00:00"));
    }
}
