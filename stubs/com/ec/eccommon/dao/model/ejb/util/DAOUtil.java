/* Stand-in for the EC framework's look-up of the generic DAO (an EJB in the application server). */
package com.ec.eccommon.dao.model.ejb.util;

import javax.naming.NamingException;

public class DAOUtil {
    public static DAO getDAO() throws NamingException {
        return new DAO();
    }
}
