/*
 * Checks the well reference helpers on po/po.sql: WellDefaultValueHelper methods called through
 * the runner, and WellValidationHelper's SQL filter. The call helper loads the data on the first
 * call of each test and reuses it afterwards. The last two tests build the filter text and one of
 * them runs it against the loaded tables over JDBC.
 */
package com.ec.prod.wr.screens;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/** The well reference helpers of com.ec.prod.wr, on po/po.sql (W1 producer, W2 injector). */
public class WellScreensTest extends RunnerTestSupport {
    /**
     * Fully qualified helper class for the runner's "call" command.
     */
    private static final String WELL = "com.ec.prod.wr.screens.model.web.WellDefaultValueHelper";

    /**
     * JUnit 4 makes a new test object for each test method, so this flag starts false in every
     * test and the data is loaded once per test.
     */
    private boolean loaded;

    /** Runs "call WellDefaultValueHelper ARGV...", the first time in a test with "--data po/po.sql". */
    private String call(String... argv) throws Exception {
        // Four extra slots hold "--data", the file path, "call" and the class name, followed by
        // the caller's arguments.
        String[] all = new String[argv.length + 4];
        all[0] = "--data";
        all[1] = file("po/po.sql");
        all[2] = "call";
        all[3] = WELL;
        System.arraycopy(argv, 0, all, 4, argv.length);
        // After the first call, copyOfRange drops the first two entries, "--data" and the path,
        // leaving "call WELL argv...".
        String out = Runner.run(loaded ? Arrays.copyOfRange(all, 2, all.length) : all);
        // Set only after Runner.run returns, so a call that throws leaves the next one loading the
        // data again.
        loaded = true;
        return out;
    }

    @Test
    public void closingDaytimeAndProductionDayStart() throws Exception {
        assertEquals("2024-03-03T12:00:00", call("getLastClosingDaytime", "W1", "PWEL_EVENT_WORKOVER",
                "2024-03-10T00:00:00"));
        // W2 has no closing water event before that date.
        assertEquals("null", call("getLastClosingDaytime", "W2", "IWEL_EVENT_WATER", "2024-03-10T00:00:00"));
        // W2 has a production day of its own (08:00); W1 has the system's (06:00)
        assertEquals("2024-03-10T06:00:00", call("getProductionDayStart", "W1", "WELL", "2024-03-10T00:00:00"));
        assertEquals("2024-03-10T08:00:00", call("getProductionDayStart", "W2", "WELL", "2024-03-10T00:00:00"));
    }

    @Test
    public void wellTypeAndInjectionType() throws Exception {
        // The type as of 2024-03-10 is GP; the popup of 2024-02-10 gives a different label.
        assertEquals("GP", call("returnCorrectWellType", "W1", "WELL_TYPE", "2024-03-10T00:00:00"));
        assertEquals("Oil Producer", call("returnCorrectWellType", "W1", "WELL_TYPE_POPUP", "2024-02-10T00:00:00"));
        // WELL_TYPE_TEXT is not a handled column and gives "null".
        assertEquals("null", call("returnCorrectWellType", "W1", "WELL_TYPE_TEXT", "2024-02-10T00:00:00"));
        assertEquals("GI", call("returnInjType", "W2", "INJ_TYPE", "2024-03-05T10:00:00"));
        assertEquals("Gas Injection", call("returnInjType", "W2", "INJ_TYPE_POPUP", "2024-03-05T10:00:00"));
        // two injection types on 2024-03-06: none is chosen
        assertEquals("null", call("returnInjType", "W2", "INJ_TYPE", "2024-03-06T10:00:00"));
    }

    @Test
    public void injectionRateCalcMethodPrefersTheWellEvent() throws Exception {
        // The gas event's own method wins over the well version's.
        assertEquals("METER", call("getInjRateCalcMethod", "W2", "2024-03-10T00:00:00", "IWEL_EVENT_GAS",
                "RATE_CALC_METHOD"));
        assertEquals("Metered", call("getInjRateCalcMethod", "W2", "2024-03-10T00:00:00", "IWEL_EVENT_GAS",
                "RATE_CALC_METHOD_POPUP"));
        // the water event has no method: the well version's default
        assertEquals("Injection Curve", call("getInjRateCalcMethod", "W2", "2024-03-10T00:00:00",
                "IWEL_EVENT_WATER", "RATE_CALC_METHOD_POPUP"));
        // The steam event gives WELL_TEST.
        assertEquals("WELL_TEST", call("getInjRateCalcMethod", "W2", "2024-03-10T00:00:00", "IWEL_EVENT_STEAM",
                "RATE_CALC_METHOD"));
        // another event type runs no SQL: ""
        assertEquals("", call("getInjRateCalcMethod", "W2", "2024-03-10T00:00:00", "IWEL_EVENT_OIL",
                "RATE_CALC_METHOD"));
    }

    @Test
    public void unloadStreamFlowDirectionLabelAndOverride() throws Exception {
        // The last unload stream as of 2024-03-10 is S2.
        assertEquals("S2", call("getLastUnloadStreamId", "W1", "2024-03-10T00:00:00", "UNLOAD_STREAM_ID"));
        assertEquals("Oil export North", call("getLastUnloadStreamId", "W1", "2024-03-10T00:00:00",
                "UNLOAD_STREAM_ID_POPUP"));
        // An earlier date picks an earlier stream.
        assertEquals("Gas export", call("getLastUnloadStreamId", "W1", "2024-03-03T00:00:00",
                "UNLOAD_STREAM_ID_POPUP"));
        // getStreamName on 2024-03-01 gives "Oil export", while the popup on 2024-03-10 gave "Oil
        // export North", so the name depends on the date.
        assertEquals("Oil export", call("getStreamName", "S2", "2024-03-01T00:00:00"));
        assertEquals("UP", call("getLastFlowDirection", "W1", "2024-03-10T00:00:00", "FLOW_DIRECTION"));
        assertEquals("Upward", call("getLastFlowDirection", "W1", "2024-03-10T00:00:00", "FLOW_DIRECTION_POPUP"));
        // W2 has no flow direction.
        assertEquals("null", call("getLastFlowDirection", "W2", "2024-03-10T00:00:00", "FLOW_DIRECTION"));
        assertEquals("Well Day Status", call("getClassLabel", "PWEL_DAY_STATUS"));
        // The default override is MEASURED for W1 and OVERRIDE for W2.
        assertEquals("MEASURED", call("getDefaultOverride", "W1", "2024-03-10T00:00:00"));
        assertEquals("OVERRIDE", call("getDefaultOverride", "W2", "2024-03-10T00:00:00"));
    }

    @Test
    public void validationFilterFlagsTheValuesOutsideTheLimits() throws Exception {
        // Runner.run is used directly here, so this test loads po/po.sql itself.
        String filter = Runner.run("--data", file("po/po.sql"), "call",
                "com.ec.prod.wr.screens.model.web.WellValidationHelper", "getClassAttributes", "W1");
        // W1's own AVG_WH_PRESS limits win over the class ones
        assertEquals("OR (attribute_name='AVG_WH_PRESS' AND (1=2  OR s.AVG_WH_PRESS < 0 OR s.AVG_WH_PRESS > 200"
                + " OR s.AVG_WH_PRESS < EcBp_Well_SubDaily.getLastStoredValue(s.object_id, s.daytime,"
                + " 'AVG_WH_PRESS') * (1-0.1) OR s.AVG_WH_PRESS > EcBp_Well_SubDaily.getLastStoredValue(s.object_id,"
                + " s.daytime, 'AVG_WH_PRESS') * (1+0.1) ) )OR (attribute_name='AVG_WH_TEMP' AND (1=2  OR"
                + " s.AVG_WH_TEMP > 90 ) )", filter);
        // Runs the returned fragment against the loaded tables to show which readings it catches.
        StringBuilder rows = new StringBuilder();
        // The fragment starts with "OR", so it follows "1=2 ", which is always false; a row passes
        // only through one of the fragment's alternatives. The cross join with the distinct
        // attribute names tests each row once per attribute.
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT TO_CHAR(s.daytime, 'HH24:MI'), a.attribute_name"
                        + " FROM pwel_sub_day_status s, (SELECT DISTINCT attribute_name FROM v_val) a"
                        + " WHERE s.object_id = ? AND (1=2 " + filter + ") ORDER BY 1, 2")) {
            // Binds W1 to the only placeholder; the filter itself is concatenated into the SQL
            // text.
            ps.setString(1, "W1");
            try (ResultSet rs = ps.executeQuery()) {
                // ORDER BY 1, 2 fixes the order of the lines collected here.
                while (rs.next()) {
                    rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('\n');
                }
            }
        }
        // 07:00 too hot; 08:00 more than 10% above 07:00; 09:00 above 200
        assertEquals("07:00 AVG_WH_TEMP\n08:00 AVG_WH_PRESS\n09:00 AVG_WH_PRESS\n", rows.toString());
    }

    @Test
    public void validationFilterOfAWellWithoutOwnLimits() throws Exception {
        // Without limits of its own, W2 gets the class limits 10 to 150 and no percentage check
        // against the last stored value.
        assertEquals("OR (attribute_name='AVG_WH_PRESS' AND (1=2  OR s.AVG_WH_PRESS < 10 OR s.AVG_WH_PRESS > 150 ) )"
                + "OR (attribute_name='AVG_WH_TEMP' AND (1=2  OR s.AVG_WH_TEMP > 90 ) )",
                Runner.run("--data", file("po/po.sql"), "call", "com.ec.prod.wr.screens.model.web.WellValidationHelper",
                        "getClassAttributes", "W2"));
    }
}
