/*
 * Stand-in for the Oracle JDBC driver class oracle.jdbc.OracleDriver (Oracle's ojdbc cannot be had
 * here): the same driver as oracle.jdbc.driver.OracleDriver, which hands each connection to H2.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
