package es.bralera.signatura.dao;

import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.PoliticaCustodiaListadoData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Acceso a datos para los objetos de tipo PoliticaCustodia.
 */
public final class PoliticaCustodiaDAO {

	/** Instancia única de esta clase. */
	private static PoliticaCustodiaDAO dao = new PoliticaCustodiaDAO();

	/**
	 * Constructor privado para implementar el patrón singleton.
	 */
	private PoliticaCustodiaDAO() {
		super();
	}

	/**
	 * Devuelve la instancia única de esta clase.
	 * @return La instancia única de esta clase.
	 */
	public static PoliticaCustodiaDAO getDAO() {
		return dao;
	}

	/**
	 * Inserta una nueva política de custodia y devuelve su identificador.
	 * @param pcu Datos de la nueva política de custodia.
	 * @return El identificador de la política de custodia insertada.
	 * @throws RemoteException si hay errores.
	 */
	public int insPoliticaCustodia(PoliticaCustodiaData pcu) throws RemoteException {
		// A null connection makes the protected overload open and close its own connection.
		return insPoliticaCustodia(null, pcu);
	}

	/**
	 * Inserta una nueva política de custodia y devuelve su identificador.
	 * @param conPri Conexión a usar.
	 * @param pcu Datos de la nueva política de custodia.
	 * @return El identificador de la política de custodia dada de alta.
	 * @throws RemoteException si hay errores.
	 */
	protected int insPoliticaCustodia(Connection conPri, PoliticaCustodiaData pcu) throws RemoteException {
		// Preparamos la ejecución
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("insert into SIG_POLCUS (");
		qry.append("  PCU_CODIGO, PCU_CODTDO, PCU_CODAPL, PCU_PERCAD, PCU_PERPUR ");
		qry.append(", PCU_SINFIR, PCU_COMBES ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ? ");
		qry.append(", ?, ? ");
		qry.append(")");
		//Ejecutamos la query
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// The id comes from the SIG_SEQPCU sequence before the insert and is written into the
			// caller's object first. The caller's object therefore keeps the new id even if the
			// insert fails. A non-numeric sequence value ends up wrapped as BIT-UNK000.
			int id = Integer.parseInt(BitEjb.getSecuencia("SIG_SEQPCU"));
			pcu.setId(id);
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, pcu.getId());
			ps.setInt(psCounter++, pcu.getIdTipoDocumento());
			ps.setInt(psCounter++, pcu.getIdAplicacion());
			ps.setInt(psCounter++, pcu.getPeriodoCaducidad());
			ps.setInt(psCounter++, pcu.getPeriodoPurgado());
			// Booleans are stored as "S" or "N". They are read back with "S".equals, so NULL or
			// any other stored value reads as false.
			ps.setString(psCounter++, pcu.isCustodiarSinFirma() ? "S" : "N");
			ps.setString(psCounter++, pcu.isComprobarCAdESBES() ? "S" : "N");
			ps.executeUpdate();
			//Devolvemos el id del nuevo PCU
			return pcu.getId();
	    } catch (BitException bex) {
	    	// BitException is rethrown unchanged so it keeps its own code. This catch must stay
	    	// ahead of the Exception catch, or the error would be rewrapped as BIT-UNK000.
	    	throw bex;
	    } catch (SQLException sqle) {
	    	// The SQL text and the entity id travel with the exception for the error message.
	    	BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
	    	bex.addMessageParam("PoliticaCustodia");
	    	bex.addMessageParam(String.valueOf(pcu.getId()));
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
	 * Actualiza una política de custodia.
	 * @param pcu Datos de la nueva política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	public void setPoliticaCustodia(PoliticaCustodiaData pcu) throws RemoteException {
		setPoliticaCustodia(null, pcu);
	}

	/**
	 * Actualiza una política de custodia.
	 * @param conPri Conexión a usar.
	 * @param pcu Datos de la nueva política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	protected void setPoliticaCustodia(Connection conPri, PoliticaCustodiaData pcu) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("update SIG_POLCUS set ");
		qry.append("  PCU_CODTDO = ?, PCU_CODAPL = ?, PCU_PERCAD = ?, PCU_PERPUR = ? ");
		qry.append(", PCU_SINFIR = ?, PCU_COMBES = ? ");
		qry.append("where PCU_CODIGO = ? ");
	    try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			// Parameters are bound in the order of the placeholders above, and the id goes last
			// because it belongs to the where clause.
			ps.setInt(psCounter++, pcu.getIdTipoDocumento());
			ps.setInt(psCounter++, pcu.getIdAplicacion());
			ps.setInt(psCounter++, pcu.getPeriodoCaducidad());
			ps.setInt(psCounter++, pcu.getPeriodoPurgado());
			// This uses the same "S"/"N" encoding as the insert, and the readers depend on it.
			ps.setString(psCounter++, pcu.isCustodiarSinFirma() ? "S" : "N");
			ps.setString(psCounter++, pcu.isComprobarCAdESBES() ? "S" : "N");
			ps.setInt(psCounter++, pcu.getId());
			// The affected row count is not checked, so an id with no matching row updates nothing
			// and raises no error.
			ps.executeUpdate();
	    } catch (BitException bex) {
	    	throw bex;
	    } catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
	    	bex.addMessageParam("PoliticaCustodia");
	    	bex.addMessageParam(String.valueOf(pcu.getId()));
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
	 * Elimina una política de custodia.
	 * @param id El identificador de la política de custodia
	 * @throws RemoteException si hay errores.
	 */
	public void delPoliticaCustodia(int id) throws RemoteException {
		delPoliticaCustodia(null, id);
	}

	/**
	 * Elimina una política de custodia.
	 * @param conPri Conexión a usar.
	 * @param id El identificador de la política de custodia
	 * @throws RemoteException si hay errores.
	 */
	protected void delPoliticaCustodia(Connection conPri, int id) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("delete from SIG_POLCUS ");
		qry.append("where PCU_CODIGO = ? ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			// Deleting an id that does not exist affects no rows and completes without error.
			ps.executeUpdate();
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("PoliticaCustodia");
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
	 * Obtiene los datos de una política de custodia por su identificador o <i>null</i> si no existe.
	 * @param id El identificador de la política de custodia.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	public PoliticaCustodiaData getPoliticaCusotida(int id) throws RemoteException {
		return getPoliticaCusotida(null, id);
	}

	/**
	 * Obtiene los datos de una política de custodia por su identificador o <i>null</i> si no existe.
	 * @param conPri Conexión a usar.
	 * @param id El identificador de la política de custodia.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	protected PoliticaCustodiaData getPoliticaCusotida(Connection conPri, int id) throws RemoteException {
	    Connection con = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		PoliticaCustodiaData pcu = null;
		qry.append("select ");
		qry.append("  PCU_CODIGO, PCU_CODTDO, PCU_CODAPL, PCU_PERCAD, PCU_PERPUR ");
		qry.append(", PCU_SINFIR, PCU_COMBES, TDO_NOMBRE, APL_NOMBRE ");
		qry.append("from SIG_POLCUS, SIG_TIPDOC, SIG_APLICA ");
		qry.append("where PCU_CODIGO = ? ");
		qry.append("and TDO_CODIGO = PCU_CODTDO ");
		qry.append("and APL_CODIGO = PCU_CODAPL ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			rs = ps.executeQuery();
			// Only the first row is read, and the method returns null when the join yields no
			// rows. The join is an inner join, so a policy whose document type or application is
			// missing also gives null.
			if (rs.next()) {
				pcu = new PoliticaCustodiaData();
				pcu.setId(rs.getInt("PCU_CODIGO"));
				pcu.setIdTipoDocumento(rs.getInt("PCU_CODTDO"));
				pcu.setIdAplicacion(rs.getInt("PCU_CODAPL"));
				pcu.setPeriodoCaducidad(rs.getInt("PCU_PERCAD"));
				pcu.setPeriodoPurgado(rs.getInt("PCU_PERPUR"));
				pcu.setCustodiarSinFirma("S".equals(rs.getString("PCU_SINFIR")));
				pcu.setComprobarCAdESBES("S".equals(rs.getString("PCU_COMBES")));
				//Datos auxiliares
				pcu.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				pcu.setNombreAplicacion(rs.getString("APL_NOMBRE"));
			}
			return pcu;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("Aplicacion");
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
	 * Obtiene los datos de una política de custodia por su identificador de documento o <i>null</i> si no existe.
	 * @param idDoc El identificador de documento.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	public PoliticaCustodiaData getPoliticaCusotidaDocumento(int idDoc) throws RemoteException {
		return getPoliticaCusotidaDocumento(null, idDoc);
	}

	/**
	 * Obtiene los datos de una política de custodia por su identificador de documento o <i>null</i> si no existe.
	 * @param conPri Conexión a usar.
	 * @param idDoc El identificador de documento.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	protected PoliticaCustodiaData getPoliticaCusotidaDocumento(Connection conPri, int idDoc) throws RemoteException {
	    Connection con = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		PoliticaCustodiaData pcu = null;
		qry.append("select ");
		qry.append("  PCU_CODIGO, PCU_CODTDO, PCU_CODAPL, PCU_PERCAD, PCU_PERPUR ");
		qry.append(", PCU_SINFIR, PCU_COMBES, TDO_NOMBRE, APL_NOMBRE ");
		qry.append("from SIG_POLCUS, SIG_TIPDOC, SIG_APLICA, SIG_DOCUME ");
		qry.append("where DOC_CODIGO = ? ");
		qry.append("and TDO_CODIGO = PCU_CODTDO ");
		qry.append("and APL_CODIGO = PCU_CODAPL ");
		// The policy is reached through the document's DOC_CODPCU column, so the document's own
		// type and application are not compared here.
		qry.append("and DOC_CODPCU = PCU_CODIGO ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idDoc);
			rs = ps.executeQuery();
			// Only the first matching row is used. A document with no policy in DOC_CODPCU returns
			// null.
			if (rs.next()) {
				pcu = new PoliticaCustodiaData();
				pcu.setId(rs.getInt("PCU_CODIGO"));
				pcu.setIdTipoDocumento(rs.getInt("PCU_CODTDO"));
				pcu.setIdAplicacion(rs.getInt("PCU_CODAPL"));
				pcu.setPeriodoCaducidad(rs.getInt("PCU_PERCAD"));
				pcu.setPeriodoPurgado(rs.getInt("PCU_PERPUR"));
				pcu.setCustodiarSinFirma("S".equals(rs.getString("PCU_SINFIR")));
				pcu.setComprobarCAdESBES("S".equals(rs.getString("PCU_COMBES")));
				//Datos auxiliares
				pcu.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				pcu.setNombreAplicacion(rs.getString("APL_NOMBRE"));
			}
			return pcu;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("PoliticaCustodiaDocumento");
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
	 * Obtiene los datos de una política de custodia por su aplicación y su tipo de documento o <i>null</i> si no existe.
	 * @param idTdo El identificador de tipo de documento.
	 * @param idApl El identificador de aplicación.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	public PoliticaCustodiaData getPoliticaCusotidaAplicacionTipoDocumento(int idTdo, int idApl) throws RemoteException {
		return getPoliticaCusotidaAplicacionTipoDocumento(null, idTdo, idApl);
	}

	/**
	 * Obtiene los datos de una política de custodia por su aplicación y su tipo de documento o <i>null</i> si no existe.
	 * @param conPri Conexión a usar.
	 * @param idTdo El identificador de tipo de documento.
	 * @param idApl El identificador de aplicación.
	 * @return Los datos de la política de custodia.
	 * @throws RemoteException si hay errores.
	 */
	protected PoliticaCustodiaData getPoliticaCusotidaAplicacionTipoDocumento(Connection conPri, int idTdo, int idApl) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		PoliticaCustodiaData pcu = null;
		qry.append("select ");
		qry.append("  PCU_CODIGO, PCU_CODTDO, PCU_CODAPL, PCU_PERCAD, PCU_PERPUR ");
		qry.append(", PCU_SINFIR, PCU_COMBES, TDO_NOMBRE, APL_NOMBRE ");
		qry.append("from SIG_POLCUS, SIG_TIPDOC, SIG_APLICA ");
		qry.append("where TDO_CODIGO = ? ");
		qry.append("and APL_CODIGO = ? ");
		qry.append("and TDO_CODIGO = PCU_CODTDO ");
		qry.append("and APL_CODIGO = PCU_CODAPL ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idTdo);
			ps.setInt(psCounter++, idApl);
			rs = ps.executeQuery();
			// When several policies share the same application and document type, only the first
			// row returned is used.
			if (rs.next()) {
				pcu = new PoliticaCustodiaData();
				pcu.setId(rs.getInt("PCU_CODIGO"));
				pcu.setIdTipoDocumento(rs.getInt("PCU_CODTDO"));
				pcu.setIdAplicacion(rs.getInt("PCU_CODAPL"));
				pcu.setPeriodoCaducidad(rs.getInt("PCU_PERCAD"));
				pcu.setPeriodoPurgado(rs.getInt("PCU_PERPUR"));
				pcu.setCustodiarSinFirma("S".equals(rs.getString("PCU_SINFIR")));
				pcu.setComprobarCAdESBES("S".equals(rs.getString("PCU_COMBES")));
				//Datos auxiliares
				pcu.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				pcu.setNombreAplicacion(rs.getString("APL_NOMBRE"));
			}
			return pcu;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("PoliticaCustodiaAplicacionTipoDocumento");
			// Both ids are joined into one message parameter, so document type 3 and application 7
			// appear as "3-7".
			bex.addMessageParam(String.valueOf(idTdo)+"-"+String.valueOf(idApl));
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
	 * Obtiene el listado de datos de las políticas de custodia de una aplicación.
	 * @param idApl El identificador de aplicación.
	 * @return El listado de datos de las políticas de custodia.
	 * @throws RemoteException si hay errores.
	 */
	public PoliticaCustodiaListadoData getListadoPoliticasCusotidaAplicacion(int idApl) throws RemoteException {
		return getListadoPoliticasCustodiaAplicacion(null, idApl);
	}

	/**
	 * Obtiene el listado de datos de las políticas de custodia de una aplicación.
	 * @param conPri Conexión a usar.
	 * @param idApl El identificador de aplicación.
	 * @return El listado de datos de las políticas de custodia.
	 * @throws RemoteException si hay errores.
	 */
	protected PoliticaCustodiaListadoData getListadoPoliticasCustodiaAplicacion(Connection conPri, int idApl) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		PoliticaCustodiaListadoData listPcu = null;
		PoliticaCustodiaData pcu = null;
		//consulta para recuperar la versión de la jerarquia de firmas
		StringBuffer qryVersion = new StringBuffer();
		// This gives one row per policy that has a hierarchy, holding its highest JFI_VERSIO. For
		// example, versions 1, 2 and 3 of policy 7 collapse to the row (7, 3). The main query
		// joins it as an inline view.
		qryVersion.append(" SELECT JFI_CODPCU,MAX(JFI_VERSIO) JFI_VERSIO FROM SIG_JERFIR,SIG_POLCUS WHERE JFI_CODPCU = PCU_CODIGO GROUP BY JFI_CODPCU ");
		
		qry.append("select ");
		qry.append("  PCU_CODIGO, PCU_CODTDO, PCU_CODAPL, PCU_PERCAD, PCU_PERPUR ");
		qry.append(", PCU_SINFIR, PCU_COMBES, TDO_NOMBRE, APL_NOMBRE, JFI_VERSIO ");
		qry.append("from SIG_POLCUS, SIG_TIPDOC, SIG_APLICA , ");
		qry.append("(").append(qryVersion).append(")");
		qry.append("where PCU_CODAPL = ? ");
		qry.append("and TDO_CODIGO = PCU_CODTDO ");
		qry.append("and APL_CODIGO = PCU_CODAPL ");
		// The (+) is an Oracle outer join, so a policy with no rows in SIG_JERFIR is still listed.
		// Its JFI_VERSIO then comes back as SQL NULL.
		qry.append("and JFI_CODPCU(+) = PCU_CODIGO ");
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idApl);
			rs = ps.executeQuery();
			// The list is created before any row is read, so an application with no policies gets
			// an empty list rather than null.
			listPcu = new PoliticaCustodiaListadoData();
			// Every matching row becomes an entry, in whatever order the database returns them,
			// because the query has no order by.
			while (rs.next()) {
				pcu = new PoliticaCustodiaData();
				pcu.setId(rs.getInt("PCU_CODIGO"));
				pcu.setIdTipoDocumento(rs.getInt("PCU_CODTDO"));
				pcu.setIdAplicacion(rs.getInt("PCU_CODAPL"));
				pcu.setPeriodoCaducidad(rs.getInt("PCU_PERCAD"));
				pcu.setPeriodoPurgado(rs.getInt("PCU_PERPUR"));
				pcu.setCustodiarSinFirma("S".equals(rs.getString("PCU_SINFIR")));
				pcu.setComprobarCAdESBES("S".equals(rs.getString("PCU_COMBES")));
				//Datos auxiliares
				pcu.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				pcu.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				// getInt returns 0 for a NULL column, so a policy without a signature hierarchy
				// reports a latest version of 0.
				pcu.setUltimaVersionJerarquiaFirmas(rs.getInt("JFI_VERSIO"));
				listPcu.pushData(pcu);
			}
			return listPcu;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("PoliticaCustodiaAplicacion");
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

}
