package com.pelravex.db.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * Thrown when the DataSource configured for a key cannot be obtained.
 */
public class DataSourceNotAvailableException extends PelravexException {

    public DataSourceNotAvailableException(String message) {
        super(message);
    }

    public DataSourceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
