package es.bralera.signatura.dao;

import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.TipoDocumentoListadoData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Acceso a datos para los objetos de tipo TipoDocumento (tabla SIG_TIPDOC).
 */
public final class TipoDocumentoDAO {

	/** Instancia única de esta clase. */
	private static TipoDocumentoDAO dao = new TipoDocumentoDAO();

	/**
	 * Constructor privado para implementar el patrón singleton.
	 */
	private TipoDocumentoDAO() {
		super();
	}

	/**
	 * Devuelve la instancia única de esta clase.
	 * @return La instancia única de esta clase.
	 */
	public static TipoDocumentoDAO getDAO() {
		return dao;
	}

	/**
	 * Inserta un nuevo tipo de documento y devuelve su identificador.
	 * @param tdo Datos del nuevo tipo de documento.
	 * @return El identificador del tipo de documento insertado.
	 * @throws RemoteException si hay errores.
	 */
	public int insTipoDocumento(TipoDocumentoData tdo) throws RemoteException {
		return insTipoDocumento(null, tdo);
	}

	/**
	 * Inserta un nuevo tipo de documento y devuelve su identificador (secuencia SIG_SEQTDO).
	 * @param conPri Conexión a usar.
	 * @param tdo Datos del nuevo tipo de documento.
	 * @return El identificador del tipo de documento insertado.
	 * @throws RemoteException si hay errores.
	 */
	protected int insTipoDocumento(Connection conPri, TipoDocumentoData tdo) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("insert into SIG_TIPDOC (");
		qry.append("  TDO_CODIGO, TDO_NOMBRE, TDO_CODEXT, TDO_CODAPL, TDO_DESCRI ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ? ");
		qry.append(")");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// The id is taken from the sequence before the insert and written into the caller's
			// object, so tdo keeps that id even when the insert then fails. A sequence value that
			// does not parse as an int ends as BIT-UNK000.
			tdo.setId(Integer.parseInt(BitEjb.getSecuencia(con, "SIG_SEQTDO")));
			ps = con.prepareStatement(qry.toString());
			// Bind positions follow the column order of the insert; a new column has to be added
			// to both in the same place.
			int psCounter = 1;
			ps.setInt(psCounter++, tdo.getId());
			ps.setString(psCounter++, tdo.getNombre());
			ps.setString(psCounter++, tdo.getCodigoExterno());
			ps.setInt(psCounter++, tdo.getIdAplicacion());
			ps.setString(psCounter++, tdo.getDescripcion());
			ps.executeUpdate();
			return tdo.getId();
		} catch (BitException bex) {
			// Rethrown unchanged so the catch-all below does not wrap it again as BIT-UNK000; the
			// order of the catch clauses matters.
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("TipoDocumento");
			bex.addMessageParam(String.valueOf(tdo.getId()));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				// A connection passed in belongs to the caller, who may go on using it for further
				// calls, so only the statement is closed.
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				// The connection was obtained here, so it is released together with the statement.
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Elimina un tipo de documento.
	 * @param id El identificador del tipo de documento.
	 * @throws RemoteException si hay errores.
	 */
	public void delTipoDocumento(int id) throws RemoteException {
		delTipoDocumento(null, id);
	}

	/**
	 * Elimina un tipo de documento.
	 * @param conPri Conexión a usar.
	 * @param id El identificador del tipo de documento.
	 * @throws RemoteException si hay errores.
	 */
	protected void delTipoDocumento(Connection conPri, int id) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("delete from SIG_TIPDOC ");
		qry.append("where TDO_CODIGO = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			// An id with no row deletes nothing and raises no error.
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("TipoDocumento");
			bex.addMessageParam(String.valueOf(id));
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
	 * Obtiene el tipo de documento de una aplicación por su código externo o <i>null</i> si no existe.
	 * @param codigoExterno Código externo del tipo de documento.
	 * @param idApl El identificador de la aplicación.
	 * @return Los datos del tipo de documento.
	 * @throws RemoteException si hay errores.
	 */
	public TipoDocumentoData getTipoDocumentoByCodigoExternoAplicacion(String codigoExterno, int idApl) throws RemoteException {
		return getTipoDocumentoByCodigoExternoAplicacion(null, codigoExterno, idApl);
	}

	/**
	 * Obtiene el tipo de documento de una aplicación por su código externo o <i>null</i> si no existe.
	 * @param conPri Conexión a usar.
	 * @param codigoExterno Código externo del tipo de documento.
	 * @param idApl El identificador de la aplicación.
	 * @return Los datos del tipo de documento.
	 * @throws RemoteException si hay errores.
	 */
	protected TipoDocumentoData getTipoDocumentoByCodigoExternoAplicacion(Connection conPri, String codigoExterno, int idApl) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		TipoDocumentoData tdo = null;
		qry.append("select ");
		qry.append("  TDO_CODIGO, TDO_NOMBRE, TDO_CODEXT, TDO_CODAPL, TDO_DESCRI, APL_NOMBRE ");
		qry.append("from SIG_TIPDOC, SIG_APLICA ");
		qry.append("where TDO_CODEXT = ? ");
		qry.append("and TDO_CODAPL = ? ");
		// Inner join: a type whose application row is missing is not found here, and the method
		// returns null even though the listing shows it.
		qry.append("and APL_CODIGO = TDO_CODAPL ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setString(psCounter++, codigoExterno);
			ps.setInt(psCounter++, idApl);
			rs = ps.executeQuery();
			// Only the first row is used. With no order by, the database decides which row wins if
			// several match.
			if (rs.next()) {
				tdo = getTipoDocumento(rs);
			}
			return tdo;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("TipoDocumentoCodigoExternoAplicacion");
			// String.valueOf turns a null code into the text "null" rather than failing while the
			// error is being built.
			bex.addMessageParam(String.valueOf(codigoExterno) + "-" + String.valueOf(idApl));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Liberamos la conexión y el PreparedStatement
			if (conPri != null) {
				if (ps != null) {
					try {
						// Under JDBC, closing the statement also closes its ResultSet.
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
	 * Obtiene el listado de todos los tipos de documento, ordenado por nombre.
	 * @return El listado de tipos de documento.
	 * @throws RemoteException si hay errores.
	 */
	public TipoDocumentoListadoData getListaTiposDocumento() throws RemoteException {
		// 0 selects every type, with no application or custody filter.
		return getListaTiposDocumento(null, 0);
	}

	/**
	 * Obtiene el listado de los tipos de documento de una aplicación que todavía no tienen
	 * política de custodia, ordenado por nombre.
	 * @param idApl El identificador de la aplicación.
	 * @return El listado de tipos de documento.
	 * @throws RemoteException si hay errores.
	 */
	public TipoDocumentoListadoData getListaTiposDocumentoNoAplicacion(int idApl) throws RemoteException {
		return getListaTiposDocumento(null, idApl);
	}

	/**
	 * Obtiene el listado de tipos de documento: todos si idApl es 0, o los de la aplicación idApl
	 * sin política de custodia.
	 * @param conPri Conexión a usar.
	 * @param idApl El identificador de la aplicación, o 0.
	 * @return El listado de tipos de documento.
	 * @throws RemoteException si hay errores.
	 */
	protected TipoDocumentoListadoData getListaTiposDocumento(Connection conPri, int idApl) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		TipoDocumentoListadoData listTdo = null;
		qry.append("select ");
		qry.append("  TDO_CODIGO, TDO_NOMBRE, TDO_CODEXT, TDO_CODAPL, TDO_DESCRI, APL_NOMBRE ");
		qry.append("from SIG_TIPDOC, SIG_APLICA ");
		// (+) is Oracle outer join syntax: types whose TDO_CODAPL matches no application are still
		// listed, with APL_NOMBRE null. The lookup by external code uses an inner join instead.
		qry.append("where APL_CODIGO(+) = TDO_CODAPL ");
		// 0 means no filter. The placeholder exists only under this condition, so the bind further
		// down must be guarded by the same test or the parameter count will not match.
		if (idApl != 0) {
			qry.append("and TDO_CODAPL = ? ");
			// Leaves out types that already have a row in SIG_POLCUS for the same type and
			// application.
			qry.append("and not exists (select PCU_CODIGO from SIG_POLCUS ");
			qry.append("  where PCU_CODTDO = TDO_CODIGO and PCU_CODAPL = TDO_CODAPL) ");
		}
		qry.append("order by TDO_NOMBRE ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			if (idApl != 0) {
				ps.setInt(psCounter++, idApl);
			}
			rs = ps.executeQuery();
			// Created only after the query has run, so a query with no rows gives an empty list,
			// never null.
			listTdo = new TipoDocumentoListadoData();
			while (rs.next()) {
				listTdo.pushData(getTipoDocumento(rs));
			}
			return listTdo;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("TipoDocumento");
			bex.addMessageParam(String.valueOf(idApl));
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
	 * Lee el tipo de documento de la fila actual.
	 */
	private TipoDocumentoData getTipoDocumento(ResultSet rs) throws SQLException {
		TipoDocumentoData tdo = new TipoDocumentoData();
		tdo.setId(rs.getInt("TDO_CODIGO"));
		tdo.setNombre(rs.getString("TDO_NOMBRE"));
		tdo.setCodigoExterno(rs.getString("TDO_CODEXT"));
		// getInt gives 0 for SQL NULL, so a type with no application reads back as application 0.
		tdo.setIdAplicacion(rs.getInt("TDO_CODAPL"));
		tdo.setDescripcion(rs.getString("TDO_DESCRI"));
		//Datos auxiliares
		tdo.setNombreAplicacion(rs.getString("APL_NOMBRE"));
		return tdo;
	}
}
