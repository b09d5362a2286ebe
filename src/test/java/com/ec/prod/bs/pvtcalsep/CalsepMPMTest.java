/*
 * Runs CalsepMPM through CalculateStdAdjValuesAction with the PVT and Calsep scripts. Every such
 * run stops at the COM call with the status-2 text held in NO_COM_SERVER. Because no result comes
 * back, the tests check what was prepared instead. An appender on CalsepMPM's logger captures the
 * logged input in a StringWriter; it is added before each test and removed after it. Two tests
 * call the private writeResult by reflection with hand-built MPMOutput objects to check the rows
 * written to PVTSIM_RATE and PVTSIM_COMP.
 */
package com.ec.prod.bs.pvtcalsep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.prod.bs.pvtcalsep.container.MPMOutput;

/**
 * CalsepMPM started from CalculateStdAdjValuesAction on result 101 (pvt/event.xml) whose well's test method names
 * it. The Calsep COM server is not on this machine: the job reads its input, reaches the DCOM call on this machine
 * (j-interop finds no Windows registry service on 127.0.0.1) and reports that as the action's status 2.
 */
public class CalsepMPMTest extends RunnerTestSupport {
    private static final String ACTION = "com.ec.prod.pt.screens.model.web.CalculateStdAdjValuesAction";
    private static final String NO_COM_SERVER = "status: 2\ntext: Message not found for errorCode: 0xC0000001\n";
    private final Logger log = Logger.getLogger(CalsepMPM.class);
    private final StringWriter input = new StringWriter();
    private WriterAppender appender;

    @Before
    public void captureInputLog() {
        appender = new WriterAppender(new PatternLayout("%m%n"), input);
        log.addAppender(appender);
        // Turning additivity off keeps the captured lines out of the root appenders. Level INFO
        // makes the input lines reach the writer whatever level is configured.
        log.setAdditivity(false);
        log.setLevel(Level.INFO);
    }

    @After
    public void stopCapture() {
        log.removeAppender(appender);
        log.setAdditivity(true);
        // A null level makes the logger inherit its level again, as before the test.
        log.setLevel(null);
    }

    /**
     * Unlike the PVT test's helper, paths keep their folder, because the scripts come from both
     * pvt and calsep.
     */
    private static String calculate(String... data) throws Exception {
        String[] argv = new String[data.length * 2 + 3];
        for (int i = 0; i < data.length; i++) {
            argv[2 * i] = "--data";
            argv[2 * i + 1] = file(data[i]);
        }
        argv[argv.length - 3] = "action";
        argv[argv.length - 2] = ACTION;
        argv[argv.length - 1] = file("pvt/event.xml");
        return Runner.run(argv);
    }

    private static String query(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are joined by "|" and each row ends with a newline. A NULL prints as
                    // "null", and no rows give an empty string.
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void oneFluidGoesToTheMeterCalculationOnTheComServer() throws Exception {
        String out = calculate("pvt/pvt_test.sql", "calsep/calsep_test.sql");
        assertTrue(out, out.startsWith(NO_COM_SERVER));
        String read = input.toString();
        // the fluid of Q1 and the DV_PVT_SIM input, K-factors in presentation order (SRF_KFACTORS_3 is disabled)
        assertTrue(read, read.contains("xmlFluid : <Fluid Name=\"Q1\"><Component No"));
        // Only two K-factors are expected, because SRF_KFACTORS_3 is disabled in the data.
        assertTrue(read, read.contains("kfactors                     : [2.5, 1.5]"));
        assertTrue(read, read.contains("pressures                    : [20.0, null, null"));
        assertTrue(read, read.contains("oilDensityCorrectionSwitch : 1"));
        assertTrue(read, read.contains("gasDensityCorrectionSwitch : 0"));
        assertTrue(read, read.contains("oilFlowRate                : 100.0"));
        // With one fluid the meter calculation is used, so no mix input is logged.
        assertTrue(read, !read.contains("MixInput"));
        // The COM call fails before any result exists, so nothing is written.
        assertEquals("", query("SELECT * FROM PVTSIM_RATE"));
    }

    @Test
    public void theInputIsReadWithoutLeavingAConnectionOpen() throws Exception {
        assertTrue(calculate("pvt/pvt_test.sql", "calsep/calsep_test.sql").startsWith(NO_COM_SERVER));
        // The only open session is the one this query uses, so the job left none of its own
        // connections open.
        assertEquals("1\n", query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    @Test
    public void twoFluidsGoToTheMixCalculationOnTheComServer() throws Exception {
        String out = calculate("pvt/pvt_test.sql", "pvt/two_wells.sql", "calsep/calsep_test.sql",
                "calsep/two_fluids.sql");
        assertTrue(out, out.startsWith(NO_COM_SERVER));
        String read = input.toString();
        // the hydrocarbon mass rates of the quality streams (oil + gas of W1 and of W2) and their fluids
        assertTrue(read, read.contains("flowRates         : [89000.0, 31500.0]"));
        assertTrue(read, read.contains("XMLFluids         : [<Fluid Name=\"Q1\">"));
        assertTrue(read, read.contains(", <Fluid Name=\"Q2\">"));
    }

    @Test
    public void resultWithoutMeterInputIsRefused() throws Exception {
        String out = calculate("pvt/pvt_test.sql", "calsep/calsep_test.sql", "calsep/no_input.sql");
        assertTrue(out, out.startsWith("status: 2\ntext: No data found for Calsep calculation.\n"));
    }

    @Test
    public void resultsAreInsertedThenUpdated() throws Exception {
        // the write that follows the COM server's answer: an INSERT, and on the second run the duplicate key
        // (Oracle's error code 1) turns it into an UPDATE
        Method write = CalsepMPM.class.getDeclaredMethod("writeResult", String.class, String.class, String.class,
                MPMOutput.class);
        // writeResult is private; it is called with the object id, daytime, result number and
        // output in that order.
        write.setAccessible(true);
        // Both writes use the same key, so the first inserts and the second hits the duplicate key
        // and updates. That leaves 2.5.
        for (double rate : new double[] { 1.5, 2.5 }) {
            MPMOutput output = new MPMOutput();
            output.getStandardConditions().getGas().setMassflowrate(rate);
            output.getMultiPhaseMeter().getSimulation().getTotal().setMpmCompositionComponents(
                    Collections.nCopies(22, rate));
            output.getMultiPhaseMeter().getCalibration().getTotal().setMpmCompositionComponents(
                    Collections.nCopies(22, 9.0));
            write.invoke(new CalsepMPM(), "TD1", "2026-03-15T00:00:00", "101", output);
        }
        assertEquals("TD1|101|2.5|0\n", query("SELECT OBJECT_ID, RESULT_NO, STD_GAS_MRATE, ERROR_NO FROM PVTSIM_RATE"));
        // One PVTSIM_COMP row is written per composition path, and its CODE names where in
        // MPMOutput the values came from.
        assertEquals("MPMOutput.MultiPhaseMeter.Calibration.Total|9\nMPMOutput.MultiPhaseMeter.Simulation.Total|2.5\n",
                query("SELECT CODE, COMPNO_01 FROM PVTSIM_COMP ORDER BY CODE"));
    }

    @Test
    public void componentsThatAPhaseLacksAreWrittenAsMinusOne() throws Exception {
        Method write = CalsepMPM.class.getDeclaredMethod("writeResult", String.class, String.class, String.class,
                MPMOutput.class);
        write.setAccessible(true);
        MPMOutput output = new MPMOutput();
        output.getMultiPhaseMeter().getCalibration().getTotal().setMpmCompositionComponents(
                Collections.nCopies(22, 9.0));
        // The simulation total has 20 components against 22 for the calibration, so its COMPNO_21
        // is written as -1 while COMPNO_20 holds 2.5.
        output.getMultiPhaseMeter().getSimulation().getTotal().setMpmCompositionComponents(
                Collections.nCopies(20, 2.5));
        write.invoke(new CalsepMPM(), "TD1", "2026-03-15T00:00:00", "101", output);
        assertEquals("MPMOutput.MultiPhaseMeter.Calibration.Total|9|9\n"
                + "MPMOutput.MultiPhaseMeter.Simulation.Total|2.5|-1\n",
                query("SELECT CODE, COMPNO_20, COMPNO_21 FROM PVTSIM_COMP ORDER BY CODE"));
    }
}
