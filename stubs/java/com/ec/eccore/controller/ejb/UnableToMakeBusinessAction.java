package com.ec.eccore.controller.ejb;

/**
 * Stand-in for the host framework's failure to set up a business action.
 */
public class UnableToMakeBusinessAction extends Exception {
    private static final long serialVersionUID = 1L;

    public UnableToMakeBusinessAction(String message) {
        super(message);
    }
}
