package com.pelravex.utils;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;

/**
 * Class with convenience methods to get services based on the PersistentEntityService type.
 *
 */
public class PersistentUtils {
    /**
     * Constructs an specific service object, according to the specified name, instantiating the class configured for that name.
     *
     * @param serviceName name of the service to be instantiated.
     * @throws com.pelravex.common.exception.PersistentServiceNotAvailableException if for any reason a service couldn't be loaded.
     */
    public static PersistentEntityService getService(String serviceName) throws PersistentServiceNotAvailableException {
        PersistentEntityService serviceResult = null;

        try {
            // serviceName is a key in the ResourceUtils properties, and its value must be a fully
            // qualified class name.
            String className = ResourceUtils.getProperties().getString(serviceName);
            // Each call creates a new instance, and the class needs an accessible no-argument
            // constructor. A missing key, an unknown class, a failed constructor or a class that
            // is not a PersistentEntityService all end up in the exception below.
            serviceResult = (PersistentEntityService)Class.forName(className).newInstance();
        } catch (Exception ex) {
            throw new PersistentServiceNotAvailableException("Persistent Entity Service with name '" + serviceName + "' not available.", ex);
        }
        return serviceResult;
    }

    /**
     * Constructs an specific service object, according to the specified name and QueryResolverService, instantiating the class configured for that name.
     *
     * @param serviceName name of the service to be instantiated.
     * @param qrService QueryResolverService object associated to this application and context.
     * @throws com.pelravex.common.exception.PersistentServiceNotAvailableException if for any reason a service couldn't be loaded.
     */
    public static PersistentEntityService getService(String serviceName, QueryResolverService qrService) throws PersistentServiceNotAvailableException {
        PersistentEntityService serviceResult = getService(serviceName);

        // This runs on the new instance only, so separate calls never share query resolver
        // settings.
        serviceResult.setQueryResolverService(qrService);
        return serviceResult;
    }

    /**
     * Constructs an specific service object, according to the specified name, QueryResolverService and transaction, instantiating the class configured for that name.
     *
     * @param serviceName name of the service to be instantiated.
     * @param qrService QueryResolverService object associated to this application and context.
     * @param transId transaction identifier, null if no transaction is to occur.
     * @throws com.pelravex.common.exception.PersistentServiceNotAvailableException if for any reason a service couldn't be loaded.
     */
    public static PersistentEntityService getService(String serviceName, QueryResolverService qrService, TransactionId transId) throws PersistentServiceNotAvailableException {
        PersistentEntityService serviceResult = getService(serviceName, qrService);
        // A null transId is passed on unchanged and means no transaction.
        serviceResult.setTransactionId(transId);
        return serviceResult;
    }
}
