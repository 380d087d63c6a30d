/*
 * Reads and writes document rows in SIG_DOCUME through JDBC, and joins the application,
 * document-type, custody and seal tables for the lookups and listings. One shared instance is
 * reached through getDAO. Each public data method calls its protected twin with a null connection.
 * A protected method uses the caller's connection when one is passed and then closes only its
 * statement, leaving the connection to the caller; with null it borrows a connection from BitEjb
 * and hands both back to BitEjb.closeConnection. Rows are mapped into DocumentoData objects, alone
 * or gathered in a DocumentoListadoData, and failures are rethrown as BitException carrying the
 * SQL text.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.dominio.EstadoDocumento;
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
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Final with a private constructor, so the eagerly built instance in dao is the only one; it keeps
 * no per-call state, because every method holds its connection, statement and query in locals.
 */
public final class DocumentoDAO
{
	private static DocumentoDAO	dao = new DocumentoDAO();
	
	private DocumentoDAO()
	{
	}
	
	public static DocumentoDAO getDAO()
	{
		return dao;
	}
	
	public int insDocumento(DocumentoData doc) throws RemoteException
	{
		return insDocumento(null, doc);
	}
	
	/**
	 * Inserts one row and returns the key it took from sequence SIG_SEQDOC; the id of doc is
	 * neither read nor set, so callers must use the return value. Binding follows the column list,
	 * which puts DOC_FECPUR before DOC_RUTA, the reverse of the update in setDocumento.
	 */
	protected int insDocumento(Connection conPri, DocumentoData doc) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("insert into SIG_DOCUME (");
		qry.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, ");
		qry.append("  DOC_FECPUR, DOC_RUTA, DOC_FIRMAD, DOC_CODEXT, DOC_CLASE, DOC_CADUCA  ");
		qry.append(") values (");	
		qry.append("  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ");
		qry.append(")");
	
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString());
			// The sequence value arrives as a string; a non-numeric value raises
			// NumberFormatException, which falls to the generic catch and becomes BIT-UNK000. The
			// key is fetched before the insert so it can be both bound and returned.
			int id = Integer.parseInt(BitEjb.getSecuencia("SIG_SEQDOC"));
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			ps.setInt(psCounter++, doc.getIdAplicacion());
			ps.setInt(psCounter++, doc.getIdTitpoDocumento());
			ps.setInt(psCounter++, doc.getIdPoliticaCustodia());
			ps.setString(psCounter++, doc.getNombre());
			ps.setTimestamp(psCounter++, doc.getFechaSellado());
			ps.setTimestamp(psCounter++, doc.getFechaCreacion());
			ps.setTimestamp(psCounter++, doc.getFechaEliminacion());			
			ps.setTimestamp(psCounter++, doc.getFechaPurgado());
			ps.setString(psCounter++, doc.getRutaFichero());
			// Booleans are stored as the flags S and N; the readers below treat only an exact S as
			// true.
			ps.setString(psCounter++, doc.isFirmado() ? "S" : "N");
			ps.setString(psCounter++, doc.getCodigoExterno());			
			ps.setString(psCounter++, doc.getClase());
			// New rows are always written as not expired; DOC_CADUCA is changed afterwards only by
			// caducaDocumento, since setDocumento does not list it.
			ps.setString(psCounter++, "N");
				
			ps.executeUpdate();
			return id;
		}
		catch (BitException bex)
		{
			// A BitException is passed on unchanged; without this catch the generic Exception
			// branch below would rewrap it as BIT-UNK000.
			throw bex;
		}
		catch (SQLException sqle)
		{
			// SQL errors carry the query text and the entity name as a message parameter, so the
			// report shows which statement failed.
			BitException bex  = new BitException("BIT-BDA005", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}
		finally
		{
			// A connection supplied by the caller stays open for the caller's further work, so
			// only the statement is closed; a failure while closing is logged rather than thrown,
			// so it cannot replace the method's result or its exception.
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				// Here this method opened the connection, so BitEjb releases both the connection
				// and the statement.
				BitEjb.closeConnection(con, ps);			
			}
		}
	}
	
	public DocumentoData getDocumento(int id) throws RemoteException
	{
		return getDocumento(null, id);
	}
	
	/**
	 * Looks up one document by key with inner joins to SIG_APLICA and SIG_TIPDOC, so it returns
	 * null both for an unknown id and for a document whose application or type row is missing.
	 * Custody and seal fields are not filled.
	 */
	protected DocumentoData getDocumento(Connection conPri, int id) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer qry = new StringBuffer();
		DocumentoData doc = null;
		
		qry.append("select ");
		qry.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE ");
		qry.append(", DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, DOC_RUTA   ");
		qry.append(", APL_NOMBRE, TDO_NOMBRE, TDO_CODEXT,  DOC_FECPUR, DOC_FIRMAD, DOC_CLASE, DOC_CADUCA ");		
		qry.append("from SIG_DOCUME, SIG_APLICA, SIG_TIPDOC ");
		qry.append("where DOC_CODIGO = ? ");
		qry.append("and APL_CODIGO = DOC_CODAPL ");
		qry.append("and TDO_CODIGO = DOC_CODTDO ");
		try 
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString()); 
			int psCounter = 1;
			ps.setInt(psCounter++, id);
			rs = ps.executeQuery();
			
			// DOC_CODIGO is the key, so at most one row is read; doc stays null when there is
			// none.
			if (rs.next())
			{
				doc = new DocumentoData();
				doc.setId(rs.getInt("DOC_CODIGO"));
				doc.setIdAplicacion(rs.getInt("DOC_CODAPL"));
				doc.setIdTitpoDocumento(rs.getInt("DOC_CODTDO"));
				doc.setIdPoliticaCustodia(rs.getInt("DOC_CODPCU"));				
				doc.setNombre(rs.getString("DOC_NOMBRE"));
				doc.setCodigoExterno(rs.getString("DOC_CODEXT"));				
				doc.setFechaSellado(rs.getTimestamp("DOC_FECSEL"));
				doc.setFechaCreacion(rs.getTimestamp("DOC_FECCRE"));
				doc.setFechaEliminacion(rs.getTimestamp("DOC_FECELI"));
				doc.setRutaFichero(rs.getString("DOC_RUTA"));
				doc.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				doc.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				doc.setCodigoExternoTipoDocumento(rs.getString("TDO_CODEXT"));												
				doc.setFechaPurgado(rs.getTimestamp("DOC_FECPUR"));
				// Null, N or any other flag value maps to false.
				doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
				doc.setClase(rs.getString("DOC_CLASE"));				
				doc.setCaducado("S".equals(rs.getString("DOC_CADUCA")));
			}
			return doc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA002", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			bex.addMessageParam(String.valueOf(id));			
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}	
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)	
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}		
	}

	public void setDocumento(DocumentoData doc) throws RemoteException
	{
		setDocumento(null,doc);
	}
		
	/**
	 * Overwrites every editable column of the row whose DOC_CODIGO equals doc.getId(); DOC_CADUCA
	 * keeps its value. The update count is ignored, so an id that matches no row changes nothing
	 * and throws nothing.
	 */
	protected void setDocumento(Connection conPri, DocumentoData doc) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;

		StringBuffer qry = new StringBuffer();
		
		qry.append("update SIG_DOCUME set ");
		qry.append("  DOC_CODAPL = ? , DOC_CODTDO = ?, DOC_CODPCU = ?, DOC_NOMBRE = ? , DOC_FECSEL = ? ");
		qry.append(", DOC_FECCRE = ?,  DOC_FECELI = ?, DOC_RUTA = ?, DOC_FECPUR = ?, DOC_FIRMAD = ?, DOC_CODEXT = ?, DOC_CLASE = ? ");
		qry.append("where DOC_CODIGO = ? ");
	
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			
			ps.setInt(psCounter++, doc.getIdAplicacion());
			ps.setInt(psCounter++, doc.getIdTitpoDocumento());
			ps.setInt(psCounter++, doc.getIdPoliticaCustodia());
			ps.setString(psCounter++, doc.getNombre());
			ps.setTimestamp(psCounter++, doc.getFechaSellado());
			ps.setTimestamp(psCounter++, doc.getFechaCreacion());
			ps.setTimestamp(psCounter++, doc.getFechaEliminacion());
			// The update lists DOC_RUTA before DOC_FECPUR, so the path is bound before the purge
			// date here, unlike in insDocumento; swapping these two calls would bind each value to
			// the other's column type.
			ps.setString(psCounter++, doc.getRutaFichero());
			ps.setTimestamp(psCounter++, doc.getFechaPurgado());
			ps.setString(psCounter++, doc.isFirmado() ? "S" : "N");
			ps.setString(psCounter++, doc.getCodigoExterno());
			ps.setString(psCounter++, doc.getClase());			
			// The key is the last placeholder, after all the SET values.
			ps.setInt(psCounter++, doc.getId());
		
			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA007", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			bex.addMessageParam(String.valueOf(doc.getId()));
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}		
	}	
	
	public void caducaDocumento(DocumentoData doc) throws RemoteException
	{
		caducaDocumento(null, doc);
	}
	
	/**
	 * Marks a document expired by setting DOC_CADUCA to S and copying doc's elimination date into
	 * DOC_FECELI; no other column is touched.
	 */
	protected void caducaDocumento(Connection conPri, DocumentoData doc) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;

		StringBuffer qry = new StringBuffer();
				
		qry.append("update SIG_DOCUME set ");
		qry.append("  DOC_FECELI = ?, DOC_CADUCA = ? ");
		qry.append("where DOC_CODIGO = ? ");
		
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			
			// The elimination date comes from doc, so the caller must fill it before calling.
			ps.setTimestamp(psCounter++, doc.getFechaEliminacion());
			ps.setString(psCounter++, "S");			
			ps.setInt(psCounter++, doc.getId());
		
			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA007", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			bex.addMessageParam(String.valueOf(doc.getId()));
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}			
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}		
		
	}
	
	public void setDocumentoPendienteSello(DocumentoData doc, boolean pendiente) throws RemoteException
	{
		setDocumentoPendienteSello(null, doc, pendiente);
	}

	/**
	 * Sets or clears the pending-seal flag on one custody row and keeps the document's seal date
	 * in step, as two separate updates on the same connection. The custody row is chosen by
	 * doc.getCodigoCustodia(), which getListaDocumentosConSellosPendientes fills from CUS_CODIGO.
	 */
	protected void setDocumentoPendienteSello(Connection conPri, DocumentoData doc, boolean pendiente) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;

		// qry is pointed at whichever statement is running, so the exception handlers report the
		// SQL that actually failed.
		StringBuffer qry = new StringBuffer();

		StringBuffer qryUpdCustodia = new StringBuffer();
		qryUpdCustodia.append("update SIG_CUSTOD set ");
		qryUpdCustodia.append("  CUS_PENSEL = ? ");
		qryUpdCustodia.append("where CUS_CODIGO = ? ");

		StringBuffer qryUpdDocumento = new StringBuffer();
		qryUpdDocumento.append("update SIG_DOCUME set ");
		qryUpdDocumento.append("  DOC_FECSEL = ? ");
		qryUpdDocumento.append("where DOC_CODIGO = ? ");		

		try
		{			
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}

			qry = qryUpdCustodia;
			ps = con.prepareStatement(qryUpdCustodia.toString());
			int psCounter = 1;
			ps.setString(psCounter++, (pendiente)?"S":"N");
			ps.setInt(psCounter++, doc.getCodigoCustodia());
			ps.executeUpdate();
			// The first statement is closed before ps is reused for the second; nothing here
			// commits or rolls back, so if the second update fails, what happens to the first
			// depends on how the connection commits.
			ps.close();
			
			qry = qryUpdDocumento;
			ps = con.prepareStatement(qryUpdDocumento.toString());
			psCounter = 1;
			// With pendiente false, DOC_FECSEL takes the timestamp doc holds; with pendiente true,
			// it is nulled whatever doc holds, matching CUS_PENSEL S.
			if (!pendiente) {
				ps.setTimestamp(psCounter++, doc.getFechaSellado());
			} else {
				ps.setTimestamp(psCounter++, null);
			}
			// The document row is chosen by doc.getId(), separately from the custody key used
			// above.
			ps.setInt(psCounter++, doc.getId());
			ps.executeUpdate();			
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA007", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			bex.addMessageParam(String.valueOf(doc.getId()));
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}			
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}			
	}
		
	public DocumentoData getDocumentoByCodigoExterno(String codigoExterno, int idApl) throws RemoteException
	{
		return getDocumentoByCodigoExterno(null, codigoExterno, idApl);
	}
	
	/**
	 * Finds a document by its external code within one application, with the same joins and
	 * mapping as getDocumento. If several rows match, only the first one the database returns is
	 * used; none gives null.
	 */
	protected DocumentoData getDocumentoByCodigoExterno(Connection conPri, String codigoExterno, int idApl) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		StringBuffer qry = new StringBuffer();
		DocumentoData doc = null;

		qry.append("select ");
		qry.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE ");
		qry.append(", DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, DOC_RUTA   ");
		qry.append(", APL_NOMBRE, TDO_NOMBRE, TDO_CODEXT, DOC_FECPUR, DOC_FIRMAD, DOC_CLASE, DOC_CADUCA ");
		qry.append(" from SIG_DOCUME, SIG_APLICA, SIG_TIPDOC ");
		qry.append(" where DOC_CODEXT = ? and APL_CODIGO = ? ");
		qry.append(" and APL_CODIGO = DOC_CODAPL ");
		qry.append(" and TDO_CODIGO = DOC_CODTDO ");
		
		try 
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString()); 
			int psCounter = 1;
			// codigoExterno is bound as given; in SQL a null equals nothing, so a null code finds
			// no row.
			ps.setString(psCounter++, codigoExterno);
			ps.setInt(psCounter++, idApl);				
			rs = ps.executeQuery();
			
			if (rs.next())
			{
				doc = new DocumentoData();
				doc.setId(rs.getInt("DOC_CODIGO"));
				doc.setIdAplicacion(rs.getInt("DOC_CODAPL"));
				doc.setIdTitpoDocumento(rs.getInt("DOC_CODTDO"));
				doc.setIdPoliticaCustodia(rs.getInt("DOC_CODPCU"));				
				doc.setNombre(rs.getString("DOC_NOMBRE"));
				doc.setCodigoExterno(rs.getString("DOC_CODEXT"));				
				doc.setFechaSellado(rs.getTimestamp("DOC_FECSEL"));
				doc.setFechaCreacion(rs.getTimestamp("DOC_FECCRE"));
				doc.setFechaEliminacion(rs.getTimestamp("DOC_FECELI"));
				doc.setRutaFichero(rs.getString("DOC_RUTA"));
				doc.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				doc.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				doc.setCodigoExternoTipoDocumento(rs.getString("TDO_CODEXT"));								
				doc.setFechaPurgado(rs.getTimestamp("DOC_FECPUR"));
				doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
				doc.setClase(rs.getString("DOC_CLASE"));								
				doc.setCaducado("S".equals(rs.getString("DOC_CADUCA")));
			}
			return doc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA002", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			bex.addMessageParam(String.valueOf(codigoExterno));
			bex.addMessageParam(String.valueOf(idApl));			
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}	
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)	
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}		
	}
	
	public DocumentoListadoData getListadoDocumentoSellar(Timestamp fecha) throws RemoteException
	{
		return getListadoDocumentoSellar(null, fecha);
	}	
		
	/**
	 * Lists signed documents, neither eliminated nor purged, whose seal date lies before the bound
	 * derived from fecha, with the hierarchy version of their latest archived custody. Rows come
	 * ordered by application name and creation date, and an empty result gives an empty list, not
	 * null.
	 */
	protected DocumentoListadoData getListadoDocumentoSellar(Connection conPri, Timestamp fecha) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer qry = null;
		StringBuffer select = new StringBuffer();
		StringBuffer from = new StringBuffer();
		StringBuffer where = new StringBuffer();
		StringBuffer order = new StringBuffer();
		DocumentoData doc = null;
		DocumentoListadoData listDoc = new DocumentoListadoData();
		
		select.append("select ");
		select.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE ");
		select.append(", DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, DOC_RUTA   ");
		select.append(", APL_NOMBRE, TDO_NOMBRE, TDO_CODEXT, DOC_FECPUR, DOC_FIRMAD ");
		select.append(", DOC_CLASE ,CUS_CODPCU,CUS_JFIVER ");
		// The WHERE clause keeps only custody rows dated at the latest archived custody date of
		// the document, so a document without archived custody drops out, and custody rows sharing
		// that date each add an entry.
		from.append("from SIG_DOCUME, SIG_APLICA, SIG_TIPDOC, SIG_CUSTOD ");
		where.append("where 1 = 1 ");
		where.append("and APL_CODIGO = DOC_CODAPL ");
		where.append("and TDO_CODIGO = DOC_CODTDO ");
		where.append("and CUS_CODDOC = DOC_CODIGO ");
		where.append(" and CUS_FECHA = (select max(CUS_FECHA) from SIG_CUSTOD where CUS_CODDOC = DOC_CODIGO and CUS_ARCHIV = 'S') ");
		where.append("and DOC_FECSEL < ? ");
	    where.append(" and DOC_FIRMAD = 'S' ");
		where.append(" and DOC_FECELI is NULL and DOC_FECPUR is NULL ");
		
		order.append("order by APL_NOMBRE, DOC_FECCRE ");	
		
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			
			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);
			ps = con.prepareStatement(qry.toString());		
			int psCounter = 1;		
			// The bound is BitFecha.truncarFecha(fecha, 1), not fecha itself, and DOC_FECSEL must
			// be strictly earlier.
			ps.setTimestamp(psCounter++, BitFecha.truncarFecha(fecha, 1));
			
			rs = ps.executeQuery();
			listDoc = new DocumentoListadoData();
			
			while (rs.next())
			{
				doc = new DocumentoData();
				doc.setId(rs.getInt("DOC_CODIGO"));
				doc.setIdAplicacion(rs.getInt("DOC_CODAPL"));
				doc.setIdTitpoDocumento(rs.getInt("DOC_CODTDO"));
				doc.setIdPoliticaCustodia(rs.getInt("DOC_CODPCU"));				
				doc.setNombre(rs.getString("DOC_NOMBRE"));
				doc.setCodigoExterno(rs.getString("DOC_CODEXT"));				
				doc.setFechaSellado(rs.getTimestamp("DOC_FECSEL"));
				doc.setFechaCreacion(rs.getTimestamp("DOC_FECCRE"));
				doc.setFechaEliminacion(rs.getTimestamp("DOC_FECELI"));
				doc.setRutaFichero(rs.getString("DOC_RUTA"));
				doc.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				doc.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				doc.setCodigoExternoTipoDocumento(rs.getString("TDO_CODEXT"));								
				doc.setFechaPurgado(rs.getTimestamp("DOC_FECPUR"));
				doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
				doc.setClase(rs.getString("DOC_CLASE"));
				// From the custody row only the version is kept; CUS_CODPCU is selected but not
				// read, and caducado is not set because DOC_CADUCA is not selected.
				doc.setUltimaVersionJerarquiaCustodia(rs.getInt("CUS_JFIVER"));
				listDoc.pushData(doc);
			}						
			return listDoc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA003", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}
	}
	
	
	public DocumentoListadoData getListaDocumentosConSellosPendientes() throws RemoteException {
		return getListaDocumentosConSellosPendientes(null);
	}
		
	/**
	 * Lists one entry per archived custody row still flagged CUS_PENSEL S whose document is
	 * signed, so a document with two such rows appears twice. Each entry carries CUS_CODIGO as
	 * codigoCustodia, the key setDocumentoPendienteSello needs to clear that flag afterwards.
	 * Unlike getListadoDocumentoSellar, elimination and purge dates are not filtered, and the
	 * version goes to setVersionJerarquiaFirmas.
	 */
	protected DocumentoListadoData getListaDocumentosConSellosPendientes(Connection conPri) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer qry = null;
		StringBuffer select = new StringBuffer();
		StringBuffer from = new StringBuffer();
		StringBuffer where = new StringBuffer();
		StringBuffer order = new StringBuffer();
		DocumentoData doc = null;
		DocumentoListadoData listDoc = new DocumentoListadoData();
		
		select.append("select ");
		select.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE ");
		select.append(", DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, DOC_RUTA   ");
		select.append(", APL_NOMBRE, TDO_NOMBRE, TDO_CODEXT, DOC_FECPUR, DOC_FIRMAD ");
		select.append(", DOC_CLASE, CUS_CODPCU, CUS_JFIVER, CUS_CODIGO ");
		from.append("from SIG_DOCUME, SIG_APLICA, SIG_TIPDOC, SIG_CUSTOD ");
		where.append("where 1 = 1 ");
		where.append("and APL_CODIGO = DOC_CODAPL ");
		where.append("and TDO_CODIGO = DOC_CODTDO ");
		where.append("and CUS_CODDOC = DOC_CODIGO ");		
		where.append("and CUS_ARCHIV = 'S' ");
		where.append("and CUS_PENSEL = 'S' ");
	    where.append(" and DOC_FIRMAD = 'S' ");
	    
		// Within an application, older custody rows come first.
		order.append("order by APL_NOMBRE, CUS_FECHA, DOC_FECCRE ");	
		
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			
			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);
			// This statement has no placeholders, so nothing is bound.
			ps = con.prepareStatement(qry.toString());		
			
			rs = ps.executeQuery();
			listDoc = new DocumentoListadoData();
			
			while (rs.next())
			{
				doc = new DocumentoData();
				doc.setId(rs.getInt("DOC_CODIGO"));
				doc.setIdAplicacion(rs.getInt("DOC_CODAPL"));
				doc.setIdTitpoDocumento(rs.getInt("DOC_CODTDO"));
				doc.setIdPoliticaCustodia(rs.getInt("DOC_CODPCU"));				
				doc.setNombre(rs.getString("DOC_NOMBRE"));
				doc.setCodigoExterno(rs.getString("DOC_CODEXT"));				
				doc.setFechaSellado(rs.getTimestamp("DOC_FECSEL"));
				doc.setFechaCreacion(rs.getTimestamp("DOC_FECCRE"));
				doc.setFechaEliminacion(rs.getTimestamp("DOC_FECELI"));
				doc.setRutaFichero(rs.getString("DOC_RUTA"));
				doc.setNombreAplicacion(rs.getString("APL_NOMBRE"));
				doc.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
				doc.setCodigoExternoTipoDocumento(rs.getString("TDO_CODEXT"));								
				doc.setFechaPurgado(rs.getTimestamp("DOC_FECPUR"));
				doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
				doc.setClase(rs.getString("DOC_CLASE"));
				doc.setVersionJerarquiaFirmas(rs.getInt("CUS_JFIVER"));
				doc.setCodigoCustodia(rs.getInt("CUS_CODIGO"));
				
				listDoc.pushData(doc);
			}						
			return listDoc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA003", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}
	}
	
	
	public DocumentoListadoData getListadoDocumentosEliminar(Timestamp fecha) throws RemoteException 
	{
		return getListadoDocumentosEliminar(null, fecha);
	}
	
	/**
	 * Selects documents not yet eliminated whose purge or expiry deadline has passed, using the
	 * custody policy linked through each custody row rather than DOC_CODPCU. There is no join to
	 * application or type tables, so those names stay unset, and a document with several
	 * qualifying custody rows is listed once per row.
	 */
	protected DocumentoListadoData getListadoDocumentosEliminar(Connection conPri, Timestamp fecha) throws RemoteException 
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer qry = new StringBuffer();
		DocumentoData doc = null;
		DocumentoListadoData listDoc = null;
		
		qry.append("select DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, ");
		qry.append("DOC_NOMBRE , DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, ");
		qry.append("DOC_RUTA,DOC_FECPUR, DOC_FIRMAD, DOC_CLASE, CUS_JFIVER ");
		qry.append("from SIG_DOCUME, SIG_CUSTOD, SIG_POLCUS ");
		qry.append("where CUS_CODDOC = DOC_CODIGO and ");
		qry.append("CUS_CODPCU = PCU_CODIGO and ");				
		qry.append("DOC_FECELI is null and ");
		qry.append("(");
		// DECODE yields the bound itself when the policy period is zero, which makes the test
		// bound < bound, always false, so a zero period disables that rule. Otherwise the period
		// is added to the date in days by Oracle date arithmetic: a purge on day 10 with period 5
		// gives day 15, selected when day 15 is before the bound. A null DOC_FECPUR makes the sum
		// null, so the purge branch does not match.
		qry.append(" decode(pcu_perpur,0,?,doc_fecpur+pcu_perpur) < ? or ");
		qry.append(" decode(pcu_percad,0,?,doc_feccre+pcu_percad) < ? ");				
		qry.append(")");		
		try
		{	
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
			// All four placeholders get the same truncated value: two are the DECODE fallbacks and
			// two are the comparison bounds.
			ps.setTimestamp(psCounter++, BitFecha.truncarFecha(fecha, 1));	
			ps.setTimestamp(psCounter++, BitFecha.truncarFecha(fecha, 1));
			ps.setTimestamp(psCounter++, BitFecha.truncarFecha(fecha, 1));				
			ps.setTimestamp(psCounter++, BitFecha.truncarFecha(fecha, 1));					
			rs = ps.executeQuery();
			// The list is created only after the query runs, and any earlier failure throws, so
			// the method never returns null.
			listDoc = new DocumentoListadoData();

			while (rs.next())
			{				
				doc = new DocumentoData();
				doc.setId( rs.getInt( "DOC_CODIGO" ));
				doc.setIdAplicacion( rs.getInt( "DOC_CODAPL" ));
				doc.setIdTitpoDocumento( rs.getInt( "DOC_CODTDO" ));
				doc.setIdPoliticaCustodia( rs.getInt( "DOC_CODPCU" ));
				doc.setNombre( rs.getString( "DOC_NOMBRE" ));
				doc.setCodigoExterno( rs.getString( "DOC_CODEXT" ));
				doc.setFechaSellado( rs.getTimestamp("DOC_FECSEL") );
				doc.setFechaCreacion( rs.getTimestamp("DOC_FECCRE"));
				doc.setFechaEliminacion( rs.getTimestamp("DOC_FECELI"));
				doc.setRutaFichero( rs.getString("DOC_RUTA") );
				doc.setFechaPurgado( rs.getTimestamp("DOC_FECPUR") );
				doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
				doc.setClase( rs.getString( "DOC_CLASE" ) );
				doc.setVersionJerarquiaFirmas(rs.getInt("CUS_JFIVER"));
				listDoc.pushData( doc );
			}
			return listDoc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA003", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}		
	}
	
	
	public DocumentoListadoData getListadoDocumentosFiltro(DocumentoFiltroData filtro) throws RemoteException
	{
		return getListadoDocumentosFiltro(null, filtro);			
	}
	
	/**
	 * Builds a search query from the filter, adding one WHERE condition per set field, then folds
	 * the joined rows back into one DocumentoData per document with its latest seal and custody
	 * data. A zero id, version or type, a null date or custodiado, or a blank application name
	 * means no filter on that field.
	 */
	protected DocumentoListadoData getListadoDocumentosFiltro(Connection conPri, DocumentoFiltroData filtro) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer qry = null;
		
		StringBuffer qrySellos = new StringBuffer();
		StringBuffer select = new StringBuffer();
		StringBuffer from = new StringBuffer();
		StringBuffer where = new StringBuffer();
		StringBuffer order = new StringBuffer();
		DocumentoData doc = null;
		DocumentoListadoData listDoc = null;		
		HashMap mapaDocumentos = new HashMap();
		
		// Derived table that pairs each document with every seal date reached through its
		// signatures; it is outer-joined below, so documents without seals still appear, with
		// SEL_FECHA null.
		qrySellos.append(" select DOC_CODIGO SEL_CODDOC , SEL_FECHA from SIG_DOCUME DOC1 , SIG_FIRMAN, SIG_SELLO ");		
		qrySellos.append(" where FIM_CODDOC = DOC_CODIGO ");
		qrySellos.append(" and FIM_CODIGO = SEL_CODFIM ");		
		
		select.append("select ");
		select.append("  DOC_CODIGO, DOC_CODAPL, DOC_CODTDO, DOC_CODPCU, DOC_NOMBRE ");
		select.append(", DOC_CODEXT, DOC_FECSEL, DOC_FECCRE, DOC_FECELI, DOC_RUTA   ");
		select.append(", APL_NOMBRE, TDO_NOMBRE, TDO_CODEXT, DOC_FECPUR, DOC_FIRMAD, DOC_CLASE, CUS_FECHA ");
		select.append(", CUS_CUMPLE, CUS_CODPCU, CUS_JFIVER, CUS_ARCHIV, SEL_FECHA, DOC_CADUCA  ");
		
		// The CUS_CODDOC(+) and SEL_CODDOC(+) joins that follow are Oracle outer joins, so each
		// document yields one row per custody and seal pair, or one row of nulls if it has
		// neither.
		from.append("from SIG_DOCUME, SIG_APLICA, SIG_TIPDOC, SIG_CUSTOD, ( ").append(qrySellos.toString()).append(" )");
		where.append("where 1 = 1 ");
		where.append("and APL_CODIGO = DOC_CODAPL ");
		where.append("and TDO_CODIGO = DOC_CODTDO ");
		where.append("and CUS_CODDOC(+) = DOC_CODIGO ");
		where.append("and SEL_CODDOC(+) = DOC_CODIGO ");
		
		// Conditions that take a placeholder must be appended in the same order as the bindings in
		// the try block, since each binding advances psCounter; a new filter has to go at the same
		// position in both places.
		if (filtro.getIdDocumento() != 0)
			where.append(" and DOC_CODIGO = ? ");
		
		// custodiado has three values: null adds nothing, true requires a stored path, and false
		// requires no path and no elimination date.
		if ((filtro.getCustodiado() != null) && filtro.getCustodiado().booleanValue())
			where.append(" and DOC_RUTA IS NOT NULL ");
		else if ((filtro.getCustodiado() != null) && (!filtro.getCustodiado().booleanValue()))
			where.append(" and DOC_RUTA IS NULL and DOC_FECELI is null ");
				
		// State filters compare each EstadoDocumento code with the filter's state and add a
		// condition without a placeholder, so they never shift the bindings; a state matching none
		// of them adds nothing.
		if (EstadoDocumento.CREADO.getCodigoLOV().equals(filtro.getEstado()))
			where.append(" and DOC_FECCRE IS NOT NULL ");						
		if (filtro.getFechaCreacionDesde() != null)
			where.append("and DOC_FECCRE >= ? ");		
		if (filtro.getFechaCreacionHasta() != null)
			where.append("and DOC_FECCRE < ? ");
				
		// Seal filters test SEL_FECHA from the derived table, so they also drop the outer join's
		// rows without seals.
		if (EstadoDocumento.SELLADO.getCodigoLOV().equals(filtro.getEstado()))
			where.append(" and SEL_FECHA IS NOT NULL ");						
		if (filtro.getFechaSelladoDesde() != null)
			where.append("and SEL_FECHA >= ? ");		
		if (filtro.getFechaSelladoHasta() != null)
			where.append("and SEL_FECHA < ? ");		

		if (EstadoDocumento.ARCHIVADO.getCodigoLOV().equals(filtro.getEstado()))
			where.append(" and CUS_ARCHIV = 'S' ");			
		// Each archived-date bound repeats CUS_ARCHIV = 'S', so either bound alone also limits
		// rows to archived custody.
		if (filtro.getFechaArchivadoDesde() != null)
			where.append(" and CUS_ARCHIV = 'S' and CUS_FECHA >= ? ");		
		if (filtro.getFechaArchivadoHasta() != null)
			where.append(" and CUS_ARCHIV = 'S' and CUS_FECHA < ? ");	

		if (filtro.getVersionJerarquiaFirmas() != 0)
			where.append(" and CUS_JFIVER = ? ");			
		
		if (filtro.getFechaPurgadoDesde() != null)
			where.append("and DOC_FECPUR >= ? ");
		if (filtro.getFechaPurgadoHasta() != null)
			where.append("and DOC_FECPUR < ? ");
		if (EstadoDocumento.PURGADO.getCodigoLOV().equals(filtro.getEstado()))
			where.append(" and DOC_FECPUR IS NOT NULL ");		
		// Matching ignores case by upper-casing both sides; no wildcard is added, so a value
		// without % matches only the exact name.
		if( !BitCadena.esCadenaVacia( filtro.getNombreAplicacion() ) ) 
			where.append(" and UPPER(APL_NOMBRE) like ? ");		
		if (filtro.getIdTipoDocumento()!=0)
			where.append(" and TDO_CODIGO = ? ");
		
		// All rows of one document share APL_NOMBRE and DOC_FECCRE, so within each document they
		// arrive in CUS_FECHA order, which lets the merge loop below keep the later custody rows.
		order.append("order by APL_NOMBRE, DOC_FECCRE, CUS_FECHA ");
		
		try
		{
			if (conPri != null)
			{
				con =  conPri;
			}
			else
			{
				con = BitEjb.getConnection();
			}			

			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);
			ps = con.prepareStatement(qry.toString());
			int psCounter = 1;
		
			if (filtro.getIdDocumento() != 0)
				ps.setInt(psCounter++, filtro.getIdDocumento());			
			if (filtro.getFechaCreacionDesde() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaCreacionDesde()));
			if (filtro.getFechaCreacionHasta() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaCreacionHasta(), 1));
			if (filtro.getFechaSelladoDesde() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaSelladoDesde()));
			if (filtro.getFechaSelladoHasta() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaSelladoHasta(), 1));
			if (filtro.getFechaArchivadoDesde() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaArchivadoDesde())); 		 
		 	if (filtro.getFechaArchivadoHasta() != null)
		 		ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaArchivadoHasta(), 1));
		 	if (filtro.getVersionJerarquiaFirmas() != 0)
		 		ps.setInt(psCounter++, filtro.getVersionJerarquiaFirmas());		 
		 	if (filtro.getFechaPurgadoDesde() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaPurgadoDesde()));
			if (filtro.getFechaPurgadoHasta() != null)
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaPurgadoHasta(), 1));
			if( !BitCadena.esCadenaVacia( filtro.getNombreAplicacion() ) ) 
				ps.setString(psCounter++, filtro.getNombreAplicacion().toUpperCase());
			if (filtro.getIdTipoDocumento()!=0)
				ps.setInt(psCounter++, filtro.getIdTipoDocumento());			
		 	
			rs = ps.executeQuery();
						
			listDoc = new DocumentoListadoData();
			
			// Un mismo documento puede aparecer en varias filas (una por custodia y sello)
			while (rs.next())
			{
				// mapaDocumentos keys documents by id, so a document's first row creates and lists
				// the object and later rows only update it; the list keeps the order of first
				// appearance.
				int id = rs.getInt("DOC_CODIGO");
				if (!mapaDocumentos.containsKey(new Integer(id)))
				{
					doc = new DocumentoData();
					doc.setId(id);
					doc.setIdAplicacion(rs.getInt("DOC_CODAPL"));
					doc.setIdTitpoDocumento(rs.getInt("DOC_CODTDO"));
					doc.setIdPoliticaCustodia(rs.getInt("DOC_CODPCU"));			
					doc.setNombre(rs.getString("DOC_NOMBRE"));
					doc.setCodigoExterno(rs.getString("DOC_CODEXT"));				
					doc.setFechaSellado(rs.getTimestamp("DOC_FECSEL"));
					doc.setFechaCreacion(rs.getTimestamp("DOC_FECCRE"));
					doc.setFechaEliminacion(rs.getTimestamp("DOC_FECELI"));
					doc.setRutaFichero(rs.getString("DOC_RUTA"));
					doc.setNombreAplicacion(rs.getString("APL_NOMBRE"));
					doc.setNombreTipoDocumento(rs.getString("TDO_NOMBRE"));
					doc.setCodigoExternoTipoDocumento(rs.getString("TDO_CODEXT"));									
					doc.setFechaPurgado(rs.getTimestamp("DOC_FECPUR"));
					doc.setFirmado("S".equals(rs.getString("DOC_FIRMAD")));
					doc.setClase(rs.getString("DOC_CLASE"));
					doc.setCaducado("S".equals(rs.getString("DOC_CADUCA")));
					mapaDocumentos.put(new Integer(id), doc);
					listDoc.pushData(doc);					
				}
				doc = (DocumentoData) mapaDocumentos.get(new Integer(id));
				Timestamp fechaSellado= rs.getTimestamp("SEL_FECHA");
				// On a document's first row the seal date is seeded from that row, even when it is
				// null.
				if (doc.getFechaUltimoSellado() == null)
					doc.setFechaUltimoSellado(fechaSellado);
				boolean cumpleCustodia = "S".equals(rs.getString("CUS_CUMPLE"));
				Timestamp fechaCustodia = rs.getTimestamp("CUS_FECHA");
				// The custody date is seeded only from a row whose CUS_CUMPLE is S.
				if ((doc.getFechaUltimaCustodia() == null) && cumpleCustodia)
					doc.setFechaUltimaCustodia(fechaCustodia);
				boolean archivado = "S".equals(rs.getString("CUS_ARCHIV"));
				// A later seal replaces the stored one; otherwise a row with no seal, or with a
				// custody that is not archived, clears it. Example: rows sealed at 10:00 and then
				// 12:00, both archived, end with 12:00; a further row sealed at 11:00 on a
				// non-archived custody then sets it to null.
				if ((fechaSellado != null) && (fechaSellado.after(doc.getFechaUltimoSellado())))
				{
					doc.setFechaUltimoSellado(fechaSellado);
				}
				else if ((fechaSellado == null) || (!archivado))
				{
					doc.setFechaUltimoSellado(null);
				}
				// Only compliant custody rows dated no earlier than the stored date count, and the
				// first compliant row passes as equal because it seeded that date. That row's
				// archive state, version and policy become the document's latest, and a
				// non-archived row clears the archive date.
				if ((fechaCustodia != null) && cumpleCustodia && (!fechaCustodia.before(doc.getFechaUltimaCustodia())))
				{
					if (archivado)
						doc.setFechaUltimoArchivado(fechaCustodia);
					else
						doc.setFechaUltimoArchivado(null);
					doc.setUltimaVersionJerarquiaCustodia(rs.getInt("CUS_JFIVER"));
					doc.setIdPoliticaCustodiaUltimaCustodia(rs.getInt("CUS_CODPCU"));
					doc.setFechaUltimaCustodia(fechaCustodia);
				}							
			}
			// The list holds the same objects as mapaDocumentos, so the updates made after
			// pushData show in the result; no rows give an empty list.
			return listDoc;
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex  = new BitException("BIT-BDA003", sqle, qry.toString());		
			bex.addMessageParam("Documento");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex  = new BitException("BIT-UNK000", ex, qry.toString());		
			throw bex;
		}	
		finally
		{
			if (conPri != null)
			{
			    if (ps != null)
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
					}
			}
			else
			{
				BitEjb.closeConnection(con, ps);			
			}
		}			
	}
}
