/*
 * Runs screen jobs end to end through Runner.run and checks the text it prints: ValidateWellAction
 * on co/well_event.xml, and WellTestScopeHelper.getWellTestScope on two data files whose setting
 * decides between "all" and "selectedRows".
 */
package com.ec.prod.co.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

public class CoScreensBuildTest extends RunnerTestSupport {

    @Test
    public void validateWellActionRemovesSelectInd() throws Exception {
        String out = Runner.run("action", "com.ec.prod.co.screens.model.ejb.ValidateWellAction",
                file("co/well_event.xml"));
        // The reply opens with a status line and a text line; status 0 is the success the test
        // expects, and the XML that follows must keep the W2 row.
        assertTrue(out, out.startsWith("status: 0\ntext: Extra attributes successfully removed.\n"));
        assertFalse(out, out.contains("SELECT_IND"));
        assertTrue(out, out.contains("datavalue=\"W2\""));
    }

    @Test
    public void wellTestScopeIsAllWhenMultiselectAllowed() throws Exception {
        assertEquals("all", Runner.run("--data", file("co/well_test_scope.sql"), "call",
                "com.ec.prod.co.screens.model.web.WellTestScopeHelper", "getWellTestScope"));
    }

    @Test
    public void wellTestScopeIsSelectedRowsOtherwise() throws Exception {
        assertEquals("selectedRows", Runner.run("--data", file("co/well_test_scope_n.sql"), "call",
                "com.ec.prod.co.screens.model.web.WellTestScopeHelper", "getWellTestScope"));
    }
}
