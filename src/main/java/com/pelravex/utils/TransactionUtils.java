package com.pelravex.utils;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class intended for abstracting different transactions
 * over multiple objects or types
 */
public class TransactionUtils {

    final static String DEFAULT_DS = "DEFAULT_DATA_SOURCE";

    /**
     * Open global transactions; an entry is removed when its commit or rollback is done.
     */
    static Map globalTransactions = Collections.synchronizedMap(new HashMap());

    /** Last global transaction ID handed out. */
    static AtomicLong lastGlobalTransId = new AtomicLong();

    /**
     * @return an ID corresponding to a multiple service transactional operation
     */
    public static Long initGlobalTransaction(){
        // Each ID is new, so no two global transactions share state.
        return new Long(lastGlobalTransId.incrementAndGet());
    }

    /**
     * Method to obtain a transactionalService
     *
     * @param globalTransId to identify the multiple service transactional operation
     * @param serviceName to identify which is the type of service to retrieve
     * @return an instance of {@link PersistentEntityService}
     * @throws {@link QueryException} in case there are errors obtaining the service instance
     * @throws {@link PersistentServiceNotAvailableException} when the service instance
     * cannot be constructed or obtained
     */
    public static PersistentEntityService getService(Long globalTransId, String serviceName) throws QueryException, PersistentServiceNotAvailableException {
        return getService(globalTransId, serviceName, DEFAULT_DS);
    }

    /**
     * Method to obtain a transactional {@link PersistentEntityService}
     *
     * @param globalTransId to identify the type of global transaction according to which retrieve a Service instance
     * @param serviceName to identify which is the type of service to retrieve
     * @return an instance of {@link PersistentEntityService}
     * @throws {@link QueryException}
     * @throws {@link PersistentServiceNotAvailableException}
     */
    public static PersistentEntityService getService(Long globalTransId, String serviceName, String dataSource) throws QueryException, PersistentServiceNotAvailableException {
        Map transactions = (Map) globalTransactions.get(globalTransId);
        if (transactions == null) {
            transactions = new HashMap();
            globalTransactions.put(globalTransId, transactions);
        }
        // One Transaction is kept per data source key within a global transaction, so repeated
        // calls share the same transaction ID.
        Transaction transaction = (Transaction) transactions.get(dataSource);
        if (transaction == null) {
            QueryResolverService qrService;
            if (dataSource.equals(DEFAULT_DS)) {
                qrService = ServiceUtils.getQueryResolver();
            } else {
                // A null from ServiceUtils, which means creation failed, causes a
                // NullPointerException on startTransaction.
                qrService = ServiceUtils.getQueryResolver(dataSource);
            }
            TransactionId transactionId = qrService.startTransaction();
            transaction = new Transaction(qrService, transactionId);
            transactions.put(dataSource, transaction);
        }
        return transaction.getService(serviceName);
    }

    /**
     * Commit for a global transaction
     *
     * @param globalTransId to identify the global transaction
     * @throws {@link QueryException} in case there are errors on commiting the global transaction.
     */
    public static void commitGlobalTransaction(Long globalTransId) throws QueryException {
        finishGlobalTransaction(globalTransId, true);
    }

    /**
     * Rollback for a global transaction
     *
     * @param globalTransId to identify the global transaction
     * @throws {@link QueryException} in case there are errors on rollbacking the global transaction.
     */
    public static void rollbackGlobalTransaction(Long globalTransId) throws QueryException {
        finishGlobalTransaction(globalTransId, false);
    }

    /**
     * Commit or Rollback for a global transaction
     *
     * @param globalTransId to identify the global transaction
     * @param commit a boolean. if <code>true</code>, it will be a commit for a global transaction
     * @throws {@link QueryException} in case there are errors on commiting/rollbacking the global transaction.
     */
    private static void finishGlobalTransaction(Long globalTransId, boolean commit) throws QueryException {
        Map transactions = (Map) globalTransactions.remove(globalTransId);
        // An unknown ID has no map: committing it throws NullPointerException, rolling it back (as
        // after a failed commit, which has already rolled back the rest) does nothing.
        if (transactions == null && !commit) {
            return;
        }
        Iterator transactionsIt = transactions.values().iterator();
        QueryException error = null;
        while (transactionsIt.hasNext()) {
            Transaction transaction = (Transaction) transactionsIt.next();
            try {
                if (commit && error == null) {
                    transaction.commit();
                } else {
                    // After a failed commit the remaining data sources are rolled back; those
                    // already committed stay committed.
                    transaction.rollback();
                }
            } catch (QueryException qe) {
                if (error == null) {
                    error = qe;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Inner class to manage the associations between connections and different resolved types
     */
    static class Transaction {

        /** Service used to resolve queries on a given connection*/
        QueryResolverService qrService;

        /** transactionId associated to a given connection*/
        TransactionId transId;

        /**
         * Constructor
         * @param qrService a service to resolve transactional queries
         * @param transId associated to a connection
         */
        Transaction(QueryResolverService qrService, TransactionId transId) {
        this.qrService = qrService;
        this.transId = transId;
        }

        /**
         * Commit with regards to the transId
         * @throws {@link QueryException}
         */
        void commit() throws QueryException {
        qrService.commitTransaction(transId);
        }

        /**
         * Rollback with regards to the tranId
         * @throws {@link QueryException}
         */
        void rollback() throws QueryException {
        qrService.rollbackTransaction(transId);
        }

        /**
         * @param serviceName to identify the type of service to obtain
         * @return the service bound to this transaction
         * @throws {@link PersistentServiceNotAvailableException}
         */
        PersistentEntityService getService(String serviceName) throws PersistentServiceNotAvailableException {
        return PersistentUtils.getService(serviceName, qrService, transId);
        }

    }

}
