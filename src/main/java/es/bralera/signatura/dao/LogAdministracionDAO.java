package es.bralera.signatura.dao;

import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogAdministracionFiltroData;
import es.bralera.signatura.data.LogAdministracionListadoData;
import es.bralera.signatura.dominio.Elemento;
import es.bralera.signatura.dominio.Operacion;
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

/**
 * DAO (Data Access Object) para la entidad LogAdministracion.
 * 
 */
public final class LogAdministracionDAO {
	
	/**
	 * Esta clase es un singleton.
	 * La instancia se mantiene como un atributo est&aacute;tico.
	 */
	private static LogAdministracionDAO dao = new LogAdministracionDAO();
	
	/**
	 * Constructor privado.
	 */
	private LogAdministracionDAO() {}
	
	/**
	 * Devuelve la instancia de esta clase DAO.
	 * @return la instancia de esta clase DAO.
	 */
	public static LogAdministracionDAO getDAO() { return dao; }

	/**
	 * Devuelve el listado de LogAdministraciones que cumplen con el criterio de B&uacute;squeda
	 * @param filtro El filtro de b&uacute;squeda de LogAdministraciones
	 * @return Listado de LogAdministraciones. Si no se encuentran LogAdministraciones
	 * se devuelve un listado vac&iacute;o ({@link LogAdministracionListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public LogAdministracionListadoData getListadoLogAdministracionFiltro(LogAdministracionFiltroData filtro) throws RemoteException {
		return getListadoLogAdministracionFiltro(null, filtro);
	}
	
	/**
	 * Devuelve el listado de LogAdministraciones que cumplen con el criterio de B&uacute;squeda
	 * 
	 * @param conPri Conexi&oacute;n con la base de datos
	 * @param filtro El filtro de b&uacute;queda de LogAdministraciones
	 * @return Listado de LogAdministraciones.
	 * Si no se encuentran LogAdministraciones, se devuelve un listado vac&iacute;o ({@link LogAdministracionListadoData#isEmpty()}).
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	protected LogAdministracionListadoData getListadoLogAdministracionFiltro(Connection conPri, LogAdministracionFiltroData filtro) throws RemoteException {
		Connection      con    = null;
		PreparedStatement   ps    = null;
		ResultSet           rs    = null;
		StringBuffer    qry    = null;
		StringBuffer    select = new StringBuffer();
		StringBuffer    from   = new StringBuffer();
		StringBuffer    where  = new StringBuffer();
		StringBuffer    order  = new StringBuffer();
		LogAdministracionData  lda    = null;
		LogAdministracionListadoData listLda = null;
		
		// Elaboraci&oacute;n de la sentencia SQL
		select.append("select ");
		select.append("  LAD_FECHA , LAD_USUARI, LAD_OPERA , LAD_ELEMEN ");
		select.append(", LAD_ERROR , LAD_DESCRI ");
		from.append("from SIG_LOGADM ");
		where.append("where 1 = 1 ");
		
		// The bind order below must match the order in which these conditions append placeholders:
		// dates, then user, then element; adding a condition here without a matching bind at the
		// same position shifts every later parameter.
		if (filtro.getFechaDesde() != null) {
			where.append("and LAD_FECHA  >= ? ");
		}
		// The upper bound is exclusive because the bound value is truncated and moved forward by
		// one, so a "hasta" date includes that whole day.
		if (filtro.getFechaHasta() != null) {
			where.append("and LAD_FECHA  < ? ");
		}
		
		if (!BitCadena.esCadenaVacia(filtro.getUsuario())) {
			where.append("and LAD_USUARI = ? ");
		}
				
		// Matched case-insensitively with LIKE; the value is bound uppercased and unchanged, so
		// the caller supplies any wildcards.
		if (!BitCadena.esCadenaVacia(filtro.getElemento())) {
			where.append("and upper(LAD_ELEMEN) like ? ");
		}
		
		// A null flag applies no error filter; true keeps only rows with an error, false only rows
		// without one. This condition adds no placeholder, so it needs no bind.
		if (filtro.getErrorOperacion() != null) {
			if (filtro.getErrorOperacion()) {
				where.append("and  LAD_ERROR IS NOT NULL ");
			} else {
				where.append("and  LAD_ERROR IS NULL ");
			}
		}
		
		// Orders by the first selected column, LAD_FECHA; changing the select list changes the
		// sort.
		order.append("order by 1 ");
		
		try { 
			// Conseguir la conexion
			if (conPri != null) { con = conPri; }
			else { con = BitEjb.getConnection(); }
			
			// Generar el query			
			qry = new StringBuffer(512);
			qry.append(select).append(from).append(where).append(order);				
			BitLog.debug(qry.toString());
			
			// Construccion del PreparedStatement a partir del query
			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			if (filtro.getFechaDesde() != null) {
				// Binds the start of the "desde" day so any time part of the filter date is
				// ignored.
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaDesde()));
			}
			if (filtro.getFechaHasta() != null) {
				// The extra argument to truncarFecha gives the value compared with "<" in the
				// where clause, so rows from the last day still match.
				ps.setTimestamp(psCounter++, BitFecha.truncarFecha(filtro.getFechaHasta(), 1));
			}
			if (!BitCadena.esCadenaVacia(filtro.getUsuario())) {
				ps.setString(psCounter++, filtro.getUsuario());
			}

			if (!BitCadena.esCadenaVacia(filtro.getElemento())) {
				ps.setString(psCounter++, filtro.getElemento().toUpperCase());
			}
			
			// Ejecucion de la sentencia		  		
  		rs = ps.executeQuery();

			// Recogida de los datos de la consulta
			listLda = new LogAdministracionListadoData();
			
			while(rs.next()) {		
			  lda = new LogAdministracionData();
			  lda.setFecha(rs.getTimestamp("LAD_FECHA"));
			  lda.setUsuario(rs.getString("LAD_USUARI"));
			  // Stored codes are turned back into domain values here; insert writes getCodigoLOV()
			  // for the same columns.
			  lda.setOperacion(Operacion.getById(rs.getString("LAD_OPERA")));
			  lda.setElemento(Elemento.getById(rs.getString("LAD_ELEMEN")));
			  lda.setError(rs.getString("LAD_ERROR"));	
			  lda.setDescripcion(rs.getString("LAD_DESCRI"));			  			    			  
			  listLda.pushData(lda);
			}
			
			return listLda;
		} catch (BitException bex) {			
			throw bex;
		} catch (SQLException sqle) {
			// qry is only null if an exception occurred before it was built; obtaining the
			// connection happens first, so a failure there reaches this handler with qry still
			// null.
			BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
			bex.addMessageParam("LogAdministracion");
			throw bex;
		} catch (Exception ex) {
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		} finally {
			// With a borrowed connection only the statement is closed; with an owned one
			// closeConnection releases both.
			if (conPri != null) {
				if (ps != null) { try { ps.close(); } catch(Exception e) { BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente"); } }
			} else {
				BitEjb.closeConnection(con, ps);
			}
		}
	}
	
	/**
	 * Inserta un elemento dentro del LogAdministracion.
	 * @param lad LogAdministracion a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	public void insLogAdministracion(LogAdministracionData lad) throws RemoteException {
		insLogAdministracion(null, lad);
	}
	
	
	/**
	 * Inserta un elemento dentro del LogAdministracion.
	 * @param conPri Conexi&oacute;n con la base de datos
	 * @param lad LogAdministracion a insertar.
	 * @exception RemoteException Si se produce alg&uacute;n error.
	 */
	protected void insLogAdministracion(Connection conPri, LogAdministracionData lad) throws RemoteException {
		Connection      con    = null;
		PreparedStatement   ps    = null;
		StringBuffer    qry    = new StringBuffer();
		
		// Elaboraci&oacute;n de la sentencia SQL
		qry.append("insert into SIG_LOGADM(");
		qry.append("  LAD_FECHA, LAD_USUARI, LAD_OPERA , LAD_ELEMEN, LAD_ERROR, LAD_DESCRI    ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ?, ? "); 		
		qry.append(")");
		
		try { 
			// Conseguir la conexion
			if (conPri != null) { con = conPri; }
			else { con = BitEjb.getConnection(); }
			
			// Construccion del PreparedStatement a partir del query
			ps = con.prepareStatement(qry.toString());
			
			// Valores de los campos
			int psCounter = 1;
			ps.setTimestamp(psCounter++, lad.getFecha());
			ps.setString(psCounter++, lad.getUsuario());
			// Operation and element must be non-null; their LOV codes are what the listing later
			// maps back with getById.
			ps.setString(psCounter++, lad.getOperacion().getCodigoLOV());
			ps.setString(psCounter++, lad.getElemento().getCodigoLOV());
			ps.setString(psCounter++, lad.getError());
			ps.setString(psCounter++, lad.getDescripcion());
			ps.executeUpdate();
		} catch (BitException bex) { 			
			throw bex;
		} catch (SQLException sqle) {
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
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
	
}
