/*
 * Runs CalculateAGAValuesAction through Runner on aga/strm_event.xml, against a database seeded by
 * aga.sql plus at most one extra script per test. Afterwards it reads GRS_VOL of streams S1 and S2
 * back from STRM_EVENT. The tests show that each stream is calculated and written on its own. When
 * one stream fails, the action answers status 2 with that stream's message, and the other stream's
 * volume is still stored.
 */
package com.ec.prod.bs.aga.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

public class CalculateAGAValuesActionTest extends RunnerTestSupport {
    private static final String ACTION = "com.ec.prod.bs.aga.model.ejb.CalculateAGAValuesAction";

    /**
     * aga.sql is always loaded first, so the extra scripts run on top of the base data. The --args
     * file, the action class and the event file follow.
     */
    private String run(String... data) throws Exception {
        java.util.List<String> argv = new java.util.ArrayList<String>();
        argv.add("--data");
        argv.add(file("aga/aga.sql"));
        for (String d : data) {
            argv.add("--data");
            argv.add(file("aga/" + d));
        }
        argv.addAll(java.util.Arrays.asList("--args", file("aga/strm_args.xml"), "action", ACTION,
                file("aga/strm_event.xml")));
        return Runner.run(argv.toArray(new String[0]));
    }

    private static Double grsVol(String objectId) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT GRS_VOL FROM STRM_EVENT WHERE OBJECT_ID = ?")) {
            ps.setString(1, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                double v = rs.getDouble(1);
                // getDouble gives 0 for SQL NULL, so wasNull turns an unwritten volume into null
                // for assertNull.
                return rs.wasNull() ? null : v;
            }
        }
    }

    /*
     * S1, AGA 3 only: 500 psia (34.47 bara), 50 inH2O (124.4 mbar), 60 F (15.56 C), flange taps, 2.0 in bore in a
     * 4.026 in pipe, 1.70 / 0.0460 lbm/ft3: Cd 0.603, about 178,500 scf/h, over 24 h 121.6 thousand Sm3 (KSM3).
     * S2, AGA 8 gross method 1 (Z 0.915 at 580 psia, 68 F) then AGA 3 pipe taps, downstream tap, over 12 hours.
     */
    @Test
    public void writesTheVolumeOfEachStreamWithAndWithoutAga8() throws Exception {
        String out = run();
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // The volume is stored in thousand Sm3, roughly 178,500 scf/h over 24 hours as worked out
        // in the comment above.
        assertEquals(121.5638, grsVol("S1"), 0.0001);
        assertEquals(153.7353, grsVol("S2"), 0.0001);
    }

    @Test
    public void aVolumeThatTheDatabaseRefusesIsAnError() throws Exception {
        String out = run("vol_rejected.sql");
        // S1 keeps its volume although the check constraint refuses S2's write.
        assertTrue(out, out.startsWith("status: 2\ntext: Check constraint violation: \"STRM_EVENT_GRS_VOL_MAX"));
        assertEquals(121.5638, grsVol("S1"), 0.0001);
        assertNull(grsVol("S2"));
    }

    @Test
    public void anAga3InputOutOfRangeStopsThatStreamWithTheLibrarysMessage() throws Exception {
        String out = run("visc_out_of_range.sql");
        assertTrue(out, out.startsWith("status: 2\ntext: Return message from AGA3 method:\n"
                + " ERROR: GAS VISCOSITY WAS < 0.005 OR > 0.5 CENTIPOISES\n"));
        // Here the first stream fails, yet S2 is still calculated and written.
        assertNull(grsVol("S1"));
        assertEquals(153.7353, grsVol("S2"), 0.0001);
    }

    @Test
    public void anAga8InputOutOfRangeStopsThatStreamWithTheLibrarysMessage() throws Exception {
        String out = run("hv_out_of_range.sql");
        assertTrue(out, out.startsWith("status: 2\ntext: Return message from AGA8 method:\n"
                + " ERROR: HEATING VALUE (HV) < 477.0 OR > 1211.0 BTU/FT^3"));
        assertEquals(121.5638, grsVol("S1"), 0.0001);
        assertNull(grsVol("S2"));
    }
}
