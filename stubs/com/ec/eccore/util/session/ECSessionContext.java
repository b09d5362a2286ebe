/* Stand-in for the EC framework's session of the signed-in user: user id and roles from the settings ec.user.id and ec.user.roles (comma separated). */
package com.ec.eccore.util.session;

import java.util.LinkedHashSet;
import java.util.Set;

public class ECSessionContext {

    public static String getUserId() {
        return System.getProperty("ec.user.id", "SYSTEM");
    }

    public static Set getUserRoles() {
        Set<String> roles = new LinkedHashSet<String>();
        for (String role : System.getProperty("ec.user.roles", "").split(",")) {
            if (role.trim().length() > 0) {
                roles.add(role.trim());
            }
        }
        return roles;
    }
}
