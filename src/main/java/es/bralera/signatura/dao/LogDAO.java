package es.bralera.signatura.dao;

import es.bralera.signatura.data.LogData;
import es.bralera.signatura.data.LogFiltroData;
import es.bralera.signatura.data.LogListadoData;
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
 * DAO (Data Access Object) para la entidad LOG.
 * 
 */
public final class LogDAO {
	
	/**
	 * Esta clase es un singleton.
	 * La instancia se mantiene como un atributo est&aacute;tico.
	 */
	private static LogDAO dao = new LogDAO();
	
	/**
	 * Constructor privado.
	 */
	private LogDAO() {}
	
	/**
	 * Devuelve la instancia de esta clase DAO.
	 * @return la instancia de esta clase DAO.
	 */
	public static LogDAO getDAO() { return dao; }

	
	/**
	 * Inserta un elemento dentro del LOG.
	 * @param log LOG a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public void insLog(LogData log) throws RemoteException {
		insLog(null, log);
	}
	
	
	/**
	 * Inserta un elemento dentro del LOG.
	 * @param conPri Conexi&oacute;n con la base de datos
	 * @param log LOG a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	protected void insLog(Connection conPri, LogData log) throws RemoteException {
		StringBuffer     qry    = null;
		Connection       con    = null;
		PreparedStatement    ps    = null;
		
		// Elaboracion de la sentencia SQL
		qry = new StringBuffer();				
		// LOG_CODIGO is filled from a sequence rather than by the database, so the id must be set
		// before binding.
		qry.append(" insert into SIG_LOG (LOG_CODIGO, LOG_FECHA, LOG_OPERA, LOG_USUARI, LOG_DESCRI) ");
		qry.append(" values  ( ? , ? , ?, ?, ? ) ");
		
		try {
			// Conseguir la conexi&oacute;n.
			if (conPri != null) { con = conPri; } 
			else { con = BitEjb.getConnection(); }
			
			// Construcci&oacute;n del LOG
			log.setId(new Integer(BitEjb.getSecuencia(con, "SIG_SEQLOG")));
			
			// Construcci&oacute;n del PreparedStatement a partir del query.
			ps = con.prepareStatement(qry.toString());
			
			// Valores de los par&aacute;metros del PreparedStatement.
			int psCounter = 1;
			ps.setInt(psCounter++, log.getId().intValue());
			ps.setTimestamp(psCounter++, log.getFecha());
			ps.setString(psCounter++, log.getOperacion());
			ps.setString(psCounter++, log.getUsuario());
			ps.setString(psCounter++, log.getDescripcion());
			
			// Ejecutar el query.
			ps.executeUpdate();
		} catch(BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch(SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			// The SQLException path reads log.getId(); the id is already set because the sequence
			// call precedes the statement.
			bex.addMessageParam("CertificadoRaiz");
			bex.addMessageParam(log.getId().toString());
			throw bex;
		} catch(Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;		
		} finally {
			// Liberar los recursos.
			if (conPri != null) {
				if (ps != null) { try { ps.close(); } catch(Exception e) { BitLog.warn("LogDAO.insLog(): El objeto PreparedStatement no se ha cerrado correctamente"); } }
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
	
	 
	/**
	 * Devuelve el listado de LOGes que cumplen con el criterio de b&uacute;squeda. 
	 * @param filtro El filtro de b&uacute;squeda de LOGes.
	 * @return Listado de LOGes. Si no se encuentran LOGes
	 * se devuelve un listado vac&iacute;o ({@link LogListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public LogListadoData getListadoLog(LogFiltroData filtro) throws RemoteException {
		return getListadoLog(null, filtro);
	}
	
	
	/**
	 * Devuelve el listado de LOGes que cumplen con el criterio de b&uacute;squeda. 
	 * @param conPri Conexi&oacute;n con la base de datos.
	 * @param filtro El filtro de b&uacute;squeda de LOGes.
	 * @return Listado de LOGes
	 * Si no se encuentran LOGes, se devuelve un listado vac&iacute;o ({@link LogListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */	
	protected LogListadoData getListadoLog(Connection conPri, LogFiltroData filtro) throws RemoteException {
		Connection      con    = null;
		PreparedStatement   ps    = null;
		ResultSet           rs    = null;
		StringBuffer    qry    = null;
		StringBuffer    select = new StringBuffer();
		StringBuffer    from   = new StringBuffer();
		StringBuffer    where  = new StringBuffer();
		StringBuffer    order  = new StringBuffer();
		LogData             log    = null;
		LogListadoData listLog = null;
		
		// Elaboracion de la sentencia SQL
		select.append("select ");
		select.append("  LOG_CODIGO, LOG_FECHA, LOG_OPERA, LOG_USUARI, LOG_DESCRI ");
		from.append("from SIG_LOG ");
		where.append("where 1 = 1 ");
		
		// Both bounds compare the day-truncated LOG_FECHA, so "hasta" is inclusive of its whole
		// day; unlike the other DAOs the filter dates are bound without truncation, so a time part
		// on them still narrows the match.
		if (filtro.getFechaDesde() != null) {
			where.append("and TRUNC(LOG_FECHA) >= ? ");
		}
		if (filtro.getFechaHasta() != null) {
			where.append("and TRUNC(LOG_FECHA) <= ? ");
		}
		
		// Bind order must follow this append order: desde, hasta, usuario.
		if (!BitCadena.esCadenaVacia(filtro.getUsuario())) {
			where.append("and LOG_USUARI = ? ");
		}
		
		// Sorts by LOG_CODIGO, the first selected column.
		order.append("order by 1 ");
		
		try { 
			// Conseguir la conexi&oacute;n.
			if (conPri != null) { con = conPri; }
			else { con = BitEjb.getConnection(); }
			
			// Generar el query			
			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);				
		  
			// Construcci&oacute;n del PreparedStatement a partir del query.
			ps = con.prepareStatement(qry.toString());


			// Parametro de la b&uacute;squeda.
			int psCounter = 1;
			if (filtro.getFechaDesde() != null) {
				ps.setTimestamp(psCounter++, filtro.getFechaDesde());
			}
			if (filtro.getFechaHasta() != null) {
				ps.setTimestamp(psCounter++, filtro.getFechaHasta());
			}
			
			if (!BitCadena.esCadenaVacia(filtro.getUsuario())) {
				ps.setString(psCounter++, filtro.getUsuario());
			}
			// Ejecuci&oacute;n del PreparedStatement.
  		rs = ps.executeQuery();

			// Obtener los resultados.
			listLog = new LogListadoData();
			while(rs.next()) {		
			  log = new LogData();
			  // getInt returns 0 for a SQL NULL, so a missing code would appear as id 0.
			  log.setId(new Integer(rs.getInt("LOG_CODIGO")));
			  log.setFecha(rs.getTimestamp("LOG_FECHA"));
			  log.setOperacion(rs.getString("LOG_OPERA"));
			  log.setUsuario(rs.getString("LOG_USUARI"));
			  log.setDescripcion(rs.getString("LOG_DESCRI"));			  			    			  
			  listLog.pushData(log);
			}
			
		  // An empty result still returns a non-null, empty listing.
		  return listLog;
		} catch (BitException bex) {
			BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
			throw bex;
		} catch (SQLException sqle) {
			BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
			BitLog.fatal(sqle.getStackTrace());
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("Loges");
			throw bex;
		} catch (Exception ex) {
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// Only the statement is closed when the connection was borrowed; an owned connection
			// is closed with it.
			if (conPri != null) {
				if (ps != null) { try { ps.close(); } catch(Exception e) { BitLog.warn("LogDAO.getListaLogesFiltro(): El objeto PreparedStatement no se ha cerrado correctamente"); } }
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
	
}
