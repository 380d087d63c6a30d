package es.bralera.signatura.dao;

import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.CustodiaData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acceso a datos de las custodias de los documentos (tabla SIG_CUSTOD).
 * <p>
 * Una custodia le&iacute;da lleva su ResultadoCustodia tal como qued&oacute;: CUS_CUMPLE dice si
 * el documento qued&oacute; custodiado y CUS_ARCHIV si qued&oacute; archivado. Si se custodi&oacute;
 * con una jerarqu&iacute;a de firmas (CUS_JFIVER distinto de 0), el resultado de su
 * verificaci&oacute;n lleva los resultados de las firmas (SIG_RESFIR) por nivel, cada uno con su
 * firmante (SIG_FIRMAN), los sellos de tiempo del firmante y los resultados de las reglas
 * (SIG_RESREG).
 */
public final class CustodiaDAO {

	/** Instancia única de esta clase. */
	private static CustodiaDAO dao = new CustodiaDAO();

	/**
	 * Constructor privado para implementar el patrón singleton.
	 */
	private CustodiaDAO() {
		super();
	}

	/**
	 * Devuelve la instancia única de esta clase.
	 * @return La instancia única de esta clase.
	 */
	public static CustodiaDAO getDAO() {
		return dao;
	}

	/**
	 * Inserta una nueva custodia y devuelve su identificador.
	 * @param cus Datos de la custodia con su resultado.
	 * @return El identificador de la custodia insertada.
	 * @throws RemoteException si hay errores.
	 */
	public int insCustodia(CustodiaData cus) throws RemoteException {
		// With no connection given, the method opens its own and closes it when done.
		return insCustodia(null, cus);
	}

	/**
	 * Inserta una nueva custodia (identificador de la secuencia SIG_SEQCUS). Guarda si el
	 * documento quedó custodiado y archivado; el sello pendiente empieza en 'N'.
	 * @param conPri Conexión a usar.
	 * @param cus Datos de la custodia con su resultado.
	 * @return El identificador de la custodia insertada.
	 * @throws RemoteException si hay errores.
	 */
	protected int insCustodia(Connection conPri, CustodiaData cus) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();
		qry.append("insert into SIG_CUSTOD (");
		qry.append("  CUS_CODIGO, CUS_CODDOC, CUS_CODPCU, CUS_JFIVER, CUS_FECHA ");
		qry.append(", CUS_CUMPLE, CUS_ARCHIV, CUS_PENSEL ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ? ");
		qry.append(", ?, ?, ? ");
		qry.append(")");
		try {
			// A connection passed in belongs to the caller. Only the statement is closed in
			// finally, so the caller keeps control of commit and close.
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			// The id is taken from SIG_SEQCUS before the insert. Text that does not parse as an
			// int raises NumberFormatException and goes out as BIT-UNK000.
			int id = Integer.parseInt(BitEjb.getSecuencia(con, "SIG_SEQCUS"));
			// A null ResultadoCustodia fails with NullPointerException below and is reported as
			// BIT-UNK000.
			ResultadoCustodia resultadoCustodia = cus.getResultadoCustodia();
			ps = con.prepareStatement(qry.toString());
			// The binding order must match the column list: CODIGO, CODDOC, CODPCU, JFIVER, FECHA,
			// CUMPLE, ARCHIV, PENSEL.
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			ps.setInt(psCounter++, cus.getIdDocumento());
			ps.setInt(psCounter++, cus.getIdPoliticaCustodia());
			ps.setInt(psCounter++, cus.getVersionJerarquiaFirmas());
			ps.setTimestamp(psCounter++, cus.getFechaCustodia());
			ps.setString(psCounter++, resultadoCustodia.isCustodiado() ? "S" : "N");
			ps.setString(psCounter++, resultadoCustodia.isArchivado() ? "S" : "N");
			ps.setString(psCounter++, "N");
			ps.executeUpdate();
			return id;
		} catch (BitException bex) {
			// A BitException is rethrown unchanged so that the generic catch below does not wrap
			// it again. This catch must stay before catch (Exception).
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("Custodia");
			bex.addMessageParam(String.valueOf(cus.getIdDocumento()));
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
	 * Obtiene la última custodia correcta del documento con una versión de la jerarquía de
	 * firmas, o <i>null</i> si no hay ninguna.
	 * @param idDoc El identificador del documento.
	 * @param versionJerarquia La versión de la jerarquía de firmas (0 sin jerarquía).
	 * @return Los datos de la custodia con su resultado.
	 * @throws RemoteException si hay errores.
	 */
	public CustodiaData getUltimaCustodiaDocumento(int idDoc, int versionJerarquia) throws RemoteException {
		// An idCus of 0 selects the latest correct custodia instead of a given one.
		return getCustodiaDocumento(null, idDoc, 0, versionJerarquia);
	}

	/**
	 * Obtiene una custodia del documento, o <i>null</i> si no existe.
	 * @param idDoc El identificador del documento.
	 * @param idCus El identificador de la custodia.
	 * @return Los datos de la custodia con su resultado.
	 * @throws RemoteException si hay errores.
	 */
	public CustodiaData getCustodiaDocumento(int idDoc, int idCus) throws RemoteException {
		return getCustodiaDocumento(null, idDoc, idCus, 0);
	}

	/**
	 * Obtiene una custodia del documento: la indicada por idCus o, si idCus es 0, la última
	 * correcta (CUS_CUMPLE = 'S') con la versión de la jerarquía de firmas indicada.
	 * @param conPri Conexión a usar.
	 * @param idDoc El identificador del documento.
	 * @param idCus El identificador de la custodia, o 0.
	 * @param versionJerarquia La versión de la jerarquía de firmas, si idCus es 0.
	 * @return Los datos de la custodia con su resultado, o <i>null</i>.
	 * @throws RemoteException si hay errores.
	 */
	protected CustodiaData getCustodiaDocumento(Connection conPri, int idDoc, int idCus, int versionJerarquia) throws RemoteException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		CustodiaData cus = null;
		qry.append("select ");
		qry.append("  CUS_CODIGO, CUS_CODDOC, CUS_CODPCU, CUS_JFIVER, CUS_FECHA, CUS_CUMPLE, CUS_ARCHIV ");
		qry.append("from SIG_CUSTOD ");
		qry.append("where CUS_CODDOC = ? ");
		// An idCus of 0 acts as the switch, so a custodia whose code is 0 cannot be fetched by id.
		if (idCus != 0) {
			qry.append("and CUS_CODIGO = ? ");
		} else {
			qry.append("and CUS_JFIVER = ? and CUS_CUMPLE = 'S' ");
			qry.append("order by CUS_FECHA desc, CUS_CODIGO desc ");
		}
		try {
			if (conPri != null) con = conPri; else con = BitEjb.getConnection();
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, idDoc);
			// The second parameter is idCus or versionJerarquia, matching whichever condition was
			// appended.
			ps.setInt(psCounter++, (idCus != 0) ? idCus : versionJerarquia);
			rs = ps.executeQuery();
			// Only the first row is read. With the ordering above, that is the newest CUS_FECHA,
			// and the higher CUS_CODIGO wins on equal dates.
			if (rs.next()) {
				cus = new CustodiaData();
				cus.setId(rs.getInt("CUS_CODIGO"));
				cus.setIdDocumento(rs.getInt("CUS_CODDOC"));
				cus.setIdPoliticaCustodia(rs.getInt("CUS_CODPCU"));
				cus.setVersionJerarquiaFirmas(rs.getInt("CUS_JFIVER"));
				cus.setFechaCustodia(rs.getTimestamp("CUS_FECHA"));
				boolean cumple = "S".equals(rs.getString("CUS_CUMPLE"));
				boolean archivado = "S".equals(rs.getString("CUS_ARCHIV"));
				// The statement is closed before getResultadosFirmas reuses the connection.
				// Closing it again in finally has no effect under JDBC.
				ps.close();

				ResultadoCustodia resultadoCustodia = new ResultadoCustodia();
				if (cus.getVersionJerarquiaFirmas() != 0) {
					// Documento firmado: custodiado si la jerarquia era valida, archivado si
					// ademas estaba completa
					ResultadoVerificacionJerarquiaFirmas resultadoVerificacion = new ResultadoVerificacionJerarquiaFirmas();
					resultadoVerificacion.setVersionJerarquiaFirmas(cus.getVersionJerarquiaFirmas());
					resultadoVerificacion.setVerificada(true);
					resultadoVerificacion.setValida(cumple);
					resultadoVerificacion.setCompleta(archivado);
					// The same connection is passed on, so the nested reads run on it without
					// opening another.
					resultadoVerificacion.setResultadoFirmas(getResultadosFirmas(con, cus));
					resultadoCustodia.setResultadoVerificacionJerarquiaFirmas(resultadoVerificacion);
				} else {
					resultadoCustodia.setCustodiado(cumple);
				}
				cus.setResultadoCustodia(resultadoCustodia);
			}
			return cus;
		} catch (BitException bex) {
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("CustodiaDocumento");
			// The message parameter is idDoc, a dash, then idCus or the version, for example
			// "15-3".
			bex.addMessageParam(String.valueOf(idDoc) + "-" + String.valueOf((idCus != 0) ? idCus : versionJerarquia));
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
	 * Obtiene los resultados de las firmas de una custodia por nivel: la posición i del array
	 * tiene los del nivel i+1, por orden. Cada resultado lleva su firma con los datos del
	 * firmante del documento, sus sellos de tiempo de firmante y los resultados de sus reglas.
	 * @param con Conexión a usar, que no se cierra.
	 * @param cus La custodia.
	 * @return Los resultados de las firmas por nivel.
	 * @throws RemoteException si hay errores.
	 */
	private ResultadoFirmaListadoData[] getResultadosFirmas(Connection con, CustodiaData cus) throws RemoteException {
		// The connection belongs to the caller and is never closed here.
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		StringBuffer qryFirmas = new StringBuffer();
		StringBuffer qryReglas = new StringBuffer();
		ArrayList niveles = new ArrayList();
		HashMap resultados = new HashMap();
		qryFirmas.append("select ");
		qryFirmas.append("  RFI_CODFIR, RFI_CUMPLE, FIR_CODPCU, FIR_JFIVER, FIR_NIVEL, FIR_ORDEN, FIR_SELLO ");
		qryFirmas.append(", FIM_CODIGO, FIM_SERNUM, FIM_NOMBRE, FIM_DIGEST ");
		qryFirmas.append("from SIG_RESFIR, SIG_FIRMA, SIG_FIRMAN ");
		qryFirmas.append("where RFI_CODCUS = ? ");
		qryFirmas.append("and FIR_CODIGO = RFI_CODFIR ");
		// La firma puede no tener firmante en el documento
		qryFirmas.append("and FIM_CODFIR(+) = RFI_CODFIR ");
		// The (+) on FIM_CODDOC keeps the document filter inside the outer join, so a firma with
		// no firmante in this document still gives a row.
		qryFirmas.append("and FIM_CODDOC(+) = ? ");
		// Ordering by level and then orden fills each level list in signing order.
		qryFirmas.append("order by FIR_NIVEL, FIR_ORDEN ");
		qryReglas.append("select ");
		qryReglas.append("  RRE_CUMPLE, RRE_CODFIR, REG_CODIGO, REG_NOMCAM, REG_OIDCAM, REG_OIDUBI, REG_VALOR ");
		qryReglas.append("from SIG_RESREG, SIG_REGLA ");
		qryReglas.append("where RRE_CODCUS = ? ");
		qryReglas.append("and REG_CODIGO = RRE_CODREG ");
		qryReglas.append("order by REG_CODIGO ");
		try {
			qry = qryFirmas;
			ps = con.prepareStatement(qryFirmas.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, cus.getId());
			ps.setInt(psCounter++, cus.getIdDocumento());
			rs = ps.executeQuery();
			while (rs.next()) {
				FirmaData fir = new FirmaData();
				fir.setId(rs.getInt("RFI_CODFIR"));
				fir.setIdPoliticaCustodia(rs.getInt("FIR_CODPCU"));
				fir.setVersionJerarquiaFirmas(rs.getInt("FIR_JFIVER"));
				fir.setNivel(rs.getInt("FIR_NIVEL"));
				fir.setOrden(rs.getInt("FIR_ORDEN"));
				fir.setSelloObligatorio("S".equals(rs.getString("FIR_SELLO")));
				fir.setNumeroSerieCertificado(rs.getString("FIM_SERNUM"));
				fir.setSubjectNameCertificado(rs.getString("FIM_NOMBRE"));
				String digest = rs.getString("FIM_DIGEST");
				if (digest != null) {
					fir.setDigest(Base64.decode(digest));
				}
				ResultadoFirmaData rfi = new ResultadoFirmaData();
				rfi.setIdCustodia(cus.getId());
				// getInt returns 0 for SQL NULL, so 0 here means no firmante. The sello lookup
				// below relies on that.
				rfi.setIdFirmante(rs.getInt("FIM_CODIGO"));
				rfi.setCumple("S".equals(rs.getString("RFI_CUMPLE")));
				rfi.setFirma(fir);
				// Missing levels are padded with empty lists. A first row at level 3 creates lists
				// for levels 1 to 3. A level below 1 makes get fail with an index error.
				while (niveles.size() < fir.getNivel()) {
					niveles.add(new ResultadoFirmaListadoData());
				}
				((ResultadoFirmaListadoData) niveles.get(fir.getNivel() - 1)).pushData(rfi);
				// If RFI_CODFIR repeats, the map keeps only the last result, and regla results are
				// attached to that one alone.
				resultados.put(new Integer(fir.getId()), rfi);
			}
			// The first statement is closed before ps is reused, since finally only closes the
			// last one.
			ps.close();

			qry = qryReglas;
			ps = con.prepareStatement(qryReglas.toString());
			psCounter = 1;
			ps.setInt(psCounter++, cus.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				ResultadoFirmaData rfi = (ResultadoFirmaData) resultados.get(new Integer(rs.getInt("RRE_CODFIR")));
				// Regla results whose firma is not among this custodia's results are skipped.
				if (rfi != null) {
					ReglaData reg = new ReglaData();
					reg.setId(rs.getInt("REG_CODIGO"));
					reg.setIdFirma(rs.getInt("RRE_CODFIR"));
					reg.setValor(rs.getString("REG_VALOR"));
					reg.setCampo(CampoData.getCampo(rs.getString("REG_NOMCAM"), rs.getString("REG_OIDCAM"), rs.getString("REG_OIDUBI")));
					ResultadoReglaData rre = new ResultadoReglaData();
					rre.setIdCustodia(cus.getId());
					rre.setCumple("S".equals(rs.getString("RRE_CUMPLE")));
					rre.setRegla(reg);
					rfi.addResultadoRegla(rre);
				}
			}
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("ResultadoFirmaCustodia");
			bex.addMessageParam(String.valueOf(cus.getId()));
			throw bex;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
				}
			}
		}

		// Sellos de tiempo de cada firmante
		SelloDAO selloDAO = SelloDAO.getDAO();
		// The array length equals the highest level read, and it is empty when the custodia has no
		// firma results.
		ResultadoFirmaListadoData[] resultadosNivel = new ResultadoFirmaListadoData[niveles.size()];
		for (int nivel = 0; nivel < resultadosNivel.length; nivel++) {
			resultadosNivel[nivel] = (ResultadoFirmaListadoData) niveles.get(nivel);
			for (int i = 0; i < resultadosNivel[nivel].getNumeroFilas(); i++) {
				ResultadoFirmaData rfi = (ResultadoFirmaData) resultadosNivel[nivel].getData(i);
				// The sellos are read after the statements are closed, on the same connection. A
				// firma with no firmante gets an empty list.
				rfi.getFirma().setSellos((rfi.getIdFirmante() != 0)
					? selloDAO.getSellosFirmanteTipo(con, rfi.getIdFirmante(), TipoSello.FIRMANTE.getCodigoLOV())
					: new SelloListadoData());
			}
		}
		return resultadosNivel;
	}
}
