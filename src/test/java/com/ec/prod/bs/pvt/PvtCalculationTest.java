/*
 * Runs CalculateStdAdjValuesAction through Runner once per test, with pvt_test.sql and scripts
 * that switch the PVT method or the well setup. It then reads the adjusted columns from the device
 * view, the flowline result and the well result to check standard rates, masses and densities.
 * Expected values are built in each test from the flowing values and the factors named in its
 * comment. If a factor changes in a script, it must also change in the test. Two tests instead
 * load the scripts themselves and call EcBsPVTTable or EcBsPVTShrinkage directly, to check how the
 * factors of several streams are weighed by split.
 */
package com.ec.prod.bs.pvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/**
 * The PVT methods, each started from CalculateStdAdjValuesAction on result 101 of test device TD1 (pvt/event.xml),
 * the method chosen by the well's WELL_TEST_METHOD and its PROSTY_CODES.ALT_CODE. Flowing values (pvt_test.sql):
 * P 20, T 60, oil 100, gas 5000, water 50, densities oil 850, gas 0.8, water 1000.
 */
public class PvtCalculationTest extends RunnerTestSupport {
    private static final String ACTION = "com.ec.prod.pt.screens.model.web.CalculateStdAdjValuesAction";
    /**
     * The column order is oil, gas and water rates, then the three mass rates, then the three
     * densities. Every expected array read through device() or ADJ follows this order.
     */
    private static final String ADJ = "NET_OIL_RATE_ADJ, GAS_RATE_ADJ, TOT_WATER_RATE_ADJ, NET_OIL_MASS_RATE_ADJ,"
            + " GAS_MASS_RATE_ADJ, TOT_WATER_MASS_RATE_ADJ, NET_OIL_DENSITY_ADJ, GAS_DENSITY_ADJ, TOT_WATER_DENSITY_ADJ";

    private static String calculate(String... data) throws Exception {
        // Each script takes two slots, "--data" and its path, plus three slots for the command,
        // the action class and the event file. No --args file is passed.
        String[] argv = new String[data.length * 2 + 3];
        for (int i = 0; i < data.length; i++) {
            argv[2 * i] = "--data";
            argv[2 * i + 1] = file("pvt/" + data[i]);
        }
        argv[argv.length - 3] = "action";
        argv[argv.length - 2] = ACTION;
        argv[argv.length - 1] = file("pvt/event.xml");
        return Runner.run(argv);
    }

    /** The first row of a query, its columns as numbers (null as NaN). */
    private static double[] row(String sql) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            assertTrue(sql, rs.next());
            double[] values = new double[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                // getDouble would read a NULL as 0, so nulls become NaN instead. assertEquals on
                // doubles treats two NaNs as equal, so an expected NaN matches an unwritten
                // column.
                values[i] = rs.getObject(i + 1) == null ? Double.NaN : rs.getDouble(i + 1);
            }
            return values;
        }
    }

    /**
     * Only as many columns as expected are compared, so a query may return more. A shorter result
     * fails with an index error. The tolerance is an absolute 1e-6.
     */
    private static void assertValues(double[] expected, double[] actual) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("column " + (i + 1), expected[i], actual[i], 1e-6);
        }
    }

    private static double[] device() throws Exception {
        return row("SELECT " + ADJ + " FROM TV_PVT_PT_EQPM_VALUES WHERE OBJECT_ID = 'TD1' AND RESULT_NO = 101");
    }

    @Test
    public void noShrinkCopiesTheFlowingValues() throws Exception {
        String out = calculate("pvt_test.sql");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // Masses are rate times flowing density: 100 * 850 = 85000, 5000 * 0.8 = 4000 and 50 *
        // 1000 = 50000.
        double[] flowing = { 100, 5000, 50, 85000, 4000, 50000, 850, 0.8, 1000 };
        assertValues(flowing, device());
        assertValues(flowing, row("SELECT " + ADJ + " FROM PFLW_RESULT WHERE OBJECT_ID = 'FL1'"));
        // the single flowing well: rates and fluid ratios
        assertValues(flowing, row("SELECT " + ADJ + " FROM PWEL_RESULT WHERE OBJECT_ID = 'W1'"));
        // Water cut is 100 * 50 / 150 = 33.3 %, GOR is 5000 / 100 = 50 and GLR is 5000 / 150 =
        // 33.3, all from the flowing rates.
        assertValues(new double[] { 100.0 * 50 / 150, 50, 5000.0 / 150 },
                row("SELECT WATERCUT_PCT, GOR, FORMATION_GLR FROM PWEL_RESULT WHERE OBJECT_ID = 'W1'"));
    }

    @Test
    public void shrinkConAppliesTheStreamFormulas() throws Exception {
        assertTrue(calculate("pvt_test.sql", "method_shrink_con.sql").startsWith("status: 0\n"));
        // Q1: OSR = 0.9 - 0.001 * 20 = 0.88, GSR = 0.95 + 0.0005 * 60 = 0.98, GIS = 40; W1's standard densities
        double oil = 100 * 0.88;
        // Gas is 5000 * 0.98 = 4900 plus 88 * 40 = 3520 in solution, 8420 in all. The masses use
        // the standard densities 840 and 0.75.
        double gas = 5000 * 0.98 + oil * 40;
        assertValues(new double[] { oil, gas, 50, oil * 840, gas * 0.75, 50000, 840, 0.75, 1000 }, device());
        // The ratios now use the standard rates: water cut 5000 / 138 = 36.2 %, GOR 8420 / 88 =
        // 95.7 and GLR 8420 / 138 = 61.0.
        assertValues(new double[] { 100 * 50 / (50 + oil), gas / oil, gas / (oil + 50) },
                row("SELECT WATERCUT_PCT, GOR, FORMATION_GLR FROM PWEL_RESULT WHERE OBJECT_ID = 'W1'"));
    }

    @Test
    public void shrinkConWeighsTheWellsByTheirOilAndGasParts() throws Exception {
        // W2's stream Q2 (OSR 0.8, GSR 0.9, GIS 60) is found through its bore and perforations; oil parts W1 0.6,
        // W2 0.4, gas parts 0.7, 0.3: gas in solution is weighted by the oil parts
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "method_shrink_con.sql").startsWith("status: 0\n"));
        // Oil is 100 * (0.528 + 0.32) = 84.8. Gas is 5000 * (0.686 + 0.27) = 4780 plus 84.8 * 48 =
        // 4070.4 in solution, 8850.4 in all.
        double oil = 100 * (0.88 * 0.6 + 0.8 * 0.4);
        double gas = 5000 * (0.98 * 0.7 + 0.9 * 0.3) + oil * (40 * 0.6 + 60 * 0.4);
        // With two wells the oil and gas masses and densities come out as 0, while water keeps its
        // 50000 and 1000.
        assertValues(new double[] { oil, gas, 50, 0, 0, 50000, 0, 0, 1000 }, device());
        assertValues(new double[] { oil, gas }, row("SELECT NET_OIL_RATE_ADJ, GAS_RATE_ADJ FROM PFLW_RESULT"));
        // two flowing wells: no well rates
        assertEquals(0, row("SELECT COUNT(*) FROM PWEL_RESULT WHERE NET_OIL_RATE_ADJ IS NOT NULL")[0], 0);
    }

    @Test
    public void shrinkFromWellRefValUsesTheWellReferenceValues() throws Exception {
        // Gas is 5000 * 0.95 + 90 * 50 = 9250, and the masses are 90 * 850 = 76500 and 9250 * 0.8
        // = 7400.
        assertTrue(calculate("pvt_test.sql", "method_ref_value.sql").startsWith("status: 0\n"));
        // WT_OIL_SHRINKAGE 0.9, WT_GAS_SHRINKAGE 0.95, WT_GAS_IN_SOLUTION 50; densities stay the flowing ones
        assertValues(new double[] { 90, 5000 * 0.95 + 90 * 50, 50, 90 * 850, 9250 * 0.8, 50000, 850, 0.8, 1000 },
                device());
    }

    @Test
    public void tableConvInterpolatesThePvtTable() throws Exception {
        assertTrue(calculate("pvt_test.sql", "method_pvt_table.sql").startsWith("status: 0\n"));
        // Q1 at 20 bar, between the rows at 10 and 30: Bo 1.3, Bg 0.05, Bw 1.02, Rs 70
        double oil = 100 / 1.3;
        // Oil is 100 / 1.3 = 76.92 and water is 50 / 1.02 = 49.02. Gas is 5000 / 0.05 = 100000
        // plus 76.92 * 70 = 5384.6 in solution. The masses use 840, 0.75 and 1020.
        double gas = 5000 / 0.05 + oil * 70;
        double water = 50 / 1.02;
        assertValues(new double[] { oil, gas, water, oil * 840, gas * 0.75, water * 1020, 840, 0.75, 1020 },
                device());
    }

    @Test
    public void userExitGivesTheStandardValues() throws Exception {
        // the plainest user exit returns the flowing values as standard values through its 12 OUT parameters
        assertTrue(calculate("pvt_test.sql", "method_user_exit.sql").startsWith("status: 0\n"));
        // These are the same nine values as with no shrink.
        assertValues(new double[] { 100, 5000, 50, 85000, 4000, 50000, 850, 0.8, 1000 }, device());
    }

    @Test
    public void lockedResultIsRefused() throws Exception {
        String out = calculate("pvt_test.sql", "locked.sql");
        assertTrue(out, out.startsWith("status: 2\ntext: Result no 101 is locked: the month 2026-03 is locked."));
        // COUNT of a column skips NULLs, so 0 shows that no device row received an adjusted rate.
        assertEquals(0, row("SELECT COUNT(NET_OIL_RATE_ADJ) FROM TV_PVT_PT_EQPM_VALUES")[0], 0);
    }

    @Test
    public void pvtTableWeighsBgByTheGasSplitAndRsByTheOilSplit() throws Exception {
        // No action runs in this test, so the scripts are applied directly to this test's database
        // before EcDsPVT reads its tables.
        try (Connection conn = ConnectionFactory.getConnection()) {
            for (String data : new String[] { "pvt/pvt_test.sql", "pvt/two_wells.sql" }) {
                ConnectionFactory.runSql(conn, new String(Files.readAllBytes(Paths.get(file(data)))));
            }
        }
        // one well on streams Q1 (oil split 1, gas split 0.6) and Q2 (oil split 0, gas split 0.4)
        String daytime = "2026-03-15T00:00:00";
        EcDsPVT db = new EcDsPVT();
        Hashtable<String, Object> fluid = new Hashtable<String, Object>();
        fluid.put("daytime", daytime);
        fluid.put("STREAMNAME", new Vector<Object>(Arrays.asList("Q1", "Q2")));
        fluid.put("OILSPLITFACTOR", new Vector<Object>(Arrays.asList(1.0, 0.0)));
        fluid.put("GASSPLITFACTOR", new Vector<Object>(Arrays.asList(0.6, 0.4)));
        fluid.put("WATSPLITFACTOR", new Vector<Object>(Arrays.asList(1.0, 0.0)));
        fluid.put("PVTTABLE", new Vector<Object>(Arrays.asList(db.getPVTTable("Q1", daytime),
                db.getPVTTable("Q2", daytime))));
        EcBsPVTTable table = new EcBsPVTTable();
        table.setStreamFluid(fluid);
        // getPVT returns its four results through one-element arrays.
        double[] bo = new double[1], bg = new double[1], bw = new double[1], rs = new double[1];
        table.getPVT(20, 60, bo, bg, bw, rs);
        assertEquals(1.3, bo[0], 1e-9);
        // Bg weighs Q1's 0.05 and Q2's 0.04 by the gas splits, giving 0.046. Rs weighed by the oil
        // splits is Q1's 70 alone.
        assertEquals(0.05 * 0.6 + 0.04 * 0.4, bg[0], 1e-9);
        assertEquals(70 * 1.0 + 40 * 0.0, rs[0], 1e-9);
    }

    @Test
    public void shrinkConWeighsEveryWellWhenOneWellBringsAllTheGas() throws Exception {
        // W1 oil part 1, gas part 0; W2 oil part 0, gas part 1: both wells count, whichever comes first
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "split_by_phase.sql", "method_shrink_con.sql")
                .startsWith("status: 0\n"));
        // Oil is 100 * 0.88 = 88 through W1's Q1. Gas is 5000 * 0.9 = 4500 through W2's Q2, plus
        // 88 * 40 = 3520 in solution.
        assertValues(new double[] { 88, 5000 * 0.9 + 88 * 40 },
                row("SELECT NET_OIL_RATE_ADJ, GAS_RATE_ADJ FROM PFLW_RESULT"));
    }

    @Test
    public void shrinkageWeighsEveryStreamOfTheWell() throws Exception {
        try (Connection conn = ConnectionFactory.getConnection()) {
            for (String data : new String[] { "pvt/pvt_test.sql", "pvt/two_wells.sql" }) {
                ConnectionFactory.runSql(conn, new String(Files.readAllBytes(Paths.get(file(data)))));
            }
        }
        // streams Q1 (oil split 1, gas split 0.6) and Q2 (oil split 0, gas split 0.4): the oil split is complete
        // at Q1, the gas split only at Q2
        String daytime = "2026-03-15T00:00:00";
        EcDsPVT db = new EcDsPVT();
        Hashtable<String, Object> fluid = new Hashtable<String, Object>();
        fluid.put("STREAMNAME", new Vector<Object>(Arrays.asList("Q1", "Q2")));
        fluid.put("OILSPLITFACTOR", new Vector<Object>(Arrays.asList(1.0, 0.0)));
        fluid.put("GASSPLITFACTOR", new Vector<Object>(Arrays.asList(0.6, 0.4)));
        fluid.put("PVTTABLE", new Vector<Object>(Arrays.asList(db.getStreamShrinkageFactors("Q1", daytime),
                db.getStreamShrinkageFactors("Q2", daytime))));
        EcBsPVTShrinkage shrinkage = new EcBsPVTShrinkage();
        shrinkage.setStreamFluid(fluid);
        double[] osr = new double[1], gsr = new double[1], gis = new double[1];
        // OSR 0.88 and GIS 40 come from Q1 alone, since its oil split is 1. GSR weighs 0.98 and
        // 0.9 by 0.6 and 0.4, giving 0.948.
        shrinkage.getPVT(20, 60, 0.8, osr, gsr, gis);
        assertValues(new double[] { 0.88, 0.98 * 0.6 + 0.9 * 0.4, 40 }, new double[] { osr[0], gsr[0], gis[0] });
    }

    @Test
    public void shrinkFromWellRefValWeighsTheWellsByTheirParts() throws Exception {
        // oil parts W1 0.6, W2 0.4, gas parts 0.7, 0.3; W2: WT_OIL_SHRINKAGE 0.8, WT_GAS_SHRINKAGE 0.9, GIS 60
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "method_ref_value.sql").startsWith("status: 0\n"));
        // Oil is 54 from W1 and 32 from W2. Gas is 5000 * (0.665 + 0.27) = 4675, plus 54 * 50 and
        // 32 * 60 in solution, 9295 in all.
        double oil1 = 100 * 0.6 * 0.9, oil2 = 100 * 0.4 * 0.8;
        assertValues(new double[] { oil1 + oil2, 5000 * (0.7 * 0.95 + 0.3 * 0.9) + oil1 * 50 + oil2 * 60 },
                row("SELECT NET_OIL_RATE_ADJ, GAS_RATE_ADJ FROM PFLW_RESULT"));
    }

    @Test
    public void tableConvWithoutGasAndWaterFactorsGivesNoFreeGasAndWater() throws Exception {
        assertTrue(calculate("pvt_test.sql", "method_pvt_table.sql", "no_gas_water_factor.sql")
                .startsWith("status: 0\n"));
        double oil = 100 / 1.3;
        // Gas is only the 76.92 * 70 in solution and water is 0, yet all three standard densities
        // are still written.
        assertValues(new double[] { oil, oil * 70, 0, oil * 840, oil * 70 * 0.75, 0, 840, 0.75, 1020 }, device());
    }

    @Test
    public void tableConvOfTwoWellsConvertsTheCondensate() throws Exception {
        // Bo 1.3 * 0.6 + 1.2 * 0.4, Bg 0.05 * 0.7 + 0.04 * 0.3, Rs 70 * 0.6 + 40 * 0.4; gas in solution from the
        // condensate
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "method_pvt_table.sql", "condensate.sql")
                .startsWith("status: 0\n"));
        double cond = 10 / 1.26;
        // Bo is 0.78 + 0.48 = 1.26, Bg is 0.035 + 0.012 = 0.047 and Rs is 42 + 16 = 58. The
        // condensate rate 10 over Bo gives 7.94, and the gas rate adds 7.94 * 58 in solution from
        // it.
        assertValues(new double[] { 100 / 1.26, cond, 5000 / 0.047 + cond * 58 },
                row("SELECT NET_OIL_RATE_ADJ, NET_COND_RATE_ADJ, GAS_RATE_ADJ FROM PFLW_RESULT"));
    }

    @Test
    public void tableConvSplitsWaterEvenlyWhenNoWellIsExpectedToGiveIt() throws Exception {
        // water parts 0.5 each: Bw 1.02 * 0.5 + 1.0 * 0.5, water densities 1020 and 1010
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "method_pvt_table.sql", "no_theor_water.sql")
                .startsWith("status: 0\n"));
        // Bw 1.01 gives 50 / 1.01 = 49.5, and the water density is the even mean of 1020 and 1010.
        assertValues(new double[] { 50 / 1.01, 1015 },
                row("SELECT TOT_WATER_RATE_ADJ, TOT_WATER_DENSITY_ADJ FROM PFLW_RESULT"));
    }

    @Test
    public void tableConvKeepsAStreamOfCondensateAndWater() throws Exception {
        // W2's stream Q2 through P2 has oil and gas splits 0 and water split 1: Bw 1.02 * 0.6 + 1.0 * 0.4
        assertTrue(calculate("pvt_test.sql", "two_wells.sql", "method_pvt_table.sql", "cond_perforation.sql")
                .startsWith("status: 0\n"));
        // Q2 still counts through W2's water part of 0.4 although its oil and gas splits are 0:
        // 1.02 * 0.6 + 1.0 * 0.4 = 1.012.
        assertEquals(50 / 1.012, row("SELECT TOT_WATER_RATE_ADJ FROM PFLW_RESULT")[0], 1e-6);
    }

    @Test
    public void failedUpdateIsReported() throws Exception {
        // a user id longer than LAST_UPDATED_BY (30 characters)
        System.setProperty("ec.user.id", "maria.fernanda.rodriguez@operator.example");
        try {
            String out = calculate("pvt_test.sql");
            assertTrue(out, out.startsWith("status: 2\n"));
        } finally {
            // The property is cleared in finally, so later tests in the same JVM do not inherit
            // the long user id even when an assertion fails.
            System.clearProperty("ec.user.id");
        }
    }
}
