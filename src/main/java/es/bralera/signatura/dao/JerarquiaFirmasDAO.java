package es.bralera.signatura.dao;

import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmaListadoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.ReglaListadoData;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Acceso a datos de las versiones de la jerarqu&iacute;a de firmas de una pol&iacute;tica de
 * custodia (tabla SIG_JERFIR), con sus firmas (SIG_FIRMA) y las reglas de cada firma (SIG_REGLA).
 */
public final class JerarquiaFirmasDAO {

	/** Instancia única de esta clase. */
	private static JerarquiaFirmasDAO dao = new JerarquiaFirmasDAO();

	/**
	 * Constructor privado para implementar el patrón singleton.
	 */
	private JerarquiaFirmasDAO() {
		super();
	}

	/**
	 * Devuelve la instancia única de esta clase.
	 * @return La instancia única de esta clase.
	 */
	public static JerarquiaFirmasDAO getDAO() {
		return dao;
	}

	/**
	 * Inserta una nueva versión de la jerarquía de firmas de una política de custodia.
	 * @param jfi Datos de la jerarquía de firmas.
	 * @return La versión asignada.
	 * @throws RemoteException si hay errores.
	 */
	public int insJerarquiaFirmas(JerarquiaFirmasData jfi) throws RemoteException {
		return insJerarquiaFirmas(null, jfi);
	}

	/**
	 * Inserta una nueva versión de la jerarquía de firmas de una política de custodia: la
	 * siguiente a la mayor que tenga la política (1 si no tiene ninguna).
	 * @param conPri Conexión a usar.
	 * @param jfi Datos de la jerarquía de firmas.
	 * @return La versión asignada.
	 * @throws RemoteException si hay errores.
	 */
	protected int insJerarquiaFirmas(Connection conPri, JerarquiaFirmasData jfi) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		StringBuffer qryVersion = new StringBuffer();
		// The next version is the policy's highest version plus one. NVL turns the NULL of a
		// policy with no versions into 0, so its first version is 1. With versions 1, 2 and 3
		// stored, the new one is 4.
		qryVersion.append("select NVL(MAX(JFI_VERSIO), 0) + 1 from SIG_JERFIR where JFI_CODPCU = ? ");
		qry.append("insert into SIG_JERFIR (");
		qry.append("  JFI_CODPCU, JFI_VERSIO, JFI_ESTADO, JFI_FECINI, JFI_FECFIN ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ? ");
		qry.append(")");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// The version query runs on the same connection as the insert. With a caller's
			// connection, it therefore also sees versions the caller has inserted but not yet
			// committed.
			ps = con.prepareStatement(qryVersion.toString());
			ps.setInt(1, jfi.getIdPoliticaCustodia());
			rs = ps.executeQuery();
			// An aggregate without group by always returns exactly one row, so the result of
			// next() is not checked.
			rs.next();
			int version = rs.getInt(1);
			// The first statement is closed before ps is reused, because the finally block only
			// closes the insert statement.
			ps.close();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, jfi.getIdPoliticaCustodia());
			ps.setInt(psCounter++, version);
			// A null state is stored as NULL; otherwise its list-of-values code is stored.
			ps.setString(psCounter++, (jfi.getEstado() != null) ? jfi.getEstado().getCodigoLOV() : null);
			ps.setTimestamp(psCounter++, jfi.getFechaInicio());
			ps.setTimestamp(psCounter++, jfi.getFechaFin());
			ps.executeUpdate();
			return version;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmas");
			// The policy id is the second message parameter.
			bex.addMessageParam(String.valueOf(jfi.getIdPoliticaCustodia()));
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
	 * Actualiza el estado y las fechas de una versión de la jerarquía de firmas.
	 * @param jfi Datos de la jerarquía de firmas.
	 * @throws RemoteException si hay errores.
	 */
	public void setJerarquiaFirmas(JerarquiaFirmasData jfi) throws RemoteException {
		setJerarquiaFirmas(null, jfi);
	}

	/**
	 * Actualiza el estado y las fechas de una versión de la jerarquía de firmas.
	 * @param conPri Conexión a usar.
	 * @param jfi Datos de la jerarquía de firmas.
	 * @throws RemoteException si hay errores.
	 */
	protected void setJerarquiaFirmas(Connection conPri, JerarquiaFirmasData jfi) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		// Only the state and the dates change. Policy and version form the key and cannot be
		// changed through this method.
		qry.append("update SIG_JERFIR set ");
		qry.append("  JFI_ESTADO = ?, JFI_FECINI = ?, JFI_FECFIN = ? ");
		qry.append("where JFI_CODPCU = ? and JFI_VERSIO = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setString(psCounter++, (jfi.getEstado() != null) ? jfi.getEstado().getCodigoLOV() : null);
			ps.setTimestamp(psCounter++, jfi.getFechaInicio());
			ps.setTimestamp(psCounter++, jfi.getFechaFin());
			ps.setInt(psCounter++, jfi.getIdPoliticaCustodia());
			ps.setInt(psCounter++, jfi.getVersionJerarquia());
			// The row count is not checked, so a version with no row updates nothing and raises no
			// error.
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmas");
			// The key is reported as policy-version, for example "12-3" for policy 12, version 3.
			bex.addMessageParam(String.valueOf(jfi.getIdPoliticaCustodia()) + "-" + String.valueOf(jfi.getVersionJerarquia()));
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
	 * Elimina una versión de la jerarquía de firmas. Sus firmas y reglas se borran con FirmaDAO y
	 * ReglaDAO.
	 * @param idPcu El identificador de la política de custodia.
	 * @param versionJerarquia La versión de la jerarquía de firmas.
	 * @throws RemoteException si hay errores.
	 */
	public void delJerarquiaFirmas(int idPcu, int versionJerarquia) throws RemoteException {
		delJerarquiaFirmas(null, idPcu, versionJerarquia);
	}

	/**
	 * Elimina una versión de la jerarquía de firmas.
	 * @param conPri Conexión a usar.
	 * @param idPcu El identificador de la política de custodia.
	 * @param versionJerarquia La versión de la jerarquía de firmas.
	 * @throws RemoteException si hay errores.
	 */
	protected void delJerarquiaFirmas(Connection conPri, int idPcu, int versionJerarquia) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("delete from SIG_JERFIR ");
		qry.append("where JFI_CODPCU = ? and JFI_VERSIO = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idPcu);
			ps.setInt(psCounter++, versionJerarquia);
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmas");
			bex.addMessageParam(String.valueOf(idPcu) + "-" + String.valueOf(versionJerarquia));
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
	 * Obtiene la última versión de la jerarquía de firmas de una política en un estado.
	 * @param idPcu El identificador de la política de custodia.
	 * @param estado Código del estado (EstadoJerarquia).
	 * @return La versión, o 0 si no hay ninguna.
	 * @throws RemoteException si hay errores.
	 */
	public int getUltimaVersionJerarquiaFirmasEstado(int idPcu, String estado) throws RemoteException {
		return getUltimaVersionJerarquiaFirmasEstado(null, idPcu, estado);
	}

	/**
	 * Obtiene la última versión de la jerarquía de firmas de una política en un estado.
	 * @param conPri Conexión a usar.
	 * @param idPcu El identificador de la política de custodia.
	 * @param estado Código del estado (EstadoJerarquia).
	 * @return La versión, o 0 si no hay ninguna.
	 * @throws RemoteException si hay errores.
	 */
	protected int getUltimaVersionJerarquiaFirmasEstado(Connection conPri, int idPcu, String estado) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		qry.append("select MAX(JFI_VERSIO) JFI_VERSIO from SIG_JERFIR ");
		// The state is compared as given. A null state binds SQL NULL, matches no row, and the
		// method returns 0.
		qry.append("where JFI_CODPCU = ? and JFI_ESTADO = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idPcu);
			ps.setString(psCounter++, estado);
			rs = ps.executeQuery();
			// Sin filas MAX da NULL, que getInt lee como 0
			return rs.next() ? rs.getInt("JFI_VERSIO") : 0;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmasEstado");
			bex.addMessageParam(String.valueOf(idPcu) + "-" + estado);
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
	 * Obtiene la versión de la jerarquía de firmas con la que se custodió el documento la
	 * última vez que la custodia fue correcta.
	 * @param idDoc El identificador del documento.
	 * @return La versión, o 0 si el documento no tiene custodia correcta.
	 * @throws RemoteException si hay errores.
	 */
	public int getVersionJerarquiaFirmasCustodiaDocumento(int idDoc) throws RemoteException {
		return getVersionJerarquiaFirmasCustodiaDocumento(null, idDoc);
	}

	/**
	 * Obtiene la versión de la jerarquía de firmas de la última custodia correcta del documento.
	 * @param conPri Conexión a usar.
	 * @param idDoc El identificador del documento.
	 * @return La versión, o 0 si el documento no tiene custodia correcta.
	 * @throws RemoteException si hay errores.
	 */
	protected int getVersionJerarquiaFirmasCustodiaDocumento(Connection conPri, int idDoc) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		qry.append("select CUS_JFIVER from SIG_CUSTOD ");
		// Only custodies marked 'S' in CUS_CUMPLE are considered.
		qry.append("where CUS_CODDOC = ? and CUS_CUMPLE = 'S' ");
		// The newest date comes first, and CUS_CODIGO breaks ties between custodies with the same
		// date. Only the first row is read.
		qry.append("order by CUS_FECHA desc, CUS_CODIGO desc ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idDoc);
			rs = ps.executeQuery();
			// No matching custody gives 0. So does a custody whose CUS_JFIVER is NULL, since
			// getInt reads NULL as 0.
			return rs.next() ? rs.getInt("CUS_JFIVER") : 0;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmasCustodiaDocumento");
			bex.addMessageParam(String.valueOf(idDoc));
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
	 * Obtiene las versiones de la jerarquía de firmas que cumplen el filtro, por política y
	 * versión. Con recuperarFirmas, cada una lleva sus firmas por nivel con sus reglas.
	 * @param filtro Filtro: política, versión, estado y fechas de inicio.
	 * @return El listado de jerarquías de firmas.
	 * @throws RemoteException si hay errores.
	 */
	public JerarquiaFirmasListadoData getListaJerarquiasFirmasFiltro(JerarquiaFirmasFiltroData filtro) throws RemoteException {
		return getListaJerarquiasFirmasFiltro(null, filtro);
	}

	/**
	 * Obtiene las versiones de la jerarquía de firmas que cumplen el filtro.
	 * @param conPri Conexión a usar.
	 * @param filtro Filtro: política, versión, estado y fechas de inicio.
	 * @return El listado de jerarquías de firmas.
	 * @throws RemoteException si hay errores.
	 */
	protected JerarquiaFirmasListadoData getListaJerarquiasFirmasFiltro(Connection conPri, JerarquiaFirmasFiltroData filtro) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		JerarquiaFirmasListadoData listJfi = null;
		JerarquiaFirmasData jfi = null;
		qry.append("select ");
		qry.append("  JFI_CODPCU, JFI_VERSIO, JFI_ESTADO, JFI_FECINI, JFI_FECFIN, TDO_NOMBRE, APL_NOMBRE ");
		qry.append("from SIG_JERFIR, SIG_POLCUS, SIG_TIPDOC, SIG_APLICA ");
		// The joins are inner, so a version whose policy, document type or application row is
		// missing is left out of the list.
		qry.append("where PCU_CODIGO = JFI_CODPCU ");
		qry.append("and TDO_CODIGO = PCU_CODTDO ");
		qry.append("and APL_CODIGO = PCU_CODAPL ");
		// Each filter adds its condition only when set. The bindings below must test the same
		// conditions in the same order, or the placeholders shift.
		if (filtro.getIdPoliticaCustodia() != null)
			qry.append("and JFI_CODPCU = ? ");
		if (filtro.getVersionJerarquia() != null)
			qry.append("and JFI_VERSIO = ? ");
		// A state that BitCadena.esCadenaVacia reports as empty adds no condition.
		if (!BitCadena.esCadenaVacia(filtro.getEstado()))
			qry.append("and JFI_ESTADO = ? ");
		if (filtro.getFechaDesde() != null)
			qry.append("and JFI_FECINI >= ? ");
		// The lower date bound is inclusive (>=) and the upper one exclusive (<). Both pass
		// through BitFecha.truncarFecha before binding.
		if (filtro.getFechaHasta() != null)
			qry.append("and JFI_FECINI < ? ");
		qry.append("order by JFI_CODPCU, JFI_VERSIO ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			// These use the same tests, in the same order, as the conditions appended above.
			if (filtro.getIdPoliticaCustodia() != null)
				ps.setInt(psCounter++, filtro.getIdPoliticaCustodia().intValue());
			if (filtro.getVersionJerarquia() != null)
				ps.setInt(psCounter++, filtro.getVersionJerarquia().intValue());
			if (!BitCadena.esCadenaVacia(filtro.getEstado()))
				ps.setString(psCounter++, filtro.getEstado());
			if (filtro.getFechaDesde() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaDesde()));
			if (filtro.getFechaHasta() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaHasta(), 1));
			rs = ps.executeQuery();
			listJfi = new JerarquiaFirmasListadoData();
			while (rs.next()) {
				jfi = new JerarquiaFirmasData();
				jfi.setIdPoliticaCustodia(rs.getInt("JFI_CODPCU"));
				jfi.setVersionJerarquia(rs.getInt("JFI_VERSIO"));
				// getById maps the stored code back to an EstadoJerarquia.
				jfi.setEstado(EstadoJerarquia.getById(rs.getString("JFI_ESTADO")));
				jfi.setFechaInicio(rs.getTimestamp("JFI_FECINI"));
				jfi.setFechaFin(rs.getTimestamp("JFI_FECFIN"));
				//Datos auxiliares
				jfi.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				jfi.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				listJfi.pushData(jfi);
			}
			// Firmas are fetched only after all rows are read, one call per version, and each call
			// runs two queries. Five versions therefore cost ten more queries.
			if (filtro.isRecuperarFirmas()) {
				for (int i = 0; i < listJfi.getNumeroFilas(); i++) {
					jfi = (JerarquiaFirmasData) listJfi.getData(i);
					// con is passed on and stays open, since getFirmasJerarquia closes only its
					// own statements.
					jfi.setFirmas(getFirmasJerarquia(con, jfi.getIdPoliticaCustodia(), jfi.getVersionJerarquia()));
				}
			}
			return listJfi;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("JerarquiaFirmas");
			// With no policy in the filter, String.valueOf on the null Integer gives "null" as the
			// parameter.
			bex.addMessageParam(String.valueOf(filtro.getIdPoliticaCustodia()));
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
	 * Obtiene las firmas de una versión de la jerarquía, cada una con sus reglas, agrupadas por
	 * nivel: un FirmaListadoData por nivel (clave Integer), con las firmas por orden.
	 * @param con Conexión a usar, que no se cierra.
	 * @param idPcu El identificador de la política de custodia.
	 * @param versionJerarquia La versión de la jerarquía de firmas.
	 * @return Las firmas por nivel.
	 * @throws BitException si hay errores.
	 */
	private HashMap getFirmasJerarquia(Connection con, int idPcu, int versionJerarquia) throws BitException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		StringBuffer qryFirmas = new StringBuffer();
		StringBuffer qryReglas = new StringBuffer();
		// firmasNivel groups firmas by level for the result. firmas indexes them by id, so each
		// regla can find its firma.
		HashMap firmasNivel = new HashMap();
		HashMap firmas = new HashMap();
		qryFirmas.append("select ");
		qryFirmas.append("  FIR_CODIGO, FIR_CODPCU, FIR_JFIVER, FIR_NIVEL, FIR_ORDEN, FIR_SELLO ");
		qryFirmas.append("from SIG_FIRMA ");
		qryFirmas.append("where FIR_CODPCU = ? and FIR_JFIVER = ? ");
		// Rows come sorted by level and then by order, so each level list receives its firmas in
		// FIR_ORDEN order.
		qryFirmas.append("order by FIR_NIVEL, FIR_ORDEN ");
		qryReglas.append("select ");
		qryReglas.append("  REG_CODIGO, REG_CODFIR, REG_NOMCAM, REG_OIDCAM, REG_NOMUBI, REG_OIDUBI, REG_VALOR ");
		qryReglas.append("from SIG_REGLA, SIG_FIRMA ");
		qryReglas.append("where FIR_CODIGO = REG_CODFIR ");
		// The join through SIG_FIRMA applies the same policy and version filter as the first
		// query, so each REG_CODFIR names a firma already loaded.
		qryReglas.append("and FIR_CODPCU = ? and FIR_JFIVER = ? ");
		// Each firma gets its reglas in REG_CODIGO order.
		qryReglas.append("order by REG_CODIGO ");
		try {
			// qry always holds the query being run, so the exception reports the text of the one
			// that failed.
			qry = qryFirmas;
			ps = con.prepareStatement(qryFirmas.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idPcu);
			ps.setInt(psCounter++, versionJerarquia);
			rs = ps.executeQuery();
			while (rs.next()) {
				FirmaData fir = new FirmaData();
				fir.setId(rs.getInt("FIR_CODIGO"));
				fir.setIdPoliticaCustodia(rs.getInt("FIR_CODPCU"));
				fir.setVersionJerarquiaFirmas(rs.getInt("FIR_JFIVER"));
				fir.setNivel(rs.getInt("FIR_NIVEL"));
				fir.setOrden(rs.getInt("FIR_ORDEN"));
				// Only "S" sets the seal as mandatory. Any other value, NULL included, leaves it
				// false.
				fir.setSelloObligatorio("S".equals(rs.getString("FIR_SELLO")));
				// Every firma starts with an empty regla list, so a firma without reglas has an
				// empty list rather than null.
				fir.setReglas(new ReglaListadoData());
				// The level is boxed as an Integer key. Equal levels compare equal, so all rows of
				// one level share one list.
				Integer nivel = new Integer(fir.getNivel());
				FirmaListadoData listFir = (FirmaListadoData) firmasNivel.get(nivel);
				if (listFir == null) {
					listFir = new FirmaListadoData();
					firmasNivel.put(nivel, listFir);
				}
				listFir.pushData(fir);
				firmas.put(new Integer(fir.getId()), fir);
			}
			// The first statement is closed before ps is reassigned, since the finally block only
			// sees the last one.
			ps.close();

			qry = qryReglas;
			ps = con.prepareStatement(qryReglas.toString());
			psCounter = 1;
			ps.setInt(psCounter++, idPcu);
			ps.setInt(psCounter++, versionJerarquia);
			rs = ps.executeQuery();
			while (rs.next()) {
				ReglaData reg = new ReglaData();
				reg.setId(rs.getInt("REG_CODIGO"));
				reg.setIdFirma(rs.getInt("REG_CODFIR"));
				reg.setValor(rs.getString("REG_VALOR"));
				// The regla is added to its firma through the id map built in the first loop.
				reg.setCampo(CampoData.getCampo(rs.getString("REG_NOMCAM"), rs.getString("REG_OIDCAM"), rs.getString("REG_OIDUBI")));
				((FirmaData) firmas.get(new Integer(reg.getIdFirma()))).getReglas().pushData(reg);
			}
			return firmasNivel;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("FirmasJerarquiaFirmas");
			bex.addMessageParam(String.valueOf(idPcu) + "-" + String.valueOf(versionJerarquia));
			throw bex;
		} finally {
			// Only the statement is closed here; the connection belongs to the caller.
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
				}
			}
		}
	}
}
