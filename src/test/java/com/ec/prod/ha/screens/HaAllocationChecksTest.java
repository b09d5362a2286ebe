/*
 * Tests the allocation pre-run checks, the period process log and two lookup helpers. Each test
 * drives Runner with a command line and compares the leading status and text lines it prints. Most
 * tests go through runOnData, which adds "--data ha/alloc.sql" only on a test's first call and
 * cuts the output at the first "<?xml". validateEvent and validate build the
 * ValidateAllocationAction command line from a network, a period code and a FROMDATE/TODATE pair,
 * and check builds the CheckStatusProcessConnAction one. Tests that call Runner.run directly pass
 * "--data" only on their first call, if at all.
 */
package com.ec.prod.ha.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/** The pre-run checks, the period process log and the allocation helpers, on ha/alloc.sql. */
public class HaAllocationChecksTest extends RunnerTestSupport {
    /**
     * Package prefixes; a class or method name is appended to form the target that Runner loads.
     */
    private static final String EJB = "com.ec.prod.ha.screens.model.ejb.";
    private static final String WEB = "com.ec.prod.ha.screens.model.web.";

    /**
     * JUnit 4 makes a new instance for each test method, so this starts false in every test and
     * the data is loaded once per test.
     */
    private boolean loaded;

    /** Runs the command line, the first time in a test after "--data ha/alloc.sql". */
    private String runOnData(String... argv) throws Exception {
        // Two extra slots at the front hold the "--data" option and its file, with the caller's
        // arguments shifted after them.
        String[] all = new String[argv.length + 2];
        all[0] = "--data";
        all[1] = file("ha/alloc.sql");
        System.arraycopy(argv, 0, all, 2, argv.length);
        // Later calls in the same test pass argv alone and reuse the data loaded by the first
        // call.
        String out = Runner.run(loaded ? argv : all);
        loaded = true;
        // Keeps only the status and text lines before the XML document. The output must contain
        // "<?xml", or substring receives -1 and throws.
        return out.substring(0, out.indexOf("<?xml"));
    }

    private String validateEvent(String event, String network, String period, String from, String to, String... more)
            throws Exception {
        // Order matters to the command line: the args file, "action", the class, the event file,
        // then key=value pairs for network, period and the two navigator dates.
        String[] argv = { "--args", file("ha/validate_args.xml"), "action", EJB + "ValidateAllocationAction",
                file(event), "networkId=" + network, "period=" + period, "RetrieveArgs.nav.FROMDATE=" + from,
                "RetrieveArgs.nav.TODATE=" + to };
        // Extra pairs such as rerunCalc go after the fixed ones, so the caller can add options
        // without repeating the base command.
        String[] all = new String[argv.length + more.length];
        System.arraycopy(argv, 0, all, 0, argv.length);
        System.arraycopy(more, 0, all, argv.length, more.length);
        return runOnData(all);
    }

    private String validate(String network, String period, String from, String to, String... more)
            throws Exception {
        // Uses the default event file; validateEvent is called directly only when a test needs
        // another event, such as a simulation.
        return validateEvent("ha/event.xml", network, period, from, to, more);
    }

    @Test
    public void validateAllocationDailyFindsAnApprovedDailyRun() throws Exception {
        // An approved daily run on 2024-03-05 blocks a DAY request for that day with status 2, and
        // the message names the network as North.
        assertEquals("status: 2\ntext: Daily allocation for North cannot be run, because an approved daily run"
                + " exists for the given day\n", validate("NW1", "DAY", "2024-03-05T00:00:00", "2024-03-06T00:00:00"));
        // runs 104 (FAILED) and 105 (not approved) do not count; 1DAY checks the day itself
        assertEquals("status: 0\ntext: Can Allocate\n",
                validate("NW1", "1DAY", "2024-03-07T00:00:00", "2024-03-08T00:00:00"));
    }

    @Test
    public void validateAllocationDailyFindsAMonthlyRunOfANetworkSharingAnElement() throws Exception {
        // run 106 of NW3 starts 2024-02-01 06:00: TRUNC(daytime, 'MONTH') puts it in 2024-02; NW2 shares E3
        assertEquals("status: 2\ntext: Daily allocation for North cannot be run, because an approved monthly run"
                + " exists for the period\n", validate("NW2", "DAY", "2024-02-10T00:00:00", "2024-02-11T00:00:00"));
        // The same February day passes for NW1, so the monthly run of NW3 blocks only NW2, the
        // network that the comment above says shares E3.
        assertEquals("status: 0\ntext: Can Allocate\n",
                validate("NW1", "DAY", "2024-02-10T00:00:00", "2024-02-11T00:00:00"));
    }

    @Test
    public void validateAllocationRefusesALockedMonthUnlessAllowed() throws Exception {
        // A locked April blocks every period kind, and the message names the kind: DAY gives
        // "Daily", MTH gives "Monthly" and 1H gives "Sub Daily".
        assertEquals("status: 2\ntext: Daily allocation for North cannot be run because there is a locked month"
                + " between 2024-04 and 2024-04.\n",
                validate("NW1", "DAY", "2024-04-02T00:00:00", "2024-04-03T00:00:00"));
        assertEquals("status: 2\ntext: Monthly allocation for North cannot be run because there is a locked month"
                + " between 2024-04 and 2024-04.\n",
                validate("NW1", "MTH", "2024-04-01T00:00:00", "2024-05-01T00:00:00"));
        assertEquals("status: 2\ntext: Sub Daily allocation for North cannot be run because there is a locked"
                + " month between 2024-04 and 2024-04.\n",
                validate("NW1", "1H", "2024-04-02T06:00:00", "2024-04-02T07:00:00"));
        // Runs on allow_lock.sql instead of alloc.sql, so the output is not cut and startsWith is
        // used. The same locked-month request then passes.
        String out = Runner.run("--data", file("ha/allow_lock.sql"), "--args",
                file("ha/validate_args.xml"), "action", EJB + "ValidateAllocationAction", file("ha/event.xml"),
                "networkId=NW1", "period=MTH", "RetrieveArgs.nav.FROMDATE=2024-04-01T00:00:00",
                "RetrieveArgs.nav.TODATE=2024-05-01T00:00:00");
        assertTrue(out, out.startsWith("status: 0\ntext: Can Allocate\n"));
    }

    @Test
    public void validateAllocationMonthlyFindsAnApprovedMonthlyRun() throws Exception {
        // The month in this message is not zero-padded ("2024-1"), unlike "2024-04" in the
        // locked-month message.
        assertEquals("status: 2\ntext: Monthly allocation for North cannot be run, because approved monthly run"
                + " already exists between 2024-1 and 2024-1.\n",
                validate("NW1", "MTH", "2024-01-01T00:00:00", "2024-02-01T00:00:00"));
        assertEquals("status: 0\ntext: Can Allocate\n",
                validate("NW1", "MTH", "2024-03-01T00:00:00", "2024-04-01T00:00:00"));
    }

    @Test
    public void validateAllocationMonthlyEndingInJanuaryChecksDecember() throws Exception {
        // December 2023 ends on 2024-01-01: January's run 101 is no run of December
        assertEquals("status: 0\ntext: Can Allocate\n",
                validate("NW1", "MTH", "2023-12-01T00:00:00", "2024-01-01T00:00:00"));
    }

    @Test
    public void validateAllocationSubDailyChecksTheHourLessTheProductionDayOffset() throws Exception {
        // the default production day (PD1) starts 06:00: the hour 06:00-07:00 is run 103's 00:00-01:00
        assertEquals("status: 2\ntext: Sub Daily allocation for North cannot be run, because an approved sub daily"
                + " run exists for the given day\n",
                validate("NW1", "1H", "2024-03-10T06:00:00", "2024-03-10T07:00:00"));
        // A sub-daily hour is also blocked by an approved daily run covering its day: 12:00-13:00
        // on 2024-03-05 falls in the daily run seen above.
        assertEquals("status: 2\ntext: Sub Daily allocation for North cannot be run, because an approved daily run"
                + " exists for the given day\n",
                validate("NW1", "1H", "2024-03-05T12:00:00", "2024-03-05T13:00:00"));
        // the next hour only touches run 103's end: the (1/86400) second keeps it apart
        assertEquals("status: 0\ntext: Can Allocate\n",
                validate("NW1", "1H", "2024-03-10T07:00:00", "2024-03-10T08:00:00"));
    }

    @Test
    public void validateAllocationLetsRerunsAndSimulationsThrough() throws Exception {
        // The rerunCalc option decides whether an approved run still blocks: rerun_always lets the
        // day through, rerun_approved does not, and a simulation event passes without it.
        assertEquals("status: 0\ntext: Can Allocate\n", validate("NW1", "DAY", "2024-03-05T00:00:00",
                "2024-03-06T00:00:00", "rerunCalc=/ha/rerun_always"));
        assertEquals("status: 2\ntext: Daily allocation for North cannot be run, because an approved daily run"
                + " exists for the given day\n", validate("NW1", "DAY", "2024-03-05T00:00:00",
                "2024-03-06T00:00:00", "rerunCalc=/ha/rerun_approved"));
        assertEquals("status: 0\ntext: Can Allocate\n", validateEvent("ha/event_simulate.xml", "NW1", "DAY",
                "2024-03-05T00:00:00", "2024-03-06T00:00:00"));
    }

    @Test
    public void validateAllocationReportsAnUnparseableDate() throws Exception {
        // An unreadable TODATE does not throw out of the action; the parse error message becomes
        // the text with status 2.
        assertEquals("status: 2\ntext: Unparseable date: \"tomorrow\"\n",
                validate("NW1", "DAY", "2024-03-05T00:00:00", "tomorrow"));
    }

    private String check(String... pairs) throws Exception {
        // The network is fixed at NW1 and nav.xml supplies the event; jobNo and the dates come
        // from the caller's pairs.
        String[] argv = { "--args", file("ha/validate_args.xml"), "action", EJB + "CheckStatusProcessConnAction",
                file("ha/nav.xml"), "networkId=NW1" };
        String[] all = new String[argv.length + pairs.length];
        System.arraycopy(argv, 0, all, 0, argv.length);
        System.arraycopy(pairs, 0, all, argv.length, pairs.length);
        return runOnData(all);
    }

    @Test
    public void checkStatusProcessConnFindsConnectionsWithoutStatus() throws Exception {
        // Status 0 with text "null" means no connection without a status was found between
        // 2024-03-05 and 2024-03-10.
        assertEquals("status: 0\ntext: null\n", check("jobNo=J1", "RetrieveArgs.nav.FROMDATE=2024-03-05T00:00:00",
                "RetrieveArgs.nav.TODATE=2024-03-10T00:00:00"));
        // P2's status ends 2024-03-15
        assertEquals("status: 2\ntext: CONNECTION_EXIST\n", check("jobNo=J1",
                "RetrieveArgs.nav.FROMDATE=2024-03-10T00:00:00", "RetrieveArgs.nav.TODATE=2024-03-20T00:00:00"));
        // an empty fromDate takes toDate's place
        assertEquals("status: 2\ntext: CONNECTION_EXIST\n", check("jobNo=J1", "RetrieveArgs.nav.FROMDATE=",
                "RetrieveArgs.nav.TODATE=2024-03-20T00:00:00"));
        // With the empty fromDate replaced by 2024-03-10, only that date is checked, and it falls
        // inside P2's status period, so no connection is found.
        assertEquals("status: 0\ntext: null\n", check("jobNo=J1", "RetrieveArgs.nav.FROMDATE=",
                "RetrieveArgs.nav.TODATE=2024-03-10T00:00:00"));
    }

    @Test
    public void checkStatusProcessConnReportsAMissingJob() throws Exception {
        // Without a jobNo pair, the action stops with status 1 before any date check.
        assertEquals("status: 1\ntext: Invalid Job No\n", check("RetrieveArgs.nav.FROMDATE=2024-03-10T00:00:00",
                "RetrieveArgs.nav.TODATE=2024-03-20T00:00:00"));
    }

    @Test
    public void periodProcessCalcWritesTheLogRows() throws Exception {
        // The first call writes process 1 for March. The second call gives no enddate, and its log
        // row shows the end equal to the start, 2024-04-01. Neither call passes --data.
        Runner.run("action", EJB + "PeriodProcessCalcAction", file("ha/nav.xml"), "startdate=2024-03-01T00:00:00",
                "enddate=2024-03-31T00:00:00");
        String out = Runner.run("action", EJB + "PeriodProcessCalcAction", file("ha/nav.xml"),
                "startdate=2024-04-01T00:00:00");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        // Reads the log back through the same ConnectionFactory, joining each process row to its
        // detail rows and ordering by process number.
        try (Connection conn = ConnectionFactory.getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT L.PROCESS_NO, TO_CHAR(L.START_DATE, 'YYYY-MM-DD'),"
                        + " TO_CHAR(L.END_DATE, 'YYYY-MM-DD'), D.SEQ, D.LOG_MSG, L.DAYTIME FROM CALC_PROCESS_LOG L,"
                        + " CALC_PROCESS_DETAIL_LOG D WHERE D.PROCESS_NO = L.PROCESS_NO ORDER BY 1")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                // DAYTIME is only checked for being set; it is not part of the compared text.
                assertTrue(rs.getTimestamp(6) != null);
                rows.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3))
                        .append(' ').append(rs.getInt(4)).append(' ').append(rs.getString(5)).append('\n');
            }
            // Both processes get one detail row, sequence 1, with the same message.
            String msg = " 1 Business action must be project specific. Update Java class on business action"
                    + " 'PeriodProcessCalculations'\n";
            assertEquals("1 2024-03-01 2024-03-31" + msg + "2 2024-04-01 2024-04-01" + msg, rows.toString());
        }
    }

    @Test
    public void monthlyLockLevelTargetIsTheSystemPropertyInForce() throws Exception {
        String data = file("ha/alloc.sql");
        // The first call loads the data. The property value depends on the date: NETWORK on
        // 2024-03-15, FIELD on 2024-02-29 23:59:59, and "null" where no value is in force, as in
        // 2019.
        assertEquals("NETWORK", Runner.run("--data", data, "call", EJB + "getMonthlyLockLevelTarget",
                "getCtrlProperty", "MTH_LOCK_LEVEL_TARGET", "2024-03-15T00:00:00"));
        assertEquals("FIELD", Runner.run("call", EJB + "getMonthlyLockLevelTarget", "getCtrlProperty",
                "MTH_LOCK_LEVEL_TARGET", "2024-02-29T23:59:59"));
        assertEquals("null", Runner.run("call", EJB + "getMonthlyLockLevelTarget", "getCtrlProperty",
                "MTH_LOCK_LEVEL_TARGET", "2019-12-31T00:00:00"));
    }

    @Test
    public void allocationHelperGivesTheRunsElement() throws Exception {
        // Maps a run number to its element: run 102 gives E2 and run 101 gives E1, and an unknown
        // run such as 999 prints "null" rather than failing.
        assertEquals("E2", Runner.run("--data", file("ha/alloc.sql"), "call", WEB + "AllocationHelper",
                "getElementId", "102"));
        assertEquals("E1", Runner.run("call", WEB + "AllocationHelper", "getElementId", "101"));
        assertEquals("null", Runner.run("call", WEB + "AllocationHelper", "getElementId", "999"));
    }

    @Test
    public void allocationHelperMapsClassesToHistoricalProperties() throws Exception {
        // Pairs of a class and its expected historical property; TANK has no mapping and prints
        // "null". These calls pass no --data option.
        String[][] map = { { "WELL", "WELL_HISTORICAL" }, { "STREAM", "STREAM_HISTORICAL" },
                { "FCTY_CLASS_1", "FCTY1_HISTORICAL" }, { "NODE", "NODE_HISTORICAL" },
                { "WELL_HOOKUP", "WELL_HOOKUP_HISTORICAL" }, { "TANK", "null" } };
        for (String[] pair : map) {
            assertEquals(pair[1], Runner.run("call", WEB + "AllocationHelper", "getHistoricalProperties", pair[0]));
        }
    }
}
