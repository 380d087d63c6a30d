package com.pelravex.common.server;

import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;

/**
 * Service over persistent entities, built by name from the properties file (see
 * PersistentUtils): it works through its QueryResolverService and, when it is given one, inside
 * the transaction it belongs to.
 * <p>
 * Note: it is built with Class.forName(...).newInstance(), so it keeps an empty constructor.
 */
public class PersistentEntityService {

    /** Service used to resolve the queries of the entities */
    protected QueryResolverService queryResolverService;

    /** Transaction of the service, <code>null</code> when it works out of a transaction */
    protected TransactionId transactionId;

    public void setQueryResolverService(QueryResolverService queryResolverService) {
        this.queryResolverService = queryResolverService;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(TransactionId transactionId) {
        this.transactionId = transactionId;
    }
}
