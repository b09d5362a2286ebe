/* Stand-in for the EC framework's transformer exception. */
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {
    public TransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
