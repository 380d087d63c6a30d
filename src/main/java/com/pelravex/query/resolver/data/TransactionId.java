package com.pelravex.query.resolver.data;

import java.sql.Connection;

/**
 * Identifies a transaction started by a QueryResolverService: it holds the database connection
 * the transaction runs on, from startTransaction until its commit or rollback.
 */
public class TransactionId {

    /** Connection (not in auto-commit mode) of the transaction */
    private Connection connection;

    public TransactionId(Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the connection every statement of this transaction must use
     */
    public Connection getConnection() {
        return connection;
    }
}
