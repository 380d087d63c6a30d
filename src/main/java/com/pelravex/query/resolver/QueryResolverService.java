package com.pelravex.query.resolver;

import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.utils.ResourceUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Resolves the queries of the persistent services against a DataSource. Its transactions are
 * JDBC transactions: each one runs on its own connection, taken from the DataSource when it
 * starts and closed when it is committed or rolled back.
 * <p>
 * Note: an instance without DataSource (the one configured as a service) works on the default
 * DataSource of the properties file (see {@link ResourceUtils#getDataSource()}).
 */
public class QueryResolverService {

    /** Connections provider; <code>null</code> means the default DataSource */
    private DataSource dataSource = null;

    /**
     * @param dataSource used as connections provider
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Starts a transaction on a new connection of the DataSource.
     *
     * @return the identifier of the transaction, to be passed back to commit or rollback it
     * @throws QueryException when no connection can be obtained
     */
    public TransactionId startTransaction() throws QueryException {
        try {
            DataSource transactionDataSource = (dataSource != null) ? dataSource : ResourceUtils.getDataSource();
            Connection connection = transactionDataSource.getConnection();
            connection.setAutoCommit(false);
            return new TransactionId(connection);
        } catch (Exception ex) {
            throw new QueryException("No se ha podido iniciar la transacci\u00f3n", ex);
        }
    }

    /**
     * Commits the transaction and closes its connection.
     *
     * @param transId identifier returned by {@link #startTransaction()}
     * @throws QueryException when the commit fails
     */
    public void commitTransaction(TransactionId transId) throws QueryException {
        finishTransaction(transId, true);
    }

    /**
     * Rolls the transaction back and closes its connection.
     *
     * @param transId identifier returned by {@link #startTransaction()}
     * @throws QueryException when the rollback fails
     */
    public void rollbackTransaction(TransactionId transId) throws QueryException {
        finishTransaction(transId, false);
    }

    private void finishTransaction(TransactionId transId, boolean commit) throws QueryException {
        Connection connection = transId.getConnection();
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException ex) {
            throw new QueryException("Error al finalizar la transacci\u00f3n", ex);
        } finally {
            try {
                connection.close();
            } catch (SQLException ex) {
                ResourceUtils.getLogger().warning("Error al cerrar la conexi\u00f3n de una transacci\u00f3n: " + ex.getMessage());
            }
        }
    }
}
