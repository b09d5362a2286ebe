/*
 * Stand-in for the Oracle INSTEAD OF INSERT trigger of the view OV_CALC_RULE (the database's object view of
 * calculation rules). OV_CALC_RULE is a table here (see db/schema.sql); after each insert this trigger does the
 * view trigger's work: it registers the rule object (OBJECTS, class CALC_RULE) unless its code exists, and
 * creates its CALC_RULE_VERSION row (OBJECT_CODE = CODE, DAYTIME = OBJECT_START_DATE, NAME, CALC_CONTEXT_ID from
 * CALC_CONTEXT_CODE) with an empty CALC_RULE_DEFINITION, as Oracle's EMPTY_CLOB(). A version that exists already
 * raises a unique constraint error.
 */
package plsql.triggers;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.h2.tools.TriggerAdapter;

import plsql.EcDpObjects;

public class OvCalcRuleInsert extends TriggerAdapter {

    @Override
    public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
        String code = newRow.getString("CODE");
        Timestamp daytime = newRow.getTimestamp("OBJECT_START_DATE");
        if (code == null || daytime == null) {
            throw new SQLException("OV_CALC_RULE: CODE and OBJECT_START_DATE are required.");
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM CALC_RULE_VERSION WHERE OBJECT_CODE = ? AND DAYTIME = ?")) {
            ps.setString(1, code);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    throw new SQLException("unique constraint (CALC_RULE_VERSION_PK) violated: calculation rule "
                            + code + " already has a version at " + daytime.toLocalDateTime());
                }
            }
        }
        String objectId = EcDpObjects.getObjIdFromCode(conn, "CALC_RULE", code);
        if (objectId == null) {
            objectId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO OBJECTS (OBJECT_ID, CLASS_NAME, CODE) VALUES (?, 'CALC_RULE', ?)")) {
                ps.setString(1, objectId);
                ps.setString(2, code);
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CALC_RULE_VERSION (OBJECT_ID, OBJECT_CODE,"
                + " DAYTIME, NAME, CALC_CONTEXT_ID, CALC_RULE_DEFINITION) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, objectId);
            ps.setString(2, code);
            ps.setTimestamp(3, daytime);
            ps.setString(4, newRow.getString("NAME"));
            ps.setString(5, EcDpObjects.getObjIdFromCode(conn, "CALC_CONTEXT", newRow.getString("CALC_CONTEXT_CODE")));
            ps.setCharacterStream(6, new StringReader(""));
            ps.executeUpdate();
        }
    }
}
