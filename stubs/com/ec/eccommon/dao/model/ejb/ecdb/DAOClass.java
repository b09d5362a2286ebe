/* Stand-in for the EC framework's DAO class metadata: the relation that holds a class (DAO.relation). */
package com.ec.eccommon.dao.model.ejb.ecdb;

import com.ec.eccommon.dao.model.ejb.util.DAO;

public class DAOClass {
    private final String className;

    public DAOClass(String className) {
        this.className = className;
    }

    public String getSourceName() {
        return DAO.relation(className);
    }
}
