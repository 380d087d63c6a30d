package es.bralera.signatura.dao;

import es.bralera.signatura.data.AfirmaSocketRFC3161UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Acceso a datos de las URL de sellado de tiempo (tabla SIG_URLSEL). Cada URL guarda en URS_TIPO
 * la clase de UrlSelladoData con la que se trata y en URS_APLID el identificador de
 * aplicaci&oacute;n de las URL de tipo AfirmaSocketRFC3161UrlSelladoData.
 */
public final class UrlSelladoDAO {

	/** Instancia única de esta clase. */
	private static UrlSelladoDAO dao = new UrlSelladoDAO();

	/**
	 * Constructor privado para implementar el patrón singleton.
	 */
	private UrlSelladoDAO() {
		super();
	}

	/**
	 * Devuelve la instancia única de esta clase.
	 * @return La instancia única de esta clase.
	 */
	public static UrlSelladoDAO getDAO() {
		return dao;
	}

	/**
	 * Inserta una nueva URL de sellado.
	 * @param url Datos de la URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	public void insUrlSellado(UrlSelladoData url) throws RemoteException {
		insUrlSellado(null, url);
	}

	/**
	 * Inserta una nueva URL de sellado (identificador de la secuencia SIG_SEQURS). Sin tipo, se
	 * guarda la clase del objeto.
	 * @param conPri Conexión a usar.
	 * @param url Datos de la URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	protected void insUrlSellado(Connection conPri, UrlSelladoData url) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("insert into SIG_URLSEL (");
		qry.append("  URS_CODIGO, URS_URL, URS_ORDEN, URS_ACTIVA, URS_TIPO, URS_APLID ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ?, ? ");
		qry.append(")");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// The id comes from the sequence before the insert and is set on the caller's object,
			// which keeps it even if the insert fails.
			url.setId(new Integer(BitEjb.getSecuencia(con, "SIG_SEQURS")));
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, url.getId().intValue());
			ps.setString(psCounter++, url.getNombre());
			ps.setInt(psCounter++, url.getOrden());
			ps.setString(psCounter++, url.isActiva() ? "S" : "N");
			// Whatever is stored here is later handed to Class.forName when the rows are read
			// back, so it has to name a loadable UrlSelladoData class.
			ps.setString(psCounter++, BitCadena.NVL(url.getTipo(), url.getClass().getName()));
			ps.setString(psCounter++, url.getApplicationId());
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("UrlSellado");
			bex.addMessageParam(url.getNombre());
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Actualiza los datos de una URL de sellado, identificada por su URL.
	 * @param url Datos de la URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	public void setUrlSellado(UrlSelladoData url) throws RemoteException {
		setUrlSellado(null, url);
	}

	/**
	 * Actualiza el orden, el estado, el tipo y el identificador de aplicación de una URL de
	 * sellado, identificada por su URL.
	 * @param conPri Conexión a usar.
	 * @param url Datos de la URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	protected void setUrlSellado(Connection conPri, UrlSelladoData url) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("update SIG_URLSEL set ");
		qry.append("  URS_ORDEN = ?, URS_ACTIVA = ?, URS_TIPO = ?, URS_APLID = ? ");
		// Rows are matched by URL text, not by URS_CODIGO, so the URL itself cannot be changed
		// here. A URL with no row updates nothing and raises no error.
		qry.append("where URS_URL = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, url.getOrden());
			ps.setString(psCounter++, url.isActiva() ? "S" : "N");
			ps.setString(psCounter++, BitCadena.NVL(url.getTipo(), url.getClass().getName()));
			ps.setString(psCounter++, url.getApplicationId());
			// The last bind is the where key and must stay after the four set values.
			ps.setString(psCounter++, url.getNombre());
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
			bex.addMessageParam("UrlSellado");
			bex.addMessageParam(url.getNombre());
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Fija el orden y el estado de una lista de URL de sellado. Las tres tablas van en paralelo:
	 * orden[i] y activa[i] son los de urls[i].
	 * @param urls Las URL de sellado.
	 * @param orden Sus órdenes.
	 * @param activa Si están activas.
	 * @throws RemoteException si hay errores.
	 */
	public void setListaUrlSellado(String[] urls, int[] orden, boolean[] activa) throws RemoteException {
		setListaUrlSellado(null, urls, orden, activa);
	}

	/**
	 * Fija el orden y el estado de una lista de URL de sellado con una misma conexión.
	 * @param conPri Conexión a usar.
	 * @param urls Las URL de sellado.
	 * @param orden Sus órdenes.
	 * @param activa Si están activas.
	 * @throws RemoteException si hay errores.
	 */
	protected void setListaUrlSellado(Connection conPri, String[] urls, int[] orden, boolean[] activa) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		String url = null;
		qry.append("update SIG_URLSEL set ");
		qry.append("  URS_ORDEN = ?, URS_ACTIVA = ? ");
		qry.append("where URS_URL = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// One statement is prepared once and rebound for each URL.
			ps = con.prepareStatement(qry.toString());
			// The three arrays run in parallel. orden and activa must be at least as long as urls,
			// or the loop fails partway with BIT-UNK000. Rows updated before a failure are not
			// undone here.
			for (int i = 0; i < urls.length; i++) {
				// Kept outside the loop so the error can name the URL that failed. It is still
				// null if the failure comes before the loop, hence String.valueOf below.
				url = urls[i];
				int psCounter = 1;
				ps.setInt(psCounter++, orden[i]);
				ps.setString(psCounter++, activa[i] ? "S" : "N");
				ps.setString(psCounter++, url);
				ps.executeUpdate();
			}
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
			bex.addMessageParam("UrlSellado");
			bex.addMessageParam(String.valueOf(url));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Elimina una URL de sellado.
	 * @param url La URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	public void delUrlSellado(String url) throws RemoteException {
		delUrlSellado(null, url);
	}

	/**
	 * Elimina una URL de sellado.
	 * @param conPri Conexión a usar.
	 * @param url La URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	protected void delUrlSellado(Connection conPri, String url) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("delete from SIG_URLSEL ");
		qry.append("where URS_URL = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setString(psCounter++, url);
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("UrlSellado");
			bex.addMessageParam(url);
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Obtiene una URL de sellado por su URL o <i>null</i> si no existe.
	 * @param url La URL de sellado.
	 * @return Los datos de la URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	public UrlSelladoData getUrlSellado(String url) throws RemoteException {
		// If several rows share the URL, the one with the lowest URS_ORDEN is returned.
		UrlSelladoListadoData listUrl = getListaURLSellado(null, url);
		return (listUrl.getNumeroFilas() > 0) ? (UrlSelladoData) listUrl.getData(0) : null;
	}

	/**
	 * Obtiene todas las URL de sellado, activas o no, por su orden.
	 * @return El listado de URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	public UrlSelladoListadoData getListaURLSellado() throws RemoteException {
		// null selects every URL, active or not.
		return getListaURLSellado(null, null);
	}

	/**
	 * Obtiene las URL de sellado por su orden: todas, o la indicada. Cada una es un objeto de la
	 * clase de su tipo.
	 * @param conPri Conexión a usar.
	 * @param url La URL de sellado, o <i>null</i> para todas.
	 * @return El listado de URL de sellado.
	 * @throws RemoteException si hay errores.
	 */
	protected UrlSelladoListadoData getListaURLSellado(Connection conPri, String url) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		UrlSelladoListadoData listUrl = null;
		UrlSelladoData urlSel = null;
		qry.append("select ");
		qry.append("  URS_CODIGO, URS_URL, URS_ORDEN, URS_ACTIVA, URS_TIPO, URS_APLID ");
		qry.append("from SIG_URLSEL ");
		// null lists every URL. The placeholder exists only under this condition, and the bind
		// below must follow the same test.
		if (url != null) {
			qry.append("where URS_URL = ? ");
		}
		qry.append("order by URS_ORDEN ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			if (url != null) {
				ps.setString(psCounter++, url);
			}
			rs = ps.executeQuery();
			listUrl = new UrlSelladoListadoData();
			while (rs.next()) {
				String tipo = rs.getString("URS_TIPO");
				// An empty type falls back to the base class.
				if (BitCadena.esCadenaVacia(tipo)) {
					urlSel = new UrlSelladoData();
				} else {
					// The stored type is a class name loaded by reflection. It must be on the
					// classpath, be a UrlSelladoData and have a public no-argument constructor.
					// Any failure ends the whole listing as BIT-UNK000, not just that row.
					urlSel = (UrlSelladoData) Class.forName(tipo).newInstance();
				}
				urlSel.setId(new Integer(rs.getInt("URS_CODIGO")));
				urlSel.setNombre(rs.getString("URS_URL"));
				urlSel.setOrden(rs.getInt("URS_ORDEN"));
				// Any value other than "S", including NULL, reads as inactive; this class only
				// ever writes "S" or "N".
				urlSel.setActiva("S".equals(rs.getString("URS_ACTIVA")));
				urlSel.setTipo(tipo);
				// URS_APLID is written for every URL but is only read back into this subclass;
				// other classes never see the stored value.
				if (urlSel instanceof AfirmaSocketRFC3161UrlSelladoData) {
					((AfirmaSocketRFC3161UrlSelladoData) urlSel).setApplicationId(rs.getString("URS_APLID"));
				}
				listUrl.pushData(urlSel);
			}
			return listUrl;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("UrlSellado");
			bex.addMessageParam(String.valueOf(url));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
}
