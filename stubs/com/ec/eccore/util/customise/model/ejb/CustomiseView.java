/* Stand-in for the EC framework's view of the system preferences, read from CUSTOMISE_PROPERTY (PROPERTY_KEY, DAYTIME, SYSTEM_VALUE, USER_VALUE). */
package com.ec.eccore.util.customise.model.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import com.ec.eccore.util.sql.ConnectionFactory;

public class CustomiseView {

    public CustomiseProperty getProperty(String key) throws NamingException, FinderException {
        List<CustomiseProperty> found = read("PROPERTY_KEY = ?", key);
        if (found.isEmpty()) {
            throw new FinderException("No preference " + key);
        }
        return found.get(0);
    }

    /** The preferences directly under rootKey. */
    public List getChildren(String rootKey) throws NamingException, FinderException {
        String prefix = rootKey.endsWith("/") ? rootKey : rootKey + "/";
        List<CustomiseProperty> children = new ArrayList<CustomiseProperty>();
        for (CustomiseProperty property : read("PROPERTY_KEY LIKE ?", prefix + "%")) {
            if (property.getKey().indexOf('/', prefix.length()) < 0) {
                children.add(property);
            }
        }
        return children;
    }

    private List<CustomiseProperty> read(String where, String value) throws NamingException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<CustomiseProperty> result = new ArrayList<CustomiseProperty>();
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("SELECT DISTINCT PROPERTY_KEY FROM CUSTOMISE_PROPERTY WHERE " + where
                    + " ORDER BY PROPERTY_KEY");
            ps.setString(1, value);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new CustomiseProperty(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
        return result;
    }
}
