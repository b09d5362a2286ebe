/*
 * Checks VolumeCalculation.AGA directly, with no database. Two helpers fill its long positional
 * argument list with one fixed gas and meter. The tests vary only the hours, the AGA 8 switch and
 * method, the configured density, the tap settings and, in the longer form, temperature, FPVS,
 * plate material and bore. Each test reads the returned volume together with the status code and
 * text that the call leaves in the UserEventResponse. A library warning gives status 1 and a
 * positive volume. An error returns -1.0, with status 2 where that is checked.
 */
package com.ec.prod.bs.aga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.controller.event.UserEventResponse;

/** The rules of VolumeCalculation.AGA on top of the AGA library (loaded from jboss.server.home.dir). */
public class VolumeCalculationTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh response. Within
     * one test, every aga call writes into this same object.
     */
    private final UserEventResponse resp = new UserEventResponse();

    /** Gas at 500 psia, 50 inH2O, 60 F, flange taps (or NTAPS/NPLOC as given), 2.0 in bore in a 4.026 in pipe. */
    private double aga(double hours, String useAga8, String method, String rhotp, String ntaps, String nploc) {
        return aga(hours, useAga8, method, rhotp, ntaps, nploc, "60", "1.04", "1", "2.0");
    }

    /** As above, with the flowing temperature (F), configured FPVS, orifice material and bore (in). */
    private double aga(double hours, String useAga8, String method, String rhotp, String ntaps, String nploc,
            String tempF, String fpvs, String matorf, String bore) {
        // The arguments are positional strings, and per the Javadoc "500" and "50" are the static
        // and differential pressures. Inserting or dropping one argument shifts every later input.
        return VolumeCalculation.AGA(resp, hours, useAga8, method, "500", "50", tempF, "0.6", "0.6", "1036", "0.01",
                "0.015", "0", "0", "519.67", "14.73", "519.67", "14.73", "519.67", "14.73", "519.67", "0.6",
                "0.0103", "1.3", "1", "0.99959", fpvs, rhotp, "0.0460", "60", "14.73", ntaps, "4.026", "3", "68",
                nploc, "1", matorf, bore, "68");
    }

    @Test
    public void theVolumeIsTheStandardFlowOverTheHours() {
        double oneHour = aga(1, "N", "", "1.70", "1", "1");
        assertEquals(0, resp.getStatusCode());
        // 178,500 scf/h times 0.0283168 m3 per ft3 is about 5,054.5 Sm3 per hour, checked within
        // 0.5 %.
        assertEquals(178500 * 0.0283168, oneHour, 0.005 * oneHour);
        // The volume is linear in the hours: 24 hours must give 24 times the one-hour result.
        assertEquals(24 * oneHour, aga(24, "N", "", "1.70", "1", "1"), 1e-9);
    }

    @Test
    public void withAga8TheLibrarysDensitiesReplaceTheConfiguredOnes() {
        double a = aga(1, "Y", "1", "1.70", "1", "1");
        // With AGA 8 on, a configured density of 9.99 instead of 1.70 changes nothing, and method
        // 2 agrees with method 1 within 0.1 %.
        assertEquals(a, aga(1, "Y", "1", "9.99", "1", "1"), 1e-9);
        assertEquals(a, aga(1, "Y", "2", "1.70", "1", "1"), 0.001 * a);
        assertEquals(0, resp.getStatusCode());
    }

    @Test
    public void atTheReferenceTemperatureOfBoreAndPipeThePlateMaterialDoesNotChangeTheFlow() {
        // AGA 3 takes the flowing temperature in F: at the 68 F of TORF and TPIPE no thermal expansion applies
        double stainless = aga(1, "N", "", "1.70", "1", "1", "68", "1.04", "1", "2.0");
        assertEquals(stainless, aga(1, "N", "", "1.70", "1", "1", "68", "1.04", "3", "2.0"), 1e-9 * stainless);
    }

    @Test
    public void withAga8TheSupercompressibilityNeedsNoConfiguration() {
        // An empty FPVS is accepted under AGA 8. The response text serves as the assertion message
        // if the status is not 0.
        assertTrue(aga(1, "Y", "1", "1.70", "1", "1", "60", "", "1", "2.0") > 0);
        assertEquals(resp.getText(), 0, resp.getStatusCode());
    }

    @Test
    public void aWarningOfTheLibraryKeepsTheVolume() {
        // AGA 8: 140 F is above the normal range (32 - 130 F); AGA 3: a 3.2 in bore in a 4.026 in pipe, beta 0.79
        assertTrue(aga(1, "Y", "1", "1.70", "1", "1", "140", "1.04", "1", "2.0") > 0);
        assertEquals(1, resp.getStatusCode());
        assertTrue(resp.getText(), resp.getText().endsWith("WARNING: FLOWING TEMPERATURE (TF) < 32.0 OR > 130.0 "
                + "DEG F"));
        // The warning status stays on the shared response, so it is reset here to show that the
        // large bore sets status 1 by itself.
        resp.setStatusCode(0);
        assertTrue(aga(1, "N", "", "1.70", "1", "1", "60", "1.04", "1", "3.2") > 0);
        assertEquals(1, resp.getStatusCode());
        assertTrue(resp.getText(), resp.getText().endsWith("WARNING: BETA RATIO (DO/DM) WAS < 0.1 OR > 0.75"));
    }

    @Test
    public void anAga8MethodOtherThanOneOrTwoIsAnError() {
        // The method must be 1 or 2. With 3 the call returns -1.0, and the library's message ends
        // the text.
        assertEquals(-1.0, aga(1, "Y", "3", "1.70", "1", "1"), 0);
        assertEquals(2, resp.getStatusCode());
        assertTrue(resp.getText(), resp.getText().endsWith("ERROR: METHOD WAS NOT 1 OR 2 (THE Z FACTOR IS NOT "
                + "CALCULATED)"));
    }

    @Test
    public void flangeTapsTakeTheStaticPressureUpstreamOnly() {
        assertTrue(aga(1, "N", "", "1.70", "2", "2") > 0);
        // Tap setting "1" with location "2" is refused: the call returns -1.0 and the library's
        // tap-location message appears in the text.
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
