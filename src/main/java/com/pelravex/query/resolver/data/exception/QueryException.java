package com.pelravex.query.resolver.data.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * Thrown when a query or a transaction of a QueryResolverService fails.
 */
public class QueryException extends PelravexException {

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
