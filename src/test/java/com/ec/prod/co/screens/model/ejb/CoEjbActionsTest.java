/*
 * Drives the business actions of the ejb package and checks each reply along with the rows the
 * action leaves behind. Most tests go through Runner.run with command-line style arguments, and
 * each --data file is loaded before the action. A later call in the same test without --data sees
 * the rows as the earlier calls left them, so the order of calls inside a test matters. run calls
 * init and execute directly for documents built in the test, and rows flattens a query result into
 * one string so a whole table compares in one assertion. Status 0 is the success code and 2 the
 * refusal or failure code the tests expect.
 */
package com.ec.prod.co.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;
import com.ec.eccore.util.sql.ConnectionFactory;

/** The jobs of co/screens/model/ejb through the runner, against the stand-in database. */
public class CoEjbActionsTest extends RunnerTestSupport {
    /**
     * Ends in a dot, so appending a simple class name gives a fully qualified one.
     */
    private static final String PKG = "com.ec.prod.co.screens.model.ejb.";

    /**
     * Passes the arguments unchanged, so the action runs on whatever data earlier calls in the
     * same test left.
     */
    private static String action(String... args) throws Exception {
        return Runner.run(args);
    }

    private static String with(String data, String... args) throws Exception {
        // Two extra slots for the data option, so with("shares.sql", "action", X) becomes
        // ["--data", file("co/shares.sql"), "action", X].
        String[] all = new String[args.length + 2];
        all[0] = "--data";
        all[1] = file("co/" + data);
        System.arraycopy(args, 0, all, 2, args.length);
        return Runner.run(all);
    }

    /** The rows of a query, "a b|c d". */
    private static String rows(String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // also when the query throws.
        try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                // A bar goes before every row but the first and a space between columns, so two
                // rows of two columns read "a b|c d"; a SQL NULL appends as the text null, and an
                // empty result gives the empty string.
                out.append(out.length() > 0 ? "|" : "");
                // JDBC columns count from 1.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    out.append(i > 1 ? " " : "").append(rs.getString(i));
                }
            }
        }
        return out.toString();
    }

    /** Runs an action on a document the way the host does, for the branches that need their own document. */
    private static UserEventResponse run(BusinessAction action, String xml, String... params) throws Exception {
        UserEvent event = new UserEvent(DocumentHelper.parseText(xml), Runner.STATE_ID);
        // params holds name, value pairs; an odd count makes params[i + 1] run past the end and
        // throw.
        for (int i = 0; i < params.length; i += 2) {
            event.setParameter(params[i], params[i + 1]);
        }
        // init receives the event before execute runs on a fresh connection, which is closed once
        // the response is returned.
        action.init(event);
        try (Connection conn = ConnectionFactory.getConnection()) {
            return (UserEventResponse) action.execute(conn);
        }
    }

    @Test
    public void insertTankStrappingAndTapsWriteOneRowPerObject() throws Exception {
        // The same tank_event.xml drives both inserts; each of T1, T2 and T3 gets one strapping
        // row and one taps row, with zeros in the remaining columns.
        String out = action("action", PKG + "InsertTankStrappingBusinessAction", file("co/tank_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        assertEquals("T1 2024-01-01 00:00:00 0 0|T2 2024-01-02 00:00:00 0 0|T3 2024-01-03 00:00:00 0 0",
                rows("SELECT * FROM DV_TANK_STRAPPING ORDER BY OBJECT_ID"));
        out = action("action", PKG + "InsertTankTapsBusinessAction", file("co/tank_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        assertEquals("T1 0|T2 0|T3 0", rows("SELECT OBJECT_ID, TANK_HEIGHT FROM DV_TANK_TAPS ORDER BY OBJECT_ID"));
    }

    @Test
    public void insertTankRefusesADaytimeThatExists() throws Exception {
        String out = with("tank_existing.sql", "action", PKG + "InsertTankStrappingBusinessAction",
                file("co/tank_event.xml"));
        // tank_existing.sql already holds rows that clash with the event, so the insert fails with
        // the database's unique key message.
        assertTrue(out, out.startsWith("status: 2\ntext: Unique index or primary key violation"));
        assertTrue(out, out.contains("DV_TANK_STRAPPING"));
        // Only the rows from the data file remain and no T3 row appears, so nothing from the
        // failed batch is kept.
        assertEquals("T1 0|T2 5", rows("SELECT OBJECT_ID, DIP_LEVEL FROM DV_TANK_STRAPPING ORDER BY OBJECT_ID"));
        // Run without reloading, the taps insert meets clashing rows from the same data file and
        // fails naming DV_TANK_TAPS.
        out = action("action", PKG + "InsertTankTapsBusinessAction", file("co/tank_event.xml"));
        assertTrue(out, out.startsWith("status: 2\n") && out.contains("DV_TANK_TAPS"));
    }

    @Test
    public void futureDatesNeedInitiateDay() throws Exception {
        // Index 4 holds TODATE and is swapped between runs: a TODATE in 2099 is refused, one in
        // 2024 passes, and the 2099 one passes again once initiate_day.sql is loaded.
        String[] args = { "action", PKG + "ValidateFutureDatesAction", file("co/well_event.xml"),
                "RetrieveArgs.nav.FROMDATE=2024-01-01T00:00:00", "RetrieveArgs.nav.TODATE=2099-01-31T00:00:00" };
        assertTrue(action(args).startsWith("status: 2\ntext: Initiate days in future is prohibited.\n"));
        args[4] = "RetrieveArgs.nav.TODATE=2024-01-31T00:00:00";
        assertTrue(action(args).startsWith("status: 0\n"));
        args[4] = "RetrieveArgs.nav.TODATE=2099-01-31T00:00:00";
        assertTrue(with("initiate_day.sql", args).startsWith("status: 0\n"));
    }

    @Test
    public void streamFormulaSyntax() throws Exception {
        String out = action("action", PKG + "ValidateStreamFormulaBusinessAction", file("co/formula_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        // A minimal document with one STRM_FORMULA object; %s takes the formula under test.
        String doc = "<data><object name='STRM_FORMULA'><property name='FORMULA' datavalue='%s'/></object></data>";
        UserEventResponse r = run(new ValidateStreamFormulaBusinessAction(), String.format(doc, "A@B"));
        assertEquals("Variable names in formula should not exist the character @.", r.getText());
        r = run(new ValidateStreamFormulaBusinessAction(), String.format(doc, "NVL(AB, ZERO)"));
        assertEquals("Variable names in formula should only have one letter\n\nFormula: NVL(AB, ZERO)", r.getText());
        // A syntax error yields status 2, and the message carries the whole formula.
        r = run(new ValidateStreamFormulaBusinessAction(), String.format(doc, "A + * B"));
        assertEquals(2, r.getStatusCode());
        assertEquals("Illegal formula: A + * B", r.getText());
    }

    @Test
    public void streamFormulaVariablesMustNotBeCircularOrUndefined() throws Exception {
        // Index 3 holds DAYTIME and index 4 OBJECT_ID; the runs below change them to walk through
        // the cases in formulas.sql.
        String[] args = { "action", PKG + "ValidateStreamFormulaBusinessAction", file("co/formula_variable_event.xml"),
                "RetrieveArgs.formula.DAYTIME=2024-03-01T00:00:00", "RetrieveArgs.formula.OBJECT_ID=S1",
                "RetrieveArgs.formula.FORMULA_METHOD=FORMULA" };
        // B reads S2, S2 reads S4, S4 reads S1 (until 2024-06-01)
        assertTrue(with("formulas.sql", args).startsWith(
                "status: 2\ntext: Formula variable B introduces circular reference.\n"));
        // By 2024-08-01 the S4 to S1 link has ended, so the loop is gone and the formula passes.
        args[3] = "RetrieveArgs.formula.DAYTIME=2024-08-01T00:00:00";
        assertTrue(action(args).startsWith("status: 0\n"));
        // On 2023-06-01 the method behind B is not defined, which is refused with status 2.
        args[3] = "RetrieveArgs.formula.DAYTIME=2023-06-01T00:00:00";
        assertTrue(action(args).startsWith("status: 2\ntext: Formula variable B reference a method"
                + " that is not defined for daytime 2023-06-01T00:00:00.\n"));
        // S6 on the original date passes.
        args[4] = "RetrieveArgs.formula.OBJECT_ID=S6";
        args[3] = "RetrieveArgs.formula.DAYTIME=2024-03-01T00:00:00";
        assertTrue(action(args).startsWith("status: 0\n"));
    }

    @Test
    public void equitySharesMustAddUpTo100() throws Exception {
        // Index 3 holds OBJECT_ID and index 4 DAYTIME; F1 passes on 2024-03-01 with shares.sql
        // loaded.
        String[] args = { "action", PKG + "ValidateEquityShareSplitBusinessAction", file("co/equity_event.xml"),
                "RetrieveArgs.nav.OBJECT_ID=F1", "RetrieveArgs.nav.DAYTIME=2024-03-01T00:00:00" };
        assertTrue(with("shares.sql", args).startsWith("status: 0\n"));
        args[4] = "RetrieveArgs.nav.DAYTIME=2024-08-01T00:00:00";
        String out = action(args);
        assertTrue(out, out.startsWith("status: 2\ntext: The equity shares of F1 (OIL) add up to 90 %, not 100 %."));
        // The text before the XML document must hold no line starting with SQL.
        assertFalse(out, out.substring(0, out.indexOf("<?xml")).contains("\nSQL"));
        // owner from the objects, phase from the navigator
        args[3] = "RetrieveArgs.nav.PHASE=GAS";
        // With OBJECT_ID replaced by PHASE=GAS, the 2024-08-01 check passes.
        assertTrue(action(args).startsWith("status: 0\n"));
        // A document with a class element and no objects gives status 0.
        assertEquals(0, run(new ValidateEquityShareSplitBusinessAction(), "<data><class name='EQUITY_SHARE'/></data>",
                "RetrieveArgs.nav.DAYTIME", "2024-08-01T00:00:00").getStatusCode());
    }

    @Test
    public void wellBoreSplitsMustAddUpTo100() throws Exception {
        // shares.sql is loaded once here, and the later calls in this test use the same rows.
        String out = with("shares.sql", "action", PKG + "ValidateWellBoreSplitBusinessAction",
                file("co/split_event.xml"), "RetrieveArgs.well_bores.OBJECT_ID=B1",
                "RetrieveArgs.nav.DAYTIME=2024-03-01T00:00:00");
        assertTrue(out, out.startsWith("status: 0\n"));
        // For an interval document the split factors of I1 add up to 90 % and are refused.
        out = action("action", PKG + "ValidateWellBoreSplitBusinessAction", file("co/split_perf_event.xml"),
                "RetrieveArgs.well_bore_intervals.OBJECT_ID=I1", "RetrieveArgs.nav.DAYTIME=2024-03-01T00:00:00");
        assertTrue(out, out.startsWith("status: 2\ntext: The split factors of well bore interval I1 add up to 90 %"));
        // A split factor document is checked by navigator object and FROMDATE instead of OBJECT_ID
        // and DAYTIME, and it passes.
        out = action("action", PKG + "ValidateWellBoreSplitBusinessAction", file("co/split_factor_event.xml"),
                "RetrieveArgs.nav.NAV_OBJECT_ID=W1", "RetrieveArgs.nav.FROMDATE=2024-03-01");
        assertTrue(out, out.startsWith("status: 0\n"));
        // other classes are left to the framework's base
        out = action("action", PKG + "ValidateWellBoreSplitBusinessAction", file("co/equity_event.xml"),
                "RetrieveArgs.nav.DAYTIME=2024-08-01T00:00:00");
        assertTrue(out, out.startsWith("status: 0\n"));
    }

    @Test
    public void filterObjectDropsUnpicked() throws Exception {
        String out = action("action", PKG + "FilterObjectBusinessAction", file("co/cp_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: FilterObjectBusinessAction has been successfully ran.\n"));
        assertFalse(out, out.contains("unpicked"));
        // Splitting on "<object " and subtracting one counts the object elements left, here three.
        assertEquals(3, out.split("<object ").length - 1);
    }

    @Test
    public void facilityExplodesIntoItsOpenWellsNotInTheDocument() throws Exception {
        String out = with("wells.sql", "action", PKG + "FacilityCPExplodeBusinessAction", file("co/cp_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: FacilityExplodeBusinessAction has been successfully ran."));
        // The facility F1 itself no longer appears in the output.
        assertFalse(out, out.contains("\"F1\""));
        // W1 open; W2 closed since 2024-02; W3 already unchanged in the document; W4 left F1; W5 is under F2
        String created = out.substring(out.lastIndexOf("<object "));
        assertTrue(created, created.contains("<property name=\"OBJECT_NAME\" datavalue=\"W1\" status=\"create\"/>"));
        assertTrue(created, created.contains("<property name=\"OBJECT_ID\" datavalue=\"CP1\" status=\"create\"/>"));
        assertTrue(created, created.contains("name=\"OBJECT_CLASS\" datavalue=\"COLLECTION_POINT\""));
        // Four object elements in all after the explosion.
        assertEquals(4, out.split("<object ").length - 1);
    }

    @Test
    public void filterWellCPDropsUnpickedHelpersAndClosedWells() throws Exception {
        // With wells.sql loaded, the reply text still names FilterWellEqpmBusinessAction, and only
        // W3 survives the filter.
        String out = with("wells.sql", "action", PKG + "FilterWellCPBusinessAction", file("co/cp_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: FilterWellEqpmBusinessAction has been successfully ran.\n"));
        assertEquals(1, out.split("<object ").length - 1);
        assertTrue(out, out.contains("datavalue=\"W3\""));
        assertFalse(out, out.contains("OBJECT_CLASS_NAME") || out.contains("WELL_OBJECT_NAME"));
    }

    @Test
    public void copyCalculationRuleUnderANewCode() throws Exception {
        // calc_rule.sql supplies R1, and the copy event asks for it under code R2 with context
        // CTX_NEW.
        String out = with("calc_rule.sql", "action", PKG + "CopyCalculationRuleAction",
                file("co/calc_copy_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        // Nine columns are compared as one string: code, daytime, name, context id, two texts, a
        // value, a date and a reference.
        assertEquals("R2 2024-01-01 00:00:00 Rule two ID_CTX_NEW alpha omega 3.5 2024-02-03 04:05:06 W1",
                rows("SELECT OBJECT_CODE, DAYTIME, NAME, CALC_CONTEXT_ID, TEXT_1, TEXT_20, VALUE_3, DATE_2,"
                        + " REF_OBJECT_ID_5 FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'R2'"));
        String definition = rows("SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'R2'");
        // The stored XML gets the new code, name and context, while its node element stays.
        assertTrue(definition, definition.endsWith("<calc-rule><code>R2</code><name>Rule two</name>"
                + "<calc-context>CTX_NEW</calc-context><node><code>keep</code></node></calc-rule>"));
        // The source rule R1 keeps its own code.
        assertTrue(rows("SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'R1'")
                .contains("<code>R1</code>"));
        // The copy also gets an access row for role ALLOC on a CALC_RULE object with code R2.
        assertEquals("ALLOC CALC_RULE", rows("SELECT A.ROLE_ID, O.CLASS_NAME FROM ACL_OBJECT A JOIN OBJECTS O"
                + " ON O.OBJECT_ID = A.OBJECT_ID WHERE O.CODE = 'R2'"));
    }

    @Test
    public void copyCalculationRuleOntoAnExistingVersionFailsAndSameCodeRewrites() throws Exception {
        // Two data files load in order, the second adding an R2 version at 2024-01-01, so the copy
        // collides with it.
        String out = with("calc_rule.sql", "--data", file("co/calc_rule_r2.sql"), "action",
                PKG + "CopyCalculationRuleAction", file("co/calc_copy_event.xml"));
        assertTrue(out, out.startsWith("status: 2\ntext: unique constraint (CALC_RULE_VERSION_PK) violated:"
                + " calculation rule R2 already has a version at 2024-01-01T00:00"));
        // The clashing R2 version keeps its definition.
        assertEquals("<calc-rule/>", rows("SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'R2'"));
        // Copying onto the same code R1 rewrites its definition in place instead of failing.
        out = action("action", PKG + "CopyCalculationRuleAction", file("co/calc_rename_event.xml"));
        assertTrue(out, out.startsWith("status: 0\n"));
        assertTrue(rows("SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE OBJECT_CODE = 'R1'")
                .endsWith("<name>Rule one renamed</name><calc-context>CTX_NEW</calc-context><node><code>keep</code>"
                        + "</node></calc-rule>"));
    }

    @Test
    public void copyCalculationRuleOfAMissingVersionFails() throws Exception {
        // Without data there is no R1 to read, so the copy fails and writes no rows.
        String out = action("action", PKG + "CopyCalculationRuleAction", file("co/calc_copy_event.xml"));
        assertTrue(out, out.startsWith("status: 2\ntext: Failed to retrieve original CLOB information from database\n"));
        assertEquals("", rows("SELECT OBJECT_CODE FROM CALC_RULE_VERSION"));
    }

    @Test
    public void copyCalculationRuleOutsideATransactionClosesItsConnection() throws Exception {
        // Comparing the session count before and after shows whether a connection was left open.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        String open = rows(sessions);
        // R1 is not there yet (status 2), then it is there and renamed (status 0)
        assertEquals(2, copyWithoutTransaction("co/calc_copy_event.xml"));
        assertEquals(open, rows(sessions));
        // The script is loaded on a connection that closes at once, so the session count is
        // unchanged before the next copy.
        try (Connection conn = ConnectionFactory.getConnection()) {
            ConnectionFactory.runScript(conn, "/co/calc_rule.sql");
        }
        assertEquals(0, copyWithoutTransaction("co/calc_rename_event.xml"));
        assertEquals(open, rows(sessions));
    }

    /**
     * Runs the copy with a null connection and returns only the status code.
     */
    private static int copyWithoutTransaction(String event) throws Exception {
        CopyCalculationRuleAction copy = new CopyCalculationRuleAction();
        copy.init(new UserEvent(new SAXReader().read(file(event)), Runner.STATE_ID));
        return ((UserEventResponse) copy.execute(null)).getStatusCode();
    }

    @Test
    public void wrapMultiRunsTheActionOfEachStatus() throws Exception {
        // wrap_args.xml names the action for each row status; here the strapping insert takes T1
        // and T2, the taps insert takes T3, and the reply text is empty.
        String out = action("--args", file("co/wrap_args.xml"), "action", PKG + "WrapMultiBusinessAction",
                file("co/tank_event.xml"));
        assertTrue(out, out.startsWith("status: 0\ntext: \n"));
        assertTrue(out, out.contains("status=\"modify\""));
        assertEquals("T1|T2", rows("SELECT OBJECT_ID FROM DV_TANK_STRAPPING ORDER BY OBJECT_ID"));
        assertEquals("T3", rows("SELECT OBJECT_ID FROM DV_TANK_TAPS"));
    }

    @Test
    public void wrapMultiStopsAtTheFirstError() throws Exception {
        String out = with("tank_existing.sql", "--args", file("co/wrap_args.xml"), "action",
                PKG + "WrapMultiBusinessAction", file("co/tank_event.xml"));
        // The strapping insert clashes with tank_existing.sql first, and the taps table still
        // holds only its T3 row of height 7 from that file.
        assertTrue(out, out.startsWith("status: 2\ntext: Unique index or primary key violation"));
        assertTrue(out, out.contains("DV_TANK_STRAPPING"));
        assertEquals("T3 7", rows("SELECT OBJECT_ID, TANK_HEIGHT FROM DV_TANK_TAPS"));
    }

    @Test
    public void insertEqpmTypeSetsTheNavigatorType() throws Exception {
        // Two properties take the navigator's COMPRESSOR, while the existing VALVE value stays.
        String out = Runner.run("transform", PKG + "InsertEqpmTypeBusinessAction", file("co/eqpm_event.xml"),
                "RetrieveArgs.nav.EQUIPMENT_TYPE=COMPRESSOR");
        assertEquals(2, out.split("datavalue=\"COMPRESSOR\"").length - 1);
        assertTrue(out, out.contains("datavalue=\"VALVE\""));
    }
}
