/*
 * Drives FinderScreenHelper through Runner.run on the ctrl_property and finder SQL fixtures and
 * compares the returned text. The result is a sql element whose bindvar children come before a
 * where clause, with one ? per bind value in the same order. The signed-in user's roles are passed
 * through the ec.user.roles system property. call sets that property before each run, and signOut
 * clears it after every test so roles from one test never carry into the next. Helper methods are
 * named as strings, so renaming one breaks these tests only when they run.
 */
package com.ec.prod.co.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

import com.ec.eccore.runner.Runner;
import com.ec.eccore.runner.RunnerTestSupport;

/** FinderScreenHelper: search columns from CTRL_PROPERTY and object partitions of the signed-in user's roles. */
public class FinderScreenHelperTest extends RunnerTestSupport {
    /**
     * Passed as text after the call command, together with the method name and its arguments.
     */
    private static final String HELPER = "com.ec.prod.co.screens.model.web.FinderScreenHelper";

    @After
    public void signOut() {
        System.clearProperty("ec.user.roles");
    }

    /**
     * Builds the runner arguments: two --data pairs, then call, the helper class and the method,
     * with the method arguments copied in from slot 7. With two arguments the array has 9 slots.
     * The roles property is set first because the partition results below change with it.
     */
    private static String call(String roles, String method, String... args) throws Exception {
        System.setProperty("ec.user.roles", roles);
        String[] argv = new String[args.length + 7];
        argv[0] = "--data";
        argv[1] = file("coweb/ctrl_property.sql");
        argv[2] = "--data";
        argv[3] = file("coweb/finder.sql");
        argv[4] = "call";
        argv[5] = HELPER;
        argv[6] = method;
        System.arraycopy(args, 0, argv, 7, args.length);
        return Runner.run(argv);
    }

    /**
     * Expected bind variable for one LIKE term: the search text is wrapped in % on both sides, so
     * ab becomes %ab%.
     */
    private static String searchVar(String s) {
        return "<bindvar name=\"searchstring\">%" + s + "%</bindvar>";
    }

    /**
     * Expected bind variables in the given order, one per ? in the where clause; with no values it
     * gives empty text.
     */
    private static String bindVars(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append("<bindvar name=\"bindvar\">").append(v).append("</bindvar>");
        }
        return sb.toString();
    }

    @Test
    public void columnsForCompareLikeEachConfiguredColumn() throws Exception {
        // Two columns for FINDER_WELL bind the same search value twice, once for each
        // UPPER(column) like ? term joined by OR.
        assertEquals("<sql>" + searchVar("ab") + searchVar("ab")
                + "<where>UPPER(CODE) like ? OR UPPER(NAME) like ?</where></sql>",
                call("", "getColumnsforCompare", "FINDER_WELL", "ab"));
    }

    @Test
    public void columnsForCompareOfTruckTicketsUseObjectNames() throws Exception {
        // Three OR terms need three identical bind variables, listed in the same order as the
        // terms.
        assertEquals("<sql>" + searchVar("T1") + searchVar("T1") + searchVar("T1")
                + "<where>UPPER(FROM_OBJECT_NAME) like ? OR UPPER(TO_OBJECT_NAME) like ? OR UPPER(TICKET_NO) like ?"
                + "</where></sql>", call("", "getColumnsforCompare", "FINDER_TRUCK_TICKET", "T1"));
    }

    /**
     * Bind values follow the order of the where clause. The collection point group's term comes
     * first, then the operational group's IN and NOT IN lists. Each group sits in parentheses, and
     * the groups are joined by OR.
     */
    @Test
    public void objectPartitionOfTheRolesPerGroupType() throws Exception {
        // OPERATOR: facilities F1, F2 but not area A9 (operational); ENGINEER: collection point CP1
        assertEquals("<sql>" + bindVars("CP1", "F1", "F2", "A9")
                + "<where>( CP_COL_POINT_ID IN (?) ) OR ( OP_FCTY_CLASS_1_ID IN (?, ?) AND OP_AREA_ID NOT IN (?) )"
                + "</where></sql>", call("OPERATOR,ENGINEER", "getObjectPartition", "WELL"));
    }

    @Test
    public void objectPartitionOfEquipmentWalksUpFromTheEquipmentClasses() throws Exception {
        // For EQUIPMENT the OPERATOR role yields only its operational partition, with the same
        // facility and area values as for WELL.
        assertEquals("<sql>" + bindVars("F1", "F2", "A9")
                + "<where>( OP_FCTY_CLASS_1_ID IN (?, ?) AND OP_AREA_ID NOT IN (?) )</where></sql>",
                call("OPERATOR", "getObjectPartition", "EQUIPMENT"));
    }

    @Test
    public void objectPartitionWithoutPartitionsIsEverything() throws Exception {
        // A role with no partition rows, or an object type with none, gives the where clause 1=1
        // and no bind variables, so every row matches.
        assertEquals("<sql><where>1=1</where></sql>", call("GUEST", "getObjectPartition", "WELL"));
        assertEquals("<sql><where>1=1</where></sql>", call("OPERATOR", "getObjectPartition", "TANK_FINDER_OBJECTS"));
    }

    /**
     * The timeout bounds the class relation walk. finder_cycle.sql adds a cycle, and the expected
     * result is identical to the one without it.
     */
    @Test(timeout = 60000)
    public void objectPartitionWalksAClassRelationCycleOnce() throws Exception {
        // Set directly because this test loads a third --data file and so calls Runner.run itself
        // instead of call; signOut still clears it.
        System.setProperty("ec.user.roles", "OPERATOR");
        assertEquals("<sql>" + bindVars("F1", "F2", "A9")
                + "<where>( OP_FCTY_CLASS_1_ID IN (?, ?) AND OP_AREA_ID NOT IN (?) )</where></sql>",
                Runner.run("--data", file("coweb/ctrl_property.sql"), "--data", file("coweb/finder.sql"), "--data",
                        file("coweb/finder_cycle.sql"), "call", HELPER, "getObjectPartition", "WELL"));
    }

    @Test
    public void objectPartitionOfAUserWithoutRolesFails() throws Exception {
        // the role IN-list is empty: "role_id IN ()" is not SQL (in Oracle either)
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> call("", "getObjectPartition", "WELL"));
        // The helper is reached by reflection, so the SQL failure arrives as the cause of the
        // InvocationTargetException.
        assertTrue(e.getCause() instanceof SQLException);
    }

    /**
     * Classes with their own partition come first as class_name = ? and object_id IN (...).
     * Classes with no partition, or with an ALL partition, share one class_name in (?,?) list.
     * Only the prefix and suffix are fixed because the order of EQPM_FAN and EQPM_VALVE in that
     * list is not asserted.
     */
    @Test
    public void equipmentPartitionRestrictsPartitionedClassesAndAllowsTheOthers() throws Exception {
        // EQPM_PUMP is limited to P1, P2; EQPM_VALVE has an ALL partition, so it is allowed with EQPM_FAN
        String out = call("OPERATOR", "getEquipmentObjectPartition");
        assertTrue(out, out.startsWith("<sql>" + bindVars("EQPM_PUMP", "P1", "P2")));
        assertTrue(out, out.contains(bindVars("EQPM_FAN")) && out.contains(bindVars("EQPM_VALVE")));
        assertTrue(out, out.endsWith("<where>class_name = ? and object_id IN (?, ?)or class_name in (?,?)</where></sql>"));
    }

    @Test
    public void equipmentPartitionWithoutPartitionsIsEveryEquipmentClass() throws Exception {
        // Without partitions the clause is a subquery over CLASS_RELATION and EQUIPMENT rather
        // than 1=1, and it has no bind variables.
        assertEquals("<sql><where>CLASS_NAME IN (SELECT DISTINCT TO_CLASS_NAME FROM CLASS_RELATION WHERE GROUP_TYPE "
                + "IS NOT NULL AND NVL(DISABLED_IND, 'N') = 'N' AND TO_CLASS_NAME IN(SELECT DISTINCT CLASS_NAME FROM "
                + "EQUIPMENT)) </where></sql>", call("GUEST", "getEquipmentObjectPartition"));
    }

    @Test
    public void objectClassOfAFinderType() throws Exception {
        // Finder types map to OV_ view names. The lower-case well is expected to give
        // TV_TRUCK_TICKET_FINDER, not OV_WELL.
        assertEquals("OV_WELL", call("", "getObjectClass", "WELL"));
        assertEquals("OV_EXTERNAL_LOCATION", call("", "getObjectClass", "EXTERNAL_LOCATION"));
        assertEquals("TV_TRUCK_TICKET_FINDER", call("", "getObjectClass", "well"));
    }
}
