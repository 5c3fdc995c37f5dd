package com.beltelor.model;

/**
 * An object could not be written or read as XML.
 */
public class PersistException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistException(Throwable cause) {
        // The message is taken from the cause.
        super(cause);
    }
}
