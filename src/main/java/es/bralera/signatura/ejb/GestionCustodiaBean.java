/*
 * Serves the administration side of custody through a set of DAO singletons: it creates, changes
 * and deletes applications, document types, custody policies, signature hierarchy versions with
 * their signatures and rules, and sealing URLs, and it offers listings and document lookups. Each
 * write method builds a LogAdministracionData with its operation and element, calls the DAO, and
 * then hands the record to log(). Any exception goes to error(), which marks the container
 * transaction rollback-only, adds the failure to the same record and returns the BitException that
 * is thrown. Read methods pass a null record, so their failures are wrapped and roll back but
 * leave no administration entry. The verification and report methods instead turn failures into a
 * result object and still answer with XML.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.custodia.CustodiaResponseBuilder;
import es.bralera.signatura.custodia.UnidadDisco;
import es.bralera.signatura.dao.AplicacionDAO;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.dao.FirmaDAO;
import es.bralera.signatura.dao.FirmanteDAO;
import es.bralera.signatura.dao.JerarquiaFirmasDAO;
import es.bralera.signatura.dao.LogAdministracionDAO;
import es.bralera.signatura.dao.LogDocumentoDAO;
import es.bralera.signatura.dao.PoliticaCustodiaDAO;
import es.bralera.signatura.dao.ReglaDAO;
import es.bralera.signatura.dao.SelloDAO;
import es.bralera.signatura.dao.TipoDocumentoDAO;
import es.bralera.signatura.dao.UrlSelladoDAO;
import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.AplicacionListadoData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogAdministracionFiltroData;
import es.bralera.signatura.data.LogAdministracionListadoData;
import es.bralera.signatura.data.LogDocumentoFiltroData;
import es.bralera.signatura.data.LogDocumentoListadoData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.TipoDocumentoListadoData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;
import es.bralera.signatura.dominio.Elemento;
import es.bralera.signatura.dominio.Operacion;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoNotFoundException;
import es.bralera.signatura.error.LogException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.resultado.ResultadoInforme;
import es.bralera.signatura.resultado.ResultadoVerificacion;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean de la gesti&oacute;n de la custodia: aplicaciones, tipos de documento,
 * pol&iacute;ticas de custodia, versiones de la jerarqu&iacute;a de firmas con sus firmas y reglas,
 * URL de sellado, y la consulta de logs y documentos custodiados.
 * <p>
 * Cada alta, modificaci&oacute;n o baja se anota en el log de administraci&oacute;n (EJB Log) con
 * su operaci&oacute;n, su elemento y el usuario que la pide; si falla, se anota con su error y se
 * deshace la transacci&oacute;n.
 */
public class GestionCustodiaBean implements SessionBean
{
	/**
	 * Context supplied by the container. log() reads the caller's name from it and error() marks
	 * the transaction through it, so both depend on setSessionContext having run first.
	 */
	private SessionContext _context = null;

	/**
	 * The lifecycle callbacks are empty because the bean keeps no state besides the context. Every
	 * DAO and remote bean is fetched anew on each call.
	 */
	public void ejbCreate()
	{
	}

	public void setSessionContext(SessionContext context) throws EJBException
	{
		_context = context;
	}

	public void ejbRemove() throws EJBException
	{
	}

	public void ejbActivate() throws EJBException
	{
	}

	public void ejbPassivate() throws EJBException
	{
	}

	//APLICACION

	public int insAplicacion(AplicacionData aplicacion) throws RemoteException
	{
		// The description is left empty here because the new id exists only once the DAO insert
		// returns. If the insert fails, error() logs the record without a description.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.APLICACION);
		try
		{
			// The DAO returns the generated key. It is copied into the caller's object so that the
			// log text and the return value both use it.
			aplicacion.setId(AplicacionDAO.getDAO().insAplicacion(aplicacion));
			lad.setDescripcion("Aplicacion " + aplicacion.getId() + " " + aplicacion.getNombre());
			// Logging sits inside the try, so a logging failure also reaches error(). There it
			// arrives as a LogException, and error() does not try to log a second time.
			log(lad);
			return aplicacion.getId();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setAplicacion(AplicacionData aplicacion) throws RemoteException
	{
		// The record is built before the DAO call, so the same text, with the name the caller
		// sent, is logged on success and on failure.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.APLICACION,
				"Aplicacion " + aplicacion.getId() + " " + aplicacion.getNombre());
		try
		{
			AplicacionDAO.getDAO().setAplicacion(aplicacion);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void delAplicacion(int idAplicacion) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.APLICACION,
				"Aplicacion " + idAplicacion);
		try
		{
			AplicacionDAO.getDAO().delAplicacion(idAplicacion);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	/**
	 * Devuelve la aplicaci&oacute;n con sus pol&iacute;ticas de custodia, o <i>null</i>.
	 */
	public AplicacionData getAplicacion(int idAplicacion) throws RemoteException
	{
		try
		{
			AplicacionData aplicacion = AplicacionDAO.getDAO().getAplicacion(idAplicacion);
			if (aplicacion != null)
			{
				// Policies are fetched by a second query on the same id, and only when the
				// application row exists.
				aplicacion.setPoliticasCustodia(PoliticaCustodiaDAO.getDAO().getListadoPoliticasCusotidaAplicacion(idAplicacion));
			}
			return aplicacion;
		}
		catch (Exception ex)
		{
			// A null record means a read failure is wrapped and rolls back the transaction but
			// writes no administration log entry.
			throw error(null, ex);
		}
	}

	public AplicacionListadoData getListadoAplicaciones() throws RemoteException
	{
		try
		{
			return AplicacionDAO.getDAO().getListaAplicaciones();
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	//TIPODOCUMENTO

	public int insTipoDocumento(TipoDocumentoData tipoDocumento) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.TIPO_DOCUMENTO);
		try
		{
			tipoDocumento.setId(TipoDocumentoDAO.getDAO().insTipoDocumento(tipoDocumento));
			lad.setDescripcion("Tipo de documento " + tipoDocumento.getId() + " " + tipoDocumento.getNombre());
			log(lad);
			return tipoDocumento.getId();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void delTipoDocumento(int idTipoDocumento) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.TIPO_DOCUMENTO,
				"Tipo de documento " + idTipoDocumento);
		try
		{
			TipoDocumentoDAO.getDAO().delTipoDocumento(idTipoDocumento);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public TipoDocumentoListadoData getListaTiposDocumento() throws RemoteException
	{
		try
		{
			return TipoDocumentoDAO.getDAO().getListaTiposDocumento();
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	public TipoDocumentoListadoData getListaTiposDocumentoNoAplicacion(int idAplicacion) throws RemoteException
	{
		try
		{
			return TipoDocumentoDAO.getDAO().getListaTiposDocumentoNoAplicacion(idAplicacion);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	//POLITICA CUSTODIA

	public int insPoliticaCustodia(PoliticaCustodiaData politicaCustodia) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.POLITICA_CUSTODIA);
		try
		{
			politicaCustodia.setId(PoliticaCustodiaDAO.getDAO().insPoliticaCustodia(politicaCustodia));
			// The description names both the application and the document type that the policy
			// links, read from the caller's object once its generated id is set.
			lad.setDescripcion("Politica de custodia " + politicaCustodia.getId() + " de la aplicacion " + politicaCustodia.getIdAplicacion()
					+ " y el tipo de documento " + politicaCustodia.getIdTipoDocumento());
			log(lad);
			return politicaCustodia.getId();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setPoliticaCustodia(PoliticaCustodiaData politicaCustodia) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.POLITICA_CUSTODIA,
				"Politica de custodia " + politicaCustodia.getId());
		try
		{
			PoliticaCustodiaDAO.getDAO().setPoliticaCustodia(politicaCustodia);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void delPoliticaCustodia(int idPoliticaCustodia) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.POLITICA_CUSTODIA,
				"Politica de custodia " + idPoliticaCustodia);
		try
		{
			PoliticaCustodiaDAO.getDAO().delPoliticaCustodia(idPoliticaCustodia);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	//JERARQUIA DE FIRMAS

	/**
	 * Devuelve una versi&oacute;n de la jerarqu&iacute;a de firmas de la pol&iacute;tica, con sus
	 * firmas por nivel y sus reglas si se piden, o <i>null</i> si no existe.
	 */
	public JerarquiaFirmasData getJerarquiaFirmas(int idPoliticaCustodia, int versionJerarquia, boolean recuperarFirmas)
	throws RemoteException
	{
		try
		{
			// The filter narrows the search to one policy and one version. recuperarFirmas decides
			// whether the DAO also loads the signatures and rules.
			JerarquiaFirmasFiltroData filtro = new JerarquiaFirmasFiltroData();
			filtro.setIdPoliticaCustodia(new Integer(idPoliticaCustodia));
			filtro.setVersionJerarquia(new Integer(versionJerarquia));
			filtro.setRecuperarFirmas(recuperarFirmas);
			JerarquiaFirmasListadoData listJfi = JerarquiaFirmasDAO.getDAO().getListaJerarquiasFirmasFiltro(filtro);
			// Only the row at index 0 is used. An empty listing gives null instead of an
			// exception.
			return (listJfi.getNumeroFilas() > 0) ? (JerarquiaFirmasData) listJfi.getData(0) : null;
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	public JerarquiaFirmasListadoData getListadoJerarquiaFirmasFiltro(JerarquiaFirmasFiltroData jffd) throws RemoteException
	{
		try
		{
			return JerarquiaFirmasDAO.getDAO().getListaJerarquiasFirmasFiltro(jffd);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Da de alta la siguiente versi&oacute;n de la jerarqu&iacute;a de firmas de la pol&iacute;tica
	 * y la devuelve.
	 */
	public int insJerarquiaFirmas(JerarquiaFirmasData jerarquiaFirmas) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.JERARQUIA_FIRMAS);
		try
		{
			// Unlike the other inserts, this DAO call returns the new version number rather than
			// an id. It is stored as versionJerarquia, so the log and the return value name that
			// version.
			jerarquiaFirmas.setVersionJerarquia(JerarquiaFirmasDAO.getDAO().insJerarquiaFirmas(jerarquiaFirmas));
			lad.setDescripcion("Jerarquia de firmas de la politica " + jerarquiaFirmas.getIdPoliticaCustodia() + " version "
					+ jerarquiaFirmas.getVersionJerarquia());
			log(lad);
			return jerarquiaFirmas.getVersionJerarquia();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setJerarquiaFirmas(JerarquiaFirmasData jerarquiaFirmas) throws RemoteException
	{
		// The state may be null. The log text then reads "estado null" instead of failing on
		// getCodigoLOV.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.JERARQUIA_FIRMAS,
				"Jerarquia de firmas de la politica " + jerarquiaFirmas.getIdPoliticaCustodia() + " version "
				+ jerarquiaFirmas.getVersionJerarquia() + " estado "
				+ ((jerarquiaFirmas.getEstado() != null) ? jerarquiaFirmas.getEstado().getCodigoLOV() : null));
		try
		{
			JerarquiaFirmasDAO.getDAO().setJerarquiaFirmas(jerarquiaFirmas);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	/**
	 * Borra la versi&oacute;n de la jerarqu&iacute;a de firmas con sus firmas y las reglas de
	 * &eacute;stas.
	 */
	public void delJerarquiaFirmas(int idPoliticaCustodia, int versionJerarquia) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.JERARQUIA_FIRMAS,
				"Jerarquia de firmas de la politica " + idPoliticaCustodia + " version " + versionJerarquia);
		try
		{
			// The deletes run from the rules, to the signatures, to the version itself, so each
			// row goes before the rows it hangs from. If any step fails, error() marks the whole
			// transaction rollback-only.
			ReglaDAO.getDAO().delReglasJerarquiaFirma(idPoliticaCustodia, versionJerarquia);
			FirmaDAO.getDAO().delFirmasJerarquiaFirmas(idPoliticaCustodia, versionJerarquia);
			JerarquiaFirmasDAO.getDAO().delJerarquiaFirmas(idPoliticaCustodia, versionJerarquia);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public int insFirma(FirmaData firmaData) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.FIRMA);
		try
		{
			firmaData.setId(FirmaDAO.getDAO().insFirma(firmaData));
			lad.setDescripcion("Firma " + firmaData.getId() + " de la politica " + firmaData.getIdPoliticaCustodia() + " version "
					+ firmaData.getVersionJerarquiaFirmas() + " nivel " + firmaData.getNivel());
			log(lad);
			return firmaData.getId();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	/**
	 * Borra la firma con sus reglas.
	 */
	public void delFirma(int idFirma) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.FIRMA, "Firma " + idFirma);
		try
		{
			// The rules of this signature are deleted first and then the signature, the same
			// inner-to-outer order as in delJerarquiaFirmas.
			ReglaDAO.getDAO().delReglasFirma(idFirma);
			FirmaDAO.getDAO().delFirma(idFirma);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setFirmasOrden(int[] keys, int[] ordenes) throws RemoteException
	{
		// keys and ordenes are paired by index. For example, keys {7, 9} with ordenes {2, 1} gives
		// signature 7 order 2 and signature 9 order 1, logged as "Orden [2, 1] de las firmas [7,
		// 9]".
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.FIRMA,
				"Orden " + Arrays.toString(ordenes) + " de las firmas " + Arrays.toString(keys));
		try
		{
			// The loop runs over keys.length, so ordenes needs at least as many entries. A shorter
			// array ends in an ArrayIndexOutOfBoundsException after some updates have run, and
			// error() wraps it as BIT-UNK000 and marks the transaction rollback-only.
			for (int i = 0; i < keys.length; i++)
			{
				FirmaDAO.getDAO().setFirmaOrden(keys[i], ordenes[i]);
			}
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setFirmasSelloObligatorio(int idFirma, boolean selloObligatorio) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.FIRMA,
				"Firma " + idFirma + " sello obligatorio " + selloObligatorio);
		try
		{
			FirmaDAO.getDAO().setFirmaSelloObligatorio(idFirma, selloObligatorio);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	//REGLAS JERARQUIA

	public int insRegla(ReglaData reglaData) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.REGLA);
		try
		{
			reglaData.setId(ReglaDAO.getDAO().insRegla(reglaData));
			lad.setDescripcion("Regla " + reglaData.getId() + " de la firma " + reglaData.getIdFirma());
			log(lad);
			return reglaData.getId();
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setRegla(ReglaData reglaData) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.REGLA,
				"Regla " + reglaData.getId() + " de la firma " + reglaData.getIdFirma());
		try
		{
			ReglaDAO.getDAO().setRegla(reglaData);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void delRegla(int idRegla) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.REGLA, "Regla " + idRegla);
		try
		{
			ReglaDAO.getDAO().delRegla(idRegla);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	//URLS SELLADO

	public void insUrlSellado(UrlSelladoData urlSellado) throws RemoteException
	{
		// URLs are identified by name: insert, delete, lookup and update all use getNombre(), and
		// there is no generated id to return.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_INSERT, Elemento.URL_SELLADO,
				"Url " + urlSellado.getNombre());
		try
		{
			UrlSelladoDAO.getDAO().insUrlSellado(urlSellado);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void delUrlSellado(UrlSelladoData urlSellado) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_DELETE, Elemento.URL_SELLADO,
				"Url " + urlSellado.getNombre());
		try
		{
			// Only the name of the object passed in is used for the delete.
			UrlSelladoDAO.getDAO().delUrlSellado(urlSellado.getNombre());
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public UrlSelladoListadoData getListadoUrlSellado() throws RemoteException
	{
		try
		{
			return UrlSelladoDAO.getDAO().getListaURLSellado();
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Fija el orden y el estado de las URL de sellado; la tabla de URL no guarda descripci&oacute;n.
	 */
	public void setUrlSellado(String[] url, int[] orden, boolean[] activo, String[] descripcion) throws RemoteException
	{
		// The descripcion array is dropped. Delegating keeps the logging and error handling in one
		// place, setUrlSelladoList.
		setUrlSelladoList(url, orden, activo);
	}

	/**
	 * Devuelve la URL de sellado de ese nombre, o <i>null</i>.
	 */
	public UrlSelladoData getUrlSellado(UrlSelladoData urlSellado) throws RemoteException
	{
		try
		{
			return UrlSelladoDAO.getDAO().getUrlSellado(urlSellado.getNombre());
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	public void updUrlSellado(UrlSelladoData urlSellado) throws RemoteException
	{
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.URL_SELLADO,
				"Url " + urlSellado.getNombre());
		try
		{
			UrlSelladoDAO.getDAO().setUrlSellado(urlSellado);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	public void setUrlSelladoList(String[] url, int[] orden, boolean[] activa) throws RemoteException
	{
		// All three arrays go to one DAO call and are written to the log as one entry, so the
		// whole list is changed and recorded in one step.
		LogAdministracionData lad = new LogAdministracionData(Operacion.OPERACION_UPDATE, Elemento.URL_SELLADO,
				"Orden " + Arrays.toString(orden) + " y estado " + Arrays.toString(activa) + " de las url " + Arrays.toString(url));
		try
		{
			UrlSelladoDAO.getDAO().setListaUrlSellado(url, orden, activa);
			log(lad);
		}
		catch (Exception ex)
		{
			throw error(lad, ex);
		}
	}

	//LOGS

	public LogAdministracionListadoData getListadoLogAdministracionFiltro(LogAdministracionFiltroData lafd) throws RemoteException
	{
		try
		{
			return LogAdministracionDAO.getDAO().getListadoLogAdministracionFiltro(lafd);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	public LogDocumentoListadoData getListadoLogDocumentoFiltro(LogDocumentoFiltroData filtro) throws RemoteException
	{
		try
		{
			return LogDocumentoDAO.getDAO().getListadoLogDocumentosFiltro(filtro);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	//DOCUMENTOS

	public DocumentoListadoData getListadoDocumentosFiltro(DocumentoFiltroData filtro) throws RemoteException
	{
		try
		{
			return DocumentoDAO.getDAO().getListadoDocumentosFiltro(filtro);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Devuelve el documento en una versi&oacute;n de la jerarqu&iacute;a de firmas, con sus
	 * firmantes por nivel y los sellos de cada firmante.
	 */
	public DocumentoData getDocumento(int idDocumento, int versionJerarquiaFirmas) throws RemoteException
	{
		try
		{
			// obtenerDocumento throws instead of returning null, so a missing document reaches
			// error() rather than failing on the next line.
			DocumentoData doc = obtenerDocumento(idDocumento);
			// The requested version is stamped on the returned object without being checked here
			// against the document's stored versions.
			doc.setVersionJerarquiaFirmas(versionJerarquiaFirmas);
			// The DAO returns one listing per level of the given version of the document's own
			// policy.
			FirmanteListadoData[] listFim = FirmanteDAO.getDAO().getListadoFirmantesDocumentoJerarquia(idDocumento,
					doc.getIdPoliticaCustodia(), versionJerarquiaFirmas);
			for (int i = 0; i < listFim.length; i++)
			{
				// Un nivel sin firmas queda a null
				if (listFim[i] == null)
				{
					continue;
				}
				Iterator it = listFim[i].getCollection().iterator();
				while (it.hasNext())
				{
					// Una firma aun sin firmante lleva el identificador 0
					FirmanteData fim = (FirmanteData) it.next();
					if (fim.getId() != 0)
					{
						// Seals are read with one query per signer that has an id, so the number
						// of queries grows with the signers who have signed.
						fim.setSellos(SelloDAO.getDAO().getListadoSellosFirmante(fim.getId()));
					}
				}
			}
			doc.setFirmantes(listFim);
			return doc;
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Verifica el documento en una versi&oacute;n de la jerarqu&iacute;a de firmas (EJB
	 * CustodiaInterna) y devuelve la respuesta XML de la verificaci&oacute;n, tambi&eacute;n si
	 * falla.
	 */
	public String verificarDocumento(int idDocumento, int versionJerarquiaFirmas) throws RemoteException
	{
		ResultadoVerificacion resultadoVerificacion = null;
		// This try turns any failure, from a missing document to a remote error, into an invalid
		// result. Such a failure is not thrown and does not roll back; only a failure while
		// building the XML goes through error().
		try
		{
			DocumentoData doc = obtenerDocumento(idDocumento);
			doc.setVersionJerarquiaFirmas(versionJerarquiaFirmas);
			// A new CustodiaInterna bean is created for this call through getCustodiaInterna().
			resultadoVerificacion = getCustodiaInterna().verificarDocumento(doc);
		}
		catch (Exception ex)
		{
			resultadoVerificacion = new ResultadoVerificacion();
			// custodiaException keeps a CustodiaException that is found directly or one cause
			// deep, so its code and request-error flag reach the XML.
			resultadoVerificacion.setCustodiaException(custodiaException(ex));
			resultadoVerificacion.setValido(false);
		}
		try
		{
			return new CustodiaResponseBuilder().buildVerificacionResponseXML(resultadoVerificacion);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Obtiene el informe de las operaciones del documento (EJB CustodiaInterna) y devuelve su
	 * respuesta XML, tambi&eacute;n si falla.
	 */
	public String obtenerInformeDocumento(int idDocumento) throws RemoteException
	{
		ResultadoInforme resultadoInforme = null;
		try
		{
			DocumentoData doc = obtenerDocumento(idDocumento);
			// Here the version is the one recorded for the document's custody, not one chosen by
			// the caller as in verificarDocumento.
			doc.setVersionJerarquiaFirmas(JerarquiaFirmasDAO.getDAO().getVersionJerarquiaFirmasCustodiaDocumento(idDocumento));
			resultadoInforme = getCustodiaInterna().obtenerInforme(doc);
		}
		catch (Exception ex)
		{
			resultadoInforme = new ResultadoInforme();
			resultadoInforme.setCustodiaException(custodiaException(ex));
			resultadoInforme.setObtenido(false);
		}
		try
		{
			return new CustodiaResponseBuilder().buildInformeResponseXML(resultadoInforme);
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Devuelve el documento con su contenido en una versi&oacute;n de la jerarqu&iacute;a de firmas
	 * (nulo si esa versi&oacute;n no est&aacute; en el repositorio).
	 */
	public DocumentoData consultarDocumento(int idDocumento, int versionJerarquiaFirmas) throws RemoteException
	{
		try
		{
			DocumentoData doc = obtenerDocumento(idDocumento);
			doc.setVersionJerarquiaFirmas(versionJerarquiaFirmas);
			// The content is read from the document's stored path for the requested version. The
			// document row itself comes from the database, independent of that version.
			doc.setBytes(UnidadDisco.leerDatosFichero(doc.getRutaFichero(), versionJerarquiaFirmas));
			return doc;
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	/**
	 * Devuelve el sello con su contenido en una versi&oacute;n de la jerarqu&iacute;a de firmas.
	 */
	public SelloData consultarSello(int idSello, int versionJerarquiaFirmas) throws RemoteException
	{
		try
		{
			SelloData sel = SelloDAO.getDAO().getSello(idSello);
			sel.setVersionJerarquiaFirmas(versionJerarquiaFirmas);
			sel.setEncoded(UnidadDisco.leerDatosFichero(sel.getRutaFichero(), versionJerarquiaFirmas));
			return sel;
		}
		catch (Exception ex)
		{
			throw error(null, ex);
		}
	}

	private DocumentoData obtenerDocumento(int idDocumento) throws RemoteException
	{
		// Every document method goes through here, so a missing id always gives a
		// DocumentoNotFoundException that carries the id in its message.
		DocumentoData doc = DocumentoDAO.getDAO().getDocumento(idDocumento);
		if (doc == null)
		{
			throw new DocumentoNotFoundException("No existe el documento " + idDocumento);
		}
		return doc;
	}

	private CustodiaInterna getCustodiaInterna() throws RemoteException, CreateException
	{
		// The home is looked up by the name "CustodiaInterna" and a new bean is created on every
		// call. Nothing is cached in this session bean.
		return ((CustodiaInternaHome) BitEjb.getHome("CustodiaInterna")).create();
	}

	/**
	 * El error de custodia de una operaci&oacute;n: el propio, el que llega dentro de la
	 * RemoteException del EJB CustodiaInterna o uno desconocido.
	 */
	private CustodiaException custodiaException(Exception ex)
	{
		// The exception is logged before it is classified, so even one passed through unchanged
		// leaves a trace.
		BitLog.fatal("GestionCustodiaBean: Se ha producido un error del tipo " + ex.toString());
		if (ex instanceof CustodiaException)
		{
			return (CustodiaException) ex;
		}
		// Only one level of cause is checked. A RemoteException whose cause is a
		// ReservaNotFoundException yields that exception, keeping its request-error flag. Deeper
		// nesting falls to UnknownException, which marks the failure as a server error.
		if (ex.getCause() instanceof CustodiaException)
		{
			return (CustodiaException) ex.getCause();
		}
		return new UnknownException(ex);
	}

	/**
	 * Anota la operaci&oacute;n en el log de administraci&oacute;n con la fecha y el usuario que la
	 * pide.
	 */
	private void log(LogAdministracionData lad) throws LogException
	{
		// Date and user are set when the entry is logged, so a failed operation logged from
		// error() carries the time of the failure and the same caller.
		lad.setFecha(BitFecha.getFechaCompletaActual());
		lad.setUsuario(_context.getCallerPrincipal().getName());
		try
		{
			// A new Log bean is created for each entry. Its create and remote failures both become
			// LogException, the one type error() recognises as a failure of logging itself.
			Log log = (Log) ((LogHome) BitEjb.getHome("Log")).create();
			log.insLogAdministracion(lad);
		}
		catch (CreateException cex)
		{
			throw new LogException(cex);
		}
		catch (RemoteException rex)
		{
			throw new LogException(rex);
		}
	}

	/**
	 * Anota el error, marca la transacci&oacute;n para deshacerla, anota la operaci&oacute;n
	 * fallida en el log de administraci&oacute;n si la hay y devuelve la BitException que se lanza
	 * (BIT-UNK000 si el error no lo era).
	 */
	private BitException error(LogAdministracionData lad, Exception ex)
	{
		BitException bex = null;
		// A BitException passes through unchanged, so its own code survives. Anything else becomes
		// BIT-UNK000, with the original as its cause and the original's toString as its text.
		if (ex instanceof BitException)
		{
			BitLog.fatal("Se ha producido una BitException: " + ex.getMessage());
			bex = (BitException) ex;
		}
		else
		{
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			bex = new BitException("BIT-UNK000", ex, ex.toString());
		}
		// The transaction is marked before the failure is logged, so the operation's own work is
		// rolled back whatever happens to the log write.
		_context.setRollbackOnly();
		// A LogException means the logging path itself just failed, so it is not used again.
		// Otherwise the error text is added to the same record that would have been logged on
		// success.
		if ((lad != null) && !(ex instanceof LogException))
		{
			lad.setError(ex.toString());
			try
			{
				log(lad);
			}
			catch (LogException lex)
			{
				// A failure to log the error is only reported through BitLog, so the original
				// exception is still returned to the caller.
				BitLog.fatal("GestionCustodiaBean: No se ha podido anotar el error en el log de administracion " + lex.getMessage());
			}
		}
		return bex;
	}
}
