/*
 * Stand-in for the Oracle JDBC thin driver (Oracle's ojdbc and an Oracle server cannot be had
 * here). It accepts jdbc:oracle:thin: URLs and hands each connection to an H2 database in Oracle
 * mode, which does the storing and runs NVL, DECODE, ROWNUM, MINUS, sequences and FOR UPDATE. It
 * adds only what H2 lacks: the (+) outer joins and EMPTY_CLOB() (see OracleSql), oracle.sql.CLOB
 * locators that write back into the row selected FOR UPDATE, and Oracle's error code 1 for a
 * unique constraint violation.
 *
 * Which H2 database a thin URL means is a setting: system property oracle.h2.url (a whole H2 URL),
 * else the URL's database name (its last part, e.g. "signatura" in
 * jdbc:oracle:thin:@localhost:1521:signatura) as a file in the folder oracle.h2.dir (default
 * "data"). When the classpath holds /sql/<database name>.sql, H2 runs it on every connection
 * (INIT=RUNSCRIPT), so that script must be idempotent. The user and password of the URL are not
 * checked; H2's own are oracle.h2.user (default "sa") and oracle.h2.password (default empty).
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.CLOB;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";

    /** select COLUMN from TABLE where ... for update: the row a CLOB locator writes back into. */
    private static final Pattern FOR_UPDATE = Pattern.compile(
            "\\s*select\\s+(\\w+)\\s+from\\s+(\\w+)\\s+(where\\s+.*?)\\s*for\\s+update\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        // Only thin URLs are accepted here, while Oracle's driver also accepts its other
        // jdbc:oracle: forms, such as oci.
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String h2Url = h2Url(url);
        Properties h2Info = new Properties();
        h2Info.setProperty("user", System.getProperty("oracle.h2.user", "sa"));
        h2Info.setProperty("password", System.getProperty("oracle.h2.password", ""));
        Connection con = org.h2.Driver.load().connect(h2Url, h2Info);
        return (Connection) wrap(Connection.class, con, new Handler(con, null));
    }

    /** The H2 URL that stands for a thin URL. */
    static String h2Url(String url) {
        String h2Url = System.getProperty("oracle.h2.url");
        if (h2Url != null) return h2Url;
        String name = url.replaceAll(".*[:/@]", "");
        File file = new File(System.getProperty("oracle.h2.dir", "data"), name);
        h2Url = "jdbc:h2:" + file.getAbsolutePath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE";
        String script = "/sql/" + name + ".sql";
        if (OracleDriver.class.getResource(script) != null) {
            h2Url += ";INIT=RUNSCRIPT FROM 'classpath:" + script + "'";
        }
        return h2Url;
    }

    private static Object wrap(Class type, Object target, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {type}, handler);
    }

    /**
     * Wraps an H2 connection, statement or result set: rewrites the SQL handed to the connection,
     * moves the parameters to their place in the rewritten SQL, and gives oracle.sql.CLOB
     * locators.
     */
    private static class Handler implements InvocationHandler {
        private final Object target;
        private final OracleSql sql;
        /** Parameter values by their index in the Oracle SQL (for the CLOB write-back). */
        private final Map<Integer, Object> parameters = new HashMap<Integer, Object>();
        /** The statement a result set comes from. */
        private Handler statement;
        private Connection connection;

        Handler(Object target, OracleSql sql) {
            this.target = target;
            this.sql = sql;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (target instanceof Connection && args != null && args.length > 0 && args[0] instanceof String
                    && (name.equals("prepareStatement") || name.equals("prepareCall"))) {
                OracleSql rewritten = OracleSql.rewrite((Connection) target, (String) args[0]);
                args[0] = rewritten.getSql();
                Handler handler = new Handler(call(method, args), rewritten);
                handler.connection = (Connection) target;
                return wrap(method.getReturnType(), handler.target, handler);
            }
            if (target instanceof Connection && name.equals("createStatement")) {
                Handler handler = new Handler(call(method, args), null);
                handler.connection = (Connection) target;
                return wrap(method.getReturnType(), handler.target, handler);
            }
            if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = OracleSql.rewrite(connection, (String) args[0]).getSql();
            }
            if (target instanceof PreparedStatement && sql != null && name.startsWith("set") && args != null
                    && args.length >= 2 && args[0] instanceof Integer) {
                int index = ((Integer) args[0]).intValue();
                parameters.put(index, args[1]);
                for (int position : sql.getPositions(index)) {
                    args[0] = Integer.valueOf(position);
                    call(method, args);
                }
                return null;
            }
            Object result = call(method, args);
            if (result instanceof ResultSet && !(target instanceof ResultSet)) {
                Handler handler = new Handler(result, null);
                handler.statement = this;
                return wrap(ResultSet.class, result, handler);
            }
            if (target instanceof ResultSet && name.equals("getClob")) {
                return statement.locator((Clob) result);
            }
            return result;
        }

        /** A CLOB locator; writable when the statement selected its row for update. */
        private CLOB locator(Clob clob) throws SQLException {
            if (clob == null) return null;
            String text = clob.getSubString(1, (int) clob.length());
            Matcher m = (sql == null) ? null : FOR_UPDATE.matcher(sql.getOracleSql());
            if (m == null || !m.matches()) return new CLOB(text, null, null, null);
            Object[] values = new Object[parameters.size()];
            for (int i = 0; i < values.length; i++) values[i] = parameters.get(i + 1);
            String update = "update " + m.group(2) + " set " + m.group(1) + " = ? " + m.group(3);
            return new CLOB(text, connection, OracleSql.rewrite(connection, update).getSql(), values);
        }

        private Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException && "23505".equals(((SQLException) cause).getSQLState())) {
                    // ORA-00001: unique constraint violated
                    throw new SQLException("ORA-00001: " + cause.getMessage(), "23000", 1, cause);
                }
                throw cause;
            }
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        // This always reports version 1.0, while Oracle's driver reports the major and minor
        // numbers of its own release.
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        // Oracle's driver answers true here, but this stub always answers false.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
