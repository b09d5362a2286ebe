/*
 * Tests the navigator date actions and ValidateNumberMonthAction. The date actions read FROMDATE
 * and TODATE from ha/nav.xml with command-line overrides, and print each parameter they write
 * back. A parameter left unchanged prints no line, so an expected string without a FROMDATE line
 * means FROMDATE kept its value. ValidateNumberMonth tests call Runner.run directly, with
 * alloc.sql for the configured limit or without it for the one-month default.
 */
package com.ec.prod.ha.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** The navigator date actions: the FROMDATE/TODATE that each writes back to the user event. */
public class HaNavigatorActionsTest extends RunnerTestSupport {
    private static final String PKG = "com.ec.prod.ha.screens.model.ejb.";
    /**
     * The value is appended as given, so an empty string sends an empty date, which the actions
     * fill from TODATE.
     */
    private static final String FROM = "RetrieveArgs.nav.FROMDATE=";
    private static final String TO = "RetrieveArgs.nav.TODATE=";

    /**
     * Keeps the status, text and parameter lines ahead of the XML; the output must contain
     * "<?xml".
     */
    private static String head(String out) {
        return out.substring(0, out.indexOf("<?xml"));
    }

    private String run(String action, String from, String to) throws Exception {
        return head(Runner.run("action", PKG + action, file("ha/nav.xml"), FROM + from, TO + to));
    }

    @Test
    public void modifyAllocationDatesMovesASingleDayOn() throws Exception {
        // With FROMDATE equal to TODATE, only TODATE moves, one day on from 2024-03-05 to
        // 2024-03-06. With an empty FROMDATE, FROMDATE takes TODATE's old value and is written
        // back too.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.TODATE: 2024-03-06T00:00:00\n",
                run("ModifyAllocationDatesAction", "2024-03-05T00:00:00", "2024-03-05T00:00:00"));
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.FROMDATE: 2024-03-05T00:00:00\n"
                + "parameter RetrieveArgs.nav.TODATE: 2024-03-06T00:00:00\n",
                run("ModifyAllocationDatesAction", "", "2024-03-05T00:00:00"));
    }

    @Test
    public void modifyAllocationDatesKeepsAnEarlierFromDate() throws Exception {
        // A range already spanning days keeps its FROMDATE and still gets one day added to TODATE.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.TODATE: 2024-03-06T00:00:00\n",
                run("ModifyAllocationDatesAction", "2024-03-01T00:00:00", "2024-03-05T00:00:00"));
    }

    @Test
    public void modifyAllocationMonthAddsAMonth() throws Exception {
        // One month after 2024-01-31 is 2024-02-29: the day is clamped to the end of the leap-year
        // February. The empty FROMDATE is filled with the old TODATE.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.FROMDATE: 2024-01-31T00:00:00\n"
                + "parameter RetrieveArgs.nav.TODATE: 2024-02-29T00:00:00\n",
                run("ModifyAllocationMonthAction", "", "2024-01-31T00:00:00"));
        // 2024-03-05 plus a month gives 2024-04-05, and the earlier FROMDATE is left as is.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.TODATE: 2024-04-05T00:00:00\n",
                run("ModifyAllocationMonthAction", "2024-03-01T00:00:00", "2024-03-05T00:00:00"));
    }

    @Test
    public void modifyAllocationSubDailyAddsAnHourAndKeepsFromDate() throws Exception {
        // An hour after 23:00 moves into the next day. The empty FROMDATE is not written back,
        // unlike in the daily and monthly actions.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.TODATE: 2024-03-06T00:00:00\n",
                run("ModifyAllocationSubDailyAction", "", "2024-03-05T23:00:00"));
    }

    @Test
    public void modifyPeriodProcessMonthMovesOnlyASinglePeriod() throws Exception {
        // A single month, with FROMDATE equal to TODATE, moves TODATE on a month. A range spanning
        // January to March is left untouched and prints no parameters.
        assertEquals("status: 0\ntext: null\nparameter RetrieveArgs.nav.TODATE: 2024-04-01T00:00:00\n",
                run("ModifyPeriodProcessMonthAction", "2024-03-01T00:00:00", "2024-03-01T00:00:00"));
        assertEquals("status: 0\ntext: null\n",
                run("ModifyPeriodProcessMonthAction", "2024-01-01T00:00:00", "2024-03-01T00:00:00"));
    }

    @Test
    public void modifyActionsReportADateWithoutTime() throws Exception {
        // Every date action rejects a date without a time part with status 2 and the same parse
        // error text.
        for (String action : new String[] { "ModifyAllocationDatesAction", "ModifyAllocationMonthAction",
                "ModifyAllocationSubDailyAction", "ModifyPeriodProcessMonthAction" }) {
            assertEquals(action, "status: 2\ntext: ERROR - Parsing Exception: Unparseable date: \"2024-03-05\"\n",
                    run(action, "", "2024-03-05"));
        }
    }

    @Test
    public void validateNumberMonthAllowsUpToTheSystemLimit() throws Exception {
        // January to April is 3 months, within the limit of 3 that alloc.sql sets. January to May
        // is 4 and is refused.
        String out = Runner.run("--data", file("ha/alloc.sql"), "action", PKG + "ValidateNumberMonthAction",
                file("ha/nav.xml"), FROM + "2024-01-01T00:00:00", TO + "2024-04-01T00:00:00");
        assertTrue(out, out.startsWith("status: 0\ntext: null\n"));
        out = Runner.run("--data", file("ha/alloc.sql"), "action", PKG + "ValidateNumberMonthAction",
                file("ha/nav.xml"), FROM + "2024-01-01T00:00:00", TO + "2024-05-01T00:00:00");
        assertTrue(out, out.startsWith("status: 2\ntext: Exceed the maximum allocation months [3] which allowed"
                + " to be processed at a time.\n"));
    }

    @Test
    public void validateNumberMonthDefaultsToOneMonth() throws Exception {
        // Without alloc.sql the limit is 1. 2024-01-31 to 2024-02-29 passes because both dates are
        // month ends, but January 1 to March 1 is 2 months.
        String out = Runner.run("action", PKG + "ValidateNumberMonthAction", file("ha/nav.xml"),
                FROM + "2024-01-31T00:00:00", TO + "2024-02-29T00:00:00");
        assertTrue(out, out.startsWith("status: 0\n"));
        out = Runner.run("action", PKG + "ValidateNumberMonthAction", file("ha/nav.xml"),
                FROM + "2024-01-01T00:00:00", TO + "2024-03-01T00:00:00");
        assertTrue(out, out.startsWith("status: 2\ntext: Exceed the maximum allocation months [1] "));
    }

    @Test
    public void validateNumberMonthCountsAPartMonthAsAMonth() throws Exception {
        // MONTHS_BETWEEN gives 4.548...: more than the 3 months allowed
        String out = Runner.run("--data", file("ha/alloc.sql"), "action", PKG + "ValidateNumberMonthAction",
                file("ha/nav.xml"), FROM + "2024-01-15T00:00:00", TO + "2024-06-01T00:00:00");
        assertTrue(out, out.startsWith("status: 2\ntext: Exceed the maximum allocation months [3] "));
    }

    @Test
    public void validateNumberMonthTakesTheLatestLimitInForce() throws Exception {
        // the limit of 2024-07-01 (6) replaces that of 2020-01-01 (3)
        String out = Runner.run("--data", file("ha/alloc.sql"), "action", PKG + "ValidateNumberMonthAction",
                file("ha/nav.xml"), FROM + "2024-07-01T00:00:00", TO + "2025-02-01T00:00:00");
        // 2024-07-01 to 2025-02-01 is 7 months, more than the limit of 6 in force from 2024-07-01.
        assertTrue(out, out.startsWith("status: 2\ntext: Exceed the maximum allocation months [6] "));
    }

    @Test
    public void validateNumberMonthReportsADateWithoutTime() throws Exception {
        String out = Runner.run("--data", file("ha/alloc.sql"), "action", PKG + "ValidateNumberMonthAction",
                file("ha/nav.xml"), FROM + "2024-01-01T00:00:00", TO + "2024-09-01");
        // The message comes from the database's TO_DATE function, so the month count is computed
        // in SQL rather than by Java date parsing.
        assertTrue(out, out.startsWith("status: 2\ntext: Function \"TO_DATE\": Invalid date format"));
    }
}
