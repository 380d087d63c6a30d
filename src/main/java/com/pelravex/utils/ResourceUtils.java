package com.pelravex.utils;

import com.pelravex.db.DataSourceResolver;
import com.pelravex.db.exception.DataSourceNotAvailableException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

import javax.sql.DataSource;

/**
 * Utilities class to manage system resources:
 * <code>Properties</code> files, database connection pools, file system,
 * access to <code>Logger</code>s etc.
 */
public class ResourceUtils {

    /** Resource bundle name that identifies Service resources */
    private static final String SERVICE_BUNDLE_NAME = "Service";

    ////////////////////////////////////
    // DataSource properties constants
    ////////////////////////////////////
    /** Suffix used to describe the key to obtain the properties configuration for a specific DataSource/DataSourceResolver */
    private static final String CONFIG_KEY_SUFFIX = "configKey";

    /** Suffix used to describe the class name for a specific DataSourceResolver */
    private static final String CLASS_NAME_SUFFIX = "className";

    /** Key to get the default DataSourceResolver. */
    private static final String DEFAULT_DATA_SOURCE_KEY_PROPERTY =  "dataSourceResolver.default";

    /** Constant to indicate that the DataSources retrieval process from the DataSourceResolver associated is cached */
    private static final String DATA_SOURCE_CACHE_PROPERTY       =  "dataSourceResolver.cache";

    /** Key to get the path to point out the executing application base path */
    private static final String BASE_PATH_PROPERTY               =  "BasePath";

    ////////////////////////////////////
    // Logger properties constants
    ////////////////////////////////////

    /** Key to get the complete path (including the file name) for execution log messages */
    private static final String LOG_FILE_PATH_PROPERTY =  "logging.filePath";

    /** Default log file name */
    private static final String DEFAULT_LOG_FILE_NAME  =  "serviceLog.txt";

    /** Key to get the type of log to generate */
    private static final String LOGGING_TYPE_PROPERTY =  "logging.type";

    /** Debug logging type. All log records are dumped to the log file */
    private static final String LOGGER_TYPE_DEBUG =  "DEBUG";

    /** Release with log records buffered and dumped to the console in case of SEVERE errors */
    private static final String LOGGER_TYPE_RELEASE =  "RELEASE";

    /** Release with log recording in file in case of WARNING or SEVERE errors */
    private static final String LOGGER_TYPE_RELEASE_FILE =  "RELEASE_FILE";

    /** Key to get the Log minimum level */

    private static final String LOG_MIN_LEVEL_PROPERTY =  "logging.minLevel";

    /** Default value for the minimum level to log messages */

    private static final String DEFAULT_LOG_LEVEL = Level.ALL.getName();

    /** Key to get the name used to filter the generated log messages when
     * retrieving a Logger from this class */

    private static final String LOG_DIST_NAME_PROPERTY =  "logging.distName";

    /** Default Logger name for the service logs */
    private static final String DEFAULT_LOGGER_NAME    =  "ServiceLogger";
    /** Resource bundle with properties to load up this service */
    private static ResourceBundle bundle      =  null;

    /** Logger to display logging messages for the service */
    private static Logger         logger      =  null;

    /** DataSourceResolvers used to obtain the different DataSources */
    private static Hashtable<String, DataSourceResolver> dataSourceResolvers
    = new Hashtable<String, DataSourceResolver>();

    /**
     * Used only when the bundle has no BasePath key; set it before the first relative path is
     * resolved, since getAbsolutePath reads it on every call.
     */
    private static String externalBasePath = null;

    /**
     * @return the Resource Bundle with the system service configuration
     */
    public static ResourceBundle getProperties() {
        // The bundle is loaded lazily and never reloaded. The check is not synchronized, so two
        // first callers may each load it; both get a bundle for the same base name.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(SERVICE_BUNDLE_NAME);
        }
        return bundle;
    }

    /**
     * Permite indicar un base path externo
     * @param basePath
     */
    public static void setExternalBasePath(String basePath) {
        externalBasePath = basePath;
    }

    /**
     * Method to obtain a full path abstraction object (already normalized) from
     * a path property identifier defined in the Resource bundle of the service.
     *
     * @param pathKey identifier of a PATH property in the resource bundle
     * @return a path abstraction representing an absolute path name (always normalized)
     */
    public static String getAbsolutePathProperty(String pathKey) {
        // first, obtain the path property (the one defined -and not normalized for OS-)
        String pathValue = getProperties().getString(pathKey);

        // A missing key throws MissingResourceException from getString; it is not caught here.
        return getAbsolutePath(pathValue);
    }

    /**
     * @return an absolute path corresponding to a relative path.
     */
    public static String getAbsolutePath(String path) {
        String APP_HOME_PROP = "application.home";
        String USER_DIR_PROP = "user.dir";

        File pathFile = new File(path);
        // it is an absolute path? -return it directly-
        if (pathFile.isAbsolute()) {
            // Absolute paths are returned unchanged, so the result is normalized only as far as
            // the caller's input already was.
            return path;
        }

        // Intentar recuperar el BasePath con el que poder generar el PATH ABSOLUTO
        String basePath = null;
        // Base path precedence: the BasePath bundle key, then the external base path, then the
        // application.home system property, then user.dir. The external path is consulted only
        // when the bundle lacks the key.
        try {
            // Intentar recuperar el BasePath con el que poder generar el PATH ABSOLUTO (para estandaradir aplicación)
            basePath = ResourceUtils.getProperties().getString(BASE_PATH_PROPERTY);
        } catch (MissingResourceException missEx) {
            if (externalBasePath != null) {
                basePath = externalBasePath;
            } else {
                basePath = System.getProperty(APP_HOME_PROP);
                if (basePath == null) {
                    // no hay BasePath definido. Usar el user.dir
                    basePath = System.getProperty(USER_DIR_PROP);
                }
            }
        }
        // For example, base "/srv/app" and path "logs/a.txt" give "/srv/app/logs/a.txt". File
        // joins them with the platform separator.
        File absoluteFile = new File(basePath, path);

        return absoluteFile.getPath();
    }

    /**
     * Obtains a Logger to generate the messages for this service
     *
     * @return a Logger to display logging messages
     */
    public static Logger getLogger() {
        // The logger is configured once. Later calls return it as is, even if the properties
        // change. Initialization is unsynchronized, so concurrent first calls could add handlers
        // twice to the same named logger.
        if (logger == null) {
            String loggerName = DEFAULT_LOGGER_NAME;
            try {
                loggerName = getProperties().getString(LOG_DIST_NAME_PROPERTY);
            } catch (Exception e) {
                loggerName = DEFAULT_LOGGER_NAME;
            }
            // Logger.getLogger returns a shared logger per name, so handlers added below also
            // affect other code that asks for the same name.
            logger = Logger.getLogger(loggerName);
            String logFilePath = DEFAULT_LOG_FILE_NAME;
            try {
                try {
                    // When the property is missing, the bare default file name is used, relative
                    // to the process working directory and not to the base path.
                    logFilePath = getAbsolutePathProperty(LOG_FILE_PATH_PROPERTY);
                } catch (Exception e) {
                    logFilePath = DEFAULT_LOG_FILE_NAME;
                }
                String logLevelName = DEFAULT_LOG_LEVEL;
                try {
                    logLevelName = getProperties().getString(LOG_MIN_LEVEL_PROPERTY);
                } catch (Exception e) {
                    logLevelName = DEFAULT_LOG_LEVEL;
                }
                // Names are matched exactly and case-sensitively; any unrecognized value, such as
                // "warning", falls through to ALL.
                Level level = Level.ALL;
                if (Level.OFF.getName().equals(logLevelName)) {
                    level = Level.OFF;
                } else if (Level.SEVERE.getName().equals(logLevelName)) {
                    level = Level.SEVERE;
                } else if (Level.WARNING.getName().equals(logLevelName)) {
                    level = Level.WARNING;
                } else if (Level.INFO.getName().equals(logLevelName)) {
                    level = Level.INFO;
                } else if (Level.CONFIG.getName().equals(logLevelName)) {
                    level = Level.CONFIG;
                } else if (Level.FINE.getName().equals(logLevelName)) {
                    level = Level.FINE;
                } else if (Level.FINER.getName().equals(logLevelName)) {
                    level = Level.FINER;
                } else if (Level.FINEST.getName().equals(logLevelName)) {
                    level = Level.FINEST;
                }
                logger.setLevel(level);
                ////////////////////////////////
                // see what type of logger is
                ////////////////////////////////
                String loggerType;
                try {
                    // A missing logging.type means DEBUG. An unknown value also ends in the DEBUG
                    // branch.
                    loggerType = getProperties().getString(LOGGING_TYPE_PROPERTY);
                } catch (Exception e) {
                    loggerType = LOGGER_TYPE_DEBUG;
                }
                if (loggerType.equals(LOGGER_TYPE_RELEASE)) {
                    // a MemoryHandler is buffering approximately the 200 last log records.
                    // Those at level equals or higher to SEVERE are always dumped to the console
                    // Those below are dumped when a SEVERE error occurs
                    logger.addHandler(new MemoryHandler(new ConsoleHandler(), 200, Level.SEVERE));
                } else if (loggerType.equals(LOGGER_TYPE_RELEASE_FILE)) {
                    // a MemoryHandler is buffering approximately the 200 last log records.
                    // Those at level equals or higher to WARNING are always dumped to the log file
                    // Those below are dumped when a WARNING or SEVERE error occurs
                    FileHandler fileHandler = new FileHandler(logFilePath);
                    fileHandler.setFormatter(new SimpleFormatter());
                    // The MemoryHandler holds up to 200 records and pushes the whole buffer to the
                    // file when a WARNING or higher arrives.
                    logger.addHandler(new MemoryHandler(fileHandler, 200, Level.WARNING));
                } else {
                    // DEBUG
                    FileHandler fileHandler = new FileHandler(logFilePath);
                    fileHandler.setFormatter(new SimpleFormatter());
                    logger.addHandler(fileHandler);
                }
            } catch (Exception ex) {
                // Any failure while creating handlers is only printed. The logger is still
                // returned with whatever level and handlers were set before the failure, and it is
                // never retried.
                ex.printStackTrace();
            }
        }
        return logger;
    }

    /**
     * @param dataSourceKey key to retrieve information on how to obtain a pooled connection to a database.
     * @return the data source associated to a given key
     * @throws {@link DataSourceNotAvailableException} when the data source cannot be obtained for
     * whatever reason corresponding to a given key
     */
    public static DataSource getDataSource(String dataSourceKey) throws DataSourceNotAvailableException {
        DataSourceResolver dataSourceResolver = null;
        try {
            // The resolver is created from "<key>.configKey" and "<key>.className". The class
            // needs a public no-argument constructor.
            dataSourceResolver = dataSourceResolvers.get(dataSourceKey);
            if (dataSourceResolver == null) {
                // must attempt to create the appropriate data source resolver
                String configKey = getProperties().getString(dataSourceKey + "." + CONFIG_KEY_SUFFIX);
                String className = getProperties().getString(dataSourceKey + "." + CLASS_NAME_SUFFIX);
                dataSourceResolver = (DataSourceResolver) Class.forName(className).newInstance();
                dataSourceResolver.setConfigurationKey(configKey);

                // there the DataSourceResolver is cached (just in case the user have it enabled)
                if (isDataSourceCacheEnabled()) {
                    // With caching disabled, a new resolver instance is built on every call.
                    dataSourceResolvers.put(dataSourceKey, dataSourceResolver);
                }
            }
        } catch (Exception ex) {
            // Every failure, including a missing property, is logged and rethrown as
            // DataSourceNotAvailableException. Errors from getDataSource() below happen outside
            // this try and pass through unchanged.
            getLogger().log(Level.WARNING, "No data source with key '" + dataSourceKey + "' could be obtained", ex);
            throw new DataSourceNotAvailableException("Error al intentar construir un 'DataSourceResolver'", ex);
        }
        return dataSourceResolver.getDataSource();
    }

    /**
     * @return the default data source configured in the properties file
     * @throws {@link DataSourceNotAvailableException} when the default data source cannot be obtained
     */
    public static DataSource getDataSource() throws DataSourceNotAvailableException {
        try {
            String defaultDataSourceResolverKey = getProperties().getString(DEFAULT_DATA_SOURCE_KEY_PROPERTY);
            return getDataSource(defaultDataSourceResolverKey);
        } catch (Exception ex) {
            // The original exception is reduced to its message; the cause is not chained.
            throw new DataSourceNotAvailableException("Error al intentar recuperar el DataSource por defecto (" + ex.getMessage() + ")");
        }
    }

    /**
     * Convenience method provided to instantiate a connection to a database using the default DataSource
     * configured in the properties file of the service.
     *
     * @return a ready to use database connection
     * @throws {@link SQLException} when the connection to the database cannot be obtained or fails
     */
    public static Connection getPooledDbConnection() throws SQLException {

        Connection conn = null;
        try {
            conn = getDataSource().getConnection();
        } catch (DataSourceNotAvailableException dsnae) {
            // Only a DataSourceNotAvailableException is converted here. SQLExceptions from
            // getConnection propagate directly, and the caller owns and must close the connection.
            throw new SQLException("Default data source not available (" + dsnae.getMessage() + ")");
        }

        return conn;
    }

    /**
     * Convenience method provided to instantiate a connection to a database using an specific DataSource
     * configured in the properties file of the service.
     *
     * @param dataSourceKey
     * @return a ready to use database connection
     * @throws {@link SQLException} when the connection to the database cannot be obtained or fails
     */
    public static Connection getPooledDbConnection(String dataSourceKey) throws SQLException {
        Connection conn = null;
        try {
            conn = getDataSource(dataSourceKey).getConnection();
        } catch(DataSourceNotAvailableException dsnae) {
            throw new SQLException("Data source " + dataSourceKey + " not available (" + dsnae.getMessage() + ")");
        }
        return conn;
    }

    /**
     * @return <code>true</code> if the properties file indicates that a
     * {@link DataSourceResolver} retrieved for a given {@link DataSource} will be cached
     */
    private static boolean isDataSourceCacheEnabled() {
        try {
            String propValue = getProperties().getString(DATA_SOURCE_CACHE_PROPERTY);
            // Any value other than a case-insensitive "true" disables caching; only a missing key
            // defaults to enabled.
            return Boolean.valueOf(propValue).booleanValue();
        } catch (Exception e) {
            // For some reason the above property cannot be obtained.
            // The default behaviour in this case is to consider this
            // property as enabled
            return true;
        }
    }
}
