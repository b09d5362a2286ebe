/* Stand-in for the database's PL/SQL package EC_PROSTY_CODES. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcProstyCodes {
    /** The text of a code of a code type (PROSTY_CODES.CODE_TEXT), or null. */
    public static String codeText(Connection conn, String code, String codeType) throws SQLException {
        return column(conn, "CODE_TEXT", code, codeType);
    }

    /** The description of a code of a code type (PROSTY_CODES.DESCRIPTION), or null. */
    public static String description(Connection conn, String code, String codeType) throws SQLException {
        return column(conn, "DESCRIPTION", code, codeType);
    }

    /** The alternative code of a code of a code type (PROSTY_CODES.ALT_CODE), or null. */
    public static String altCode(Connection conn, String code, String codeType) throws SQLException {
        return column(conn, "ALT_CODE", code, codeType);
    }

    private static String column(Connection conn, String column, String code, String codeType) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT " + column + " FROM PROSTY_CODES WHERE CODE = ? AND CODE_TYPE = ?")) {
            ps.setString(1, code);
            ps.setString(2, codeType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
