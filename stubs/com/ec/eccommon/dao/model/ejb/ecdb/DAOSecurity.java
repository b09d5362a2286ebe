/*
 * Stand-in for the EC framework's screen security: the signed-in user's access level to a screen, from the
 * setting ec.access.level (default 60, layout write; 20 is read-only, 10 none).
 */
package com.ec.eccommon.dao.model.ejb.ecdb;

import javax.naming.NamingException;

public class DAOSecurity {
    private final String viewId;

    public DAOSecurity(String viewId) {
        this.viewId = viewId;
    }

    public int getAccessLevel() throws NamingException {
        return Integer.getInteger("ec.access.level", 60);
    }
}
