/*
 * A checked exception with a message and an optional cause.
 */
package com.ec.eccore.util.transform;

/**
 * Stand-in for the host framework's transformer exception.
 */
public class TransformerException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransformerException(String message) {
        super(message);
    }

    public TransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
