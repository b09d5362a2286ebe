/* Stand-in for the EC framework's exception of a failed business action (unchecked, as its callers need). */
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends RuntimeException {
    public BusinessActionExecuteException(String message) {
        super(message);
    }

    public BusinessActionExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
