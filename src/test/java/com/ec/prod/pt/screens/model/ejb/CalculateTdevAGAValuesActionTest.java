package com.ec.prod.pt.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/**
 * Runs the AGA action for one device and well at 2026-01-01T06:00 on gas lift, with tdev_args.xml
 * as the screen arguments.
 */
public class CalculateTdevAGAValuesActionTest extends RunnerTestSupport {

    private String run(String objectId, String wellId) throws Exception {
        return run("aga/aga.sql", objectId, wellId);
    }

    private String run(String data, String objectId, String wellId) throws Exception {
        return Runner.run("--data", file(data), "--args", file("aga/tdev_args.xml"), "action",
                "com.ec.prod.pt.screens.model.ejb.CalculateTdevAGAValuesAction", file("aga/tdev_event.xml"),
                "OBJECT_ID=" + objectId, "DAYTIME=2026-01-01T06:00:00", "WELL_ID=" + wellId, "PHASE=GAS_LIFT");
    }

    /*
     * T1 has no densities configured: the action fills in RHOTP = 304.8 psia * 28.9 * 0.65 / (10.73 * 545.67 R) and
     * RHOS = 14.73 * 28.9 * 0.65 / (10.73 * 519.67 R), the standard temperature (F) in Rankine. T2 has its own
     * densities. One hour of flow each, Sm3/h converted to the attribute's data unit Sm3/d.
     */
    @Test
    public void writesTheHourlyVolumeOfEachTestDeviceIntoTheEvent() throws Exception {
        String out = run("T1", "W1");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        assertTrue(out, out.contains("<property name=\"GAS_RATE_AGA\" datavalue=\"37552.2937959"));
        assertTrue(out, out.contains("<property name=\"GAS_RATE_AGA\" datavalue=\"41283.6033481"));
        // There is one modified AGA row per device, T1 and T2.
        assertEquals(out, 2, out.split("<object name=\"PTST_TDEV_AGA\" status=\"modify\">").length - 1);
    }

    /* The densities filled in for T1 are those of the ideal gas at absolute pressure and temperature. */
    @Test
    public void computedDensitiesGiveTheVolumeOfTheSameDensitiesConfigured() throws Exception {
        // Worked: RHOTP ≈ 5725.7 / 5855.0 ≈ 0.978 and RHOS ≈ 276.70 / 5576.1 ≈ 0.0496.
        String computed = run("T1", "W1");
        String configured = run("pt/tdev_densities.sql", "T1", "W1");
        // The tolerance is relative: 1e-9 of the configured rate.
        assertEquals(rate(configured), rate(computed), rate(configured) * 1e-9);
    }

    private static double rate(String out) {
        String at = "<property name=\"GAS_RATE_AGA\" datavalue=\"";
        // Only the first GAS_RATE_AGA in the output is compared.
        int i = out.indexOf(at) + at.length();
        return Double.parseDouble(out.substring(i, out.indexOf('"', i)));
    }

    @Test
    public void stopsWhenTheWellIsNotGasLifted() throws Exception {
        String out = run("T1", "W2");
        assertTrue(out, out.startsWith("status: 0\ntext: Well production method is not GAS LIFTED, exiting the "
                + "action.\n"));
        // Stopping early writes no modified row.
        assertFalse(out, out.contains("modify"));
    }

    @Test
    public void stopsWhenTheTestDeviceUsesAnotherGasMeterMethod() throws Exception {
        String out = run("T2", "W1");
        assertTrue(out, out.startsWith("status: 0\ntext: Configured method is not AGA, exiting the action.\n"));
        assertFalse(out, out.contains("modify"));
    }
}
