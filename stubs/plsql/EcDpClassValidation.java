/* Stand-in for the database's PL/SQL package ECDP_CLASS_VALIDATION. */
package plsql;

import java.sql.Connection;
import java.sql.SQLException;

public class EcDpClassValidation {
    /**
     * The column-group heading of a class attribute on screens, followed by a space: the "viewlabelhead=" item of
     * CLASS_ATTR_PRESENTATION.STATIC_PRESENTATION_SYNTAX (items separated by ';'); null when it has none.
     */
    public static String getClassAttributeViewLabelHead(Connection conn, String className, String attributeName)
            throws SQLException {
        String syntax = EcClassAttrPresentation.column(conn, "STATIC_PRESENTATION_SYNTAX", className, attributeName);
        if (syntax != null) {
            for (String item : syntax.split(";")) {
                int eq = item.indexOf('=');
                if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase("viewlabelhead")) {
                    String head = item.substring(eq + 1).trim();
                    return head.length() == 0 ? null : head + " ";
                }
            }
        }
        return null;
    }
}
