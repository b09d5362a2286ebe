/* Stand-in for the EC framework's exception of an action that cannot be set up. */
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception {
    public UnableToMakeBusinessAction(String message) {
        super(message);
    }
}
