/* Stand-in for the EC framework's DAO class metadata bean. */
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DaoMetaClassEJB {
    private static final DaoMetaClassEJB INSTANCE = new DaoMetaClassEJB();

    public static DaoMetaClassEJB getInstance() {
        return INSTANCE;
    }

    public DAOClass getClassObject(String className) {
        return new DAOClass(className);
    }
}
