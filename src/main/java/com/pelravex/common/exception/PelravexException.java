package com.pelravex.common.exception;

/**
 * Base class of the checked exceptions of the Pelravex libraries.
 */
public class PelravexException extends Exception {

    public PelravexException() {
        super();
    }

    public PelravexException(String message) {
        super(message);
    }

    public PelravexException(String message, Throwable cause) {
        super(message, cause);
    }
}
