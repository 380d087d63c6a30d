package com.pelravex.common.exception;

/**
 * Thrown when a persistent entity service configured by name cannot be built.
 */
public class PersistentServiceNotAvailableException extends PelravexException {

    public PersistentServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
