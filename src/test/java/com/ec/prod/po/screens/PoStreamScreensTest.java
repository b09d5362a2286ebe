/*
 * Checks the stream, tank, balancing and facility-analysis helpers, two transformers and the
 * monthly composite action on po/po.sql. Some checks compare the text Runner.run returns. Others
 * read tables afterwards through query(), which renders rows as text. The loaded flag makes call()
 * pass the data file only on its first use in a test, so later calls see whatever earlier ones
 * left. Action output starts with a "status:" and "text:" header before the document.
 */
package com.ec.prod.po.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;

/** The stream, tank and analysis screens of com.ec.prod.po, on po/po.sql. */
public class PoStreamScreensTest extends RunnerTestSupport {
    private static final String WEB = "com.ec.prod.po.screens.model.web.";
    private static final String STREAM = WEB + "StreamDefaultValueHelper";

    /**
     * JUnit 4 creates a new instance for each test method, so this starts false in every test.
     */
    private boolean loaded;

    /** Runs "call ARGV...", the first time in a test with "--data po/po.sql". */
    private String call(String... argv) throws Exception {
        // Three leading slots hold "--data", the file and "call". After the first run, copyOfRange
        // from index 2 drops the first two, leaving "call" and the caller's arguments.
        String[] all = new String[argv.length + 3];
        all[0] = "--data";
        all[1] = file("po/po.sql");
        all[2] = "call";
        System.arraycopy(argv, 0, all, 3, argv.length);
        String out = Runner.run(loaded ? Arrays.copyOfRange(all, 2, all.length) : all);
        loaded = true;
        return out;
    }

    /**
     * Returns each row as its column values joined by single spaces, one line per row. A SQL NULL
     * is appended as the text "null".
     */
    private static String query(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection conn = ConnectionFactory.getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void calcMthAnalysisCompositeComposesTheSelectedStreams() throws Exception {
        // The action runs with the arguments file, the event document and recordStatus=ALL.
        // Success shows status 0 with null text, and no row is left marked modify.
        String out = Runner.run("--data", file("po/po.sql"), "--args", file("po/composite_args.xml"), "action",
                "com.ec.prod.po.screens.model.ejb.CalcMthAnalysisCompositeAction", file("po/composite_event.xml"),
                "recordStatus=ALL");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        assertFalse(out, out.contains("status=\"modify\""));
        // Ordered by object id and component number, so the expected text is stable.
        String composites = "SELECT A.OBJECT_ID, A.PHASE, TO_CHAR(A.DAYTIME, 'YYYY-MM-DD'), C.COMPONENT_NO, C.WT_PCT,"
                + " C.MOL_PCT FROM OBJECT_FLUID_ANALYSIS A, FLUID_ANALYSIS_COMPONENT C WHERE C.ANALYSIS_NO ="
                + " A.ANALYSIS_NO AND A.ANALYSIS_TYPE = 'MTH_COMPOSITE' ORDER BY 1, 4";
        // S1's March analyses 1 and 2 are averaged (April's analysis 3 is left out)
        assertEquals("S1 GAS 2024-03-01 C1 75 87\nS1 GAS 2024-03-01 C2 25 13\nS2 OIL 2024-03-01 C7+ 100 100\n",
                query(composites));
        // a second calculation replaces the composite
        Runner.run("--args", file("po/composite_args.xml"), "action",
                "com.ec.prod.po.screens.model.ejb.CalcMthAnalysisCompositeAction", file("po/composite_event.xml"),
                "recordStatus=ALL");
        // Still two composites, one each for S1 and S2, after the second run, so nothing was added
        // beside the old ones.
        assertEquals("2\n", query("SELECT COUNT(*) FROM OBJECT_FLUID_ANALYSIS WHERE ANALYSIS_TYPE = 'MTH_COMPOSITE'"));
    }

    @Test
    public void calcMthAnalysisCompositeSkipsApprovedRowsWhenProcessingAll() throws Exception {
        // With PROCESS_ALL the approved row is passed over, so only S1 gets a composite.
        String out = Runner.run("--data", file("po/po.sql"), "--args", file("po/composite_args.xml"), "action",
                "com.ec.prod.po.screens.model.ejb.CalcMthAnalysisCompositeAction", file("po/composite_event.xml"),
                "recordStatus=PROCESS_ALL");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // the skipped (STATUS OK) row keeps its status
        assertTrue(out, out.contains("<object name=\"STRM_MTH_ANALYSIS\" status=\"modify\">"));
        assertEquals("S1\n",
                query("SELECT OBJECT_ID FROM OBJECT_FLUID_ANALYSIS WHERE ANALYSIS_TYPE = 'MTH_COMPOSITE'"));
    }

    @Test
    public void calcMthAnalysisCompositeReportsAMonthWithoutAnalyses() throws Exception {
        String out = Runner.run("--data", file("po/po.sql"), "--args", file("po/composite_args.xml"), "action",
                "com.ec.prod.po.screens.model.ejb.CalcMthAnalysisCompositeAction", file("po/composite_event_feb.xml"));
        // A month with no analysis fails with status 2, and the message names the stream, the
        // phase and the month.
        assertTrue(out, out.startsWith("status: 2\ntext: ORA-20000: No analysis of stream S1 phase GAS in 2024-02"
                + " to compose."));
    }

    @Test
    public void truckTicketFormLaysOutTheSections() throws Exception {
        // The layout needs only the document, so no data file is loaded. Each section gets a group
        // number and the next number as its subgroup (General 1/2, Volume 3/4, Remarks 7/8). Its
        // properties sit in the subgroup with the value in column 2 and the label in column 1 of
        // the same row.
        String out = Runner.run("transform", WEB + "TruckTicketFormTransformer", file("po/truck_ticket.xml"));
        assertTrue(out, out.contains("<group viewgrouplabel=\"General\" viewgroup=\"1\" viewsubgroup=\"2\""
                + " viewrow=\"1\" viewcol=\"1\" viewcolspan=\"2\" viewalign=\"top\"/>\n"
                + "    <group viewgrouplabel=\"Volume\" viewgroup=\"3\" viewsubgroup=\"4\" viewrow=\"1\""
                + " viewcol=\"3\""));
        assertTrue(out, out.contains("<group viewgrouplabel=\"Remarks\" viewgroup=\"7\" viewsubgroup=\"8\""));
        assertTrue(out, out.contains("<property name=\"DRIVER\" viewlabelhead=\"General\" viewrow=\"3\" viewcol=\"2\""
                + " viewgroup=\"2\"/>"));
        assertTrue(out, out.contains("<property name=\"NET_VOL\" viewlabelhead=\"Volume\" viewrow=\"3\" viewcol=\"2\""
                + " viewgroup=\"4\"/>"));
        assertTrue(out, out.contains("<label name=\"NET_VOL\" viewrow=\"3\" viewcol=\"1\" viewgroup=\"4\"/>"));
        // a hidden property gets no group and no label
        assertTrue(out, out.contains("<property name=\"OBJECT_ID\" viewhidden=\"true\" viewrow=\"1\" viewcol=\"7\"/>"));
        assertFalse(out, out.contains("<label name=\"OBJECT_ID\""));
    }

    @Test
    public void sumPerComponentTakesTheMaskOfTheFraction() throws Exception {
        String out = Runner.run("--data", file("po/po.sql"), "transform", WEB + "SumPerComponentTransformer",
                file("po/sum_per_component.xml"), "attrName=WT_FRAC");
        // With WT_FRAC, SUM_WT gets #0.000 and SUM_VOL gets #0.00; the VOL_FRAC run below gives
        // SUM_VOL #0.0000.
        assertTrue(out, out.contains("<property name=\"SUM_WT\" viewformatmask=\"#0.000\"/>"));
        assertTrue(out, out.contains("<property name=\"SUM_VOL\" viewformatmask=\"#0.00\"/>"));
        // the last item of the syntax has no ';' after it
        out = Runner.run("transform", WEB + "SumPerComponentTransformer", file("po/sum_per_component.xml"),
                "attrName=VOL_FRAC");
        assertTrue(out, out.contains("<property name=\"SUM_VOL\" viewformatmask=\"#0.0000\"/>"));
    }

    @Test
    public void sumPerComponentRefusesAnotherAttribute() throws Exception {
        // An attribute other than the fractions the transformer accepts fails with
        // TransformerException.
        assertThrows(TransformerException.class, () -> Runner.run("--data", file("po/po.sql"), "transform",
                WEB + "SumPerComponentTransformer", file("po/sum_per_component.xml"), "attrName=MOL_FRAC"));
    }

    @Test
    public void streamClosingDaytimeDefaultsAndOverrides() throws Exception {
        // The latest S1 LOAD closing before the given daytime is used: from the 10th it is
        // 03-05T18:00, but from 03-05T00:00 that one lies later, so 03-02T06:00 is returned. S2
        // UNLOAD has none, so the result is null.
        assertEquals("2024-03-05T18:00:00", call(STREAM, "getLastClosingDaytime", "S1", "LOAD", "2024-03-10T00:00:00"));
        assertEquals("2024-03-02T06:00:00", call(STREAM, "getLastClosingDaytime", "S1", "LOAD", "2024-03-05T00:00:00"));
        assertEquals("null", call(STREAM, "getLastClosingDaytime", "S2", "UNLOAD", "2024-03-10T00:00:00"));
        // The end date is the given day at 06:00.
        assertEquals("2024-03-10T06:00:00", call(STREAM, "getDefaultEndDate", "2024-03-10T00:00:00"));
        assertEquals("OVERRIDE", call(STREAM, "getDefaultOverride", "S1", "2024-03-10T00:00:00"));
        assertEquals("MEASURED", call(STREAM, "getDefaultOverride", "S1", "2024-02-29T00:00:00"));
        assertEquals("120", call(STREAM, "getDefaultOverrideValues", "S1", "2024-03-05T12:00:00", "GRS_VOL", "LOAD"));
        assertEquals("95", call(STREAM, "getDefaultOverrideValues", "S1", "2024-03-04T00:00:00", "NET_VOL", "LOAD"));
        assertEquals("Stream Day", call(STREAM, "getClassLabel", "strm_day_stream"));
        // An unknown class gives an empty label rather than null.
        assertEquals("", call(STREAM, "getClassLabel", "NO_SUCH_CLASS"));
    }

    @Test
    public void streamOverrideValueRefusesAnAttributeThatIsNoColumnName() throws Exception {
        // The helper's exception arrives as the cause of the runner's reflective wrapper, so the
        // message is read from getCause().
        Exception e = assertThrows(Exception.class, () -> call(STREAM, "getDefaultOverrideValues", "S1",
                "2024-03-05T12:00:00", "GRS_VOL FROM DUAL --", "LOAD"));
        assertEquals("Invalid attribute name: GRS_VOL FROM DUAL --", e.getCause().getMessage());
    }

    @Test
    public void streamUnitsFollowThePhaseAndUnitType() throws Exception {
        // S1's units are SM3PERDAY for data and MSCFPERDAY (label Mscf/d) for view. S2 measured by
        // mass is KGPERDAY with label t/d.
        assertEquals("SM3PERDAY", call(STREAM, "getDataUnit", "S1", "2024-03-10T00:00:00", "VOLUME"));
        assertEquals("MSCFPERDAY", call(STREAM, "getViewUnit", "S1", "2024-03-10T00:00:00", "VOLUME"));
        assertEquals("Mscf/d", call(STREAM, "getUomLabel", "S1", "2024-03-10T00:00:00", "VOLUME"));
        assertEquals("KGPERDAY", call(STREAM, "getDataUnit", "S2", "2024-03-10T00:00:00", "MASS"));
        assertEquals("t/d", call(STREAM, "getUomLabel", "S2", "2024-03-10T00:00:00", "MASS"));
        assertEquals("TONNEPERDAY", call(STREAM, "getViewUnit", "S1", "2024-03-10T00:00:00", "MASS"));
        // a stream without a version is taken as OIL
        assertEquals("bbl/d", call(STREAM, "getUomLabel", "S3", "2024-03-10T00:00:00", "VOLUME"));
    }

    @Test
    public void balancingFromDateFollowsTheCategory() throws Exception {
        String cls = WEB + "BalancingScreenHelper";
        // From 2024-03-10: OPENING_INVENTORY gives the last day of February, CLOSING_INVENTORY the
        // last day of March, and PRODUCTION the first day of March.
        assertEquals("2024-02-29T00:00:00", call(cls, "getFromDate", "OPENING_INVENTORY", "2024-03-10T00:00:00"));
        assertEquals("2024-03-31T00:00:00", call(cls, "getFromDate", "CLOSING_INVENTORY", "2024-03-10T00:00:00"));
        assertEquals("2024-03-01T00:00:00", call(cls, "getFromDate", "PRODUCTION", "2024-03-10T00:00:00"));
    }

    @Test
    public void tankExportStream() throws Exception {
        // T2 exports to S2; an unknown tank gives an empty string, not null.
        assertEquals("S2", call(WEB + "TankDefaultValueHelper", "getExportTankObjectID", "T2"));
        assertEquals("", call(WEB + "TankDefaultValueHelper", "getExportTankObjectID", "T9"));
    }

    @Test
    public void fctyAnalWhereClauseRestrictsEventsToNinetyDays() throws Exception {
        // The clause subtracts 90 days from the date in Oracle day arithmetic: 2024-06-01 − 90 =
        // 2024-03-03. Only the S1 events of 03-05 and 03-06 pass, as the query run with the clause
        // shows.
        String clause = call(WEB + "FctyAnalScreenHelper", "GetWhereClause", "EVENT", "2024-06-01T00:00:00");
        assertEquals("AND daytime > (to_date('2024-06-01T00:00:00', 'YYYY-MM-DD\"T\"hh24:mi:ss') - 90)", clause);
        assertEquals("S1 2024-03-05\nS1 2024-03-06\n", query("SELECT OBJECT_ID, TO_CHAR(DAYTIME, 'YYYY-MM-DD')"
                + " FROM STRM_EVENT WHERE OBJECT_ID = 'S1' " + clause + " ORDER BY DAYTIME"));
        // Any type other than EVENT adds no restriction.
        assertEquals("", call(WEB + "FctyAnalScreenHelper", "GetWhereClause", "DAILY", "2024-06-01T00:00:00"));
        // a quote in the date stays inside the literal
        assertEquals("AND daytime > (to_date('x'') OR (''1''=''1', 'YYYY-MM-DD\"T\"hh24:mi:ss') - 90)",
                call(WEB + "FctyAnalScreenHelper", "GetWhereClause", "EVENT", "x') OR ('1'='1"));
    }

    @Test
    public void fctyAnalWeekStartDayIsTheCurrentPropertyElseTheDefault() throws Exception {
        // The argument is a property path: one path gives its current value, WEDNESDAY, and the
        // other falls back to SUNDAY.
        assertEquals("WEDNESDAY", call(WEB + "FctyAnalScreenHelper", "getWeekStartDay", "/po/week_start_day"));
        assertEquals("SUNDAY", call(WEB + "FctyAnalScreenHelper", "getWeekStartDay", "/po/week_start_other"));
    }
}
