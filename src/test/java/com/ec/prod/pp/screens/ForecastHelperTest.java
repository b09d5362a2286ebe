/*
 * Checks ForecastHelper.checkOfficialForecast, called through the runner on po/po.sql, for the
 * periods and period types it must and must not flag. It returns the FOUND question when the asked
 * period overlaps an official forecast of the same period type, and an empty string in every other
 * case shown.
 */
package com.ec.prod.pp.screens;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** ForecastHelper.checkOfficialForecast on po/po.sql: official forecast F1 (MTH) covers 2024. */
public class ForecastHelperTest extends RunnerTestSupport {
    /**
     * Fully qualified name that the runner's "call" command loads by reflection, so a package move
     * must be mirrored here.
     */
    private static final String CLS = "com.ec.prod.pp.screens.model.web.ForecastHelper";
    /**
     * Must match the helper's message character for character, because assertEquals compares whole
     * strings.
     */
    private static final String FOUND = "Official forecast found for the same period. Do you want to continue?";

    @Test
    public void checkOfficialForecastWarnsOfAnOverlappingOfficialForecast() throws Exception {
        // F2 from June 2024 to May 2025 overlaps F1's 2024. The next call passes no --data and
        // uses the data this call loaded.
        assertEquals(FOUND, Runner.run("--data", file("po/po.sql"), "call", CLS, "checkOfficialForecast", "F2",
                "2024-06-01T00:00:00", "2025-05-31T00:00:00"));
        // A period that ends exactly at 2024-01-01T00:00:00 still touches F1's 2024 and is
        // flagged.
        assertEquals(FOUND, Runner.run("call", CLS, "checkOfficialForecast", "F2", "2023-06-01T00:00:00",
                "2024-01-01T00:00:00"));
    }

    @Test
    public void checkOfficialForecastIgnoresOtherPeriodsAndPeriodTypes() throws Exception {
        // Entirely in 2025, so it does not overlap F1's 2024.
        assertEquals("", Runner.run("--data", file("po/po.sql"), "call", CLS, "checkOfficialForecast", "F2",
                "2025-01-01T00:00:00", "2025-05-31T00:00:00"));
        // F3 is a DAY forecast: no official DAY forecast exists
        assertEquals("", Runner.run("call", CLS, "checkOfficialForecast", "F3", "2024-01-01T00:00:00",
                "2024-01-31T00:00:00"));
        // An unknown forecast id gives "" rather than an exception.
        assertEquals("", Runner.run("call", CLS, "checkOfficialForecast", "NO_SUCH_FORECAST", "2024-01-01T00:00:00",
                "2024-01-31T00:00:00"));
    }
}
