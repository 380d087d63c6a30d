package es.bralera.signatura.dao;

import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Clase DAO a la tabla SIG_CONFIG.
 */
public final class ConfigDAO
{
	// Singleton del ConfigDAO.
	private static ConfigDAO dao = new ConfigDAO();
	
	// Constructor privado para evitar instanciación.
	private ConfigDAO()
	{
	}

	// Momento de la ultima recarga de la configuracion
	private static long time=0;
	// Periodo de recarga de la configuracion.
	private static final long RELOAD_TIME=60000;
	
	/**
	 * Obtiene el singlenton del ConfigDAO
	 * 
	 */
	public static ConfigDAO getDAO()
	{
		// All state and methods are static, so this single instance carries no data of its own.
		// Calling the static methods directly gives the same result.
		return dao;
	}
	
	/*  Constantes de los parametros de configuracion  */
	
	/*** Propiedades Timestamping JarsigProvider***/
	
	public static String ALGORITMO_HASH = "ALGORITMO_HASH";
	
//	 Aspectos OCSP
	public static String PATH_KEY_STORE_REQUEST_OCSP = "PATH_KEY_STORE_REQUEST_OCSP";
	public static String PASSWORD_KEY_STORE_REQUEST_OCSP = "PASSWORD_KEY_STORE_REQUEST_OCSP";
	public static String ALGORITMO_FIRMA_REQUEST_OCSP = "ALGORITMO_FIRMA_REQUEST_OCSP";
	public static String PATH_KEY_STORE_OCSP_RESPONDER = "PATH_KEY_STORE_OCSP_RESPONDER";
	public static String PASSWORD_KEY_STORE_OCSP_RESPONDER = "PASSWORD_KEY_STORE_OCSP_RESPONDER";
	public static String PATH_CERTSPATH_OCSP_RESPONDER = "PATH_CERTSPATH_OCSP_RESPONDER";
	


	// Aspectos relacionados con la TSA
	public static String PATH_KEY_STORE_TIMESTAMP = "PATH_KEY_STORE_TIMESTAMP";
	public static String PATH_CERTSPATH_TIMESTAMP = "PATH_CERTSPATH_TIMESTAMP";
	public static String PASSWORD_KEY_STORE_TIMESTAMP = "PASSWORD_KEY_STORE_TIMESTAMP";
	public static String PATH_CRLS_TIMESTAMP = "PATH_CRLS_TIMESTAMP";

	/*** Propiedades Custodia JarsigProvider***/

	// Aspectos relacionados con el validador
	public static String FIRMAR_XML_VALIDADOR = "FIRMAR_XML_VALIDADOR";
	public static String PATH_KEY_STORE_VALIDADOR = "PATH_KEY_STORE_VALIDADOR";
	public static String PASSWORD_KEY_STORE_VALIDADOR = "PASSWORD_KEY_STORE_VALIDADOR";
	public static String PATH_CRLS_VALIDADOR = "PATH_CRLS_VALIDADOR";
	public static String PATH_CERTSPATH_VALIDADOR = "PATH_CERTSPATH_VALIDADOR";
		
	// Validar Peticion
	public static String VALIDAR_REQUEST = "VALIDAR_REQUEST";
	
	// Esquema de la peticion de custodia
	public static String CUSTODIA_REQUEST_SCHEMA = "CUSTODIA_REQUEST_SCHEMA";
	
	// Periodo para sellar las firmas
	public static String PERIODO_SELLADO = "PERIODO_SELLADO";
	
	// Aspectos Relacionados con los repositorios
	public static String RUTA_BASE_REPOSITORIO = "RUTA_BASE_REPOSITORIO";
	public static String NOMBRE_REPOSITORIO = "NOMBRE_REPOSITORIO";
	public static String PATH_FICHERO_CONFIGURACION_REPOSITORIO = "PATH_FICHERO_CONFIGURACION_REPOSITORIO";
	public static String USUARIO_REPOSITORIO = "USUARIO_REPOSITORIO";
	public static String PASSWORD_REPOSITORIO = "PASSWORD_REPOSITORIO";
	
	// Aspectos Relacionados con el mail
	public static String MAIL_FROM = "MAIL_FROM";
	public static String MAIL_TO = "MAIL_TO";
	
	// Aspectos Relacionados con las tareas bajo JOB.
	public static String HORA_SELLADO = "HORA_SELLADO";
	public static String HORA_ELIMINACION_CADUCADOS = "HORA_ELIMINACION_CADUCADOS";
	
	// Parametro SERVER
	public static String SERVER = "SERVER";

	// Parametro ENTORNO
	public static String ENTORNO_CUSTODIA = "ENTORNO_CUSTODIA";
	
	// Parametro TIMEOUT_CRL
	public static String TIMEOUT_CRL = "TIMEOUT_CRL";
	
	// Parametro HORA_SELLADO_PENDIENTE
	public static final String HORA_SELLADO_PENDIENTE="HORA_SELLADO_PENDIENTE";
	
	// Mapa con la configuración de la aplicación
	private static HashMap config=new HashMap();
	
	
	/**
	 * Obtener un elemento de la configuracion
	 * 
	 * El elemento se recarga de tiempo en tiempo para evitar
	 * ir a la base de datos por cada consulta de configuracion.
	 * El periodo de recarga se controla en la función getValue
	 * 
	 * @param nombre
	 * 			Nombre del valor
	 */
	public static synchronized String getValue(String nombre) throws RemoteException
	{
		// time starts at 0, so the first call always loads the table. After that the table is read
		// again only when more than RELOAD_TIME (60000 ms, one minute) has passed. If it was
		// loaded at 1000 ms, a call at 61000 ms uses the cached map and one at 61001 ms reloads.
		String retorno=null;
		
		// Ver si hay que volver a recargar la configuracion
		if (System.currentTimeMillis() - time > RELOAD_TIME)
			reload();
		
		// An unknown parameter name gives null, as does a row whose CFG_VALOR is null.
		retorno=(String)config.get(nombre);
		
		return retorno;
	}
	
	/**
	 * Recarga la configuracion de la base de datos a un mapa en memoria
	 * para evitar ir a la base de datos por cada consulta de configuracion.
	 * 
	 */
	public static synchronized void reload() throws RemoteException
	{
		//Variables necesarias para conectar con la BDD.
		Connection conPri = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The query has no filter, so each reload fetches every row of SIG_CONFIG.
		StringBuffer qry = new StringBuffer();

		//Procesado de la sentencia SQL
		qry.append("select CFG_PARAM, CFG_VALOR ");
		qry.append("from SIG_CONFIG ");
				
		try
		{
			conPri = BitEjb.getConnection();
			ps = conPri.prepareStatement(qry.toString());
			
			rs=ps.executeQuery();
			
			while(rs.next())
			{
				// Rows are put into the existing map without clearing it first. A key that is no
				// longer in the table keeps the value it last had. When CFG_PARAM repeats, the
				// last row read wins.
				config.put(rs.getString(1),rs.getString(2));
			}
			
			// The timestamp moves only after every row has been read. If the query fails, it keeps
			// its old value and the next getValue call tries again.
			time=System.currentTimeMillis();
		}
		catch (SQLException sqle)
		{
			// SQL failures are reported under BIT-BDA005 with the query text and "Configuracion"
			// as message parameter. Any other failure goes out as BIT-UNK000.
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
			bex.addMessageParam("Configuracion");
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
			throw bex;
		}
		finally
		{
			// Runs on success and failure alike, closing the connection and the statement.
			BitEjb.closeConnection(conPri,ps);
		}		
	}

}
