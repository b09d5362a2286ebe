/*
 * Calls the screen value helpers by class and method name through Runner.run on the classes and
 * ctrl_property SQL fixtures, then checks the returned text. Results come back as strings: a Java
 * null arrives as the text null and an empty value as empty text, and several tests rely on
 * telling the two apart. Most cases pair a match with a near miss that differs only in letter case
 * or argument order, which pins down which lookups are exact.
 */
package com.ec.prod.co.screens.model.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** ScreenDefaultValueHelper, DefaultValueHelper and OperGroupObjValidation, called as the screens call them. */
public class ScreenValueHelpersTest extends RunnerTestSupport {
    /**
     * Package prefix joined to the simple class name in call.
     */
    private static final String P = "com.ec.prod.co.screens.model.web.";

    /** Runs the method on classes.sql and ctrl_property.sql. */
    private static String call(String cls, String method, String... args) throws Exception {
        // Seven fixed slots come before the method arguments: two --data pairs, call, the class
        // and the method. For example, checkEqual with three arguments makes a 10-slot array.
        String[] argv = new String[args.length + 7];
        argv[0] = "--data";
        argv[1] = file("coweb/classes.sql");
        argv[2] = "--data";
        argv[3] = file("coweb/ctrl_property.sql");
        argv[4] = "call";
        argv[5] = P + cls;
        argv[6] = method;
        System.arraycopy(args, 0, argv, 7, args.length);
        return Runner.run(argv);
    }

    @Test
    public void compareStringValueIsCaseSensitive() throws Exception {
        // Plain text equality, so WELL against well is false.
        assertEquals("true", call("ScreenDefaultValueHelper", "compareStringValue", "WELL", "WELL"));
        assertEquals("false", call("ScreenDefaultValueHelper", "compareStringValue", "WELL", "well"));
    }

    @Test
    public void reverseTrueFalseTurnsAnythingButTrueIntoTrue() throws Exception {
        // Only the exact lower-case true gives false; TRUE counts as not true and gives true.
        assertEquals("false", call("ScreenDefaultValueHelper", "reverseTrueFalse", "true"));
        assertEquals("true", call("ScreenDefaultValueHelper", "reverseTrueFalse", "TRUE"));
    }

    @Test
    public void checkEqualGivesTheTrueTextOrNull() throws Exception {
        // Three-argument form: equal values give the third text, otherwise a Java null, printed as
        // null.
        assertEquals("shown", call("ScreenDefaultValueHelper", "checkEqual", "A", "A", "shown"));
        assertEquals("null", call("ScreenDefaultValueHelper", "checkEqual", "A", "B", "shown"));
    }

    @Test
    public void checkEqualGivesTheTrueOrFalseText() throws Exception {
        // Four-argument form gives the fourth text on a mismatch, and A against a counts as a
        // mismatch.
        assertEquals("shown", call("ScreenDefaultValueHelper", "checkEqual", "A", "A", "shown", "hidden"));
        assertEquals("hidden", call("ScreenDefaultValueHelper", "checkEqual", "A", "a", "shown", "hidden"));
    }

    /**
     * The class is given as lower-case well and still resolves, unlike the exact-case lookups
     * further down.
     */
    @Test
    public void enabledAttrNameIsTheFirstShownColumnAttribute() throws Exception {
        // OBJECT_ID is skipped, OIL_RATE disabled, GAS_RATE viewhidden, COMMENTS (sort 4) not a COLUMN
        assertEquals("WATER_RATE", call("ScreenDefaultValueHelper", "getEnabledAttrName", "well"));
        // STREAM has no qualifying attribute, so the result is empty text rather than null.
        assertEquals("", call("ScreenDefaultValueHelper", "getEnabledAttrName", "STREAM"));
    }

    @Test
    public void findGroupTypeReadsTheNavigatorPreference() throws Exception {
        // The value is read from a navigator preference for the class; STREAM has none and gives
        // null.
        assertEquals("operational", call("ScreenDefaultValueHelper", "findGroupType", "EQUIPMENT"));
        assertEquals("collection_point", call("ScreenDefaultValueHelper", "findGroupType", "WELL"));
        assertEquals("null", call("ScreenDefaultValueHelper", "findGroupType", "STREAM"));
    }

    @Test
    public void attrLabelIsTheExactAttributesLabel() throws Exception {
        // The attribute name must match exactly: oil_rate finds no label and gives empty text, not
        // null.
        assertEquals("Oil rate", call("ScreenDefaultValueHelper", "getAttrLabel", "WELL", "OIL_RATE"));
        assertEquals("", call("ScreenDefaultValueHelper", "getAttrLabel", "WELL", "oil_rate"));
    }

    @Test
    public void defaultECCodeGivesCodeOrStarredText() throws Exception {
        // CODE returns the code and accepts a lower-case code type, while CODE_TEXT returns the
        // text with a leading *. A missing code type gives empty text for CODE but null for
        // CODE_TEXT. A lower-case field name such as code is not recognised and gives null.
        assertEquals("OP", call("DefaultValueHelper", "getDefaultECCode", "well_status", "CODE"));
        assertEquals("*Producing", call("DefaultValueHelper", "getDefaultECCode", "WELL_STATUS", "CODE_TEXT"));
        assertEquals("null", call("DefaultValueHelper", "getDefaultECCode", "NO_TEXT_TYPE", "CODE_TEXT"));
        assertEquals("", call("DefaultValueHelper", "getDefaultECCode", "NO_SUCH_TYPE", "CODE"));
        assertEquals("null", call("DefaultValueHelper", "getDefaultECCode", "NO_SUCH_TYPE", "CODE_TEXT"));
        assertEquals("null", call("DefaultValueHelper", "getDefaultECCode", "WELL_STATUS", "code"));
    }

    @Test
    public void classNameOfAnObject() throws Exception {
        // W9 has no class in the fixture, so the result is null.
        assertEquals("WELL", call("DefaultValueHelper", "getClassName", "W2"));
        assertEquals("null", call("DefaultValueHelper", "getClassName", "W9"));
    }

    @Test
    public void classLabelOfAClass() throws Exception {
        // Class lookup by exact name: well gives null even though WELL exists.
        assertEquals("Well", call("DefaultValueHelper", "getClassLabel", "WELL"));
        assertEquals("null", call("DefaultValueHelper", "getClassLabel", "well"));
    }

    @Test
    public void objectNameValidAtTheDaytime() throws Exception {
        // The name version valid at the daytime wins. One second before 2022-01-01 gives the old
        // name, midnight gives the renamed one, and a time before the first version gives null.
        assertEquals("Well A", call("DefaultValueHelper", "getObjectName", "W1", "2021-12-31T23:59:59"));
        assertEquals("Well A renamed", call("DefaultValueHelper", "getObjectName", "W1", "2022-01-01T00:00:00"));
        assertEquals("null", call("DefaultValueHelper", "getObjectName", "W1", "2019-12-31T00:00:00"));
        // a date without time is rejected by to_date and the SQLException is swallowed
        assertEquals("null", call("DefaultValueHelper", "getObjectName", "W1", "2023-06-01"));
    }

    @Test
    public void codeTextOfACode() throws Exception {
        // Arguments are the code type, then the code; swapping them finds nothing.
        assertEquals("Shut in", call("DefaultValueHelper", "getCodeText", "WELL_STATUS", "SI"));
        assertEquals("null", call("DefaultValueHelper", "getCodeText", "SI", "WELL_STATUS"));
    }

    @Test
    public void groupObjectQueryPrefersTheGroupObject() throws Exception {
        // A group object id selects the group query whatever the other arguments are. With every
        // argument empty the result is still the group query.
        assertEquals("group.xml", call("OperGroupObjValidation", "getGroupObject", "F1", "W1", "group.xml",
                "nongroup.xml", "2024-01-01T00:00:00", "F1", "FCTY_CLASS_1", "WELL", "AREA", "A1"));
        assertEquals("group.xml", call("OperGroupObjValidation", "getGroupObject", "", "", "group.xml",
                "nongroup.xml", "", "", "", "", "", ""));
    }

    @Test
    public void groupObjectQueryWithGroupTypeUsesTheNonGroupQueryForANonGroupObject() throws Exception {
        // With a trailing group type, an empty group id plus an object id selects the non-group
        // query, while empty ids still give the group query.
        assertEquals("nongroup.xml", call("OperGroupObjValidation", "getGroupObject", "", "W1", "group.xml",
                "nongroup.xml", "2024-01-01T00:00:00", "F1", "FCTY_CLASS_1", "WELL", "AREA", "A1", "operational"));
        assertEquals("group.xml", call("OperGroupObjValidation", "getGroupObject", "", "", "group.xml",
                "nongroup.xml", "", "", "", "", "", "", "operational"));
    }

    @Test
    public void objLayoutFollowsTheSameRule() throws Exception {
        // Same choice as getGroupObject: an object without a group gives the non-group layout, and
        // a group id or two empty ids give the group layout.
        assertEquals("nongroup_layout", call("OperGroupObjValidation", "getObjLayout", "", "W1", "group_layout",
                "nongroup_layout", "WELL"));
        assertEquals("group_layout", call("OperGroupObjValidation", "getObjLayout", "F1", "W1", "group_layout",
                "nongroup_layout", "WELL"));
        assertEquals("group_layout", call("OperGroupObjValidation", "getObjLayout", "", "", "group_layout",
                "nongroup_layout", "WELL"));
    }
}
