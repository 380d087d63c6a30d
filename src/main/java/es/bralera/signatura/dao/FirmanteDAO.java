package es.bralera.signatura.dao;

import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * El objeto dao proporciona la capacidad de manipular informaci&oacute;n sobre los firmantes de los documentos.
 */
public final class FirmanteDAO {
	
	// Patron de singleton
	private static FirmanteDAO dao = null;

	/**
	 * The private constructor means the static block creates the only instance, and getDAO always
	 * returns it.
	 */
	private FirmanteDAO() {
	}
	
	static {
		dao = new FirmanteDAO();
	}
	
	/**
	 * Recupera la instancia de FirmanteDAO.
	 * @return dao.
	 */
	public static FirmanteDAO getDAO() {
		return (dao);
	}	
	
	/**
	 * Inserta el firmante en la base de datos. 
	 * @param fim firmante a insertar.
	 * @return identificador del firmante en la base de datos.
	 */
	public int insFirmante(FirmanteData fim) throws RemoteException {
		// A null connection makes the method take its own connection and close it afterwards.
		return insFirmante(null, fim);
	}
	
	/**
	 * Inserta el firmante en la base de datos. 
	 * @param fim firmante a insertar.
	 * @return identificador del firmante en la base de datos.
	 */
	protected int insFirmante(Connection conPri, FirmanteData fim) throws RemoteException {
		
		// Conexion
		Connection con = null;
		PreparedStatement ps = null;
		
		// Query
		StringBuffer qry = new StringBuffer();
		
		qry.append("insert into SIG_FIRMAN (");
		qry.append("  FIM_CODIGO, FIM_CODDOC, FIM_CODFIR, FIM_SERNUM, FIM_NOMBRE, FIM_DIGEST ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ?, ? ");
		qry.append(")");
		
		try {

			// Recuperacion de la conexion
			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			// Obtenemos el prepared statement de la conexion
			ps = con.prepareStatement(qry.toString());
			
			// Recuperamos el id del proximo firmante
			int id = Integer.parseInt(BitEjb.getSecuencia("SIG_SEQFIM"));
			
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			ps.setInt(psCounter++, fim.getIdDocumento());
			ps.setInt(psCounter++, fim.getIdFirma());
			ps.setString(psCounter++, fim.getNumeroSerie());
			ps.setString(psCounter++, fim.getNombre());
			// The digest is stored as Base64 text. getFirmanteDigestDocumento looks it up by
			// comparing the same encoding, so both places must encode it the same way.
			ps.setString(psCounter++, Base64.encodeBytes(fim.getDigest()));


			ps.executeUpdate();
			
			// Devolvemos el identificador
			return id;
			
		} catch (BitException bex) {
			// A BitException is rethrown as it is, so its code is kept rather than being wrapped
			// as BIT-UNK000.
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("Firmante");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			// A connection passed in by the caller belongs to the caller, who commits and closes
			// it, so only the statement is closed here. A connection taken from BitEjb is released
			// together with the statement.
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
	}
	

	/**
	 * Actualiza el firmante en la base de datos. 
	 * @param fim firmante a actualizar.
	 */
	public void setFirmante(FirmanteData fim) throws RemoteException {
		// With a null connection the update runs on its own connection rather than inside a
		// caller's transaction.
		setFirmante(null, fim);
	}
	
	/**
	 * Actualiza el firmante en la base de datos. 
	 * @param fim firmante a actualizar.
	 */
	protected void setFirmante(Connection conPri, FirmanteData fim) throws RemoteException {
		
		// Conexion
		Connection con = null;
		PreparedStatement ps = null;
		
		// Query
		StringBuffer qry = new StringBuffer();
		
		qry.append(" update SIG_FIRMAN ");
		// The parameter order here differs from the insert. The bindings below follow this column
		// list, with FIM_CODIGO last for the where clause.
		qry.append(" set FIM_DIGEST = ?, FIM_CODFIR = ?, FIM_NOMBRE = ?, FIM_SERNUM = ?, FIM_CODDOC = ? ");
		qry.append(" where FIM_CODIGO = ?  ");
		
		try {

			// Recuperacion de la conexion
			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			// Obtenemos el prepared statement de la conexion
			ps = con.prepareStatement(qry.toString());
	
			int psCounter = 1;
			ps.setString(psCounter++, Base64.encodeBytes(fim.getDigest()));
			ps.setInt(psCounter++, fim.getIdFirma());
			ps.setString(psCounter++, fim.getNombre());
			ps.setString(psCounter++, fim.getNumeroSerie());
			ps.setInt(psCounter++, fim.getIdDocumento());
			
			// Datos condicion
			ps.setInt(psCounter++, fim.getId());
			
			ps.executeUpdate();
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("Firmante");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
	}
	/**
	 * Obtiene todos los firmantes de un documento de todos los niveles de la jerarquia. 
	 * @param idDoc Corresponde con el identificador del documento.
	 * @param idPcu Corresponde con el identificador del procedimiento.
	 * @param jfiVer Corresponde con el identificador de la version de la jerarquia de firmas que se va a usar.
	 * @return el listado de firmantes del documento.
	 */
	public FirmanteListadoData[] getListadoFirmantesDocumentoJerarquia(int idDoc, int idPcu, int jfiVer) throws RemoteException {
		// With a null connection the method takes its own connection and releases it.
		return getListadoFirmantesDocumentoJerarquia(null, idDoc, idPcu, jfiVer);
	}
	
	/**
	 * Obtiene todos los firmantes de un documento de todos los niveles de la jerarquia. 
	 * @param idDoc Corresponde con el identificador del documento.
	 * @param idPcu Corresponde con el identificador del procedimiento.
	 * @param jfiVer Corresponde con el identificador de la version de la jerarquia de firmas que se va a usar.
	 * @return el listado de firmantes del documento.
	 */
	protected FirmanteListadoData[] getListadoFirmantesDocumentoJerarquia(Connection conPri, int idDoc, int idPcu, int jfiVer) throws RemoteException {
		
		Connection con			= null;
		PreparedStatement ps	= null;
		ResultSet rs			= null;
		StringBuffer qryFim 	= new StringBuffer();
		StringBuffer qryFir 	= new StringBuffer();
		StringBuffer qry 		= new StringBuffer();
		FirmanteListadoData listFim = null;
		FirmanteListadoData[] listFimNivel = null;
		FirmanteData fim		= null;
		
		HashMap mapListFim = new HashMap();
		
		int psCounter = 1;
		
		// Query que obtiene los firmantes del documento
		qryFim.append(" ( select FIM_CODIGO, FIM_CODDOC, FIM_CODFIR, FIM_SERNUM, FIM_NOMBRE, FIM_DIGEST from SIG_FIRMAN where FIM_CODDOC = ? ) SIG_FIRMAN ");

		// Query que obtiene las firmas que debe tener el documento
		qryFir.append(" ( select FIR_CODIGO, FIR_NIVEL, FIR_ORDEN  from SIG_FIRMA where FIR_CODPCU = ? and FIR_JFIVER = ? ) SIG_FIRMA ");
		
		// La query completa obtiene por un lado los firmantes del documento
		// y por el otro todas las firmas que debe tener el documento
		qry.append(" select * ");
		qry.append(" from ").append(qryFim.toString()).append(" , ").append(qryFir.toString());
		qry.append(" where 1=1 ");
		// The (+) marks an outer join on the firmante side, so every firma of the procedure and
		// version appears even with no signer yet. On such a row the FIM_ columns are null and
		// getInt returns 0 for them.
		qry.append(" and FIM_CODFIR(+) = FIR_CODIGO ");
		// FIR_NIVEL sorts first, so within each level the rows follow FIR_ORDEN.
		qry.append(" order by FIR_NIVEL, FIR_ORDEN ");
		
		try {

			// Recuperamos la conexion
			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}

			// Obtenemos el prepared statement de la conexion
			ps = con.prepareStatement(qry.toString());

			// Establecemos los parametros en el query
			ps.setInt(psCounter++, idDoc);
			ps.setInt(psCounter++, idPcu);
			ps.setInt(psCounter++, jfiVer);
			
			// Obtenemos los datos de la consulta
			rs = ps.executeQuery();
			while (rs.next()) {
				
				fim = new FirmanteData();
				fim.setId(rs.getInt("FIM_CODIGO"));
				fim.setIdDocumento(rs.getInt("FIM_CODDOC"));
				// FIR_CODIGO, not FIM_CODFIR, is read so that a firma with no signer still carries
				// its id.
				fim.setIdFirma(rs.getInt("FIR_CODIGO"));
				fim.setNumeroSerie(rs.getString("FIM_SERNUM"));
				fim.setNombre(rs.getString("FIM_NOMBRE"));
				// Corresponde con el campo FIR_NIVEL
				fim.setNivel(rs.getInt("FIR_NIVEL"));
				// Corresponde con el campo FIR_ORDEN
				fim.setOrden(rs.getInt("FIR_ORDEN"));
				
				String s = rs.getString("FIM_DIGEST");
				// FIM_DIGEST is null on rows with no signer, and decoding is skipped then.
				if (s != null) {
					fim.setDigest(Base64.decode(s));
				}
				
				// Rows are grouped by FIR_NIVEL. The map key is the level boxed as an Integer, so
				// the same level always reaches the same list whatever the row order.
				listFim = (FirmanteListadoData) mapListFim.get(new Integer(fim.getNivel()));
				if (listFim == null) {
					listFim = new FirmanteListadoData(); 
					mapListFim.put(new Integer(fim.getNivel()), listFim);
				}
				
				// Insercion de los datos en el listado de firmantes
				listFim.pushData(fim);
				
			}
			
			// The map is empty when no firma is defined for the procedure and version, and the
			// result is then an empty array rather than null.
			listFimNivel = new FirmanteListadoData[mapListFim.size()];
			for (int i = 0; i < mapListFim.size(); i++) {
				// Slot i holds the list for level i+1, so levels are expected to run 1..n without
				// gaps. With levels 1, 2 and 4, for example, the array has three slots: slot 2
				// asks for level 3 and stays null, and level 4 is never copied.
				listFimNivel[i] = (FirmanteListadoData) mapListFim.get(new Integer(i+1));
			}
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("Firmante");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
		
		return (listFimNivel);
		
	}
		
	public void delFirmantesDocumento(int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		delFirmantesDocumento(null, idDoc, versionJerarquiaFirmas);
	}
	
	protected void delFirmantesDocumento(Connection conPri, int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		
		StringBuffer qry = new StringBuffer();
		
		qry.append("delete from SIG_FIRMAN ");
		qry.append("where FIM_CODDOC = ? ");
		// A version of 0 means no filter on the hierarchy version, and every firmante of the
		// document is deleted. The bound parameters must follow the same condition so the
		// placeholder count matches.
		if(versionJerarquiaFirmas!=0)
			qry.append(" and FIM_CODFIR in (select FIR_CODIGO from SIG_FIRMA where FIR_JFIVER = ? ) ");
		
		try {

			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			ps.setInt(psCounter++, idDoc);
			// This must stay in step with the condition that added the second placeholder.
			if(versionJerarquiaFirmas!=0)
				ps.setInt(psCounter++, versionJerarquiaFirmas);
			
			ps.executeUpdate();
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("Firmante");
			bex.addMessageParam(String.valueOf(idDoc));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
		
	}
	
	
	public FirmanteData getFirmanteDigestDocumento(byte[] digest, int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		return getFirmanteDigestDocumento(null, digest, idDoc, versionJerarquiaFirmas);
	}
	
	protected FirmanteData getFirmanteDigestDocumento(Connection conPri, byte[] digest, int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		ResultSet rs = null;
		FirmanteData fim = null;
		
		
		qry.append("select * from SIG_FIRMAN, SIG_FIRMA");
		qry.append(" where FIM_CODFIR = FIR_CODIGO ");
		qry.append(" and FIM_CODFIR = FIR_CODIGO ");
		qry.append(" and FIR_JFIVER = ? ");
		qry.append(" and FIM_DIGEST = ? ");
		qry.append(" and FIM_CODDOC = ? ");
		
		try {

			// Recuperamos la conexion
			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}

			// Obtenemos el prepared statement de la conexion
			ps = con.prepareStatement(qry.toString());

			// Establecemos los parametros en el query
			String digestBase64 = Base64.encodeBytes(digest);

			BitLog.debug("FirmanteDAO: Busqueda del firmante en la tabla SIG_FIRMAN con digest:"+digestBase64);
			int psCounter = 1;

			// The parameters are bound in the order of the placeholders: version, digest,
			// document.
			ps.setInt(psCounter++, versionJerarquiaFirmas);
			ps.setString(psCounter++, digestBase64);
			ps.setInt(psCounter++, idDoc);
			
			// Obtenemos los datos de la consulta
			rs = ps.executeQuery();
			// Only the first matching row is read. If no row matches, the method returns null.
			if (rs.next()) {
				fim = new FirmanteData();
				fim.setId(rs.getInt("FIM_CODIGO"));
				fim.setIdDocumento(rs.getInt("FIM_CODDOC"));
				fim.setIdFirma(rs.getInt("FIR_CODIGO"));
				fim.setNumeroSerie(rs.getString("FIM_SERNUM"));
				fim.setNombre(rs.getString("FIM_NOMBRE"));
				// Corresponde con el campo FIR_NIVEL
				fim.setNivel(rs.getInt("FIR_NIVEL"));
				// Corresponde con el campo FIR_ORDEN
				fim.setOrden(rs.getInt("FIR_ORDEN"));
				String s = rs.getString("FIM_DIGEST");
				if(s!=null)
					fim.setDigest(Base64.decode(s));
			} 
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("FirmantesDigest");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
		
		return fim;
	}
	
		
	
	public void insPeticionFirmante(ResultadoValidacionCertificado pfi, int idFim) throws BitException {
		insPeticionFirmante(null, pfi, idFim); 
	}

	protected void insPeticionFirmante(Connection conPri, ResultadoValidacionCertificado pfi, int idFim) throws BitException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		
		qry.append("insert into SIG_PETFIM (");
		qry.append("  PFI_CODFIM, PFI_CODPET, PFI_SUBJEC, PFI_NUMSER ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ? ");
		qry.append(")");
		
		try {

			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			ps = con.prepareStatement(qry.toString());
			
			int psCounter = 1;
			ps.setInt(psCounter++, idFim);
			// The request id arrives as text and is parsed here. A value that is not a number
			// fails with NumberFormatException and surfaces as BIT-UNK000.
			ps.setInt(psCounter++, Integer.parseInt(pfi.getIdPeticion()));
			ps.setString(psCounter++, pfi.getSubjectName());
			ps.setString(psCounter++, pfi.getNumeroSerie());
			
			ps.executeUpdate();
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("ResultadoFirmante");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
		
	}
		
	public void delPeticionesFirmante(int idFim) throws RemoteException {
		delPeticionesFirmante(null, idFim);
	}
	
	protected void delPeticionesFirmante(Connection conPri, int idFim) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		
		qry.append("delete from SIG_PETFIM ");
		qry.append("where PFI_CODFIM = ? ");
		
		try {

			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			ps.setInt(psCounter++, idFim);
			
			ps.executeUpdate();
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("FirmantePeticion");
			bex.addMessageParam(String.valueOf(idFim));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
		
	}
	
	/**
	 * Requests in SIG_PETFIM refer to firmantes by FIM_CODIGO, so they are removed by a subquery
	 * over the firmantes of the document.
	 */
	public void delPeticionesFirmantesDocumento(int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		delPeticionesFirmantesDocumento(null, idDoc, versionJerarquiaFirmas);
	}
	
	protected void delPeticionesFirmantesDocumento(Connection conPri, int idDoc, int versionJerarquiaFirmas) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		
		qry.append("delete from SIG_PETFIM ");
		qry.append("where PFI_CODFIM in (select FIM_CODIGO FROM SIG_FIRMAN, SIG_FIRMA where FIM_CODDOC =  ? and FIM_CODFIR = FIR_CODIGO  ");
		// A version of 0 drops the FIR_JFIVER filter, so requests of every firmante of the
		// document are removed.
		if(versionJerarquiaFirmas!=0)
			qry.append(" and FIR_JFIVER= ? ");
		qry.append(" ) ");
		
		try {

			if (conPri != null) {
				con = conPri;
			} else {
				con = BitEjb.getConnection();
			}
			
			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			ps.setInt(psCounter++, idDoc);
			// The second parameter is bound only when its placeholder was appended.
			if(versionJerarquiaFirmas!=0)
				ps.setInt(psCounter++, versionJerarquiaFirmas);
			
			ps.executeUpdate();
			
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {			
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("FirmantesDocumentoPeticion");
			bex.addMessageParam(String.valueOf(idDoc));
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {	
			if (conPri != null) {
				if (ps != null) {
					try { ps.close(); } catch (Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); }
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}		
		}
		
	}
	
}
