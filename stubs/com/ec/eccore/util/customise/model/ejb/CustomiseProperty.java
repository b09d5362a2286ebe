/* Stand-in for the EC framework's system preference: its system and user values in CUSTOMISE_PROPERTY, valid from DAYTIME. */
package com.ec.eccore.util.customise.model.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ec.eccore.util.sql.ConnectionFactory;

public class CustomiseProperty {
    private final String key;

    public CustomiseProperty(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getSystemValueString(java.util.Date date) {
        return value("SYSTEM_VALUE", date);
    }

    /** The user's value where one is set, else the system value. */
    public String getValueString(java.util.Date date) {
        String user = value("USER_VALUE", date);
        return user != null ? user : getSystemValueString(date);
    }

    public String getUserValueString() {
        return getValueString(new java.util.Date());
    }

    private String value(String column, java.util.Date date) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("SELECT " + column + " FROM CUSTOMISE_PROPERTY WHERE PROPERTY_KEY = ?"
                    + " AND DAYTIME <= ? ORDER BY DAYTIME DESC");
            ps.setString(1, key);
            ps.setTimestamp(2, new java.sql.Timestamp((date == null ? new java.util.Date() : date).getTime()));
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }
}
