/*
 * Stores and reads root CA certificate rows in the SIG_CERROT table over JDBC, keeping each
 * certificate as Base64 text in a CLOB column. A single shared instance offers insert, update,
 * delete, three single-row lookups (by CA name, by code, and by the issuer of an X509 certificate)
 * and a full listing. Each public method passes a null connection to a protected twin that can
 * also run on a caller's connection. Writes first set the CLOB to EMPTY_CLOB() and then fill it
 * through the row locked with SELECT ... FOR UPDATE, so both statements must run on the same
 * connection. Failures are logged and rethrown as BitException with a BIT-... code.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.CertificadoRaizListadoData;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * <b>Data Access Object para la entidad Certificado Raiz</b>
 *
 */
public final class CertificadoRaizDAO {

	/**
	 * Single eager instance shared by every caller; the class has no other fields, so callers
	 * share nothing beyond this reference.
	 */
	private static CertificadoRaizDAO dao = new CertificadoRaizDAO();

	/**
	 * Private, so getDAO() is the only way to obtain the instance.
	 */
	private CertificadoRaizDAO() {
	}

	public static CertificadoRaizDAO getDAO() {
		return dao;
	}

	/**
	 * Da de alta el Certificado Raiz
	 * @param cer
	 */
	public Integer insCertificadoRaiz(CertificadoRaizData cer) throws RemoteException {
		// Runs on a connection that the DAO opens and releases itself.
		return insCertificadoRaiz(null, cer);
	}

	/**
	 * Inserts a new row under a code drawn from sequence SIG_SEQCER and returns that code. The
	 * code is also written into cer via setId, so the caller's object carries it afterwards. With
	 * conPri null a connection is opened and released here; otherwise the caller's connection is
	 * used and left open.
	 */
	protected Integer insCertificadoRaiz(Connection conPri, CertificadoRaizData cer) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		//Obtenemos la query para dar de alta el certificado
		qry.append("insert into SIG_CERROT (");
		qry.append("  CER_CODIGO, CER_NOMCA, CER_FECINI, CER_FECFIN, CER_CERTIF ");
		qry.append(", CER_SWACT, CER_POLCER, CER_SUBJEC, CER_NOMFIC ");
		qry.append(") values (");
		// The CLOB column starts as EMPTY_CLOB() so that a locator exists to be written in the
		// second step; the eight ? markers are bound in the order of the column list, skipping
		// CER_CERTIF.
		qry.append("  ?, ?, ?, ?, EMPTY_CLOB() ");
		qry.append(", ?, ?, ?, ? ");
		qry.append(")");

		//Obtenemos la query para actualizar el clob
		StringBuffer sfu = new StringBuffer();
		sfu.append(" SELECT CER_CERTIF FROM SIG_CERROT WHERE CER_CODIGO = ? FOR UPDATE ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();
			
			// The id must be set before binding because it is the first parameter and is reused to
			// find the row for the CLOB write.
			cer.setId(new Integer(BitEjb.getSecuencia(con, "SIG_SEQCER")));

			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setInt(psCounter++, cer.getId());
			ps.setString(psCounter++, cer.getNombreCa());
			ps.setTimestamp(psCounter++, cer.getFechaDesde());
			ps.setTimestamp(psCounter++, cer.getFechaHasta());
			// The active flag is stored as "S" or "N"; the readers below treat anything but "S" as
			// inactive.
			ps.setString(psCounter++, (cer.isActivo()) ? "S" : "N");
			ps.setString(psCounter++, cer.getPoliticaCertificacion());
			ps.setString(psCounter++, cer.getSubject());
			ps.setString(psCounter++, cer.getPathFichero());
			ps.executeUpdate();

			//Si tiene certificado adherido lo ponemos
			//Cuando se envia un CertificadoRaizData sin certificado el existente queda como esta
			if (cer.getCertificado() != null) {
				//Codificacion base 64
				String base64 = Base64.encodeBytes(cer.getCertificado().getEncoded());

				// The insert statement is closed before ps is reused, so the finally block only
				// has to close the last statement.
				ps.close();
				// FOR UPDATE locks the just-inserted row and returns its CLOB locator, which must
				// be written on this same connection.
				ps = con.prepareStatement(sfu.toString());
				ps.setInt(1, cer.getId().intValue());
				rs = ps.executeQuery();
				if (rs.next()) {
					CLOB clob = (CLOB)rs.getClob("CER_CERTIF");
					// CLOB positions count from 1, so the writer starts at the first character.
					Writer wr = clob.getCharacterOutputStream(1L);

					int i = 0;
					// Base64 text is ASCII, so its byte count equals its character count and can
					// serve as the character length passed to write().
					int bytesRestantes = base64.getBytes().length;
					// Writes go in pieces no larger than the CLOB's chunk size. Example: 5000
					// characters with a chunk size of 2048 are written as 2048, 2048 and 904, with
					// i advancing 0, 2048, 4096; an empty string skips the loop.
					int chunk = Math.min(bytesRestantes, clob.getChunkSize());

					while (bytesRestantes > 0) {
						wr.write(base64, i, chunk);
						i += chunk;
						bytesRestantes -= chunk;
						chunk = Math.min(bytesRestantes, clob.getChunkSize());
					}
					// Closing the writer completes the write into the CLOB.
					wr.flush();
					wr.close();
				} else {
					// No row here means the inserted row is not visible on this connection; the
					// BitException is logged and rethrown unchanged by the first catch.
					throw new BitException("BIT-UNK001", null, "Error CLOB", ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
				}
			}
			return cer.getId();
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			// SQL failures become BIT-BDA005 carrying the query text, with the entity name and the
			// row code as message parameters.
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(cer.getId().toString());
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// With a caller-supplied connection only the statement is closed, leaving the
			// connection and any transaction on it to the caller; otherwise BitEjb.closeConnection
			// receives both the connection and the statement opened here.
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.insCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}

	}

	/**
	 * Actualiza el Certificado Raiz
	 */
	public void setCertificadoRaiz(CertificadoRaizData cer) throws RemoteException {
		setCertificadoRaiz(null, cer);
	}

	/**
	 * Updates the row whose code is cer.getId(). Name, active flag and policy are always
	 * overwritten. File name, start and end dates, subject and certificate text change only when
	 * cer carries a certificate; otherwise the stored values stay.
	 */
	protected void setCertificadoRaiz(Connection conPri, CertificadoRaizData cer) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		//Obtenemos la query para actualizar el objeto
		qry.append("update SIG_CERROT set ");
		qry.append("  CER_NOMCA = ? , ");
		// The SQL text and the binding below both depend on getCertificado() being non-null, and
		// the two checks must agree or the placeholders shift. With a certificate: NOMCA=1,
		// NOMFIC=2, FECINI=3, FECFIN=4, SUBJEC=5, SWACT=6, POLCER=7, CODIGO=8. Without one:
		// NOMCA=1, SWACT=2, POLCER=3, CODIGO=4.
		if (cer.getCertificado() != null)
			qry.append(" CER_CERTIF = EMPTY_CLOB() , CER_NOMFIC = ? , CER_FECINI = ?, CER_FECFIN = ? , CER_SUBJEC = ? , ");
		qry.append(" CER_SWACT = ?, CER_POLCER = ? ");
		qry.append(" where CER_CODIGO = ?");

		//Obtenemos la query para actualizar el clob
		StringBuffer sfu = new StringBuffer();
		sfu.append(" SELECT CER_CERTIF FROM SIG_CERROT WHERE CER_CODIGO = ? FOR UPDATE ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			ps.setString(psCounter++, cer.getNombreCa());

			//Si tiene certificado adherido lo ponemos
			//Cuando se envia un CertificadoRaizData sin certificado el existente queda como esta
			if (cer.getCertificado() != null) {
				ps.setString(psCounter++, cer.getPathFichero());
				ps.setTimestamp(psCounter++, cer.getFechaDesde());
				ps.setTimestamp(psCounter++, cer.getFechaHasta());
				ps.setString(psCounter++, cer.getSubject());
			}

			ps.setString(psCounter++, (cer.isActivo()) ? "S" : "N");
			ps.setString(psCounter++, cer.getPoliticaCertificacion());
			// The code goes last because the WHERE clause holds the final placeholder in either
			// SQL shape.
			ps.setInt(psCounter++, cer.getId().intValue());
			// An id with no matching row updates nothing. The following SELECT FOR UPDATE then
			// finds no row and BIT-UNK001 is thrown, but only when a certificate was given.
			ps.executeUpdate();

			//Si tiene certificado adherido lo ponemos
			//Cuando se envia un CertificadoRaizData sin certificado el existente queda como esta
			if (cer.getCertificado() != null) {

				//Codificacion Base64
				String base64 = Base64.encodeBytes(cer.getCertificado().getEncoded());

				ps.close();
				ps = con.prepareStatement(sfu.toString());
				ps.setInt(1, cer.getId().intValue());
				// Same locked-row CLOB write as in insCertificadoRaiz, chunked by the CLOB's chunk
				// size.
				rs = ps.executeQuery();
				if (rs.next()) {

					CLOB clob = (CLOB)rs.getClob("CER_CERTIF");
					Writer wr = clob.getCharacterOutputStream(1L);

					int i = 0;
					int bytesRestantes = base64.getBytes().length;
					int chunk = Math.min(bytesRestantes, clob.getChunkSize());

					while (bytesRestantes > 0) {
						wr.write(base64, i, chunk);
						i += chunk;
						bytesRestantes -= chunk;
						chunk = Math.min(bytesRestantes, clob.getChunkSize());
					}
					wr.flush();
					wr.close();

				} else {
					throw new BitException("BIT-UNK001", null, "Error CLOB", ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
				}
			}

		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			// SQL errors on update are reported as BIT-BDA007, with the entity name and the row
			// code.
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(cer.getId().toString());
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.setCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Elimina el objeto en el almacen de persistencia
	 */
	public void delCertificadoRaiz(Integer id) throws RemoteException {
		delCertificadoRaiz(null, id);
	}

	/**
	 * Deletes the row with the given code. The update count is not checked, so a code that matches
	 * no row finishes without error.
	 */
	protected void delCertificadoRaiz(Connection conPri, Integer id) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("delete from SIG_CERROT ");
		qry.append("where CER_CODIGO = ?");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			ps.setInt(1, id.intValue());
			ps.executeUpdate();

		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			// Delete failures are reported as BIT-BDA009, with the code as parameter.
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(id.toString());
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.delCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}

	}

	/**
	 * Obtiene el Certificado Raiz por nombre de CA
	 */
	public CertificadoRaizData getCertificadoRaiz(String nombreCA) throws RemoteException {
		return getCertificadoRaiz(null, nombreCA);
	}

	/**
	 * Looks up a row by exact CA name and returns null when none matches. When several rows share
	 * the name, only the first row the database returns is used, since the query has no ORDER BY.
	 */
	protected CertificadoRaizData getCertificadoRaiz(Connection conPri, String nombreCA) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		CertificadoRaizData cer = null;

		//Obtenemos la query para consultar el certificado
		qry.append("select ");
		qry.append("  CER_CODIGO, CER_NOMCA, CER_FECINI, CER_FECFIN, CER_CERTIF ");
		qry.append(", CER_SWACT, CER_POLCER, CER_SUBJEC, CER_NOMFIC ");
		qry.append("from SIG_CERROT ");
		qry.append("where CER_NOMCA = ? ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			ps.setString(1, nombreCA);
			rs = ps.executeQuery();

			// The same column-to-field mapping appears in all three lookups and in the listing; a
			// column added to the SELECT lists must be mapped in each.
			if (rs.next()) {
				cer = new CertificadoRaizData();
				cer.setId(new Integer(rs.getInt("CER_CODIGO")));
				cer.setNombreCa(rs.getString("CER_NOMCA"));
				cer.setFechaDesde(rs.getTimestamp("CER_FECINI"));
				cer.setFechaHasta(rs.getTimestamp("CER_FECFIN"));
				// The stored Base64 CLOB is turned back into a certificate object by
				// CertificadoFactory.clobToCertificate.
				cer.setCertificado(CertificadoFactory.clobToCertificate(rs.getClob("CER_CERTIF")));
				// Only the exact value "S" means active; "N", any other text or a null column all
				// give false.
				cer.setActivo("S".equals(rs.getString("CER_SWACT")));
				cer.setPoliticaCertificacion(rs.getString("CER_POLCER"));
				cer.setSubject(rs.getString("CER_SUBJEC"));
				cer.setPathFichero(rs.getString("CER_NOMFIC"));
			}

			return cer;
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			// All three single-row lookups share code BIT-BDA002 and differ only in the parameter:
			// the name, the code or the issuer.
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(nombreCA);
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.getCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Obtiene el Certificado Raiz por identificador
	 */
	public CertificadoRaizData getCertificadoRaiz(Integer id) throws RemoteException {
		return getCertificadoRaiz(null, id);
	}

	/**
	 * Looks up by primary code; returns null when no row has it.
	 */
	protected CertificadoRaizData getCertificadoRaiz(Connection conPri, Integer id) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		CertificadoRaizData cer = null;

		//Obtenemos la query para consultar el certificado
		qry.append("select ");
		qry.append("  CER_CODIGO, CER_NOMCA, CER_FECINI, CER_FECFIN, CER_CERTIF ");
		qry.append(", CER_SWACT, CER_POLCER, CER_SUBJEC, CER_NOMFIC ");
		qry.append("from SIG_CERROT ");
		qry.append("where CER_CODIGO = ? ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			ps.setInt(1, id.intValue());
			rs = ps.executeQuery();

			if (rs.next()) {
				cer = new CertificadoRaizData();
				cer.setId(new Integer(rs.getInt("CER_CODIGO")));
				cer.setNombreCa(rs.getString("CER_NOMCA"));
				cer.setFechaDesde(rs.getTimestamp("CER_FECINI"));
				cer.setFechaHasta(rs.getTimestamp("CER_FECFIN"));
				cer.setCertificado(CertificadoFactory.clobToCertificate(rs.getClob("CER_CERTIF")));
				cer.setActivo("S".equals(rs.getString("CER_SWACT")));
				cer.setPoliticaCertificacion(rs.getString("CER_POLCER"));
				cer.setSubject(rs.getString("CER_SUBJEC"));
				cer.setPathFichero(rs.getString("CER_NOMFIC"));
			}

			return cer;
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(id.toString());
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.getCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Obtiene el Certificado Raiz cuyo subject coincide con el emisor del certificado indicado
	 */
	public CertificadoRaizData getCertificadoRaiz(CertificadoX509 cerX509) throws RemoteException {
		return getCertificadoRaiz(null, cerX509);
	}

	/**
	 * Finds the root whose stored subject string equals the issuer string of the given
	 * certificate, that is, the candidate issuing CA. The comparison is exact SQL equality, so
	 * both distinguished names must be written identically.
	 */
	protected CertificadoRaizData getCertificadoRaiz(Connection conPri, CertificadoX509 cerX509) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		CertificadoRaizData cer = null;

		//Obtenemos la query para consultar el certificado
		qry.append("select ");
		qry.append("  CER_CODIGO, CER_NOMCA, CER_FECINI, CER_FECFIN, CER_CERTIF ");
		qry.append(", CER_SWACT, CER_POLCER, CER_SUBJEC, CER_NOMFIC ");
		qry.append("from SIG_CERROT ");
		qry.append("where CER_SUBJEC = ? ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			ps.setString(1, cerX509.getIssuer());
			rs = ps.executeQuery();

			if (rs.next()) {
				cer = new CertificadoRaizData();
				cer.setId(new Integer(rs.getInt("CER_CODIGO")));
				cer.setNombreCa(rs.getString("CER_NOMCA"));
				cer.setFechaDesde(rs.getTimestamp("CER_FECINI"));
				cer.setFechaHasta(rs.getTimestamp("CER_FECFIN"));
				cer.setCertificado(CertificadoFactory.clobToCertificate(rs.getClob("CER_CERTIF")));
				cer.setActivo("S".equals(rs.getString("CER_SWACT")));
				cer.setPoliticaCertificacion(rs.getString("CER_POLCER"));
				cer.setSubject(rs.getString("CER_SUBJEC"));
				cer.setPathFichero(rs.getString("CER_NOMFIC"));
			}

			return cer;
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			// The issuer string is the lookup key here, so it is the parameter reported with the
			// error.
			bex.addMessageParam(cerX509.getIssuer());
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.getCertificadoRaiz(CertificadoX509): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}

	/**
	 * Obtiene la lista de Certificados Raiz
	 */
	public CertificadoRaizListadoData getListaCertificadoRaiz() throws RemoteException {
		return getListaCertificadoRaiz(null);
	}

	/**
	 * Returns every row ordered by code. An empty table yields an empty
	 * CertificadoRaizListadoData, not null.
	 */
	protected CertificadoRaizListadoData getListaCertificadoRaiz(Connection conPri) throws RemoteException {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();

		CertificadoRaizData cer = null;
		CertificadoRaizListadoData listCer = null;

		//Obtenemos la query para consultar los certificados
		qry.append("select ");
		qry.append("  CER_CODIGO, CER_NOMCA, CER_FECINI, CER_FECFIN, CER_CERTIF ");
		qry.append(", CER_SWACT, CER_POLCER, CER_SUBJEC, CER_NOMFIC ");
		qry.append("from SIG_CERROT ");
		// "1 = 1" filters nothing, and "order by 1" sorts by the first selected column,
		// CER_CODIGO.
		qry.append("where 1 = 1 ");
		qry.append("order by 1 ");

		try {
			if (conPri != null)
				con = conPri;
			else
				con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());
			rs = ps.executeQuery();

			// The list is built only after the query succeeds, so on error no partial list is
			// returned.
			listCer = new CertificadoRaizListadoData();

			while (rs.next()) {
				// A fresh object is created for each row, so the entries in the list never share
				// state.
				cer = new CertificadoRaizData();
				cer.setId(new Integer(rs.getInt("CER_CODIGO")));
				cer.setNombreCa(rs.getString("CER_NOMCA"));
				cer.setFechaDesde(rs.getTimestamp("CER_FECINI"));
				cer.setFechaHasta(rs.getTimestamp("CER_FECFIN"));
				cer.setCertificado(CertificadoFactory.clobToCertificate(rs.getClob("CER_CERTIF")));
				cer.setActivo("S".equals(rs.getString("CER_SWACT")));
				cer.setPoliticaCertificacion(rs.getString("CER_POLCER"));
				cer.setSubject(rs.getString("CER_SUBJEC"));
				cer.setPathFichero(rs.getString("CER_NOMFIC"));
				listCer.pushData(cer);
			}

			return listCer;
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			// Listing failures use BIT-BDA003 with only the entity name as parameter, since there
			// is no key.
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("CertificadoRaiz");
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						BitLog.warn("CertificadoRaizDAO.getListaCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
					}
				}
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
}
