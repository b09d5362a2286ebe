package com.ec.prod.bs.aga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.controller.event.UserEventResponse;

/** The rules of VolumeCalculation.AGA on top of the AGA library (loaded from jboss.server.home.dir). */
public class VolumeCalculationTest {
    private final UserEventResponse resp = new UserEventResponse();

    /** Gas at 500 psia, 50 inH2O, 60 F, flange taps (or NTAPS/NPLOC as given), 2.0 in bore in a 4.026 in pipe. */
    private double aga(double hours, String useAga8, String method, String rhotp, String ntaps, String nploc) {
        return VolumeCalculation.AGA(resp, hours, useAga8, method, "500", "50", "60", "0.6", "0.6", "1036", "0.01",
                "0.015", "0", "0", "519.67", "14.73", "519.67", "14.73", "519.67", "14.73", "519.67", "0.6",
                "0.0103", "1.3", "1", "0.99959", "1.04", rhotp, "0.0460", "60", "14.73", ntaps, "4.026", "3", "68",
                nploc, "1", "1", "2.0", "68");
    }

    @Test
    public void theVolumeIsTheStandardFlowOverTheHours() {
        double oneHour = aga(1, "N", "", "1.70", "1", "1");
        assertEquals(0, resp.getStatusCode());
        assertEquals(178500 * 0.0283168, oneHour, 0.005 * oneHour);
        assertEquals(24 * oneHour, aga(24, "N", "", "1.70", "1", "1"), 1e-9);
    }

    @Test
    public void withAga8TheLibrarysDensitiesReplaceTheConfiguredOnes() {
        double a = aga(1, "Y", "1", "1.70", "1", "1");
        assertEquals(a, aga(1, "Y", "1", "9.99", "1", "1"), 1e-9);
        assertEquals(a, aga(1, "Y", "2", "1.70", "1", "1"), 0.001 * a);
        assertEquals(0, resp.getStatusCode());
    }

    @Test
    public void anAga8MethodOtherThanOneOrTwoIsAnError() {
        assertEquals(-1.0, aga(1, "Y", "3", "1.70", "1", "1"), 0);
        assertEquals(2, resp.getStatusCode());
        assertTrue(resp.getText(), resp.getText().endsWith("ERROR: METHOD WAS NOT 1 OR 2 (THE Z FACTOR IS NOT "
                + "CALCULATED)"));
    }

    @Test
    public void flangeTapsTakeTheStaticPressureUpstreamOnly() {
        assertTrue(aga(1, "N", "", "1.70", "2", "2") > 0);
        assertEquals(-1.0, aga(1, "N", "", "1.70", "1", "2"), 0);
        assertTrue(resp.getText(), resp.getText().contains("ERROR: TAP LOCATION WAS NOT 1 OR 2 FOR NTAPS=2"));
    }

    @Test
    public void aMissingStaticPressureAbortsBeforeTheLibrary() {
        assertEquals(-1.0, VolumeCalculation.AGA(resp, 1, "N", "", "", "50", "60", "0.6", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "0.6", "0.0103", "1.3", "1", "0.99959", "1.04", "1.70", "0.0460", "60",
                "14.73", "1", "4.026", "3", "68", "1", "1", "1", "2.0", "68"), 0);
        assertEquals("Calculation is aborted\n. Missing static pressure.\n", resp.getText());
    }
}
