package es.bralera.signatura.dao;

import es.bralera.signatura.data.LogDocumentoData;
import es.bralera.signatura.data.LogDocumentoFiltroData;
import es.bralera.signatura.data.LogDocumentoListadoData;
import es.bralera.signatura.dominio.Accion;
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
import java.sql.Types;

/**
 * DAO (Data Access Object) para la entidad LogDocumento.
 * 
 */
public final class LogDocumentoDAO {
	
	/**
	 * Esta clase es un singleton.
	 * La instancia se mantiene como un atributo est&aacute;tico.
	 */
	private static LogDocumentoDAO dao = new LogDocumentoDAO();
	
	/**
	 * Constructor privado.
	 */
	private LogDocumentoDAO() {}
	
	/**
	 * Devuelve la instancia de esta clase DAO.
	 * @return la instancia de esta clase DAO.
	 */
	public static LogDocumentoDAO getDAO() { return dao; }

	/**
	 * Devuelve el listado de LogDocumentos que cumplen con el criterio de B&uacute;squeda
	 * @param filtro El filtro de b&uacute;squeda de LogDocumentos
	 * @return Listado de LogDocumentos. Si no se encuentran LogDocumentos
	 * se devuelve un listado vac&iacute;o ({@link LogDocumentoListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public LogDocumentoListadoData getListadoLogDocumentosFiltro(LogDocumentoFiltroData filtro) throws RemoteException {
		return getListadoLogDocumentosFiltro(null, filtro);
	}
	
	/**
	 * Devuelve el listado de LogDocumentos que cumplen con el criterio de B&uacute;squeda
	 * 
	 * @param conPri Conexi&oacute;n con la base de datos
	 * @param filtro El filtro de b&uacute;queda de LogDocumentos
	 * @return Listado de LogDocumentos.
	 * Si no se encuentran LogDocumentos, se devuelve un listado vac&iacute;o ({@link LogDocumentoListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	protected LogDocumentoListadoData getListadoLogDocumentosFiltro(Connection conPri, LogDocumentoFiltroData filtro) throws RemoteException {
		Connection      con    = null;
		PreparedStatement   ps    = null;
		ResultSet           rs    = null;
		StringBuffer    qry    = null;
		StringBuffer    select = new StringBuffer();
		StringBuffer    from   = new StringBuffer();
		StringBuffer    where  = new StringBuffer();
		StringBuffer    order  = new StringBuffer();
		LogDocumentoData  ldo    = null;
		LogDocumentoListadoData listLdo = null;
		
		// Elaboraci&oacute;n de la sentencia SQL
		select.append("select distinct ");
		select.append("  LDO_FECHA , LDO_USUARI, LDO_CODDOC, LDO_ACCION, LDO_NOMDOC, LDO_CODCUS ");
		select.append(", LDO_CODEXT, LDO_TIPERR, LDO_ERROR , LDO_REQERR,  LDO_DESCRI, DOC_NOMBRE ");
		from.append("from SIG_LOGDOC, SIG_DOCUME, SIG_CUSTOD, SIG_APLICA ");
		where.append("where 1 = 1 ");
		where.append("and DOC_CODIGO(+) = LDO_CODDOC ");
		where.append("and CUS_CODDOC(+) = DOC_CODIGO ");
		where.append("and APL_CODIGO(+) = DOC_CODAPL ");
		
		// Zero means "no filter" for the numeric ids, so an id of 0 can never be searched for.
		if (filtro.getIdDocumento() != 0) {
			where.append(" and LDO_CODDOC = ? ");
		}
		
		if (filtro.getFechaCreacionDesde() != null) {
			where.append("and DOC_FECCRE >= ? ");
		}
		if (filtro.getFechaCreacionHasta() != null) {
			where.append("and DOC_FECCRE < ? ");
		}
		
		// Each archive bound also requires CUS_ARCHIV = 'S', so only archived custody rows are
		// ever matched by these dates.
		if (filtro.getFechaArchivadoDesde() != null) {
			where.append("and CUS_FECHA  >= ? and CUS_ARCHIV = 'S' ");
		}
		if (filtro.getFechaArchivadoHasta() != null) {
			where.append("and CUS_FECHA  < ? and CUS_ARCHIV = 'S' ");
		}
		
		// Application name is matched uppercased with LIKE; any wildcards come from the caller.
		if (!BitCadena.esCadenaVacia(filtro.getNombreAplicacion())) {
			where.append("and upper(APL_NOMBRE) like ? ");
		}
		
		// Success is decided by LDO_TIPERR alone, not LDO_ERROR; a null flag adds no condition.
		if (filtro.getExito() != null) {
			if (filtro.getExito()) {
				where.append("and LDO_TIPERR is NULL  ");
			}
			if (!filtro.getExito()) {
				where.append("and LDO_TIPERR is not NULL ");
			}
		}
		
		if (filtro.getIdTipoDocumento() != 0) {
			where.append(" and DOC_CODTDO = ? ");
		}
		
		if (!BitCadena.esCadenaVacia(filtro.getAccionDocumento())) {
			where.append(" and LDO_ACCION = ? ");
		}
		
		// Sorts by LDO_FECHA, the first selected column.
		order.append("order by 1 ");
		
		try { 
			// Conseguir la conexion
			if (conPri != null) { con = conPri; }
			else { con = BitEjb.getConnection(); }
			
			// Generar el query			
			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);				
		  
			// Construccion del PreparedStatement a partir del query
			ps = con.prepareStatement(qry.toString());
            
            // Binds must follow the exact order of the where conditions above: document, creation
            // dates, archive dates, application, document type, action.
            int psCounter = 1;

			if (filtro.getIdDocumento() != 0) {
				ps.setInt(psCounter++, filtro.getIdDocumento());
			}			
			
			if (filtro.getFechaCreacionDesde() != null) {
				// Date bounds are day-truncated; "hasta" is exclusive of the next day, so its
				// whole day is included.
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaCreacionDesde()));
			}
			if (filtro.getFechaCreacionHasta() != null) {
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaCreacionHasta(), 1));
			}
			
			if (filtro.getFechaArchivadoDesde() != null) {
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaArchivadoDesde()));
			}
			if (filtro.getFechaArchivadoHasta() != null) {
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaArchivadoHasta(), 1));
			}
			
			if (!BitCadena.esCadenaVacia(filtro.getNombreAplicacion())) {
				ps.setString(psCounter++, filtro.getNombreAplicacion().toUpperCase());
			}
						
			if (filtro.getIdTipoDocumento() != 0) {
				ps.setInt(psCounter++, filtro.getIdTipoDocumento());
			}
			
			if(!BitCadena.esCadenaVacia(filtro.getAccionDocumento())){
				ps.setString(psCounter++, filtro.getAccionDocumento());
			}
			
			
			// Ejecucion de la sentencia		  		
  		rs = ps.executeQuery();

			// Recogida de los datos de la consulta
			listLdo = new LogDocumentoListadoData();
			
			while(rs.next()) {		
			  ldo = new LogDocumentoData();
			  ldo.setFecha(rs.getTimestamp("LDO_FECHA"));
			  ldo.setUsuario(rs.getString("LDO_USUARI"));
			  ldo.setIdDocumento(rs.getInt("LDO_CODDOC"));
			  ldo.setAccion(Accion.getByValor(rs.getString("LDO_ACCION")));
			  // getInt yields 0 for a null custody or document code, the same 0 insert turns back
			  // into NULL.
			  ldo.setIdCustodia(rs.getInt("LDO_CODCUS"));
			  ldo.setNombreDocumento(rs.getString("LDO_NOMDOC"));
			  ldo.setCodigoExterno(rs.getString("LDO_CODEXT"));
			  ldo.setTipoError(rs.getString("LDO_TIPERR"));
			  ldo.setError(rs.getString("LDO_ERROR"));	
			  // Only an exact "S" counts as true; null or any other value reads as false.
			  ldo.setRequestError("S".equals(rs.getString("LDO_REQERR")));
			  ldo.setDescripcion(rs.getString("LDO_DESCRI"));			  			    			  

			  listLdo.pushData(ldo);
			}
			
			return listLdo;
		} catch (BitException bex) {			
			throw bex;
		} catch (SQLException sqle) {
			// The message parameter names LogAdministracion even though this query reads document
			// logs.
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("LogAdministracion");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			if (conPri != null) {
				if (ps != null) { try { ps.close(); } catch(Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); } }
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
	
	/**
	 * Inserta un elemento dentro del LogDocumento.
	 * @param ldo LogDocumento a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public void insLogDocumento(LogDocumentoData ldo) throws RemoteException {
		insLogDocumento(null, ldo);
	}
	
	
	/**
	 * Inserta un elemento dentro del LogDocumento.
	 * @param conPri Conexi&oacute;n con la base de datos
	 * @param ldo LogDocumento a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	protected void insLogDocumento(Connection conPri, LogDocumentoData ldo) throws RemoteException {
		Connection      con    = null;
		PreparedStatement   ps    = null;
		StringBuffer    qry    = new StringBuffer();
		
		// Elaboracion de la sentencia SQL
		qry.append("insert into SIG_LOGDOC(");
		qry.append("  LDO_FECHA, LDO_USUARI, LDO_CODDOC , LDO_ACCION, LDO_NOMDOC, LDO_CODEXT, LDO_TIPERR, LDO_ERROR, LDO_REQERR, LDO_DESCRI, LDO_CODCUS  ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ");
		qry.append(")");
		
		try { 
			// Conseguir la conexion
			if (conPri != null) { con = conPri; }
			else { con = BitEjb.getConnection(); }
			
			// Construccion del PreparedStatement a partir del query
			ps = con.prepareStatement(qry.toString());
			
			// Valores de los campos
			int psCounter = 1;
			ps.setTimestamp(psCounter++, ldo.getFecha());
			ps.setString(psCounter++, ldo.getUsuario());
			// A document id of 0 is stored as NULL, so logs without a document are still accepted;
			// nonzero ids must exist if the column is constrained.
			if (ldo.getIdDocumento() == 0) {
				ps.setNull(psCounter++, Types.NUMERIC);
			} else {
				ps.setInt(psCounter++, ldo.getIdDocumento());
			}
			// Accion must be non-null; its LOV code is what getByValor reads back.
			ps.setString(psCounter++, ldo.getAccion().getCodigoLOV());
			ps.setString(psCounter++, ldo.getNombreDocumento());
			ps.setString(psCounter++, ldo.getCodigoExterno());
			ps.setString(psCounter++, ldo.getTipoError());
			ps.setString(psCounter++, ldo.getError());
			// Stored as 'S'/'N', matching the "S" check in the listing.
			ps.setString(psCounter++, ldo.isRequestError()?"S":"N");
			ps.setString(psCounter++, ldo.getDescripcion());

			// Custody id 0 is written as NULL, mirroring the document id rule.
			if (ldo.getIdCustodia() == 0) {
				ps.setNull(psCounter++, Types.NUMERIC);
			} else {
				ps.setInt(psCounter++, ldo.getIdCustodia());
			}
			ps.executeUpdate();
		} catch (BitException bex) { 
			
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("LogDocumento");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// A borrowed connection is only relieved of its statement; a connection obtained here
			// is closed too.
			if (conPri != null) {
				if (ps != null) { try { ps.close(); } catch(Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); } }
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
	
}
