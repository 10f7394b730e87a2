package com.ec.eccommon.dao.model.ejb.ecdb;

/**
 * Stand-in for the host framework's data access failure.
 */
public class DAOException extends Exception {
    private static final long serialVersionUID = 1L;

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
