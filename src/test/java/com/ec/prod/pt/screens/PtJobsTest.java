/*
 * Runs each pt screen job once (helper calls, graph models and event actions) through Runner.run,
 * loading SQL data from src/test/resources/pt. Each test loads its data on its first run; later
 * runs in the same test pass "" for files and reuse that data. The static helpers run, data,
 * count, ms, point, xy, trend and decline are shared with PtRulesTest, so their output formats are
 * part of both files' expectations.
 */
package com.ec.prod.pt.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** One run per job of com.ec.prod.pt, through the runner as the start command does. */
public class PtJobsTest extends RunnerTestSupport {
    /**
     * Package prefix with a trailing dot; a class simple name is appended to it for "call",
     * "model" and "action".
     */
    static final String WEB = "com.ec.prod.pt.screens.model.web.";

    /** Data files under src/test/resources/pt, for run. */
    static String data(String... files) {
        // Joins the names with commas for run to split again; data() with no arguments gives "",
        // which loads nothing.
        return String.join(",", files);
    }

    /** Runner.run with each of the data files (comma-separated) loaded first. */
    static String run(String files, String... rest) throws Exception {
        // Builds argv so that every "--data path" pair comes before the command words in rest.
        java.util.List<String> argv = new java.util.ArrayList<String>();
        for (String f : files.split(",")) {
            // Splitting "" yields one empty element, so this check lets run("", ...) skip loading
            // and reuse the data already loaded in the test.
            if (f.length() > 0) {
                argv.add("--data");
                argv.add(file("pt/" + f));
            }
        }
        // rest carries the command ("call", "model" or "action"), the class and its arguments,
        // copied unchanged after the data options.
        argv.addAll(java.util.Arrays.asList(rest));
        return Runner.run(argv.toArray(new String[0]));
    }

    static int count(String text, String part) {
        // Counts the non-overlapping occurrences of part. Pattern.quote makes characters such as
        // quotes and angle brackets literal, and limit -1 keeps trailing empty strings, so a match
        // at the very end still counts: "abab" split on "ab" gives three strings, giving a count
        // of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void defaultValueHelper() throws Exception {
        String d = data("well_tests.sql");
        // The lowercase code type and the uppercase one in the next call both resolve.
        assertEquals("NEW", run(d, "call", WEB + "DefaultValueHelper", "getDefaultECCode", "ptst_status", "CODE"));
        assertEquals("*New", run("", "call", WEB + "DefaultValueHelper", "getDefaultECCode", "PTST_STATUS",
                "CODE_TEXT"));
        // Reuses the data loaded two calls earlier in this test.
        assertEquals("Test Device Sample", run("", "call", WEB + "DefaultValueHelper", "getClassLabel", "tdev_sample"));
    }

    @Test
    public void trendTestResultHelper() throws Exception {
        // The helper is given W1, a date and the from/to window, and returns the trend start
        // 2024-01-01.
        assertEquals("2024-01-01T00:00:00", run(data("well_tests.sql"), "call", WEB + "TrendTestResultHelper",
                "getTrendStartDaytime", "W1", "2024-02-01T00:00:00", "2023-12-01T00:00:00", "2024-03-01T00:00:00"));
    }

    @Test
    public void prodTestGraphHelper() throws Exception {
        String d = data("prod_test.sql");
        // Three colours in one comma-separated string, as of the given date; PtRulesTest shows
        // that a later date changes the first colour.
        assertEquals("#ff0000,Turquoise,#0000ff",
                run(d, "call", WEB + "ProdTestGraphHelper", "getColors", "7", "2024-05-02T00:00:00"));
        // Plot band bounds are epoch milliseconds built with ms, so the expected text depends on
        // the JVM time zone just as the helper's output does.
        assertEquals("[{\"from\":" + ms("2024-05-01T06:00:00") + ",\"to\":" + ms("2024-05-01T07:30:00")
                + ",\"color\":\"#E0E0E0\"},{\"from\":" + ms("2024-05-01T07:30:00") + ",\"to\":"
                + ms("2024-05-01T09:00:00") + ",\"color\":\"#E0E0E0\"}]",
                run("", "call", WEB + "ProdTestGraphHelper", "getPlotBandJSON", "7"));
    }

    static long ms(String iso) {
        // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss", hence the replaced T. The result is
        // milliseconds of that local time in the default zone.
        return java.sql.Timestamp.valueOf(iso.replace('T', ' ')).getTime();
    }

    @Test
    public void prodTestGraphModel() throws Exception {
        // Model parameters are passed as name=value pairs; the window covers one day of test 7.
        String out = run(data("prod_test.sql"), "model", WEB + "ProdTestGraphModel", "test_no=7",
                "startdate=2024-05-01T00:00:00", "enddate=2024-05-02T00:00:00");
        // Metadata of OIL_RATE: unit, mask and a label built from the separator name and the
        // attribute label.
        assertTrue(out, out.contains("<property name=\"OIL_RATE\" datatype=\"NUMBER\" datarequired=\"false\""
                + " dataunit=\"bbl/d\" viewformatmask=\"#,##0.0\" viewlabel=\"Test separator 1 - Sample Oil Rate\"/>"));
        assertTrue(out, out.contains("viewlabel=\"Test separator 1 - Gas Rate\""));
        // Exactly three data rows fall in the window.
        assertEquals(out, 3, count(out, "<object name=\"PROD_TEST_GRAPH\">"));
        // Property order and the four-space indentation are part of the match; the empty
        // WATER_RATE value stays as datavalue="".
        assertTrue(out, out.contains("<property name=\"DAYTIME\" datavalue=\"2024-05-01T07:00:00\"/>\n"
                + "    <property name=\"OIL_RATE\" datavalue=\"691.878\"/>\n"
                + "    <property name=\"GAS_RATE\" datavalue=\"21.0\"/>\n"
                + "    <property name=\"WATER_RATE\" datavalue=\"\"/>"));
        // SAND_RATE must not be emitted, and no row after the end date of 2024-05-02 (the 08:00
        // row) may leak in.
        assertFalse(out, out.contains("SAND_RATE") || out.contains("2024-05-02T08"));
    }

    @Test
    public void checkPvtStatus() throws Exception {
        // The event XML is passed as a file path; the output is "status:" then "text:" lines, then
        // the event.
        String out = run(data("well_tests.sql"), "action", WEB + "CheckPVTStatus", file("pt/pvt_event.xml"));
        // Status 2 refuses PVT calculation for result 1001, with a message naming both conditions.
        assertTrue(out, out.startsWith("status: 2\ntext: Calculate PVT is not allowed for 1001 as the record has"
                + " Status = Accepted and Use in Alloc = Y\n"));
    }

    @Test
    public void reassignFacilityId() throws Exception {
        // The RetrieveArgs.nav.* pairs set the screen navigation: operational group, facility
        // class parent, well W1.
        String out = run(data("well_tests.sql"), "action", WEB + "ReassignFacilityId", file("pt/reassign_event.xml"),
                "RetrieveArgs.nav.GROUP_TYPE=operational", "RetrieveArgs.nav.NAV_PARENT_CLASS_NAME=FCTY_CLASS_1",
                "RetrieveArgs.nav.NAV_CLASS_NAME=WELL", "RetrieveArgs.nav.NAV_OBJECT_ID=W1");
        assertTrue(out, out.startsWith("status: 0\n"));
        // One created row gets facility F1 while another keeps OLD; both are checked by contains,
        // so their order is free.
        assertTrue(out, out.contains("<property name=\"FACILITY_ID\" datavalue=\"F1\"/>"));
        assertTrue(out, out.contains("<property name=\"FACILITY_ID\" datavalue=\"OLD\"/>"));
    }

    @Test
    public void filterWellTestBusinessAction() throws Exception {
        // An EJB-package action, so it is named in full instead of with WEB.
        String out = run(data("curve_helper.sql"), "action",
                "com.ec.prod.pt.screens.model.ejb.FilterWellTestBusinessAction", file("pt/filter_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: FilterWellTestBusinessAction has been successfully ran.\n"));
        // The filtered event keeps W1 and W3 and drops W2.
        assertTrue(out, out.contains("name=\"W1\"") && out.contains("name=\"W3\""));
        assertFalse(out, out.contains("name=\"W2\""));
    }

    @Test
    public void performanceCurveGraphModel() throws Exception {
        // Curve 11 for the OIL phase, with its measured points and its previous version drawn as
        // well.
        String out = run(data("perf_curve.sql"), "model", WEB + "PerformanceCurveGraphModel", "curve_id=11",
                "phase=OIL");
        // The series label ends with a space after the valid-from date, and that space is part of
        // the match.
        assertTrue(out, out.contains("serieslabel=\"Wellhead Pressure - Valid from 2024-01-01 \""));
        assertEquals(out, 3, count(out, "<object name=\"points\">"));
        // 51 samples for the current and the previous curve alike, consistent with x from 0 to 100
        // in steps of 2.
        assertEquals(out, 51, count(out, "<object name=\"curves\">"));
        assertEquals(out, 51, count(out, "<object name=\"prev_curve\">"));
        // Samples at x = 0, 50 and 100 give y = 1000, 625 and 0, with z = 0 as the third axis.
        assertTrue(out, out.contains(point("curves", "0.0", "1000.0", "0.0")));
        assertTrue(out, out.contains(point("curves", "50.0", "625.0", "0.0")));
        assertTrue(out, out.contains(point("curves", "100.0", "0.0", "0.0")));
        assertTrue(out, out.contains(point("prev_curve", "30.0", "630.0", "0.0")));
        // The previous curve is drawn in grey.
        assertTrue(out, out.contains("graphlinecolor=\"#999999\""));
    }

    static String point(String name, String x, String y, String z) {
        // Expected text of one graph point in the runner's XML layout; the four-space indentation
        // must match exactly.
        return "<object name=\"" + name + "\">\n    <property name=\"x\" datavalue=\"" + x + "\"/>\n"
                + "    <property name=\"y\" datavalue=\"" + y + "\"/>\n"
                + "    <property name=\"z\" datavalue=\"" + z + "\"/>";
    }

    @Test
    public void performanceCurveSubtitle() throws Exception {
        // Curve 21 has a choke size third axis, so the subtitle names it with its unit.
        assertEquals("Third axis parameter is Choke Size [1/64 in]", run(data("perf_curve.sql"), "call",
                WEB + "PerformanceCurveGraphModel", "getGraphSubtitle", "21"));
    }

    @Test
    public void performanceCurveHelper() throws Exception {
        String d = data("curve_helper.sql");
        // The system attribute as of 2024-01-01 selects the x axis.
        assertEquals("x", run(d, "call", WEB + "PerformanceCurveHelper", "getSelectedAxis", "2024-01-01T00:00:00",
                "PERF_CURVE_X_AXIS"));
        // Reads the wh_press value of result 1001 for well W2 from the data loaded above.
        assertEquals("40", run("", "call", WEB + "PerformanceCurveHelper", "getXYValue", "1001", "wh_press", "W2"));
        // Only the format is checked (a date at midnight), because the value follows the current
        // day.
        assertTrue(run("", "call", WEB + "PerformanceCurveHelper", "getCurrentCopyDate")
                .matches("\\d{4}-\\d\\d-\\d\\dT00:00:00"));
    }

    @Test
    public void screenArgUtils() throws Exception {
        String d = data("well_tests.sql");
        // The well's facility as of 2024-03-15 is F2.
        assertEquals("F2", run(d, "call", WEB + "ScreenArgUtils", "getFacilityID", "WELL", "W1",
                "2024-03-15T00:00:00"));
        // With a from and a to date, the hookup's facility is looked up over that span.
        assertEquals("F1", run("", "call", WEB + "ScreenArgUtils", "getFacilityID", "WELL_HOOKUP", "WH1",
                "2024-01-01T00:00:00", "2024-02-01T00:00:00"));
        // The collection point of W2 over January to mid-February is CP2.
        assertEquals("CP2", run("", "call", WEB + "ScreenArgUtils", "getCollectionPointID", "WELL", "W2",
                "2024-01-01T00:00:00", "2024-02-15T00:00:00"));
    }

    @Test
    public void trendTestResultGraphModel() throws Exception {
        // Trend for W1 around 2024-02-01, using tests from 2023-12-01 to 2024-03-01.
        String out = trend("2024-02-01T00:00:00", "2023-12-01T00:00:00");
        for (String tp : new String[] { "NET_OIL_RATE_ADJ", "GAS_RATE_ADJ" }) {
            // Each trend parameter gets seven series classes named parameter_series.
            for (String c : new String[] { "POINTS", "NEW_POINTS", "NEW_UNANALYSE_POINTS", "UNANALYSE_POINTS", "CURVE",
                "HIGH_CURVES", "LOW_CURVES" }) {
                assertTrue(tp + "_" + c, out.contains("<class name=\"" + tp + "_" + c + "\""));
            }
        }
        // No GOR series is produced in this data.
        assertFalse(out, out.contains("GOR_"));
        assertTrue(out, out.contains(xy("GAS_RATE_ADJ_POINTS", "2024-01-01T00:00:00", "5000")));
        // New points carry unrounded test values such as 70, while curve samples are doubles such
        // as 5000.0.
        assertTrue(out, out.contains(xy("NET_OIL_RATE_ADJ_NEW_POINTS", "2024-01-31T00:00:00", "70")));
        assertTrue(out, out.contains(xy("GAS_RATE_ADJ_CURVE", "2024-01-01T00:00:00", "5000.0")));
        // 51 gas curve samples.
        assertEquals(out, 51, count(out, "<object name=\"GAS_RATE_ADJ_CURVE\">"));
        // The phase attribute is written as "Oil".
        assertTrue(out, out.contains("phase=\"Oil\""));
    }

    static String trend(String date, String from) throws Exception {
        // Loads well_tests.sql and then trend.sql, so trend.sql may add to or override the well
        // data; todate is fixed.
        return run(data("well_tests.sql", "trend.sql"), "model", WEB + "TrendTestResultGraphModel", "object_id=W1",
                "date=" + date, "fromdate=" + from, "todate=2024-03-01T00:00:00", "data_class=PWEL_RESULT");
    }

    static String xy(String name, String x, String y) {
        // Like point but with two coordinates, for the trend and decline graphs.
        return "<object name=\"" + name + "\">\n    <property name=\"x\" datavalue=\"" + x + "\"/>\n"
                + "    <property name=\"y\" datavalue=\"" + y + "\"/>";
    }

    @Test
    public void trendTestResultGraphTitle() throws Exception {
        // The title embeds HTML tags and names the segment that holds 2024-01-15.
        assertEquals("Well Test Trend Curve for well <b>Well A-1</b>,<br/> For trend segment from 2024-01-01T00:00:00"
                + " to 2024-01-31T00:00:00.", run(data("well_tests.sql"), "call", WEB + "TrendTestResultGraphModel",
                "getGraphTitle", "W1", "2024-01-15T00:00:00", "2023-12-01T00:00:00", "2024-03-01T00:00:00"));
    }

    @Test
    public void wellDeclineResultGraphModel() throws Exception {
        // Decline curve from 2024-02-01 for net oil with factor 0.01.
        String out = decline("EXPONENTIAL");
        assertTrue(out, out.contains("<property name=\"y\" datatype=\"NUMBER\" dataunit=\"Sm3/d\""
                + " axislabel=\"Oil Rate\""));
        // 50 samples, x from 0 to 98 in steps of 2.
        assertEquals(out, 50, count(out, "<object name=\"CURVE\">"));
        // The curve starts at rate 81 at x = 0.
        assertTrue(out, out.contains(xy("CURVE", "0.0", "81.0")));
        // Consistent with 81·e^(−0.01·98) ≈ 81·0.3753 ≈ 30.40, an exponential decline at the given
        // factor.
        assertTrue(out, out.contains(xy("CURVE", "98.0", "30.400199006963366")));
    }

    static String decline(String method) throws Exception {
        // Only the trend method varies between callers; the decline factor and the window are
        // fixed.
        return run(data("well_tests.sql", "decline.sql"), "model", WEB + "WellDeclineResultGraphModel", "object_id=W1",
                "date=2024-02-01T00:00:00", "fromdate=2024-01-01T00:00:00", "todate=2024-03-01T00:00:00",
                "trend_parameter=NET_OIL_RATE_ADJ", "trend_method=" + method, "decline_factor=0.01",
                "data_class=WELL_DECLINE");
    }

    @Test
    public void wellDeclineResultGraphTitle() throws Exception {
        // The title shows the date without time and a fixed horizon of 100 days.
        assertEquals("<br/> Well Decline Curves for well <b>Well A-1</b><br/> For trend parameter = <b>NET_OIL_RATE_ADJ"
                + "</b><br/> From <b>2024-02-01</b> till 100 days", run(data("well_tests.sql"), "call",
                WEB + "WellDeclineResultGraphModel", "getGraphTitle", "W1", "2024-02-01T00:00:00", "NET_OIL_RATE_ADJ"));
    }
}
