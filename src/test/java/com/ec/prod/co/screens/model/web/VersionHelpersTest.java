/*
 * Runs the test device, equipment and facility date helpers through Runner.run on the classes and
 * versions SQL fixtures, where objects have versions that take effect at given daytimes. Each
 * lookup is checked at times on both sides of a version boundary. The data class attribute cases
 * show which names are taken as column names and how a rejected name surfaces as the cause of an
 * InvocationTargetException.
 */
package com.ec.prod.co.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** TestDeviceValueHelper, EquipmentValueHelper and FacilityDateHelper on versioned data. */
public class VersionHelpersTest extends RunnerTestSupport {
    /**
     * Package prefix joined to the simple class name.
     */
    private static final String P = "com.ec.prod.co.screens.model.web.";

    private static String call(String cls, String method, String... args) throws Exception {
        // Two --data pairs, call, the class and the method, then the arguments copied in from slot
        // 7.
        String[] argv = new String[args.length + 7];
        argv[0] = "--data";
        argv[1] = file("coweb/classes.sql");
        argv[2] = "--data";
        argv[3] = file("coweb/versions.sql");
        argv[4] = "call";
        argv[5] = P + cls;
        argv[6] = method;
        System.arraycopy(args, 0, argv, 7, args.length);
        return Runner.run(argv);
    }

    @Test
    public void testDeviceDataClassOfTheVersionAtTheDaytime() throws Exception {
        String m = "getTestDeviceDataClassInfo";
        // Arguments are the object id, the daytime, the data class attribute and the attribute to
        // read from that class; both names are accepted in any letter case.
        assertEquals("PT_SEPARATOR", call("TestDeviceValueHelper", m, "TD1", "2021-06-01T00:00:00", "data_class_name", "CLASS_NAME"));
        assertEquals("TEST_DEVICE_EMPTY", call("TestDeviceValueHelper", m, "TD1", "2023-06-01T00:00:00", "DATA_CLASS_NAME", "class_name"));
        // TD9 also gives TEST_DEVICE_EMPTY at this daytime.
        assertEquals("TEST_DEVICE_EMPTY", call("TestDeviceValueHelper", m, "TD9", "2023-06-01T00:00:00", "DATA_CLASS_NAME", "CLASS_NAME"));
        // An attribute with no value, here LABEL, gives empty text rather than null.
        assertEquals("", call("TestDeviceValueHelper", m, "TD2", "2023-06-01T00:00:00", "DATA_CLASS_NAME", "LABEL"));
    }

    @Test
    public void testDeviceDataClassAttributeMustBeAColumnName() throws Exception {
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call("TestDeviceValueHelper",
                "getTestDeviceDataClassInfo", "TD2", "2023-06-01T00:00:00", "DATA_CLASS_NAME;DROP", "CLASS_NAME"));
        // A name that is not a plain column name is rejected with this exact message, which quotes
        // the name as given.
        assertEquals("Invalid data class attribute: DATA_CLASS_NAME;DROP", e.getCause().getMessage());
    }

    @Test
    public void equipmentDataClassOfTheVersionAtTheDaytime() throws Exception {
        String m = "getEquipmentDataClassInfo";
        // The version boundary is 2022-01-01: 23:00 on the day before still reads EQPM_PUMP.
        assertEquals("EQPM_PUMP", call("EquipmentValueHelper", m, "E1", "2021-12-31T23:00:00", "DATA_CLASS_NAME", "CLASS_NAME"));
        assertEquals("EQPM_EMPTY", call("EquipmentValueHelper", m, "E1", "2022-01-01T00:00:00", "DATA_CLASS_NAME", "CLASS_NAME"));
        assertEquals("EQPM_VALVE", call("EquipmentValueHelper", m, "E2", "2022-01-01T00:00:00", "data_class_name", "Class_Name"));
        assertEquals("", call("EquipmentValueHelper", m, "E2", "2022-01-01T00:00:00", "DATA_CLASS_NAME", "LABEL"));
    }

    @Test
    public void equipmentDataClassAttributeMustBeAColumnName() throws Exception {
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call("EquipmentValueHelper",
                "getEquipmentDataClassInfo", "E2", "2023-06-01T00:00:00", "1DATA", "CLASS_NAME"));
        // For equipment the bad name 1DATA surfaces as an SQLException cause instead of a message
        // check.
        assertTrue(e.getCause() instanceof SQLException);
    }

    @Test
    public void facilityStartDateIsTheProductionDayStartOfTheFacility() throws Exception {
        String m = "getFacilityStartDate";
        // F1's production day starts at 06:00: for F1 itself, its well W1 and W2 (below hookup WH1)
        assertEquals("2024-03-05T06:00:00", call("FacilityDateHelper", m, "operational", "F1", "2024-03-05T12:00:00"));
        assertEquals("2024-03-05T06:00:00", call("FacilityDateHelper", m, "operational", "W1", "2024-03-05T00:00:00"));
        assertEquals("2024-03-05T06:00:00", call("FacilityDateHelper", m, "operational", "W2", "2024-03-05T00:00:00"));
    }

    @Test
    public void facilityStartDateWithoutFacilityUsesTheSystemDayAndUnknownObjectsNone() throws Exception {
        String m = "getFacilityStartDate";
        // Under the geographical group type no facility is found, so the system's production day
        // start, 08:30 on the same date, is used.
        assertEquals("2024-03-05T08:30:00", call("FacilityDateHelper", m, "geographical", "W1", "2024-03-05T00:00:00"));
        assertEquals("null", call("FacilityDateHelper", m, "operational", "W9", "2024-03-05T00:00:00"));
    }

    @Test
    public void lastChokeDaytimeIsTheLatestConversion() throws Exception {
        // The latest conversion daytime for W1; W9 has none and gives null.
        assertEquals("2024-02-03T10:15:00", call("FacilityDateHelper", "getLastChokeDaytime", "W1"));
        assertEquals("null", call("FacilityDateHelper", "getLastChokeDaytime", "W9"));
    }
}
