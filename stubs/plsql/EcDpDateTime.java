/* Stand-in for the database's PL/SQL package ECDP_DATE_TIME. */
package plsql;

import java.sql.Timestamp;

public class EcDpDateTime {
    /** The current date and time of the database, to the second. */
    public static Timestamp getCurrentSysdate() {
        return new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }

    /** A time-zone offset text ("06:00", "+05:30", "-02:00") in days (0.25, 0.2291..., -0.0833...); null stays null. */
    public static java.math.BigDecimal getTZoffsetInDays(String offset) {
        if (offset == null || offset.trim().length() == 0) {
            return null;
        }
        String text = offset.trim();
        int sign = text.startsWith("-") ? -1 : 1;
        String[] hm = text.replaceFirst("^[+-]", "").split(":");
        int minutes = Integer.parseInt(hm[0].trim()) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
        return java.math.BigDecimal.valueOf(sign * minutes).divide(java.math.BigDecimal.valueOf(1440), 10,
                java.math.RoundingMode.HALF_UP);
    }

    /**
     * The object id of the system's default production-day definition at daytime: ATTRIBUTE_TEXT of the latest
     * CTRL_SYSTEM_ATTRIBUTE row of type DEFAULT_PROD_DAY_DEFINITION at or before daytime, or null.
     */
    public static String getDefaultProdDayDefinition(java.sql.Connection conn, Timestamp daytime)
            throws java.sql.SQLException {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT ATTRIBUTE_TEXT FROM CTRL_SYSTEM_ATTRIBUTE"
                + " WHERE ATTRIBUTE_TYPE = 'DEFAULT_PROD_DAY_DEFINITION' AND DAYTIME <= ? ORDER BY DAYTIME DESC")) {
            ps.setTimestamp(1, daytime);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
