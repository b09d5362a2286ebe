/* Stand-in for the EC framework's DAO exception. */
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DAOException extends Exception {
    public DAOException(String message) {
        super(message);
    }
}
