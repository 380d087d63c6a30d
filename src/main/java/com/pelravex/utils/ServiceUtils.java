package com.pelravex.utils;

import com.pelravex.query.resolver.QueryResolverService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Utilities class intended to provide access to instances of various types
 * of services
 */
public class ServiceUtils {

    /**
     * Service instances are shared by every caller for the lifetime of the class, so
     * implementations must tolerate concurrent use.
     */
    private static Map   serviceCache       = new Hashtable();
    /**
     * Keyed by DataSource identity/equals and never evicted. The HashMap is wrapped in a
     * synchronized view, like serviceCache.
     */
    private static Map   queryResolverCache = Collections.synchronizedMap(new HashMap());

    /**
     * Obtains a service with a name corresponding to a key defined in the properties file.
     * The service, once built, is cached in memory in order to improve response time of forward calls.
     * <p>
     * Note: the implementation of the service (class name) must have an empty constructor
     *
     * @param serviceName name of the service to obtain
     * @return the service instance or <code>null</code> in case of error
     */
    public static Object getService(String serviceName) {
        Object serviceResult = null;
        try {
            serviceResult = serviceCache.get(serviceName);
            // A failed lookup caches nothing, so each later call retries and logs again.
            if (serviceResult == null) {
                String className = ResourceUtils.getProperties().getString(serviceName);
                serviceResult = Class.forName(className).newInstance();
                serviceCache.put(serviceName, serviceResult);
            }
        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.SEVERE, "Service with name '" + serviceName + "' not available.", ex);
        }
        return serviceResult;
    }

    /**
     * Provided to obtain a QueryResolverService for a given data source.
     * <p>
     * Note: implementation classes for {@link QueryResolverService} must have an empty constructor
     *
     * @param dataSourceKey used to obtain the {@link DataSource} used to establish the physical
     * connection with the database.
     * @return a ready to use instance of a {@link QueryResolverService}, correctly configured in
     * order to operate with the callers data source, or <code>null</code> in case of error
     */
    public static QueryResolverService getQueryResolver(String dataSourceKey) {
        try {
            return getQueryResolver(ResourceUtils.getDataSource(dataSourceKey));
        } catch (Throwable e) {
            ResourceUtils.getLogger().log(
                    Level.SEVERE,
                    "The QueryResolverService could not be created for data source " + dataSourceKey,
                    e);
            return null;
        }
    }

    /**
     * Provided to obtain a QueryResolverService for a given data source.
     * The instance, once built, is cached per data source.
     *
     * @param dataSource used as connections provider
     * @return a ready to use instance of a {@link QueryResolverService}, correctly configured in
     * order to operate with the callers data source, or <code>null</code> in case of error
     */
    public static QueryResolverService getQueryResolver(DataSource dataSource) {
        // Two threads missing at once may each build a resolver; the last put wins.
        QueryResolverService existing = (QueryResolverService) queryResolverCache.get(dataSource);
        if (existing == null) {
            try {
                String className = ResourceUtils.getProperties().getString("QueryResolverService");
                QueryResolverService resolver = (QueryResolverService) Class.forName(className).newInstance();
                resolver.setDataSource(dataSource);
                queryResolverCache.put(dataSource, resolver);
                return resolver;
            } catch (Throwable e) {
                ResourceUtils.getLogger().log(
                        Level.SEVERE, "The QueryResolverService could not be created", e);
                return null;
            }
        } else {
            return existing;
        }
    }

    /**
     * Provided to obtain the QueryResolverService configured under the "QueryResolverService"
     * key of the properties file (see {@link #getService(String)}).
     * <p>
     * Note: the implementation of <code>QueryResolverService</code> must have an empty constructor
     *
     * @return a ready to use instance of a {@link QueryResolverService}, or <code>null</code> in case of error
     */
    public static QueryResolverService getQueryResolver() {
        // This resolver comes from the service cache and has no DataSource set here, so it is
        // distinct from those returned by the DataSource overloads.
        return (QueryResolverService) ServiceUtils.getService("QueryResolverService");
    }
}
