package es.bralera.signatura.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Utilidades de acceso a los recursos del contenedor: conexiones a la base de datos, secuencias y
 * homes de los EJB.
 * <p>
 * La conexión sale del DataSource del contenedor (java:comp/env/jdbc/SignaturaDS). Fuera de un
 * contenedor (herramientas, pruebas) se abre con el driver de la URL de la propiedad de sistema
 * es.bralera.signatura.jdbc.url (por defecto jdbc:oracle:thin:@localhost:1521:signatura).
 */
public final class BitEjb {

	/** Nombre JNDI del DataSource */
	public static final String DATASOURCE = "java:comp/env/jdbc/SignaturaDS";

	/** URL de la base de datos fuera del contenedor */
	private static final String URL = System.getProperty("es.bralera.signatura.jdbc.url",
			"jdbc:oracle:thin:@localhost:1521:signatura");

	/** El DataSource del contenedor, una vez encontrado */
	private static DataSource dataSource = null;

	private BitEjb() {
	}

	/**
	 * Obtiene una conexión a la base de datos
	 * @return Conexión
	 * @throws BitException BIT-BDA000 si no se puede obtener
	 */
	public static Connection getConnection() throws BitException {
		try {
			// The lookup runs only while no DataSource is held. Once found, it is reused by every
			// later call. After a failed lookup it is tried again on the next call before falling
			// back to the URL.
			if (dataSource == null) {
				try {
					dataSource = (DataSource) new InitialContext().lookup(DATASOURCE);
				} catch (NamingException ne) {
					BitLog.debug("BitEjb: sin DataSource en el contexto, se usa " + URL);
				}
			}
			if (dataSource != null) return dataSource.getConnection();
			// This loads the Oracle driver so DriverManager can match the URL.
			Class.forName("oracle.jdbc.OracleDriver");
			return DriverManager.getConnection(URL);
		} catch (Exception e) {
			// Any failure is reported as BIT-BDA000, whether it comes from the DataSource cast,
			// the driver class or the connection.
			throw new BitException("BIT-BDA000", e, "Error obteniendo la conexion");
		}
	}

	/**
	 * Cierra la sentencia y la conexión
	 */
	public static void closeConnection(Connection con, Statement st) {
		closeConnection(con, st, null);
	}

	/**
	 * Cierra las dos sentencias y la conexión
	 */
	public static void closeConnection(Connection con, Statement st, Statement st2) {
		// Statements are closed before their connection. Close errors are only logged, so this can
		// run in a finally block without hiding the exception already in flight.
		try {
			if (st != null) st.close();
			if (st2 != null) st2.close();
		} catch (SQLException e) {
			BitLog.warn("BitEjb: no se ha cerrado la sentencia " + e.getMessage());
		}
		try {
			if (con != null) con.close();
		} catch (SQLException e) {
			BitLog.warn("BitEjb: no se ha cerrado la conexion " + e.getMessage());
		}
	}

	/**
	 * Obtiene el siguiente valor de una secuencia con una conexión propia
	 * @param secuencia Nombre de la secuencia
	 * @return Valor de la secuencia
	 */
	public static String getSecuencia(String secuencia) throws BitException {
		// This connection belongs to this method and is always closed, even when reading the
		// sequence fails.
		Connection con = getConnection();
		try {
			return getSecuencia(con, secuencia);
		} finally {
			closeConnection(con, null);
		}
	}

	/**
	 * Obtiene el siguiente valor de una secuencia
	 * @param con Conexión
	 * @param secuencia Nombre de la secuencia
	 * @return Valor de la secuencia
	 * @throws BitException BIT-BDA001 si no se puede obtener
	 */
	public static String getSecuencia(Connection con, String secuencia) throws BitException {
		PreparedStatement ps = null;
		try {
			// The sequence name is part of the SQL text because a bind parameter cannot stand for
			// an identifier. Only the statement is closed here; the connection stays open for the
			// caller.
			ps = con.prepareStatement("select " + secuencia + ".nextval from dual");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		} catch (SQLException e) {
			BitException bex = new BitException("BIT-BDA001", e, secuencia);
			// The sequence name is both the extra text and the first message parameter, so the
			// first '#' of the BIT-BDA001 message becomes the name.
			bex.addMessageParam(secuencia);
			throw bex;
		} finally {
			// Closing the statement also closes its result set.
			closeConnection(null, ps);
		}
	}

	/**
	 * Obtiene el home de un EJB (java:comp/env/ejb/nombre)
	 * @param nombre Nombre del EJB
	 * @return Home del EJB
	 * @throws BitException BIT-EJB000 si no se encuentra
	 */
	public static Object getHome(String nombre) throws BitException {
		try {
			return new InitialContext().lookup("java:comp/env/ejb/" + nombre);
		} catch (NamingException e) {
			throw new BitException("BIT-EJB000", e, nombre);
		}
	}
}
