package es.bralera.signatura.ejb;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import es.bralera.signatura.custodia.AnalizadorJerarquiaFirmas;
import es.bralera.signatura.custodia.AnalizadorJerarquiaFirmasPDF;
import es.bralera.signatura.custodia.AnalizadorJerarquiaFirmasSMIME;
import es.bralera.signatura.custodia.AnalizadorJerarquiaFirmasXAdES;
import es.bralera.signatura.custodia.CadESBuilder;
import es.bralera.signatura.custodia.CustodiaRequestParser;
import es.bralera.signatura.custodia.UnidadDisco;
import es.bralera.signatura.custodia.UnidadSellado;
import es.bralera.signatura.custodia.UtilCustodia;
import es.bralera.signatura.custodia.XAdESBuilder;
import es.bralera.signatura.custodia.XAdESUtil;
import es.bralera.signatura.dao.AplicacionDAO;
import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.dao.CustodiaDAO;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.dao.FirmanteDAO;
import es.bralera.signatura.dao.JerarquiaFirmasDAO;
import es.bralera.signatura.dao.LogDocumentoDAO;
import es.bralera.signatura.dao.PeticionDAO;
import es.bralera.signatura.dao.PoliticaCustodiaDAO;
import es.bralera.signatura.dao.ReservaDAO;
import es.bralera.signatura.dao.ResultadoFirmaDAO;
import es.bralera.signatura.dao.ResultadoReglaDAO;
import es.bralera.signatura.dao.SelloDAO;
import es.bralera.signatura.dao.TipoDocumentoDAO;
import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.CustodiaData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.FirmanteData;
import es.bralera.signatura.data.FirmanteListadoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
import es.bralera.signatura.data.LogDocumentoData;
import es.bralera.signatura.data.LogDocumentoFiltroData;
import es.bralera.signatura.data.LogDocumentoListadoData;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.PeticionListadoData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.ReservaData;
import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.ResultadoReglaListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.ValidacionHistoricoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.error.AccesoDatosException;
import es.bralera.signatura.error.CadESException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DiscoException;
import es.bralera.signatura.error.DocumentoArchivadoException;
import es.bralera.signatura.error.DocumentoEliminadoException;
import es.bralera.signatura.error.DocumentoNotFoundException;
import es.bralera.signatura.error.DocumentoPDFFirmadoException;
import es.bralera.signatura.error.DocumentoSMIMEException;
import es.bralera.signatura.error.FirmaDocumentoException;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.error.LogException;
import es.bralera.signatura.error.LoginCustodiaException;
import es.bralera.signatura.error.PoliticaCustodiaException;
import es.bralera.signatura.error.PoliticaCustodiaNotFoundException;
import es.bralera.signatura.error.ReservaNotFoundException;
import es.bralera.signatura.error.TipoDocumentoNotFoundException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.error.VerificacionDocumentoException;
import es.bralera.signatura.error.XAdESException;
import es.bralera.signatura.resultado.Resultado;
import es.bralera.signatura.resultado.ResultadoConsulta;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoInforme;
import es.bralera.signatura.resultado.ResultadoInformeAccion;
import es.bralera.signatura.resultado.ResultadoOperacion;
import es.bralera.signatura.resultado.ResultadoReserva;
import es.bralera.signatura.resultado.ResultadoVerificacion;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.RecursoValidacion;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CRLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * Session Bean implementation class CustodiaInternaBean
 */
public class CustodiaInternaBean implements SessionBean
{
	private SessionContext _context = null;

	/**
	 * Content type of each signed S/MIME layer walked in obtenerNivelFirmaSMIME.
	 */
	private static String MULTIPART_SIGNED = "multipart/signed";

	/**
	 * One of the part types treated as a signature, not as signed content, when walking S/MIME
	 * layers.
	 */
	private static String PKCS_SIGNATURE = "application/pkcs7-signature";

	/**
	 * Read by log() as the user recorded in the entry. Each public operation overwrites it; the
	 * scheduled tasks use a TAREA_ prefix followed by BitFecha.getFechaActualString().
	 */
	private String usuario = BitCadena.CADENA_VACIA;

	/**
	 * Days added to the current time to get the next archive stamp date. For example, 30 schedules
	 * the next stamp 30 days after custody or after stamping.
	 */
	private static int periodoSellado = 0;

	/**
	 * Set in ejbCreate. Every file read and write for documents and stamps goes through it.
	 */
	private UnidadDisco custodiaRepository = null;

	/**
	 * Stamp files written by the current custody call, kept so they can be restored if the custody
	 * or its log fails. Each custody entry point clears it first, because the same bean instance
	 * serves successive calls.
	 */
	private ArrayList listSellosCreadosCustodia = new ArrayList();

	/**
	 * Hash algorithm name from configuration. It is passed when locating stamps inside the CAdES
	 * containers during verification.
	 */
	private String algoritmoHash = null;
	
	/**
     * Obtiene el valor de un parametro de configuracion en BBDD
     */
    public String getValorParametroConfiguracion(String parametro)
    	throws java.rmi.RemoteException
    {
        try
        {
            return ConfigDAO.getValue(parametro);
        }
        catch (RemoteException ex)
        {
        	// A RemoteException from the configuration lookup is rethrown as BitException with
        	// code BIT-UNK000.
        	BitException bex = new BitException("BIT-UNK000", ex, ex.toString()); 
            throw bex;
        }
    }


	
	// Método de inicialización
	public void ejbCreate()
	{
		try
		{
			// Security.addProvider returns -1 and changes nothing when a provider with the same
			// name is already installed, so creating more instances does not stack providers.
			Security.addProvider(new BouncyCastleProvider());

			String sellado = ConfigDAO.getValue(ConfigDAO.PERIODO_SELLADO);
			// periodoSellado is static, so every new instance rereads it and the latest value
			// applies to all instances. A missing or non-numeric value stops the block here,
			// leaving algoritmoHash and custodiaRepository unset.
			periodoSellado = Integer.parseInt(sellado);

			algoritmoHash = ConfigDAO.getValue(ConfigDAO.ALGORITMO_HASH);

			//Inicializamos el disco de custodia
			custodiaRepository = new UnidadDisco();
		}
		catch (Exception ex)
		{
			// Errors are only logged, and creation of the bean still completes.
			BitLog.fatal("Error grave inciando el EJB CustodiaInterna "  + ex.getMessage());
		}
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

	//IMPLEMENTACION DE INTERFACE

	//OPERACIONES SOBRE DOCUMENTOS

	/**
	 * Operacion para custodiar un documento
	 * Parsea la peticion,
	 * obtiene o crea el documento a partir del codigo externo,
	 * realiza la verificacion de las firmas,
	 * almacena el documento y los sellos
	 * y, si el documento queda archivado, genera el sello de custodia
	 * 
	 * @param xmlCustodiaRequest
	 * @param claseDocumento
	 * @return resultado de la custodia
	 */

	public ResultadoCustodia custodiar(String xmlCustodiaRequest, String claseDocumento)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		ResultadoCustodia resultadoCustodia = null;
		CustodiaRequestParser custodiaRequestParser = null;
		AplicacionData apl = null;
		DocumentoData doc = null;
		PoliticaCustodiaData pcu = null;
		CustodiaData ultimaCustodia = null;
		CustodiaData custodiaActual = null;
		FirmanteListadoData listFim = null;
		CustodiaException cux = null;
		boolean rollback = false;

		String descripcion = "";

		CadESBuilder cadesBuilder = null;
		XAdESBuilder xadesBuilder = null;

		try
		{
			//1.- Se le la clase de log de datos de documento
			ldo = new LogDocumentoData(Accion.CUSTODIA);

			//Se crea la clase resultado de custodia
			resultadoCustodia = new ResultadoCustodia();

			//Se le la clase para parsear la entrada
			custodiaRequestParser = new CustodiaRequestParser();

			//2.- Se parsea la entrada para obtener los datos de la custodia
			BitLog.debug("CustodiaInternaBean: Parseamos el XML recibido ");
			// Cleared before parsing, so a failure at any later step only restores files written
			// by this call.
			listSellosCreadosCustodia.clear();
			custodiaRequestParser.parse(xmlCustodiaRequest);
			// Set right after parsing so that log() records the requesting application's user.
			usuario = custodiaRequestParser.getUsuario();

			//Se establecen los datos de la llamada para logar posteriormente
			ldo.setNombreDocumento(custodiaRequestParser.getNombreDocumento());
			ldo.setCodigoExterno(custodiaRequestParser.getCodigoExterno());

			//3.- Se hace login de la aplicacion llamadora
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + custodiaRequestParser.getUsuario());
			// Login happens before any document lookup. A rejected login arrives in the catch
			// below as a CustodiaException.
			apl = loginAplicacion(custodiaRequestParser.getUsuario(), custodiaRequestParser.getPassword());

			//4.- Se toman los datos del documento a custodiar
			String nombreDocumento = custodiaRequestParser.getNombreDocumento();
			String codigoExterno = custodiaRequestParser.getCodigoExterno();
			String codigoExternoTipoDocumento = custodiaRequestParser.getCodigoExternoTipoDocumento();
			byte[] datos = custodiaRequestParser.getDatosDocumento();

			// 5.- Cargamos el documento a partir del codigo externo
			//     y utilizando la clase MIME del documento que nos lo porporciona el cliente
			BitLog.debug("CustodiaInternaBean: Obtenemos el documento " + nombreDocumento);
			doc = obtenerDocumento(apl, claseDocumento, nombreDocumento, codigoExterno, codigoExternoTipoDocumento, datos);

			// A new document has no id yet; the log receives it after guardarCustodiaDocumento.
			if (!doc.isNuevo())
			{
				ldo.setIdDocumento(doc.getId());
			}

			// 6.- Obtenemos la politica de custodia
			BitLog.debug("CustodiaInternaBean: Obtenemos la politica de custodia del documento a custodiar ");
			pcu = obtenerPoliticaCustodiaDocumento(doc);
			doc.setIdPoliticaCustodia(pcu.getId());

			//Comprobamos que podemos custodiar el documento
			if (!doc.isFirmado() && !pcu.isCustodiarSinFirma())
			{
				throw new PoliticaCustodiaException(" La pollitica no permite custodiar documentos de tipo " + doc.getNombreTipoDocumento() + " sin firmar ", true);
			}

			// 7.-  Obtenemos la ultima custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la ultima custodia del documento ");
			// The last custody is looked up for the latest active hierarchy version of the policy.
			ultimaCustodia = obtenerUltimaCustodiaDocumento(doc, pcu.getUltimaVersionJerarquiaFirmas());

			// A missing custody date means there is no previous custody for that version.
			if (ultimaCustodia != null && ultimaCustodia.getFechaCustodia() != null)
			{
				if (!doc.isFirmado())
				{
					//Documento sin firmar ya custodiado: no se permite volver a custodiarlo
					throw new DocumentoArchivadoException("El documento se archiv\u00ef\u00bf\u0153 anteriormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia()));
				}
				else if (pcu.getUltimaVersionJerarquiaFirmas() > ultimaCustodia.getVersionJerarquiaFirmas() ||
					!ultimaCustodia.getResultadoCustodia().isArchivado())
				{
					//Existe una version superior de la jerarquia de firmas o la ultima custodia no quedo archivada:
					//se permite volver a custodiar el documento
					doc.setFechaSellado(null);
					doc.setFechaPurgado(null);
				}
				else
				{
					//La ultima custodia quedo archivada y no existe una version superior de la jerarquia de firmas
					String mensaje = "El documento se archivo anteiormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia());
					mensaje += " con la version " + ultimaCustodia.getVersionJerarquiaFirmas() + " de la jerarquia de firmas y actualmente no existe una version superior ";
					throw new DocumentoArchivadoException(mensaje);
				}
			}

			//7.- Guardamos la version de la jerarquia de firmas de la custodia
			if (doc.isFirmado())
			{
				// Records which hierarchy version this custody was verified against.
				doc.setVersionJerarquiaFirmas(pcu.getUltimaVersionJerarquiaFirmas());
			}

			if(doc.isNuevo())
			{
				doc.setFechaCreacion(BitFecha.getFechaCompletaActual());
			}

			//8.- Obtenemos la custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la custodia del documento ");
			custodiaActual = obtenerCustodiaDocumento(doc, pcu);
			// The next stamp date is now plus periodoSellado days. With 30, a document archived
			// now has its first archive stamp due 30 days later. It is set before
			// guardarCustodiaDocumento so the document row written there carries it.
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				//Si el documento ha sido custodiado correctamente es archivado. En este caso ponemos
				//la fecha del siguiente sello en el documento
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_YEAR, periodoSellado);
				doc.setFechaSellado(new Timestamp(gc.getTimeInMillis()));
			}

			//9.- Preparamos la descripcion del log del documento
			//    Se toma el relato de las firmas del documento
			resultadoCustodia = custodiaActual.getResultadoCustodia();
			if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null)
			{
				ResultadoFirmaListadoData[] resultadoFirmas = resultadoCustodia.getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
				if (resultadoFirmas != null)
				{
					descripcion += "El documento tiene  " + resultadoFirmas.length + " niveles de firma \n";
					for (int i = 0; i < resultadoFirmas.length; i++)
					{
						ResultadoFirmaListadoData listRfi = resultadoFirmas[i];
						// A level whose list is null or empty is reported as not obtained rather
						// than as zero signatures.
						if (listRfi != null && listRfi.getNumeroFilas() > 0)
						{
							descripcion += "- El nivel " + (i + 1) + " tiene " + listRfi.getNumeroFilas() + " firmas\n ";
						}
						else
						{
							descripcion += "- No se pudieron obtener las firmas del nivel " + (i + 1);
						}
					}
				}
				else
				{
					descripcion += "El documento no tiene firmas ";
				}
			}
			else
			{
				descripcion += "El documento no tiene firmas ";
			}
			ldo.setDescripcion(descripcion);

			// A signature verification failure arrives inside the result, not as a thrown
			// exception. In that case no signers are collected and listFim stays null. The custody
			// row and its signature results are still saved, and the error is written to the log
			// without marking a rollback.
			cux = resultadoCustodia.getCustodiaException();
			if (cux == null)
			{
				//10.- Se recuperan los firmantes que no estaban presentes en la ultima custodia del documento
				BitLog.debug("CustodiaInternaBean: Obtenemos la lista de firmantes a crear en la nueva custodia  ");
				listFim = obtenerNuevosFirmantes(resultadoCustodia.getResultadoVerificacionJerarquiaFirmas(), ultimaCustodia);
			}

			//Guardar la custodia en base de datos y repositorio
			BitLog.debug("CustodiaInternaBean: Inicio de procedimiento para guardar la custodia en base de datos y repositorio");
			// guardarCustodiaDocumento returns the document after storing the file, so doc is
			// reassigned before its id is read.
			doc = guardarCustodiaDocumento(doc, custodiaActual, listFim);

			//Logamos el identificador de la custodia y del docuemento
			ldo.setIdCustodia(custodiaActual.getId());
			ldo.setIdDocumento(doc.getId());

			//Si el resultado del docuemento es archivado se genera el sello de custodia
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				if (DocumentoData.XADES.equals(doc.getClase()))
				{
					BitLog.debug("CustodiaInternaBean: Inicio de procedimiento para construir el XAdES-C y sellarlo");
					doc.getBuilder().generarSelloCustodia();
				}
				else
				{
					BitLog.debug("CustodiaInternaBean: Inicio de procedimiento para construir el CAdES-C y sellarlo");
					doc.getBuilder().generarSelloCustodia();
				}
			}

			BitLog.debug("CustodiaInternaBean: Finalizada custodia ");
		}
		catch (CustodiaException cuex)
		{
			// Exceptions become part of the returned result. The transaction is only marked for
			// rollback later, inside log().
			resultadoCustodia.setCustodiaException(cuex);
			resultadoCustodia.setCustodiado(false);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			UnknownException ux = new UnknownException(ex);
			resultadoCustodia.setCustodiaException(ux);
			resultadoCustodia.setCustodiado(false);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del documento ");
			// Runs for every outcome, so each call leaves a log entry unless logging itself fails.
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento ");
			// Rolling back the transaction does not touch the files already written to the
			// repository. So when the custody had been stored, the document file and every stamp
			// file written during this call are restored by hand. A stamp that cannot be restored
			// is only reported through enviarEmailError, and the loop continues with the rest.
			_context.setRollbackOnly();
			if (resultadoCustodia.isCustodiado())
			{
				restaurarDocumento(doc);
				for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
				{
					SelloData sel = (SelloData) listSellosCreadosCustodia.get(i);
					if (!custodiaRepository.restaurarSello(sel, doc))
					{
						enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
					}
				}
			}
			// A log failure replaces any earlier error in the result and marks the custody as not
			// done.
			resultadoCustodia.setCustodiaException(lex);
			resultadoCustodia.setCustodiado(false);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la custodia ");
		return resultadoCustodia;
	}



	public ResultadoCustodia custodiar_v2(byte[] xmlCustodiaRequest, String claseDocumento)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		ResultadoCustodia resultadoCustodia = null;
		CustodiaRequestParser custodiaRequestParser = null;
		AplicacionData apl = null;
		DocumentoData doc = null;
		PoliticaCustodiaData pcu = null;
		CustodiaData ultimaCustodia = null;
		CustodiaData custodiaActual = null;
		FirmanteListadoData listFim = null;
		CustodiaException cux = null;
		boolean rollback = false;

		String descripcion = "";

		CadESBuilder cadesBuilder = null;
		XAdESBuilder xadesBuilder = null;

		try
		{
			//1.- Se le la clase de log de datos de documento
			ldo = new LogDocumentoData(Accion.CUSTODIA);

			//Se crea la clase resultado de custodia
			resultadoCustodia = new ResultadoCustodia();

			//Se le la clase para parsear la entrada
			custodiaRequestParser = new CustodiaRequestParser();

			//2.- Se parsea la entrada para obtener los datos de la custodia
			BitLog.debug("CustodiaInternaBean: Parseamos el XML recibido ");
			listSellosCreadosCustodia.clear();
			// Same flow as custodiar, except that the request arrives as bytes and goes to
			// parse_v2.
			custodiaRequestParser.parse_v2(xmlCustodiaRequest);
			usuario = custodiaRequestParser.getUsuario();

			//Se establecen los datos de la llamada para logar posteriormente
			ldo.setNombreDocumento(custodiaRequestParser.getNombreDocumento());
			ldo.setCodigoExterno(custodiaRequestParser.getCodigoExterno());

			//3.- Se hace login de la aplicacion llamadora
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + custodiaRequestParser.getUsuario());
			apl = loginAplicacion(custodiaRequestParser.getUsuario(), custodiaRequestParser.getPassword());

			//4.- Se toman los datos del documento a custodiar
			String nombreDocumento = custodiaRequestParser.getNombreDocumento();
			String codigoExterno = custodiaRequestParser.getCodigoExterno();
			String codigoExternoTipoDocumento = custodiaRequestParser.getCodigoExternoTipoDocumento();
			byte[] datos = custodiaRequestParser.getDatosDocumento();

			// 5.- Cargamos el documento a partir del codigo externo
			//     y utilizando la clase MIME del documento que nos lo porporciona el cliente
			BitLog.debug("CustodiaInternaBean: Obtenemos el documento " + nombreDocumento);
			doc = obtenerDocumento(apl, claseDocumento, nombreDocumento, codigoExterno, codigoExternoTipoDocumento, datos);

			if (!doc.isNuevo())
			{
				ldo.setIdDocumento(doc.getId());
			}

			// 6.- Obtenemos la politica de custodia
			BitLog.debug("CustodiaInternaBean: Obtenemos la politica de custodia del documento a custodiar ");
			pcu = obtenerPoliticaCustodiaDocumento(doc);
			doc.setIdPoliticaCustodia(pcu.getId());

			//Comprobamos que podemos custodiar el documento
			if (!doc.isFirmado() && !pcu.isCustodiarSinFirma())
			{
				throw new PoliticaCustodiaException(" La pollitica no permite custodiar documentos de tipo " + doc.getNombreTipoDocumento() + " sin firmar ", true);
			}

			// 7.-  Obtenemos la ultima custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la ultima custodia del documento ");
			ultimaCustodia = obtenerUltimaCustodiaDocumento(doc, pcu.getUltimaVersionJerarquiaFirmas());

			if (ultimaCustodia != null && ultimaCustodia.getFechaCustodia() != null)
			{
				if (!doc.isFirmado())
				{
					//Documento sin firmar ya custodiado: no se permite volver a custodiarlo
					throw new DocumentoArchivadoException("El documento se archiv\u00ef\u00bf\u0153 anteriormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia()));
				}
				else if (pcu.getUltimaVersionJerarquiaFirmas() > ultimaCustodia.getVersionJerarquiaFirmas() ||
					!ultimaCustodia.getResultadoCustodia().isArchivado())
				{
					//Existe una version superior de la jerarquia de firmas o la ultima custodia no quedo archivada:
					//se permite volver a custodiar el documento
					doc.setFechaSellado(null);
					doc.setFechaPurgado(null);
				}
				else
				{
					//La ultima custodia quedo archivada y no existe una version superior de la jerarquia de firmas
					String mensaje = "El documento se archivo anteiormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia());
					mensaje += " con la version " + ultimaCustodia.getVersionJerarquiaFirmas() + " de la jerarquia de firmas y actualmente no existe una version superior ";
					throw new DocumentoArchivadoException(mensaje);
				}
			}

			//7.- Guardamos la version de la jerarquia de firmas de la custodia
			if (doc.isFirmado())
			{
				doc.setVersionJerarquiaFirmas(pcu.getUltimaVersionJerarquiaFirmas());
			}

			if(doc.isNuevo())
			{
				doc.setFechaCreacion(BitFecha.getFechaCompletaActual());
			}

			//8.- Obtenemos la custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la custodia del documento ");
			custodiaActual = obtenerCustodiaDocumento(doc, pcu);
			// Archived documents get their next stamp date now plus periodoSellado days before
			// they are saved.
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				//Si el documento ha sido custodiado correctamente es archivado. En este caso ponemos
				//la fecha del siguiente sello en el documento
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_YEAR, periodoSellado);
				doc.setFechaSellado(new Timestamp(gc.getTimeInMillis()));
			}


			//9.- Preparamos la descripcion del log del documento
			//    Se toma el relato de las firmas del documento
			resultadoCustodia = custodiaActual.getResultadoCustodia();
			if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null)
			{
				ResultadoFirmaListadoData[] resultadoFirmas = resultadoCustodia.getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
				if (resultadoFirmas != null)
				{
					descripcion += "El documento tiene  " + resultadoFirmas.length + " niveles de firma \n";
					for (int i = 0; i < resultadoFirmas.length; i++)
					{
						ResultadoFirmaListadoData listRfi = resultadoFirmas[i];
						if (listRfi != null && listRfi.getNumeroFilas() > 0)
						{
							descripcion += "- El nivel " + (i + 1) + " tiene " + listRfi.getNumeroFilas() + " firmas\n ";
						}
						else
						{
							descripcion += "- No se pudieron obtener las firmas del nivel " + (i + 1);
						}
					}
				}
				else
				{
					descripcion += "El documento no tiene firmas ";
				}
			}
			else
			{
				descripcion += "El documento no tiene firmas ";
			}
			ldo.setDescripcion(descripcion);

			// When verification left an exception in the result, listFim stays null.
			// guardarCustodiaDocumento then stores the custody and its results but no signers. The
			// error reaches the log with rollback still false.
			cux = resultadoCustodia.getCustodiaException();
			if (cux == null)
			{
				//10.- Se recuperan los firmantes que no estaban presentes en la ultima custodia del documento
				BitLog.debug("CustodiaInternaBean: Obtenemos la lista de firmantes a crear en la nueva custodia  ");
				listFim = obtenerNuevosFirmantes(resultadoCustodia.getResultadoVerificacionJerarquiaFirmas(), ultimaCustodia);
			}

			//Guardar la custodia en base de datos y repositorio
			BitLog.debug("CustodiaInternaBean: Guardamos la custodia ");
			// Saves the document, the custody, the signers and the stamp files; on failure it
			// restores the files before rethrowing.
			doc = guardarCustodiaDocumento(doc, custodiaActual, listFim);



			
			//Logamos el identificador de la custodia y del docuemento
			ldo.setIdCustodia(custodiaActual.getId());
			ldo.setIdDocumento(doc.getId());
			
			// Set after guardarCustodiaDocumento, when the custody id exists, and before the stamp
			// is generated.
			doc.setCodigoCustodia(custodiaActual.getId());

			//Si el resultado del docuemento es archivado se genera el sello de custodia
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				if (DocumentoData.XADES.equals(doc.getClase()))
				{
					BitLog.debug("Se contstruye el XAdES-C y se sella");
					// A GeneracionSelloException, whether thrown directly or carried as the cause
					// of an XAdESException, is not treated as a custody failure. The document is
					// only flagged as pending a stamp, and the scheduled generarSellosPendientes
					// generates it later. Any other error is rethrown to the outer catch, which
					// rolls the whole custody back.
					try
					{
						doc.getBuilder().generarSelloCustodia();
					}
					catch(CustodiaException ce)
					{
						BitLog.debug("CustodiaInternaBean: se captura la excepcion al generar los sellos de custodia para ver si es por servidor de sellado caido");
						if(ce instanceof GeneracionSelloException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una GeneracionSelloException en la generacion de los sellos de custodia. Dejamos en standb-by esta operacion");
							ce.printStackTrace();

							//Guardamos el documento en la tabla de pendientes de sellar
							DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
							documentoDAO.setDocumentoPendienteSello(doc, true);
						}
						else if(ce instanceof XAdESException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una CadESException en la generacion de los sellos de custodia");
							XAdESException xadEx = (XAdESException)ce;

							if(xadEx.getCausedByException() != null && (xadEx.getCausedByException() instanceof GeneracionSelloException) )
							{
								BitLog.debug("CustodiaInternaBean: Dejamos en standb-by esta operacion");
								ce.printStackTrace();	

								//Guardamos el documento en la tabla de pendientes de sellar
								DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
								documentoDAO.setDocumentoPendienteSello(doc, true);
							}
							else
							{
								throw ce;
							}
						}
						else
						{
							BitLog.debug("CustodiaInternaBean: La causa de la excepcion no es servidor caido, lanzamos la excepcion hacia arriba");
							throw ce;
						}

					}

				}
				else
				{
					BitLog.debug("CustodiaInternaBean: Vamos a contstruir el CadES-C y a sellarlo");
					// The CAdES branch follows the same rule as XAdES. A GeneracionSelloException,
					// directly or as the cause of a CadESException, defers the stamp. Every other
					// CustodiaException is rethrown and rolls back the custody.
					try
					{
						doc.getBuilder().generarSelloCustodia();
					}
					catch(CustodiaException ce)
					{
						BitLog.debug("CustodiaInternaBean: se captura la excepcion al generar los sellos de custodia para ver si es por servidor de sellado caido");
						if(ce instanceof GeneracionSelloException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una GeneracionSelloException en la generacion de los sellos de custodia. Dejamos en standb-by esta operacion");
							ce.printStackTrace();


							//Guardamos el documento en la tabla de pendientes de sellar
							DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
							documentoDAO.setDocumentoPendienteSello(doc, true);
						}
						else if(ce instanceof CadESException)
						{

							BitLog.debug("CustodiaInternaBean: Se detecta una CadESException en la generacion de los sellos de custodia");
							CadESException cadEx = (CadESException)ce;

							if(cadEx.getCausedByException() != null && (cadEx.getCausedByException() instanceof GeneracionSelloException) )
							{
								BitLog.debug("CustodiaInternaBean: Dejamos en standb-by esta operacion");
								ce.printStackTrace();

								//Guardamos el documento en la tabla de pendientes de sellar
								DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
								documentoDAO.setDocumentoPendienteSello(doc, true);
							}
							else
							{
								throw ce;
							}
						}
						else
						{
							BitLog.debug("CustodiaInternaBean: La causa de la excepcion no es servidor caido, lanzamos la excepcion hacia arriba");
							throw ce;
						}
					}

				}
			}


			BitLog.debug("CustodiaInternaBean: Finalizada custodia ");
		}
		catch (CustodiaException cuex)
		{
			cuex.printStackTrace();
			resultadoCustodia.setCustodiaException(cuex);
			resultadoCustodia.setCustodiado(false);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			UnknownException ux = new UnknownException(ex);
			resultadoCustodia.setCustodiaException(ux);
			resultadoCustodia.setCustodiado(false);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del documento ");
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento ");
			// Files written by this call are not covered by the rollback, so the document and the
			// stamps listed in listSellosCreadosCustodia are restored explicitly.
			_context.setRollbackOnly();
			if (resultadoCustodia.isCustodiado())
			{
				restaurarDocumento(doc);
				for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
				{
					SelloData sel = (SelloData) listSellosCreadosCustodia.get(i);
					if (!custodiaRepository.restaurarSello(sel, doc))
					{
						enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
					}
				}
			}
			resultadoCustodia.setCustodiaException(lex);
			resultadoCustodia.setCustodiado(false);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la custodia ");
		return resultadoCustodia;
	}

	public ResultadoCustodia custodiar_v2(byte[] datos, String claseDocumento, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento, String usuario, String password)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		ResultadoCustodia resultadoCustodia = null;
		AplicacionData apl = null;
		DocumentoData doc = null;
		PoliticaCustodiaData pcu = null;
		CustodiaData ultimaCustodia = null;
		CustodiaData custodiaActual = null;
		FirmanteListadoData listFim = null;
		CustodiaException cux = null;
		boolean rollback = false;

		String descripcion = "";

		try
		{
			//1.- Se le la clase de log de datos de documento
			ldo = new LogDocumentoData(Accion.CUSTODIA);

			//Se crea la clase resultado de custodia
			resultadoCustodia = new ResultadoCustodia();

			// this. is needed because the parameter shadows the field that log() reads.
			this.usuario = usuario;
			listSellosCreadosCustodia.clear();

			//Se establecen los datos de la llamada para logar posteriormente
			ldo.setNombreDocumento(nombreDocumento);
			ldo.setCodigoExterno(codigoExterno);

			//3.- Se hace login de la aplicacion llamadora
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + usuario);
			// Same login check as for the XML request, using the credentials passed directly.
			apl = loginAplicacion(usuario, password);

			// 5.- Cargamos el documento a partir del codigo externo
			//     y utilizando la clase MIME del documento que nos lo porporciona el cliente
			BitLog.debug("CustodiaInternaBean: Obtenemos el documento " + nombreDocumento);
			doc = obtenerDocumento(apl, claseDocumento, nombreDocumento, codigoExterno, codigoExternoTipoDocumento, datos);

			if (!doc.isNuevo())
			{
				ldo.setIdDocumento(doc.getId());
			}

			// 6.- Obtenemos la politica de custodia
			BitLog.debug("CustodiaInternaBean: Obtenemos la politica de custodia del documento a custodiar ");
			pcu = obtenerPoliticaCustodiaDocumento(doc);
			doc.setIdPoliticaCustodia(pcu.getId());

			//Comprobamos que podemos custodiar el documento
			if (!doc.isFirmado() && !pcu.isCustodiarSinFirma())
			{
				throw new PoliticaCustodiaException(" La politica no permite custodiar documentos de tipo " + doc.getNombreTipoDocumento() + " sin firmar ", true);
			}

			// 7.-  Obtenemos la ultima custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la ultima custodia del documento ");
			ultimaCustodia = obtenerUltimaCustodiaDocumento(doc, pcu.getUltimaVersionJerarquiaFirmas());

			if (ultimaCustodia != null && ultimaCustodia.getFechaCustodia() != null)
			{
				if (!doc.isFirmado())
				{
					//Documento sin firmar ya custodiado: no se permite volver a custodiarlo
					throw new DocumentoArchivadoException("El documento se archiv\u00ef\u00bf\u0153 anteriormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia()));
				}
				else if (pcu.getUltimaVersionJerarquiaFirmas() > ultimaCustodia.getVersionJerarquiaFirmas() ||
					!ultimaCustodia.getResultadoCustodia().isArchivado())
				{
					//Existe una version superior de la jerarquia de firmas o la ultima custodia no quedo archivada:
					//se permite volver a custodiar el documento
					doc.setFechaSellado(null);
					doc.setFechaPurgado(null);
				}
				else
				{
					//La ultima custodia quedo archivada y no existe una version superior de la jerarquia de firmas
					String mensaje = "El documento se archivo anteiormente en el sistema el " + BitFecha.getFechaFormateadaEstandar(ultimaCustodia.getFechaCustodia());
					mensaje += " con la version " + ultimaCustodia.getVersionJerarquiaFirmas() + " de la jerarquia de firmas y actualmente no existe una version superior ";
					throw new DocumentoArchivadoException(mensaje);
				}
			}

			//7.- Guardamos la version de la jerarquia de firmas de la custodia
			if (doc.isFirmado())
			{
				doc.setVersionJerarquiaFirmas(pcu.getUltimaVersionJerarquiaFirmas());
			}

			if(doc.isNuevo())
			{
				doc.setFechaCreacion(BitFecha.getFechaCompletaActual());
			}

			//8.- Obtenemos la custodia del documento
			BitLog.debug("CustodiaInternaBean: Obtenemos la custodia del documento ");
			custodiaActual = obtenerCustodiaDocumento(doc, pcu);
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				//Si el documento ha sido custodiado correctamente es archivado. En este caso ponemos
				//la fecha del siguiente sello en el documento
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_YEAR, periodoSellado);
				doc.setFechaSellado(new Timestamp(gc.getTimeInMillis()));
			}

			//9.- Preparamos la descripcion del log del documento
			//    Se toma el relato de las firmas del documento
			resultadoCustodia = custodiaActual.getResultadoCustodia();
			if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null)
			{
				ResultadoFirmaListadoData[] resultadoFirmas = resultadoCustodia.getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
				if (resultadoFirmas != null)
				{
					descripcion += "El documento tiene  " + resultadoFirmas.length + " niveles de firma \n";
					for (int i = 0; i < resultadoFirmas.length; i++)
					{
						ResultadoFirmaListadoData listRfi = resultadoFirmas[i];
						if (listRfi != null && listRfi.getNumeroFilas() > 0)
						{
							descripcion += "- El nivel " + (i + 1) + " tiene " + listRfi.getNumeroFilas() + " firmas\n ";
						}
						else
						{
							descripcion += "- No se pudieron obtener las firmas del nivel " + (i + 1);
						}
					}
				}
				else
				{
					descripcion += "El documento no tiene firmas ";
				}
			}
			else
			{
				descripcion += "El documento no tiene firmas ";
			}
			ldo.setDescripcion(descripcion);

			// A verification error carried in the result skips signer collection. The custody is
			// still stored, and the error is logged without rollback.
			cux = resultadoCustodia.getCustodiaException();
			if (cux == null)
			{
				//10.- Se recuperan los firmantes que no estaban presentes en la ultima custodia del documento
				BitLog.debug("CustodiaInternaBean: Obtenemos la lista de firmantes a crear en la nueva custodia  ");
				listFim = obtenerNuevosFirmantes(resultadoCustodia.getResultadoVerificacionJerarquiaFirmas(), ultimaCustodia);
			}

			//Guardar la custodia en base de datos y repositorio
			BitLog.debug("CustodiaInternaBean: Guardamos la custodia ");
			// Stores rows and files exactly as in the other entry points.
			doc = guardarCustodiaDocumento(doc, custodiaActual, listFim);

			//Guardamos el codigo de la custodia en el documento
			doc.setCodigoCustodia(custodiaActual.getId());

			//Logamos el identificador de la custodia y del docuemento
			ldo.setIdCustodia(custodiaActual.getId());
			ldo.setIdDocumento(doc.getId());

			//Si el resultado del docuemento es archivado se genera el sello de custodia
			if (custodiaActual.getResultadoCustodia().isArchivado())
			{
				if (DocumentoData.XADES.equals(doc.getClase()))
				{
					BitLog.debug("CustodiaInternaBean: Se contstruye el XAdES-C y se sella");
					// A stamp failure, direct or wrapped in an XAdESException, defers the stamp
					// through the pending flag instead of failing the custody. Other errors are
					// rethrown.
					try
					{
						doc.getBuilder().generarSelloCustodia();
					}
					catch(CustodiaException ce)
					{
						BitLog.debug("CustodiaInternaBean: se captura la excepcion al generar los sellos de custodia para ver si es por servidor de sellado caido");
						if(ce instanceof GeneracionSelloException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una GeneracionSelloException en la generacion de los sellos de custodia. Dejamos en standb-by esta operacion");
							ce.printStackTrace();

							//Guardamos el documento en la tabla de pendientes de sellar
							DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
							documentoDAO.setDocumentoPendienteSello(doc, true);
						}
						else if(ce instanceof XAdESException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una CadESException en la generacion de los sellos de custodia");
							XAdESException xadEx = (XAdESException)ce;

							if(xadEx.getCausedByException() != null && (xadEx.getCausedByException() instanceof GeneracionSelloException) )
							{
								BitLog.debug("CustodiaInternaBean: Dejamos en standb-by esta operacion");
								ce.printStackTrace();	

								//Guardamos el documento en la tabla de pendientes de sellar
								DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
								documentoDAO.setDocumentoPendienteSello(doc, true);
							}
							else
							{
								throw ce;
							}
						}
						else
						{
							BitLog.debug("CustodiaInternaBean: La causa de la excepcion no es servidor caido, lanzamos la excepcion hacia arriba");
							throw ce;
						}
					}

				}
				else
				{
					BitLog.debug("CustodiaInternaBean: Vamos a contstruir el CadES-C y a sellarlo");
					try
					{
						doc.getBuilder().generarSelloCustodia();
					}
					catch(GeneracionSelloException gse)
					{
						BitLog.debug("CustodiaInternaBean: Se detecta un fallo en la generacion de los sellos de custodia. Dejamos en standb-by esta operacion");
						gse.printStackTrace();

						//Guardamos el documento en la tabla de pendientes de sellar
						DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
						documentoDAO.setDocumentoPendienteSello(doc, true);
					}
					catch(CustodiaException ce)
					{
						BitLog.debug("CustodiaInternaBean: se captura la excepcion al generar los sellos de custodia para ver si es por servidor de sellado caido");
						if(ce instanceof GeneracionSelloException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una GeneracionSelloException en la generacion de los sellos de custodia. Dejamos en standb-by esta operacion");
							ce.printStackTrace();

							//Guardamos el documento en la tabla de pendientes de sellar
							DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
							documentoDAO.setDocumentoPendienteSello(doc, true);
						}
						else if(ce instanceof CadESException)
						{
							BitLog.debug("CustodiaInternaBean: Se detecta una CadESException en la generacion de los sellos de custodia");
							CadESException cadEx = (CadESException)ce;

							if(cadEx.getCausedByException() != null && (cadEx.getCausedByException() instanceof GeneracionSelloException) )
							{
								BitLog.debug("CustodiaInternaBean: Dejamos en standb-by esta operacion");
								ce.printStackTrace();

								//Guardamos el documento en la tabla de pendientes de sellar
								DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
								documentoDAO.setDocumentoPendienteSello(doc, true);
							}
							else
							{
								throw ce;
							}
						}
						else
						{
							BitLog.debug("CustodiaInternaBean: La causa de la excepcion no es servidor caido, lanzamos la excepcion hacia arriba");
							throw ce;
						}
					}
				}
			}

			BitLog.debug("CustodiaInternaBean: Finalizada custodia ");
		}
		catch (CustodiaException cuex)
		{
			cuex.printStackTrace();
			resultadoCustodia.setCustodiaException(cuex);
			resultadoCustodia.setCustodiado(false);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			UnknownException ux = new UnknownException(ex);
			resultadoCustodia.setCustodiaException(ux);
			resultadoCustodia.setCustodiado(false);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del documento ");
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento ");
			// Same restore as the other entry points. The repository files are put back by hand
			// because marking the transaction rollback-only does not reach them.
			_context.setRollbackOnly();
			if (resultadoCustodia.isCustodiado())
			{
				restaurarDocumento(doc);
				for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
				{
					SelloData sel = (SelloData) listSellosCreadosCustodia.get(i);
					if (!custodiaRepository.restaurarSello(sel, doc))
					{
						enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
					}
				}
			}
			resultadoCustodia.setCustodiaException(lex);
			resultadoCustodia.setCustodiado(false);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la custodia ");
		return resultadoCustodia;

	}

	/**
	 * Para obtener el CadES de un determinado tipo perteneciente al documento. En caso de
	 * documentos SMIME se devuelve el SMIME armado
	 * @param idDocumento
	 * @param versionJerarquiaFirmas
	 * @param tipoCades
	 * @return
	 * @throws CustodiaException
	 */

	public byte[] obtenerCadES(int idDocumento, int versionJerarquiaFirmas, String tipoCades)
	throws CustodiaException
	{
		CadESBuilder cadESBuilder = null;
		DocumentoData doc = null;
		DocumentoDAO documentoDAO = null;
		byte[] cmsSignedData = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			doc = documentoDAO.getDocumento(idDocumento);
			// The requested version is set on the loaded document in memory only; nothing here
			// saves it.
			doc.setVersionJerarquiaFirmas(versionJerarquiaFirmas);

			cadESBuilder = new CadESBuilder(custodiaRepository, doc);
			boolean esSMIME = DocumentoData.SMIME.equals(doc.getClase());

			// An unrecognised tipoCades leaves cmsSignedData null.
			if (CadESBuilder.CadES_T.equals(tipoCades))
			{
				cmsSignedData = cadESBuilder.buildCadES_T();
			}
			else if (CadESBuilder.CadES_C.equals(tipoCades))
			{
				cmsSignedData = cadESBuilder.buildCadES_C();
			}
			else if (CadESBuilder.CadES_X_Long_Type_1.equals(tipoCades))
			{
				cmsSignedData = cadESBuilder.buildCadES_X_Long_Type_1();
			}
			else if (CadESBuilder.CadES_A.equals(tipoCades))
			{
				cmsSignedData = cadESBuilder.buildCadES_A();
			}

			// For S/MIME the built CMS is placed back into the original message, so the caller
			// receives a complete S/MIME document.
			if (esSMIME)
			{
				cmsSignedData = UtilCustodia.replaceCMSSignedDataInSMIME(doc, cmsSignedData);
			}

			return cmsSignedData;
		}
		catch (CustodiaException ce)
		{
			throw ce;
		}
		catch (RemoteException rex)
		{
			// Only data access errors are wrapped; a CustodiaException passes through unchanged.
			throw new AccesoDatosException(rex, false);
		}
	}

	/**
	 * Para obtener el XAdES de un determinado tipo perteneciente al documento
	 * @param idDocumento
	 * @param versionJerarquiaFirmas
	 * @param tipoXAdES
	 * @return
	 * @throws CustodiaException
	 */
	public byte[] obtenerXAdES(int idDocumento, int versionJerarquiaFirmas, String tipoXAdES)
	throws CustodiaException
	{
		XAdESBuilder xadesBuilder = null;
		DocumentoData doc = null;
		DocumentoDAO documentoDAO = null;
		byte[] resultado = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			doc = documentoDAO.getDocumento(idDocumento);
			doc.setVersionJerarquiaFirmas(versionJerarquiaFirmas);

			xadesBuilder = new XAdESBuilder(custodiaRepository, doc);

			// The build methods change the builder's document, and getBytes then serializes
			// whatever it holds. An unrecognised type therefore still returns a serialized
			// document without any build step.
			if (XAdESBuilder.XAdES_T.equals(tipoXAdES))
			{
				xadesBuilder.buildXAdES_T();
			}
			else if (XAdESBuilder.XAdES_C.equals(tipoXAdES))
			{
				xadesBuilder.buildXAdES_C();
			}
			else if (XAdESBuilder.XAdES_X.equals(tipoXAdES))
			{
				xadesBuilder.buildXAdES_X();
			}
			else if (XAdESBuilder.XAdES_X_L.equals(tipoXAdES))
			{
				xadesBuilder.buildXAdES_X_L();
			}
			else if (XAdESBuilder.XAdES_A.equals(tipoXAdES))
			{
				xadesBuilder.buildXAdES_A();
			}

			// Transformer errors raised while serializing become XAdESException.
			try
			{
				resultado = xadesBuilder.getBytes();
			}
			catch (TransformerConfigurationException ex)
			{
				throw new XAdESException(ex);
			}
			catch (TransformerException ex)
			{
				throw new XAdESException(ex);
			}
		}
		catch (RemoteException rex)
		{
			throw new AccesoDatosException(rex, false);
		}

		return resultado;
	}




	/**
	 * Funcion generica para realizar una accion sobre un documento custodiado
	 * @param login
	 * @param password
	 * @param codigoExterno
	 * @param accion
	 * @return
	 * @throws CustodiaException
	 */
	public Resultado realizarAccion(String login, String password, String codigoExterno, Accion accion)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		DocumentoData doc = null;
		AplicacionData apl = null;
		PoliticaCustodiaData pcu = null;
		Resultado resultado = null;
		DocumentoDAO documentoDAO = null;
		JerarquiaFirmasDAO jerDAO = null;
		CustodiaException cux = null;
		boolean eliminadoDocumento = false;
		boolean rollback = false;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();

			// The result object is created before login so that errors from every later step can
			// be attached to it.
			if (Accion.PURGADO.equals(accion))
			{
				resultado = new ResultadoOperacion(accion);
			}
			else if (Accion.RECUPERACION.equals(accion))
			{
				resultado = new ResultadoOperacion(accion);
			}
			else if (Accion.ELIMINACION.equals(accion))
			{
				resultado = new ResultadoOperacion(accion);
			}
			else if (Accion.VERIFICACION.equals(accion))
			{
				resultado = new ResultadoVerificacion();
			}
			else if (Accion.INFORME.equals(accion))
			{
				resultado = new ResultadoInforme();
			}
			else if (Accion.CONSULTA.equals(accion))
			{
				resultado = new ResultadoConsulta();
			}

			ldo = new LogDocumentoData(accion);
			ldo.setCodigoExterno(codigoExterno);
			usuario = login;

			//Identificamos a la aplicacion
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + login);
			apl = loginAplicacion(login, password);

			//Cargamos el documento a partir del codigo externo
			//Se obtiene el documento por el codigo externo y no por el identificador
			//porque es el identificador que conoce la aplicacion llamadora
			BitLog.debug("CustodiaInternaBean: Obtenemos el documento de codigo externo " + codigoExterno);
			// The document is looked up by external code within the logged-in application. The
			// same code under another application is a different document.
			doc = documentoDAO.getDocumentoByCodigoExterno(codigoExterno, apl.getId());

			if (doc == null)
			{
				throw new DocumentoNotFoundException("No se encuentra el documento con codigo " + codigoExterno + " para la aplicacion " + apl.getNombre());
			}
			else
			{
				ldo.setIdDocumento(doc.getId());

				if (doc.isFirmado())
				{
					//Obtenemos la politica de custodia
					BitLog.debug("CustodiaInternaBean: Obtenemos la politica de custodia del documento a custodiar ");
					pcu = obtenerPoliticaCustodiaDocumento(doc);

					//Obtenemos la version de jerarquia de firmas del documento
					jerDAO = JerarquiaFirmasDAO.getDAO();
					// The version is taken from the document's custody, so later reads and
					// verification use the files of that version.
					int version = jerDAO.getVersionJerarquiaFirmasCustodiaDocumento(doc.getId());
					BitLog.debug("CustodiaInternaBean: Obtenemos la version de jerarquia de firmas:" + version + " del documento: " + doc.getId());
					doc.setVersionJerarquiaFirmas(version);

				}
				//Obtenemos los datos del tipo de documento para saber la CLASE del docuemnto
				obtenerTipoDocumento(doc, doc.getCodigoExternoTipoDocumento());

				// INFORME is allowed on deleted or never-stored documents so their history can
				// still be read. Every other action needs a document that is not deleted and has a
				// stored file.
				if (!Accion.INFORME.equals(accion))
				{
					if (doc.getFechaEliminacion() != null)
					{
						String fechaEliminacion = BitFecha.getFechaFormateadaEstandar(doc.getFechaEliminacion()) + " " + BitFecha.getHoraFormateadaEstandar(doc.getFechaEliminacion());
						throw new DocumentoNotFoundException("El documento con codigo " + codigoExterno + " para la aplicacion " + apl.getNombre() + " fue eliminado del sistema en fecha: " + fechaEliminacion);
					}
					if (BitCadena.esCadenaVacia(doc.getRutaFichero()))
					{
						throw new DocumentoNotFoundException("El documento con codigo " + codigoExterno + " no esta custodiado en el sistema ");
					}
				}

				if (Accion.PURGADO.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Purgamos el documento " + doc.getCodigoExterno());
					// Purging only records the date. The file stays in place, and RECUPERACION
					// clears the date again.
					doc.setFechaPurgado(BitFecha.getFechaCompletaActual());
					documentoDAO.setDocumento(doc);

					((ResultadoOperacion) resultado).setOperacionCorrecta(true);
				}
				else if (Accion.RECUPERACION.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Recuperamos el documento " + doc.getCodigoExterno());
					doc.setFechaPurgado(null);
					documentoDAO.setDocumento(doc);

					((ResultadoOperacion) resultado).setOperacionCorrecta(true);
				}
				else if (Accion.ELIMINACION.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Eliminamos el documento " + doc.getCodigoExterno());
					// Deletion is a date on the document row, set in eliminarDocumento.
					resultado = eliminarDocumento(doc);
					eliminadoDocumento = true;
				}
				else if (Accion.VERIFICACION.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Verificamos el documento " + doc.getCodigoExterno());
					resultado = verificarDocumento(doc);
				}
				else if (Accion.INFORME.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Obtenemos el informe del documento " + doc.getCodigoExterno());
					resultado = obtenerInforme(doc);
				}
				else if (Accion.CONSULTA.equals(accion))
				{
					BitLog.debug("CustodiaInternaBean: Consultamos el documento " + doc.getCodigoExterno());
					resultado = consultarDocumento(doc, doc.getVersionJerarquiaFirmas());
				}

			}
		}
		catch (CustodiaException cuex)
		{
			resultado.setCustodiaException(cuex);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			UnknownException ux = new UnknownException(ex);
			resultado.setCustodiaException(ux);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del docuemnto ");
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del docuemento ");
			_context.setRollbackOnly();
			// A log failure only replaces the error in the result; the other fields of the result
			// stay as they were set.
			resultado.setCustodiaException(lex);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la operaci\u00ef\u00bf\u0153n ");
		return resultado;
	}

	//RESERVAS
	/**
	 * Opearcion para reservar un hash para un docuemento que se archivara en un futuro
	 * @param login
	 * @param password
	 * @param codigoExterno
	 * @return
	 */
	public ResultadoReserva reservarDocumento(String login, String password, String codigoExterno)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		ReservaData reservaData = null;
		DocumentoData documentoData = null;
		AplicacionData apl = null;
		ResultadoReserva resultado = null;
		ReservaDAO reservaDAO = null;
		DocumentoDAO documentoDAO = null;
		CustodiaException cux = null;
		boolean rollback = false;

		try
		{
			reservaDAO = ReservaDAO.getDAO();
			documentoDAO = DocumentoDAO.getDAO();

			resultado = new ResultadoReserva();
			ldo = new LogDocumentoData(Accion.RESERVA);
			ldo.setCodigoExterno(codigoExterno);
			usuario = login;

			//Identificamos a la aplicacion
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + login);
			apl = loginAplicacion(login, password);

			//Obtenemos la reserva
			BitLog.debug("CustodiaInternaBean: Intentamos obtener la reserva del documento con codigo " + codigoExterno + " para la aplicacion " + apl.getNombre());
			// There is one reservation per application and external code. An existing reservation
			// is returned with its hash instead of creating another.
			reservaData = reservaDAO.getReserva(apl.getId(), codigoExterno);

			if (reservaData != null)
			{
				// String.getBytes uses the platform default charset.
				resultado.setHash(reservaData.getHash().getBytes());
				resultado.setReservadoDocumento(true);
				resultado.setCodigo(reservaData.getCodExt().getBytes());
				BitLog.debug("CustodiaInternaBean: Reserva ya existente con hash " + reservaData.getHash());
			}
			else
			{
				// Se reserva el documento y se obtiene el hash
				BitLog.debug("CustodiaInternaBean: Reservamos el documento " + codigoExterno);
				reservaData = new ReservaData();
				reservaData.setCodExt(codigoExterno);
				reservaData.setCodApl(apl.getId());

				// The hash is produced by the DAO when the reservation is inserted.
				String hash = reservaDAO.insReserva(reservaData);
				BitLog.debug("CustodiaInternaBean: Hash obtenido " + hash);
				resultado.setHash(hash.getBytes());
				resultado.setReservadoDocumento(true);
				resultado.setCodigo(reservaData.getCodExt().getBytes());
			}

			// The hash goes into the log description for both new and existing reservations.
			ldo.setDescripcion("Hash: " + new String(resultado.getHash()));
		}
		catch (CustodiaException cuex)
		{
			resultado.setCustodiaException(cuex);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			UnknownException ux = new UnknownException(ex);
			resultado.setCustodiaException(ux);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del docuemnto ");
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del docuemento ");
			_context.setRollbackOnly();
			resultado.setCustodiaException(lex);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la operaci\u00ef\u00bf\u0153n ");
		return resultado;
	}

	/**
	 * Operacion para consultar una reserva y obtener el codigo externo del documento asociado
	 * @param login
	 * @param password
	 * @param hash
	 * @return
	 */
	public ResultadoReserva consultarReservaDocumento(String login, String password, String hash)
	throws CustodiaException
	{
		LogDocumentoData ldo = null;
		ReservaData reservaData = null;
		DocumentoData documentoData = null;
		AplicacionData apl = null;
		ResultadoReserva resultado = null;
		ReservaDAO reservaDAO = null;
		DocumentoDAO documentoDAO = null;
		CustodiaException cux = null;
		boolean rollback = false;

		try
		{
			reservaDAO = ReservaDAO.getDAO();
			documentoDAO = DocumentoDAO.getDAO();

			resultado = new ResultadoReserva();
			ldo = new LogDocumentoData(Accion.CONSULTARESERVA);
			ldo.setDescripcion("Hash: " + hash);
			usuario = login;

			//Identificamos a la aplicacion
			BitLog.debug("CustodiaInternaBean: Login de la aplicacion " + login);
			apl = loginAplicacion(login, password);

			//Obtenemos la reserva
			BitLog.debug("CustodiaInternaBean: Obtenemos la reserva con hash " + hash);
			reservaData = reservaDAO.getReserva(hash);
			if (reservaData == null)
			{
				// A missing reservation is returned inside the result, not thrown to the caller.
				throw new ReservaNotFoundException("No existe la reserva con hash " + hash);
			}
			else
			{

				resultado.setReservadoDocumento(true);
				resultado.setHash(reservaData.getHash().getBytes());
				resultado.setCodigo(reservaData.getCodExt().getBytes());
			}
		}
		catch (CustodiaException cuex)
		{
			resultado.setCustodiaException(cuex);
			cux = cuex;
			rollback = true;
		}
		catch (Exception ex)
		{
			UnknownException ux = new UnknownException(ex);
			resultado.setCustodiaException(ux);
			cux = ux;
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del docuemnto ");
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del docuemento ");
			_context.setRollbackOnly();
			resultado.setCustodiaException(lex);
		}

		BitLog.debug("CustodiaInternaBean: Devolviendo el resultado de la operaci\u00ef\u00bf\u0153n ");
		return resultado;
	}

	//METODOS DE LANZAMIENTO POR TAREAS PROGRAMADAS

	/**
	 * Para obtener la lista de docuemento que es necesario generar el sellado
	 * @param fecha
	 * @return
	 * @throws RemoteException
	 */
	public DocumentoListadoData getListaDocumentosSellar(Timestamp fecha)
	throws RemoteException
	{
		DocumentoDAO documentoDAO = null;
		DocumentoListadoData listDoc = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			listDoc = documentoDAO.getListadoDocumentoSellar(fecha);
		}
		catch (BitException bex)
		{
			// Errors mark the transaction rollback-only and reach the scheduled caller as
			// BitException.
			_context.setRollbackOnly();
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, ex.toString());
			_context.setRollbackOnly();
			throw bex;
		}
		return listDoc;
	}


	/**
	 * Para obtener la lista de documentos con sellos pendientes
	 *
	 * @return
	 * @throws RemoteException
	 */
	public DocumentoListadoData getListaDocumentosConSellosPendientes()
	throws RemoteException
	{
		DocumentoDAO documentoDAO = null;
		DocumentoListadoData listDoc = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			listDoc = documentoDAO.getListaDocumentosConSellosPendientes();
		}
		catch (BitException bex)
		{
			_context.setRollbackOnly();
			throw bex;
		}
		catch (Exception ex)
		{
			// Any other error is wrapped with code BIT-UNK000 before it is rethrown.
			BitException bex = new BitException("BIT-UNK000", ex, ex.toString());
			_context.setRollbackOnly();
			throw bex;
		}
		return listDoc;
	}
	/**
	 * Obtine la lista de docuiementos a eliminar
	 *
	 * @param fecha
	 * @return
	 * @throws RemoteException
	 */
	public DocumentoListadoData getListaDocumentosEliminar(Timestamp fecha)
	throws RemoteException
	{
		DocumentoDAO documentoDAO = null;
		DocumentoListadoData listDoc = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			listDoc = documentoDAO.getListadoDocumentosEliminar(fecha);
		}
		catch (BitException bex)
		{
			_context.setRollbackOnly();
			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, ex.toString());
			_context.setRollbackOnly();
			throw bex;
		}
		return listDoc;
	}

	//CONSULTAS DE DOCUMENTOS

	public ResultadoConsulta consultarDocumento(DocumentoData doc, int version)
	throws CustodiaException
	{
		ResultadoConsulta resultadoConsulta = null;

		try
		{
			resultadoConsulta = new ResultadoConsulta();

			// The file is read for the given hierarchy version. A missing file is reported as
			// DiscoException with a FileNotFoundException as its cause.
			byte[] datos = custodiaRepository.leerDatosFichero(doc.getRutaFichero(), version);
			if (datos == null)
			{
				throw new DiscoException(new FileNotFoundException("No existe el fichero:" + doc.getRutaFichero() + ".v" + version));
			}
			else
			{
				resultadoConsulta.setDatos(datos);
				resultadoConsulta.setObtenidoDocumento(true);
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof CustodiaException)
			{
				throw (CustodiaException)ex;
			}
			else
			{
				throw new UnknownException(ex);
			}
		}
		return resultadoConsulta;
	}

	/**
	 * Obtiene un sello completo de fichero y base de datos a partir de su identificador
	 * @param id
	 * @param version
	 * @return
	 * @throws CustodiaException
	 */
	public SelloData consultarSello(int id, int version)
	throws CustodiaException
	{
		SelloData sel = null;
		SelloDAO selloDao = null;
		try
		{
			selloDao = SelloDAO.getDAO();

			//Buscamos sello y lo leemos del fichero
			sel = selloDao.getSello(id);
			// The stamp row supplies the path, and the content is read from disk for the given
			// version.
			sel.setEncoded(custodiaRepository.leerDatosFichero(sel.getRutaFichero(), version));
		}
		catch (RemoteException rex)
		{
			throw new UnknownException(rex);
		}
		return sel;
	}

	/**
	 * Para obtener la lista de recursos de validacion (CRLs y respuestas de OCSP) de un firmante
	 * @param idFim
	 * @param versionJerarquiaFirmas
	 * @return
	 * @throws CustodiaException
	 */
	public ArrayList obtenerRecursosValidacionFirmante(int idFim, int versionJerarquiaFirmas)
	throws CustodiaException
	{
		PeticionData pet = null;
		PeticionListadoData listPet = null;
		PeticionDAO peticionDAO = null;
		RecursoValidacion recursoValidacion = null;

		ArrayList listRecVal = new ArrayList();
		try
		{
			peticionDAO = PeticionDAO.getDAO();
			// Only the signer's latest requests for this hierarchy version are turned into
			// resources.
			listPet = peticionDAO.getUltimasPeticionesFirmante(idFim, versionJerarquiaFirmas);
			for (int ip = 0; ip < listPet.getNumeroFilas(); ip++)
			{
				pet = (PeticionData)listPet.getData(ip);

				recursoValidacion = new RecursoValidacion();
				recursoValidacion.setUrl(pet.getUrl());
				recursoValidacion.setFechaValidacion(pet.getFecha());
				recursoValidacion.setSubjectNameCertificado(pet.getSubjectName());
				recursoValidacion.setSerialNumber(pet.getNumeroSerie());

				// A request that has a CRL becomes a CRL resource; any other request is taken as
				// an OCSP response.
				if (pet.getCrl() != null)
				{
					recursoValidacion.setTipo(RecursoValidacion.CRL);
					recursoValidacion.setEncoded(pet.getCrl().getX509CRL().getEncoded());
					recursoValidacion.setNombre(pet.getCrl().getX509CRL().getIssuerDN().getName());
				}
				else
				{
					recursoValidacion.setTipo(RecursoValidacion.RESPUESTA_OCSP);
					recursoValidacion.setEncoded(pet.getRespuestaOCSP().getEncoded());
					try
					{
						ResponderID respId = pet.getRespuestaOCSP().getResponderId().toASN1Object();
						ASN1InputStream asn1 = new ASN1InputStream(respId.getDEREncoded());
						DERTaggedObject der = (DERTaggedObject)asn1.readObject();
						// Only a responder id with tag 4 is read as an X.509 name; any other tag
						// gives "No disponible".
						if (der.getTagNo() == 4)
						{
							X509Name name = new X509Name((ASN1Sequence)der.getObject());
							recursoValidacion.setNombre(name.toString());
						}
						else
						{
							recursoValidacion.setNombre("No disponible");
						}
					}
					catch (Exception ex)
					{
					}
				}

				listRecVal.add(recursoValidacion);
			}
		}
		catch (RemoteException rex)
		{
			throw new UnknownException(rex);
		}
		catch (CRLException crlx)
		{
			throw new UnknownException(crlx);
		}
		catch (IOException iox)
		{
			throw new UnknownException(iox);
		}

		return listRecVal;
	}

	/**
	 * Obtiene la lista de recursos de validacion (CRLs y RepuestaOCSP) de un determinado sello
	 * @param idSel
	 * @return lista de RecursoValidacion
	 * @throws CustodiaException
	 */
	public ArrayList obtenerRecursosValidacionSello(int idSel)
	throws CustodiaException
	{
		PeticionData pet = null;
		PeticionListadoData listPet = null;
		PeticionDAO peticionDAO = null;
		RecursoValidacion recursoValidacion = null;

		ArrayList recursosValidacion = new ArrayList();
		try
		{
			peticionDAO = PeticionDAO.getDAO();
			listPet = peticionDAO.getPeticionesSello(idSel);
			for (int ip = 0; ip < listPet.getNumeroFilas(); ip++)
			{
				pet = (PeticionData)listPet.getData(ip);

				recursoValidacion = new RecursoValidacion();
				recursoValidacion.setUrl(pet.getUrl());
				recursoValidacion.setFechaValidacion(pet.getFecha());
				recursoValidacion.setSubjectNameCertificado(pet.getSubjectName());
				recursoValidacion.setSerialNumber(pet.getNumeroSerie());

				// Same split as for signers: a CRL when one is present, an OCSP response
				// otherwise.
				if (pet.getCrl() != null)
				{
					recursoValidacion.setTipo(RecursoValidacion.CRL);
					recursoValidacion.setEncoded(pet.getCrl().getX509CRL().getEncoded());
					recursoValidacion.setNombre(pet.getCrl().getX509CRL().getIssuerDN().getName());
				}
				else
				{
					recursoValidacion.setTipo(RecursoValidacion.RESPUESTA_OCSP);
					recursoValidacion.setEncoded(pet.getRespuestaOCSP().getEncoded());
					try
					{
						ResponderID respId = pet.getRespuestaOCSP().getResponderId().toASN1Object();
						ASN1InputStream asn1 = new ASN1InputStream(respId.getDEREncoded());
						DERTaggedObject der = (DERTaggedObject)asn1.readObject();
						if (der.getTagNo() == 4)
						{
							X509Name name = new X509Name((ASN1Sequence)der.getObject());
							recursoValidacion.setNombre(name.toString());
						}
						else
						{
							recursoValidacion.setNombre("No disponible");
						}
					}
					catch (Exception ex)
					{
					}
				}

				recursosValidacion.add(recursoValidacion);
			}
		}
		catch (RemoteException rex)
		{
			throw new UnknownException(rex);
		}
		catch (CRLException crlx)
		{
			throw new UnknownException(crlx);		}
		catch (IOException iox)
		{
			throw new UnknownException(iox);
		}

		return recursosValidacion;
	}

	/**
	 * Funcion para obtener el log de las operaciones realizadas sobre un documento
	 *
	 * @param doc
	 * @return
	 * @throws CustodiaException
	 */
	public ResultadoInforme obtenerInforme(DocumentoData doc)
	throws CustodiaException
	{
		LogDocumentoDAO logDocumentoDao = null;
		CustodiaDAO custodiaDao = null;
		LogDocumentoListadoData listLdo = null;
		LogDocumentoData ldo = null;
		LogDocumentoFiltroData filLdo = null;
		CustodiaData cus = null;
		ResultadoInforme resultadoInforme = null;
		Resultado resultado = null;
		ResultadoInformeAccion resultadoInformeAccion = null;

		try
		{
			resultadoInforme = new ResultadoInforme();
			resultadoInforme.setDocumento(doc);

			logDocumentoDao = LogDocumentoDAO.getDAO();
			custodiaDao = CustodiaDAO.getDAO();

			//Obtenemos el logado de resultados desde la primera operacion
			filLdo = new LogDocumentoFiltroData();
			filLdo.setIdDocumento(doc.getId());
			listLdo = logDocumentoDao.getListadoLogDocumentosFiltro(filLdo);

			// Produces one report entry per log row, in the order the DAO returns them.
			for (int i = 0; i < listLdo.getNumeroFilas(); i++)
			{
				ldo = (LogDocumentoData)listLdo.getData(i);
				if (ldo.getAccion().equals(Accion.CUSTODIA))
				{
					resultado = new ResultadoCustodia();
					// Without a stored custody id, the entry carries an empty ResultadoCustodia.
					if (ldo.getIdCustodia() != 0)
					{
						//Se recuperan los datos de la resultado de la custodia
						cus = custodiaDao.getCustodiaDocumento(doc.getId(), ldo.getIdCustodia());
						resultado = cus.getResultadoCustodia();

					}
				}
				else if (ldo.getAccion().equals(Accion.VERIFICACION))
				{
					// For every other action, success means the log row has an empty error text.
					resultado = new ResultadoVerificacion();
					((ResultadoVerificacion)resultado).setValido(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else if (ldo.getAccion().equals(Accion.PURGADO))
				{
					resultado = new ResultadoOperacion(Accion.PURGADO);
					((ResultadoOperacion)resultado).setOperacionCorrecta(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else if (ldo.getAccion().equals(Accion.RECUPERACION))
				{
					resultado = new ResultadoOperacion(Accion.RECUPERACION);
					((ResultadoOperacion)resultado).setOperacionCorrecta((BitCadena.esCadenaVacia(ldo.getError())));
				}
				else if (ldo.getAccion().equals(Accion.ELIMINACION))
				{
					resultado = new ResultadoOperacion(Accion.ELIMINACION);
					((ResultadoOperacion)resultado).setOperacionCorrecta(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else if (ldo.getAccion().equals(Accion.INFORME))
				{
					resultado = new ResultadoInforme();
					((ResultadoInforme)resultado).setObtenido(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else if (ldo.getAccion().equals(Accion.SELLADO))
				{
					resultado = new ResultadoOperacion(Accion.SELLADO);
					((ResultadoOperacion)resultado).setOperacionCorrecta(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else if (ldo.getAccion().equals(Accion.SELLADO_PENDIENTE))
				{
					resultado = new ResultadoOperacion(Accion.SELLADO_PENDIENTE);
					((ResultadoOperacion)resultado).setOperacionCorrecta(BitCadena.esCadenaVacia(ldo.getError()));
				}
				else
				{
					resultado = new ResultadoOperacion(ldo.getAccion());
					((ResultadoOperacion)resultado).setOperacionCorrecta(BitCadena.esCadenaVacia(ldo.getError()));
				}

				// The stored error message is passed on in the stack trace field.
				resultado.setStackTrace(ldo.getError());
				resultado.setTipoError(ldo.getTipoError());
				resultado.setRequestError(ldo.isRequestError());
				resultadoInformeAccion = new ResultadoInformeAccion(ldo.getAccion(), resultado);
				resultadoInformeAccion.setFecha(ldo.getFecha());
				resultadoInformeAccion.setUsuario(ldo.getUsuario());
				resultadoInformeAccion.setNombreDocumento(ldo.getNombreDocumento());
				resultadoInformeAccion.setCodigoExterno(ldo.getCodigoExterno());

				resultadoInforme.addResultadoInformeAccion(resultadoInformeAccion);
			}

			resultadoInforme.setObtenido(true);
		}
		catch (Exception ex)
		{
			if (ex instanceof CustodiaException)
			{
				throw (CustodiaException)ex;
			}
			else
			{
				throw new UnknownException(ex);
			}
		}

		return resultadoInforme;
	}


	/**
	 * Genera los sellos de archivado de un documento y fija la fecha del siguiente sellado
	 * @param doc
	 * @throws RemoteException
	 */

	public void sellarDocumento(DocumentoData doc)
	throws java.rmi.RemoteException
	{
		DocumentoDAO documentoDAO = null;
		JerarquiaFirmasDAO jerDAO = null;
		PoliticaCustodiaData pcu = null;
		LogDocumentoData ldo = null;
		CustodiaException cux = null;
		boolean rollback = false;

		try
		{
			ldo = new LogDocumentoData();
			ldo.setAccion(Accion.SELLADO);
			ldo.setIdDocumento(doc.getId());
			ldo.setCodigoExterno(doc.getCodigoExterno());
			// Recorded as the log user, which tells scheduled stamping apart from application
			// calls.
			usuario = "TAREA_SELLADO_" + BitFecha.getFechaActualString();

			BitLog.debug("CustodiaInternaBean: Procedimiento de sellado de documento: " + "TAREA_SELLADO_" + BitFecha.getFechaActualString());

			//Cuando no se tiene la version de la jerarquia de firmas se obtiene de la ultima custodia
			if (doc.isFirmado())
			{
				// Version 0 means the document arrived without its hierarchy version. It is taken
				// from the last custody so that the right file is read.
				if (doc.getVersionJerarquiaFirmas() == 0)
				{
					BitLog.debug("CustodiaInternaBean: Documento firmado pero sin version en la jerarquia de firmas");

					//Obtenemos la politica de custodia del documento
					pcu = obtenerPoliticaCustodiaDocumento(doc);
					BitLog.debug("CustodiaInternaBean: Obtenemos la politica de custodia del documento:" + doc.getCodigoExterno() + " Politica:" + pcu.getId());
					doc.setIdPoliticaCustodia(pcu.getId());

					//Obtenemos la version de jerarquia a la que corresponde la ultima custodia
					jerDAO = JerarquiaFirmasDAO.getDAO();
					int version = jerDAO.getVersionJerarquiaFirmasCustodiaDocumento(doc.getId());
					BitLog.debug("CustodiaInternaBean: Obtenemos la version de jerarquia de firmas:" + version + " del documento: " + doc.getId());
					doc.setVersionJerarquiaFirmas(version);
				}
			}


			if (doc.getBuilder() == null) {
				obtenerTipoDocumento(doc, doc.getCodigoExternoTipoDocumento());
			}
			// Bytes that are already present are reused; otherwise they are read for the
			// document's version.
			if ( doc.getBytes() == null) {
				//Leemos el docuemnto del disco
				doc.setBytes(custodiaRepository.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
			}
			BitLog.debug("CustodiaInternaBean: Documento leido del repositorio :" + doc.getRutaFichero());

			if (doc.getBytes() == null)
			{
				String error = "El documento " + doc.getNombre() + " no se encuentra en el disco ";
				BitLog.debug("CustodiaInternaBean:" + error);
				// A missing file is reported as a stamp generation error, not as a missing
				// document.
				throw new GeneracionSelloException(error, false);
			}

			//Establecemos la fecha del siguiente sellado
			documentoDAO = DocumentoDAO.getDAO();
			BitLog.debug("CustodiaInternaBean: Documento en memoria leido del repositorio correctamente");
			// The next date is the current time plus periodoSellado days, and it is saved before
			// the stamps are generated.
			GregorianCalendar fechaSellado = new GregorianCalendar();	
			fechaSellado.setTimeInMillis(BitFecha.getFechaCompletaActual().getTime());
			fechaSellado.add(GregorianCalendar.DAY_OF_YEAR, periodoSellado);
			doc.setFechaSellado(new Timestamp(fechaSellado.getTimeInMillis()));
			documentoDAO.setDocumento(doc);
			BitLog.debug("CustodiaInternaBean: Actualizado en base de datos la fecha de proximo sellado a " + fechaSellado.getTime());


			BitLog.debug("CustodiaInternaBean: Inicio de procedimiento para generar sellado del documento " + doc.getNombre());
			doc.getBuilder().generarSellosArchivado();
			BitLog.debug("CustodiaInternaBean: Sellado correcto");
		}
		catch(CustodiaException cuxe) {
			cux = cuxe;
			rollback = true;
		}	
		catch (RemoteException rex) {
			cux = new GeneracionSelloException(rex,false);
			rollback = true;
		}
		catch (Exception ex)
		{
			cux = new UnknownException(ex);
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del documento ");
			log(ldo, cux, rollback);

			// The original error is rethrown after the log entry is written, so the scheduled task
			// sees the failure.
			if (cux != null) throw cux;

		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento  ");
			_context.setRollbackOnly();
			if (lex != null) throw lex;
		}

	}

	/**
	 * Genera los sellos de custodia correspondientes a un documento ya custodiado, que se encontraba con los sellos pendientes
	 * @param doc DocumentoData con la referencia del documento
	 * @throws RemoteException
	 */
	public void generarSellosPendientes(DocumentoData doc) throws RemoteException
	{
		DocumentoDAO documentoDAO = null; 
		PoliticaCustodiaData pcu = null;
		LogDocumentoData ldo = null;
		CadESBuilder cadESBuilder = null;
		XAdESBuilder xadesBuilder = null;
		CustodiaException cux = null;
		boolean rollback = false;

		try
		{
			ldo = new LogDocumentoData();
			ldo.setAccion(Accion.SELLADO_PENDIENTE);
			ldo.setIdDocumento(doc.getId());
			ldo.setCodigoExterno(doc.getCodigoExterno());
			usuario = "TAREA_SELLADO_PENDIENTE_" + BitFecha.getFechaActualString();

			BitLog.debug("CustodiaInternaBean: Procedimiento de sellado pendiente de documento: " + "TAREA_SELLADO_PENDIENTE_" + BitFecha.getFechaActualString());

			// The file is always re-read here, even when bytes are already set.
			doc.setBytes(custodiaRepository.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));

			if (doc.getBytes() == null)
			{
				throw new GeneracionSelloException("El documento " + doc.getNombre() + " no se encuentra en el disco ", false);
			}

			documentoDAO = DocumentoDAO.getDAO();
			BitLog.debug("CustodiaInternaBean: Documento en memoria leido del repositorio correctamente");

			boolean pendienteSellos = true;
			if (DocumentoData.XADES.equals(doc.getClase()))
			{
				BitLog.debug("CustodiaInternaBean: Inicio de procedimiento para generar sellado pendiente del XAdES-C");
				// A new builder is created from the class instead of using doc.getBuilder().
				xadesBuilder = new XAdESBuilder(custodiaRepository, doc);
				xadesBuilder.generarSelloCustodia();
				pendienteSellos = false;
				BitLog.debug("CustodiaInternaBean: Sello del XAdES correcto");
			}
			else
			{
				BitLog.debug("CustodiaInternaBean: " + " Inicio de procedimiento para generar sellado pendiente del CAdES-C");
				cadESBuilder = new CadESBuilder(custodiaRepository, doc);
				cadESBuilder.generarSelloCustodia();
				pendienteSellos = false;
				BitLog.debug("CustodiaInternaBean: Sello del CAdES correcto");
			}

			// Reached only when the stamp was generated without an exception. The pending flag is
			// cleared together with the new next stamp date.
			if (!pendienteSellos)
			{
				//Establecemos la fecha del siguiente sellado
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.DAY_OF_YEAR, periodoSellado);
				doc.setFechaSellado(new Timestamp(gc.getTimeInMillis()));
				documentoDAO.setDocumentoPendienteSello(doc, false);
				BitLog.debug("CustodiaInternaBean: Actualizado en base de datos la fecha de proximo sellado a " + doc.getFechaSellado());
			}

		}
		catch(CustodiaException cuxe) {
			cux = cuxe;
			rollback = true;
		}	
		catch (RemoteException rex) {
			cux = new GeneracionSelloException(rex,false);
			rollback = true;
		}
		catch (Exception ex)
		{
			cux = new UnknownException(ex);
			rollback = true;
		}

		try
		{
			BitLog.debug("CustodiaInternaBean: Creando el log del documento ");
			log(ldo, cux, rollback);

			if (cux != null) throw cux;
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento  ");
			_context.setRollbackOnly();
			if (lex != null) throw lex;
		}
	}

	public void eliminarDocumentoCaducado(DocumentoData doc)
	throws RemoteException
	{
		CustodiaException cux = null;
		LogDocumentoData ldo = null;
		boolean rollback = false;

		try
		{
			usuario = "TAREA_ELIMINACION_CADUCADOS_" + BitFecha.getFechaActualString();
			BitLog.debug("CustodiaInternaBean: Procedimiento de eliminacion de documento: " + "TAREA_ELIMINACION_CADUCADOS_" + BitFecha.getFechaActualString());

			//Logar la operacion hecha por el usuario
			ldo = new LogDocumentoData(Accion.ELIMINACION);
			ldo.setIdDocumento(doc.getId());
			ldo.setNombreDocumento(doc.getNombre());
			ldo.setCodigoExterno(doc.getCodigoExterno());

			BitLog.debug("CustodiaInternaBean: Vamos a eliminar el documento caducado:" + doc.getId());
			DocumentoDAO documentoDAO = DocumentoDAO.getDAO();
			// Expiry sets the deletion date and hands the document to caducaDocumento.
			doc.setFechaEliminacion(BitFecha.getFechaCompletaActual());
			documentoDAO.caducaDocumento(doc);
			BitLog.debug("CustodiaInternaBean: Documento caducado eliminado con exito");
		}
		catch (Exception ex)
		{
			// Any failure, CustodiaException included, becomes DocumentoEliminadoException. It is
			// logged and never rethrown, so the scheduler receives no error.
			cux = new DocumentoEliminadoException(ex);
			rollback = true;
		}

		try
		{
			log(ldo, cux, rollback);
		}
		catch (LogException lex)
		{
			BitLog.debug("CustodiaInternaBean: Error creando el log del documento  ");
			// A log failure only marks the transaction for rollback here.
			_context.setRollbackOnly();
		}
		return;
	}

	//METODOS AUXILIARES OPERACIONES

	private ResultadoOperacion eliminarDocumento(DocumentoData doc)
	throws CustodiaException
	{
		ResultadoOperacion resultadoOperacion = null;
		DocumentoDAO documentoDAO = null;
		
		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			resultadoOperacion = new ResultadoOperacion(Accion.ELIMINACION);
			// Deletion only sets the date and saves the row; no file is removed here.
			doc.setFechaEliminacion(BitFecha.getFechaCompletaActual());
			documentoDAO.setDocumento(doc);
			resultadoOperacion.setOperacionCorrecta(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (e instanceof CustodiaException)
			{
				throw (CustodiaException)e;
			}
			else
			{
				throw new DocumentoEliminadoException(e);
			}
		}

		return resultadoOperacion;
	}

	public ResultadoVerificacion verificarDocumento(DocumentoData doc)
	throws CustodiaException
	{
		CustodiaData ultimaCustodia = null;
		FirmanteDAO firmanteDAO = null;
		SelloDAO selloDAO = null;

		ResultadoVerificacion resultadoVerificacion = null;
		ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas = null;

		JerarquiaFirmasData jfi = null;
		JerarquiaFirmasFiltroData filJfi = null;
		JerarquiaFirmasDAO jerarquiaFirmasDAO = null;

		FirmanteListadoData[] listFim = null;
		SelloListadoData listSell = null;

		try
		{
			// 1.- Obtenemos la ultima custodia del documento y se comprueba que existe
			BitLog.debug("CustodiaInternaBean: Vamos a obtener la ultima custodia del documento " + doc.getId() + " para la jerarquia " + doc.getVersionJerarquiaFirmas());
			ultimaCustodia = obtenerUltimaCustodiaDocumento(doc, doc.getVersionJerarquiaFirmas());

			// An id of 0 is taken to mean that no custody was stored for this hierarchy version.
			// The method dereferences the returned object without a null check.
			if (ultimaCustodia.getId() == 0)
			{
				//No hay registros de la version de jerarquia del docuemento
				BitLog.debug("CustodiaInternaBean: No se encuentra custodia");
				throw new VerificacionDocumentoException("No se encuentra una custodia v\u00ef\u00bf\u0153lida para el documento", false);
			}
			else
			{
				if (doc.getBuilder() == null) {
					obtenerTipoDocumento(doc, doc.getCodigoExternoTipoDocumento());
				}

				//2.- Leemos el docuemnto del disco
				BitLog.debug("CustodiaInternaBean: Leyendo el docuemento del repositorio:" + doc.getRutaFichero());
				if ( doc.getBytes() == null) {
					doc.setBytes(custodiaRepository.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
				}


				if (doc.getBytes() == null) {
					BitLog.debug("CustodiaInternaBean:No se encuentra el documento");
					throw new DocumentoNotFoundException("No se encuentra la version " + doc.getVersionJerarquiaFirmas() + " del documento " + doc.getNombre() + " en el repositorio ");
				}

				resultadoVerificacion = new ResultadoVerificacion();
				jerarquiaFirmasDAO = JerarquiaFirmasDAO.getDAO();
				firmanteDAO = FirmanteDAO.getDAO();
				selloDAO = SelloDAO.getDAO();

				//3,- Toma el nivel de firma del documento que se obtiene del contenido del mismo
				if (doc.isFirmado())
				{
					BitLog.debug("CustodiaInternaBean: El documento esta firmado. Vamos a obtener el nivel de firma");
					// The signature level is read from the stored file's content, not from the
					// database. The checks below therefore compare what is on disk against what
					// was stored.
					if (DocumentoData.PDF_FIRMADO.equals(doc.getClase()))
					{
						doc.setNivelFirma(obtenerNivelFirmaPDF(new ByteArrayInputStream(doc.getBytes())));
					}
					else if (DocumentoData.SMIME.equals(doc.getClase()))
					{
						doc.setNivelFirma(obtenerNivelFirmaSMIME(new ByteArrayInputStream(doc.getBytes())));
					}
					else if (DocumentoData.XADES.equals(doc.getClase()))
					{
						doc.setNivelFirma(XAdESUtil.obtenerNivelFirmaXAdES(doc.getBytes()));
					}
					BitLog.debug("CustodiaInternaBean: Niveles de firma obtenido:" + doc.getNivelFirma());

					// 4.- Se obtiene la version de la jerarquia de firmas del documento de la BB.DD.
					filJfi = new JerarquiaFirmasFiltroData();
					filJfi.setIdPoliticaCustodia(new Integer(doc.getIdPoliticaCustodia()));
					filJfi.setVersionJerarquia(new Integer(doc.getVersionJerarquiaFirmas()));
					filJfi.setRecuperarFirmas(true);

					JerarquiaFirmasListadoData listJfi = jerarquiaFirmasDAO.getListaJerarquiasFirmasFiltro(filJfi);
					if (listJfi.getNumeroFilas() == 0)
					{
						BitLog.debug("CustodiaInternaBean: No se encuentra la jerarquia de firmas con politica custodia:" + doc.getIdPoliticaCustodia());
						throw new VerificacionDocumentoException("No se encuentra la jerarquia de firmas para la version " + ultimaCustodia.getVersionJerarquiaFirmas() + " con la que se custodi\u00ef\u00bf\u0153 el documento el " + ultimaCustodia.getFechaCustodia(), false);
					}

					jfi = (JerarquiaFirmasData)jerarquiaFirmasDAO.getListaJerarquiasFirmasFiltro(filJfi).getData(0);

					// 5.- Realiza el analisis de la jerarquia de firmas presente en el documento en modo historico
					BitLog.debug("CustodiaInternaBean: Vamos a verificar la jerarquia de firmas en el historico");
					// Passing a ValidacionHistoricoData for the document runs the analyzer in
					// historic mode. Custody passes null instead.
					resultadoVerificacionJerarquiaFirmas = verificarJerarquiaFirmasDocumento(doc, jfi, new ValidacionHistoricoData(doc.getId()));
					resultadoVerificacion.setResultadoVerificacionJerarquiaFirmas(resultadoVerificacionJerarquiaFirmas);

					// A hierarchy that does not verify is returned as a result rather than thrown.
					// It leaves before setValido(true) is reached.
					if (!resultadoVerificacion.isSucces())
					{
						// Devuelve el ResultadoVerificacion con error pero sin exception
						BitLog.debug("CustodiaInternaBean: El resultado no es Success");
						return resultadoVerificacion;
					}

					//6.- Por cada firmante almacenado en el disco se verifica que existe en la B.D.
					ResultadoFirmaListadoData[] resultadosFirmasUltimaCustodia = ultimaCustodia.getResultadoCustodia().getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
					ResultadoFirmaListadoData[] resultadosFirmas = resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();

					// Comprobacion no se corresponde el numero de niveles de firma
					if (resultadosFirmasUltimaCustodia.length != resultadosFirmas.length)
					{
						String error = "El documento en disco tiene " + resultadosFirmas.length + " niveles de firma y en B.D. hay almacenados " + resultadosFirmasUltimaCustodia.length;
						BitLog.debug("CustodiaInterna. " + error);
						throw new VerificacionDocumentoException(error, false);
					}
					for (int nivel = 0; nivel < resultadosFirmas.length; nivel++)
					{
						ResultadoFirmaListadoData resultadosFirmasNivel = resultadosFirmas[nivel];
						ResultadoFirmaListadoData resultadosFirmasUltimaCustodiaNivel = resultadosFirmasUltimaCustodia[nivel];

						// Comprobacion no se corresponde el numero de firmas en el nivel
						if (resultadosFirmasNivel.getNumeroFilas() != resultadosFirmasUltimaCustodiaNivel.getNumeroFilas())
						{
							String error = "El documento en disco tiene " + resultadosFirmasNivel.getNumeroFilas() + " firmas en el nivel " + (nivel + 1) + " y no se corresponde con los datos almacenados en la B.D.";
							BitLog.debug("CustodiaInterna. " + error);
							throw new VerificacionDocumentoException(error, false);
						}
						for (int ifir = 0; ifir < resultadosFirmasNivel.getNumeroFilas(); ifir++)
						{
							ResultadoFirmaData resFir = (ResultadoFirmaData)resultadosFirmasNivel.getData(ifir);
							FirmaData fir = resFir.getFirma();
							FirmaData firUlt = null;
							ResultadoFirmaData resFirUlt = null;

							// Only valid signatures are matched against the stored ones, first by
							// signature id and then by certificate serial number.
							if (resFir.isCumple())
							{
								boolean encFirma = false;
								for (int j = 0; j < resultadosFirmasUltimaCustodiaNivel.getNumeroFilas() && !encFirma; j++)
								{
									resFirUlt = (ResultadoFirmaData)resultadosFirmasUltimaCustodiaNivel.getData(j);
									firUlt = resFirUlt.getFirma();
									if (fir.getId() == firUlt.getId())
									{
										encFirma = true;
									}
								}

								// Comprobacion no se encuentra la firma en base de datos
								if (!encFirma)
								{
									String error = "No se ha enocntrado la firma asociada al certificado " + fir.getNumeroSerieCertificado() + " en el disco";
									BitLog.debug("CustodiaInterna. " + error);
									throw new VerificacionDocumentoException(error, false);
								}

								// Comprobacion no coincide el numero de serie del certificado
								if (!fir.getNumeroSerieCertificado().equals(firUlt.getNumeroSerieCertificado()))
								{
									String error = "El documento en disco esta firmado por el certificado con n\u00ef\u00bf\u0153mero de serie " + fir.getNumeroSerieCertificado() + " en el nivel " + (nivel + 1) + " y no se corresponde con los datos en la B.D. :" + firUlt.getNumeroSerieCertificado();
									BitLog.debug("CustodiaInterna. " + error);
									throw new VerificacionDocumentoException(error, false);
								}

								SelloListadoData sellos = fir.getSellos();
								SelloListadoData sellosUlt = firUlt.getSellos();

								if (sellos != null)
								{
									// Every stamp found in the file must match a stored stamp by
									// message digest. Stored stamps that are absent from the file
									// are not reported by this loop.
									for (int is = 0; is < sellos.getNumeroFilas(); is++)
									{
										SelloData sello = (SelloData)sellos.getData(is);
										boolean encSello = false;
										for (int isu = 0; isu < sellosUlt.getNumeroFilas() && !encSello; isu++)
										{
											SelloData selloUlt = (SelloData)sellosUlt.getData(isu);
											byte[] digest = sello.getMessageDigest();
											if (Arrays.equals(digest, selloUlt.getMessageDigest()))
											{
												encSello = true;
											}
										}

										if (!encSello)
										{
											String error = " El documento en disco tiene un sello de tiempo para el firmante " + firUlt.getNumeroSerieCertificado() + " y el sello no se encuentra en B.D.: DigestSello: " + Base64.encodeBytes(sello.getMessageDigest());
											BitLog.debug("CustodiaInterna. " + error);
											throw new VerificacionDocumentoException(error, false);
										}
									}
								}

								//Si pasa todas las verificaciones, se toman las firmas y sellos recuperados de B.D.
								//A partir de este momento solo utilizaremos los datos de B.D.
								fir.setSellos(new SelloListadoData());
								FirmanteData fim = firmanteDAO.getFirmanteDigestDocumento(fir.getDigest(), doc.getId(),
									doc.getVersionJerarquiaFirmas());

								//Obtiene todos los sellos del firmante
								listSell = selloDAO.getListadoSellosFirmante(fim.getId());

								CMSSignedData CadES_X_Long_Type_1 = null;
								CMSSignedData CadES_A = null;

								CadESBuilder cadESBuilder = null;
								for (int isell = 0; isell < listSell.getNumeroFilas(); isell++)
								{
									SelloData sello = (SelloData)listSell.getData(isell);
									fir.getSellos().pushData(sello);

									// Toma el contenido del sello desde el disco
									sello.setEncoded(custodiaRepository.leerDatosFichero(sello.getRutaFichero(),
											doc.getVersionJerarquiaFirmas()));

									if (sello.getEncoded() == null)
									{
										throw new VerificacionDocumentoException("No se encuentra el sello " +
											sello.getFechaSellado() + " en la ruta de fichero " + sello.getRutaFichero() + " en el disco ", false);
									}

									// For S/MIME and PDF documents, each stored stamp is also
									// located inside the rebuilt container. Custody stamps are
									// looked for in CAdES-X-Long-Type-1, and archive stamps in
									// CAdES-A by their stamp date.
									if(!DocumentoData.XADES.equals(doc.getClase())) {
										//En el caso del XAdES no se comprueban los sellos en el CadES-X-Long-Type-1 ni en el CadES-A
										if (sello.getTipo().equals(TipoSello.CUSTODIA.getCodigoLOV()))
										{
											//Se comprueba el sello de custodia sobre el CADES-C incluido en el CADES-X-LONG-TYPE-1
											if (CadES_X_Long_Type_1 == null) {
												// Each container is built at most once per signature
												// and reused for all of that signature's stamps.
												if (cadESBuilder == null) {
													cadESBuilder = new CadESBuilder(custodiaRepository, doc);
												}
												CadES_X_Long_Type_1 = new CMSSignedData(cadESBuilder.buildCadES_X_Long_Type_1());
											}

											SelloData s = UnidadSellado.recuperarSelloCustodiaFirmante(CadES_X_Long_Type_1, fim, algoritmoHash);
											if (s == null)
											{
												throw new VerificacionDocumentoException("No se encuentra el sello sobe el CadeES-C en el CadES-X-Long-Type-1 del documento para el firmante " +  fim.getNombre(), false);
											}

											//Establece el digest calculado desde el CADES-X-Long-Type_1 para poder comparar posteriormente en la verificacion
											sello.setMessageDigest(s.getMessageDigest());
										}
										else if (sello.getTipo().equals(TipoSello.ARCHIVADO.getCodigoLOV()))
										{
											//Se comprueba el sello de archivado sobre el CADES-X-LONG-TYPE-1 incluido en el CADES-A
											if (CadES_A == null) {
												if (cadESBuilder == null) {
													cadESBuilder = new CadESBuilder(custodiaRepository, doc);
												}
												CadES_A = new CMSSignedData(cadESBuilder.buildCadES_A());
											}

											SelloData s = UnidadSellado.recuperarSelloArchivadoFirmanteFecha(CadES_A, fim, sello.getFechaSellado(), algoritmoHash);
											if (s == null)
											{
												throw new VerificacionDocumentoException("No se encuentra el sello sobe el CadeES-X-Long-Type-1 en el CadES-A del documento para el firmante " + fim.getNombre(), false);
											}

											//Establece el digest calculado desde el CADES-A para poder comparar posteriormente en la verificacion
											sello.setMessageDigest(s.getMessageDigest());
										}

									}

									//Verifica el sello en el historico
									UnidadSellado.verificarSelloHistorico(sello, fim.getNombre());
								}
							}
						}
					}
				}
			}

			// An unsigned document counts as valid once a custody exists and its file can be read.
			resultadoVerificacion.setValido(true);
			return resultadoVerificacion;
		}
		catch (Exception ex)
		{
			if (ex instanceof CustodiaException)
			{
				throw (CustodiaException)ex;
			}
			else
			{
				throw new UnknownException(ex);
			}
		}

	}

	/**
	 * Realiza la verificacion completa de la jerarquia de firmas en el historico
	 *
	 * @param doc
	 * @param jfi
	 * @param vhd
	 * @return
	 */
	private ResultadoVerificacionJerarquiaFirmas verificarJerarquiaFirmasDocumento(DocumentoData doc,
		JerarquiaFirmasData jfi, ValidacionHistoricoData vhd)
	{
		AnalizadorJerarquiaFirmas analizadorJerarquiaFirmas = null;
		ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas = null;
		ResultadoFirmaListadoData[] resultadosFirmas = null;

		//Creamos la clase resultado para devolver el resultado de la verificacion
		resultadoVerificacionJerarquiaFirmas = new ResultadoVerificacionJerarquiaFirmas();
		BitLog.debug("CustodiaInternaBean: Se procede a la verificaci\u00ef\u00bf\u0153n de la jerarquia de firmas para el documento " + doc.getCodigoExterno());

		if (jfi != null)
		{
			BitLog.debug("CustodiaInternaBean: Version jerarquia:" + jfi.getVersionJerarquia());
			resultadoVerificacionJerarquiaFirmas.setVersionJerarquiaFirmas(jfi.getVersionJerarquia());
		}

		// Buscamos la Política de custodia para saber si se debe comprobar el CAdES-BES
		PoliticaCustodiaData pcu = obtenerPoliticaCustodiaDocumento(doc);
		// The CAdES-BES flag only reaches the S/MIME and PDF analyzers. The XAdES analyzer is
		// built without it.
		boolean check = pcu.isComprobarCAdESBES();

		if (DocumentoData.SMIME.equals(doc.getClase()))
		{
			analizadorJerarquiaFirmas = new AnalizadorJerarquiaFirmasSMIME(doc, jfi, check);
		}
		else if (DocumentoData.PDF_FIRMADO.equals(doc.getClase()))
		{
			analizadorJerarquiaFirmas = new AnalizadorJerarquiaFirmasPDF(doc, jfi, check);
		}
		else if (DocumentoData.XADES.equals(doc.getClase()))
		{
			analizadorJerarquiaFirmas = new AnalizadorJerarquiaFirmasXAdES(doc, jfi);	
		}

		try
		{
			// Custody passes a null vhd here. verificarDocumento passes a ValidacionHistoricoData
			// built for the document.
			analizadorJerarquiaFirmas.setAnalisisHistorico(vhd);
			analizadorJerarquiaFirmas.analizar();
			resultadoVerificacionJerarquiaFirmas.setValida(true);
		}
		catch (CustodiaException cux)
		{
			BitLog.debug("CustodiaInternaBean: La verificacion de la jerarquia no es valida:" + cux.getMessage());
			//Se detecta una excepcion

			resultadoVerificacionJerarquiaFirmas.setCustodiaException(cux);
			resultadoVerificacionJerarquiaFirmas.setValida(false);
		}

		// verificada is set whether or not the hierarchy turned out valid.
		resultadoVerificacionJerarquiaFirmas.setVerificada(true);

		resultadosFirmas = analizadorJerarquiaFirmas.getResultadosFirma();
		resultadoVerificacionJerarquiaFirmas.setCompleta(analizadorJerarquiaFirmas.isJerarquiaCompleta());
		resultadoVerificacionJerarquiaFirmas.setResultadoFirmas(resultadosFirmas);
		BitLog.debug("CustodiaInternaBean: La verificacion de la jerarquia es completa:" + analizadorJerarquiaFirmas.isJerarquiaCompleta());

		return resultadoVerificacionJerarquiaFirmas;

	}

	/**
	 * Recupera todos los datos de una aplicacion a partir del usario y password proporcionado.
	 * Se lanza excepcion si la aplicacion no existe o si los datos de identificacion no son correctos.
	 * @param user
	 * @param password
	 * @return
	 * @throws CustodiaException
	 */
	private AplicacionData loginAplicacion(String user, String password) throws CustodiaException
	{
		AplicacionData apl = null;
		AplicacionDAO aplicacionDAO = null;

		try
		{
			BitLog.debug("CustodiaInternaBean: Inicio para logear a la aplicacion:" + user);
			aplicacionDAO = AplicacionDAO.getDAO();
			apl = aplicacionDAO.getAplicacionByLogin(user);

			if (apl == null)
			{
				BitLog.debug("CustodiaInternaBean: La aplicacion no se puede identificar");
				throw new LoginCustodiaException("No se pudo identificar a la aplicacion " + user, true);
			}
			else
			{
				BitLog.debug("CustodiaInternaBean: La aplicacion existe en base de datos");
				// The stored password is the Base64 text of the SHA-1 digest of the password
				// bytes, taken in the platform default charset. A 20-byte digest always encodes to
				// 28 characters, so a stored value of any other length never matches. A null
				// password throws here and ends up as UnknownException.
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(password.getBytes());
				String digest64 = Base64.encodeBytes(sha1.digest());

				BitLog.debug("CustodiaInternaBean: Comprobamos si el password es correcto");
				if (!digest64.equals(apl.getPassword()))
				{
					BitLog.debug("CustodiaInternaBean: El password no es correcto");
					throw new LoginCustodiaException(" No se pudo autenticar a la aplicacion " + user, true);
				}
			}
		}
		catch (BitException bex)
		{
			// Database errors while reading the application are reported as data access errors,
			// not as login failures.
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (LoginCustodiaException lcex)
		{
			throw lcex;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
		return apl;
	}
	/**
	 * En la operacion custodiar se utiliza para cargar el documento en base de datos para almacenar las firmas
	 * y/o sellos a partir de su codigo externo y aplicacion. Si no existe se crea.
	 * En todos los casos hay que procesar el documento para obtener la clase MIME y el tipo de documento
	 * @param apl
	 * @param claseDocumento
	 * @param nombreDocumento
	 * @param codigoExterno
	 * @param codigoExternoTipoDocumento
	 * @param datos
	 * @return
	 */
	private DocumentoData obtenerDocumento(AplicacionData apl, String claseDocumento, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento, byte[] datos) throws CustodiaException
	{

		DocumentoDAO documentoDAO = null;
		DocumentoData doc = null;
		TipoDocumentoData tdo = null;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			doc = documentoDAO.getDocumentoByCodigoExterno(codigoExterno, apl.getId());

			// No document exists for this application and external code, so a new one is built. It
			// has no id until guardarCustodiaDocumento inserts it.
			if (doc == null)
			{
				//En el sistema no se encuentra el docuemento con el codigo externo
				// y el identificador de la aplicacion
				doc = new DocumentoData();
				doc.setClase(claseDocumento);
				doc.setNombre(nombreDocumento);
				doc.setCodigoExterno(codigoExterno);
				doc.setCodigoExternoTipoDocumento(codigoExternoTipoDocumento);
				doc.setIdAplicacion(apl.getId());
				doc.setNombreAplicacion(apl.getNombre());
				doc.setBytes(datos);

				// Se comprueba que una aplicacion tiene acceso a un tipo de documento. Se provee del codigo de tipo de documento
				tdo = obtenerTipoDocumento(doc, codigoExternoTipoDocumento);

				if (tdo == null)
				{
					throw new TipoDocumentoNotFoundException("No se encuentra el documento de tipo " + codigoExternoTipoDocumento + " para la aplicacion " + doc.getNombreAplicacion());
				}

				doc.setIdTitpoDocumento(tdo.getId());
				doc.setNombreTipoDocumento(tdo.getNombre());
			}
			else
			{
				//El documento ya existe en el sistema
				if (doc.getFechaPurgado() != null)
				{
					//El documento no pede ser custodiado porque esta purgado actualmente
					throw new DocumentoNotFoundException("El documento esta purgado actualmente en el sistema, para poder custodiarlo de nuevo se tiene recuper previamente ");
				}

				//La clase MIME del nuevo documento se debe de corresponder a la clase del documento en
				//custodia para el mismo codigo externo y misma aplicacion
				doc.setNombreAnterior(doc.getNombre());
				doc.setNombre(nombreDocumento);
				doc.setBytes(datos);

				// The class and the type may only change while no file has been stored for the
				// document, that is, while rutaFichero is empty.
				if (!claseDocumento.equals(doc.getClase()))
				{
					if (!BitCadena.esCadenaVacia(doc.getRutaFichero()))
					{
						throw new TipoDocumentoNotFoundException("La clase del documento en custodia no coincide con la clase del documento enviado ");
					}

					doc.setClase(claseDocumento);
				}

				// obtenerTipoDocumento runs after setClase and setBytes on purpose. It builds the
				// builder from the document class and immediately asks it for the signature
				// levels, so a builder made earlier would reflect the old class or data.
				tdo = obtenerTipoDocumento(doc, codigoExternoTipoDocumento);

				if (tdo == null)
				{
					throw new TipoDocumentoNotFoundException("No se encuentra el tipo de documento para el documento " + nombreDocumento);
				}
				else if (tdo.getId() != doc.getIdTitpoDocumento())
				{
					if (!BitCadena.esCadenaVacia(doc.getRutaFichero()))
					{
						throw new TipoDocumentoNotFoundException("El tipo del documento no coincide con el tipo del documento que estaba custodiado con el codigo proporcionado ");
					}
					else
					{
						doc.setIdTitpoDocumento(tdo.getId());
						doc.setNombreTipoDocumento(tdo.getNombre());
					}
				}
			}
		}
		catch (BitException bex)
		{
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
		return doc;
	}
	/**
	 * Recupera la politica de acuerdo con el tipo del documento tanto si esta firmado como si no
	 * @param doc
	 * @return
	 */
	private PoliticaCustodiaData obtenerPoliticaCustodiaDocumento(DocumentoData doc) throws CustodiaException
	{
		PoliticaCustodiaDAO politicaCustodiaDAO = null;
		JerarquiaFirmasDAO jerarquiaFirmasDAO = null;
		PoliticaCustodiaData pcu = null;
		JerarquiaFirmasData jerarquiaFirmas = null;
		JerarquiaFirmasFiltroData filtro = null;

		try
		{
			politicaCustodiaDAO = PoliticaCustodiaDAO.getDAO();
			jerarquiaFirmasDAO = JerarquiaFirmasDAO.getDAO();

			//Obtenemos la politica de custodia
			pcu = politicaCustodiaDAO.getPoliticaCusotidaAplicacionTipoDocumento(doc.getIdTitpoDocumento(), doc.getIdAplicacion());

			if (pcu == null)
			{
				throw new PoliticaCustodiaNotFoundException("No se encuentra la politica de custodia para el documento " + doc.getNombre() + " de la aplicacion " + doc.getNombreAplicacion());
			}
			else
			{
				if (doc.isFirmado())
				{
					// Only signed documents need a signature hierarchy. The latest version in
					// ACTIVA state is used, and 0 means that none is defined.
					int ultimaVersionActiva = jerarquiaFirmasDAO.getUltimaVersionJerarquiaFirmasEstado(pcu.getId(), EstadoJerarquia.ACTIVA.getCodigoLOV());
					pcu.setUltimaVersionJerarquiaFirmas(ultimaVersionActiva);
					if (ultimaVersionActiva == 0)
					{
						throw new PoliticaCustodiaException(" No hay definida una jerarquia de firmas para el tipo de documento " + doc.getNombreTipoDocumento() + " y la aplicacion " + doc.getNombreAplicacion(), false);
					}

					//Obtenemos la jerarquia de firmas de la ultima version activa
					filtro = new JerarquiaFirmasFiltroData();
					filtro.setIdPoliticaCustodia(new Integer(pcu.getId()));
					filtro.setVersionJerarquia(new Integer(ultimaVersionActiva));
					filtro.setRecuperarFirmas(true);

					// The first row of the filtered list is taken as the hierarchy for that
					// version.
					jerarquiaFirmas = (JerarquiaFirmasData)jerarquiaFirmasDAO.getListaJerarquiasFirmasFiltro(filtro).getData(0);
					pcu.setJerarquiaFirmasCustodia(jerarquiaFirmas);
				}
			}
		}
		catch (BitException bex)
		{
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}

		return pcu;
	}
	/**
	 * Obtiene la ultima custodia del documento para la version de la jerarquia de firmas que se le pasa como parametro
 	 * @param doc
	 * @param versionJerarquia
	 * @return
	 */
	private CustodiaData obtenerUltimaCustodiaDocumento(DocumentoData doc, int versionJerarquia) throws CustodiaException
	{
		CustodiaDAO custodiaDAO = null;
		CustodiaData cus = null;

		try
		{
			custodiaDAO = CustodiaDAO.getDAO();
			cus = custodiaDAO.getUltimaCustodiaDocumento(doc.getId(), versionJerarquia);
		}
		catch (BitException bex)
		{
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}

		return cus;
	}

	/**
	 * Builds the custody record dated now, without saving it. When the policy carries a signature
	 * hierarchy, the signatures are verified and custodiado starts as false. Without a hierarchy
	 * the document counts as custodied at once.
	 */
	private CustodiaData obtenerCustodiaDocumento(DocumentoData doc, PoliticaCustodiaData pcu)
	{
		ResultadoVerificacionJerarquiaFirmas resultadoVerifiacionJerarquiaFirmas = null;
		ResultadoCustodia resultadoCustodia = null;
		CustodiaData cus = null;

		cus = new CustodiaData();
		cus.setFechaCustodia(BitFecha.getFechaCompletaActual());
		cus.setIdPoliticaCustodia(pcu.getId());

		if (pcu.getJerarquiaFirmasCustodia() != null)
		{
			cus.setVersionJerarquiaFirmas(pcu.getJerarquiaFirmasCustodia().getVersionJerarquia());

			resultadoCustodia = new ResultadoCustodia();
			resultadoCustodia.setCustodiado(false);

			resultadoVerifiacionJerarquiaFirmas = verificarJerarquiaFirmasDocumento(doc, pcu.getJerarquiaFirmasCustodia(), null);
			resultadoCustodia.setResultadoVerificacionJerarquiaFirmas(resultadoVerifiacionJerarquiaFirmas);
		}
		else
		{
			resultadoCustodia = new ResultadoCustodia();
			resultadoCustodia.setCustodiado(true);
		}

		cus.setResultadoCustodia(resultadoCustodia);
		return cus;
	}

	/**
	 * Obtiene los firmantes que se deben custodiar a partir del resultado de la verificacion de la jerarquia de firmas
	 * presente en el documento, comparandolos con los de la ultima custodia. Los firmantes que ya estaban en la ultima
	 * custodia se devuelven con su identificador para ser modificados.
	 *
	 * @param resultadoVerificacionJerarquiaFirmas
	 * @param ultimaCustodia
	 * @return
	 * @throws RemoteException
	 */
	private FirmanteListadoData obtenerNuevosFirmantes(ResultadoVerificacionJerarquiaFirmas
		resultadoVerificacionJerarquiaFirmas, CustodiaData ultimaCustodia) throws CustodiaException,
		RemoteException
	{
		FirmanteListadoData listFim = null;
		FirmanteData fim = null;
		SelloListadoData listSell = null;
		SelloData sello = null;
		FirmanteDAO firmanteDAO = null;

		firmanteDAO = FirmanteDAO.getDAO();
		listFim = new FirmanteListadoData();

		// Without a verification result, as for an unsigned document, there are no signers to
		// store.
		if (resultadoVerificacionJerarquiaFirmas == null)
		{
			return listFim;
		}

		// Obtenemos de la verificacion de la jerarquia de firmas los resultados de las firmas
		ResultadoFirmaListadoData[] resultadoFirmas = resultadoVerificacionJerarquiaFirmas.getResultadoFirmas();
		ResultadoFirmaListadoData[] resultadoFirmasUltimaCustodia = null;
		// Without a last custody, every valid signature in the document becomes a new signer.
		if (ultimaCustodia != null) {
			resultadoFirmasUltimaCustodia = ultimaCustodia.getResultadoCustodia().getResultadoVerificacionJerarquiaFirmas().getResultadoFirmas();
		}

		//Obtenemos los resultados de las firmas para cada nivel
		if (resultadoFirmas == null)
		{
			// EL documento no esta firmado
			return listFim;
		}

		// A document with fewer signature levels than its last custody is refused, since a level
		// present before would have been lost.
		if ( (resultadoFirmasUltimaCustodia != null) &&
			(resultadoFirmasUltimaCustodia.length > resultadoFirmas.length) )
		{
			// La ultima custodia tiene mas niveles de firma que el documento a custodiar
			String error = "Existe una custodia en la que existe un nivel supeior de firma del que se encuentra en la firma del documento a custodiar";
			throw new FirmaDocumentoException(error);
		}

		for (int nivel = 0; nivel < resultadoFirmas.length; nivel++)
		{
			ResultadoFirmaListadoData resultadoFirmasNivel = resultadoFirmas[nivel];
			if (resultadoFirmasNivel == null) break;
			ResultadoFirmaListadoData resultadoFirmasUltimaCustodiaNivel = null;

			if ( (resultadoFirmasUltimaCustodia != null) &&
				(resultadoFirmasUltimaCustodia.length >= nivel + 1) ) {
					resultadoFirmasUltimaCustodiaNivel = resultadoFirmasUltimaCustodia[nivel];
					// More signatures on a level in the last custody only blocks re-custody when
					// all of those earlier signatures were valid. A single invalid earlier
					// signature lets the smaller set through.
					if( (resultadoFirmasUltimaCustodiaNivel.getNumeroFilas() > resultadoFirmasNivel.getNumeroFilas()) ) {
						//Existe un numero mayor de firmas en la ultima custodia
						boolean validas = true;
						for (int i = 0; i < resultadoFirmasUltimaCustodiaNivel.getNumeroFilas() && validas; i++)
						{
							ResultadoFirmaData resfIr = (ResultadoFirmaData)resultadoFirmasUltimaCustodiaNivel.getData(i);
							validas = validas && resfIr.isCumple();
						}

						if (validas) {
							//La ultima custodia tiene mas firmas en el mismo nivel de firmas
							String error = "Existe una custodia en la que habia un n\u00ef\u00bf\u0153mero superior de firmas en el nivel de firma " + (nivel+1);
							throw new FirmaDocumentoException(error);
						}
					}
			}

			ArrayList listNuevasResultadosFirmas = new ArrayList();

			//Se recorren los resultado de firmas del disco y se almacenan en una lista
			for (int i = 0; i < resultadoFirmasNivel.getNumeroFilas(); i++)
			{
				ResultadoFirmaData resultadoFirma = (ResultadoFirmaData)resultadoFirmasNivel.getData(i);
				listNuevasResultadosFirmas.add(resultadoFirma);
			}

			if (resultadoFirmasUltimaCustodiaNivel != null) {

				for (int ifir = 0; ifir < resultadoFirmasUltimaCustodiaNivel.getNumeroFilas(); ifir++)
				{
					//Se toma cada firmante de la ultima cutodia
					ResultadoFirmaData resultadoFirmaUltimaCustodia = (ResultadoFirmaData)resultadoFirmasUltimaCustodiaNivel.getData(ifir);
					//Solo tenemos que tener en cuenta los firmantes validos
					if (resultadoFirmaUltimaCustodia.isCumple()) {
						FirmaData firmaUltimaCustodia = resultadoFirmaUltimaCustodia.getFirma();
						boolean encontradaFirma = false;
						for (int j = 0; j < resultadoFirmasNivel.getNumeroFilas() && !encontradaFirma; j++)
						{
							//Recorremos el disco buscando el firmante para saber si ha cambiado
							ResultadoFirmaData resultadoFirma = (ResultadoFirmaData)resultadoFirmasNivel.getData(j);
							FirmaData nuevaFirma = resultadoFirma.getFirma();

							//Se comprueban si los nombres de los certificados y los numeros de serie coinciden
							if (resultadoFirma.isCumple() &&
								firmaUltimaCustodia.getSubjectNameCertificado().equals(nuevaFirma.getSubjectNameCertificado()) &&
								firmaUltimaCustodia.getNumeroSerieCertificado().equals(nuevaFirma.getNumeroSerieCertificado()))
							{
								//efectivamente se encuentra, se prepara para almacenar el resulatdo en B.D.

								FirmanteData fimMod = new FirmanteData();
								// Reusing the stored signer id makes guardarCustodiaDocumento
								// update that signer instead of inserting a new one.
								fimMod.setId(resultadoFirmaUltimaCustodia.getIdFirmante());
								fimMod.setDigest(nuevaFirma.getDigest());
								fimMod.setIdFirma(nuevaFirma.getId());
								fimMod.setNombre(nuevaFirma.getSubjectNameCertificado());
								fimMod.setNumeroSerie(nuevaFirma.getNumeroSerieCertificado());
								fimMod.setResultadosValidacion(resultadoFirma.getResultadosValidacion());   //VALIDACIONES
								listFim.pushData(fimMod);

								//Se comprueba que ningun sello de la ultima custodia ha desaparecido del documento
								SelloListadoData sellosAnt = firmaUltimaCustodia.getSellos();
								SelloListadoData sellos = nuevaFirma.getSellos();


								for (int isa = 0; isa < sellosAnt.getNumeroFilas(); isa++)
								{
									SelloData selAnt = (SelloData)sellosAnt.getData(isa);
									boolean encSello = false;
									for (int is = 0; is < sellos.getNumeroFilas() && !encSello; is++)
									{
										SelloData sel = (SelloData)sellos.getData(is);
										// Each stamp from the last custody needs at least one
										// stamp in the document dated at or before it. Example: a
										// previous stamp at 10:00 is matched by a current stamp at
										// 09:30 or at 10:00, but not by one at 10:30 alone.
										if ( sel.getFechaSellado().before(selAnt.getFechaSellado()) ||
											sel.getFechaSellado().equals(selAnt.getFechaSellado()))
										{
											encSello = true;
										}
									}

									if (!encSello)
									{
										String error = "El documento en disco para el firmante " + nuevaFirma.getSubjectNameCertificado() +
											" tiene un sello de tiempo anterior a alguno de los nuevos sellos de tiempo  " + BitFecha.getFechaFormateadaEstandar(selAnt.getFechaSellado());
										throw new FirmaDocumentoException(error);
									}

									sellos.getCollection().remove(sello);
								}
								fimMod.setSellos(sellos);
								encontradaFirma = true;

								//Se elimna de la lista para no procesarlo de nuevo
								listNuevasResultadosFirmas.remove(resultadoFirma);
							}
						}

						// Every valid signature from the last custody must still be present on the
						// same level of the new document.
						if (!encontradaFirma)
						{
							throw new FirmaDocumentoException("No se encuentra la firma de " + firmaUltimaCustodia.getSubjectNameCertificado() + " en el nivel " + firmaUltimaCustodia.getNivel() + " en la nueva custodia y el documento ya tenia anteriormente esta firma ");
						}
					}
				}
			}

			//Se recorren la lista de las firmas que no estaban en la custodia para crear el modelo de firmantes
			for (int i = 0; i < listNuevasResultadosFirmas.size(); i++)
			{
				ResultadoFirmaData nuevaResultadoFirma = (ResultadoFirmaData)listNuevasResultadosFirmas.get(i);
				// Signatures that fail verification produce no signer row at all.
				if (nuevaResultadoFirma.isCumple())
				{
					FirmaData nuevaFirma = nuevaResultadoFirma.getFirma();

					fim = new FirmanteData();
					fim.setIdFirma(nuevaFirma.getId());   //Se fija el identificador de la firma para luego poder almacenar los sellos
					fim.setNivel(nuevaFirma.getNivel());
					fim.setOrden(nuevaFirma.getOrden());
					fim.setNumeroSerie(nuevaFirma.getNumeroSerieCertificado());
					fim.setNombre(nuevaFirma.getSubjectNameCertificado());
					fim.setDigest(nuevaFirma.getDigest());
					fim.setResultadosValidacion(nuevaResultadoFirma.getResultadosValidacion());
					fim.setSellos(nuevaFirma.getSellos());

					listFim.pushData(fim);
				}
			}
		}

		return listFim;
	}

	/**
	 * Guarda la custodia en base de datos y el documento y los sellos en el repositorio
	 * @param doc
	 * @param cus
	 * @param listFim
	 * @return
	 * @throws CustodiaException
	 */
	private DocumentoData guardarCustodiaDocumento(DocumentoData doc, CustodiaData cus,
		FirmanteListadoData listFim) throws CustodiaException
	{
		DocumentoDAO documentoDAO = null;
		CustodiaDAO custodiaDAO = null;
		FirmanteDAO firmanteDAO = null;
		ResultadoFirmaDAO resultadoFirmaDAO = null;
		ResultadoReglaDAO resultadoReglaDAO = null;
		SelloDAO selloDAO = null;

		ResultadoCustodia resultadoCustodia = null;
		ResultadoFirmaListadoData listRfi = null;
		ResultadoReglaListadoData listRre = null;

		// Se indicara cuando se haya hecho el almacenamiento en disco del documento para permitir rollback del mismo
		boolean ficheroAlmacenado = false;

		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			custodiaDAO = CustodiaDAO.getDAO();
			firmanteDAO = FirmanteDAO.getDAO();
			selloDAO = SelloDAO.getDAO();
			resultadoFirmaDAO = ResultadoFirmaDAO.getDAO();
			resultadoReglaDAO = ResultadoReglaDAO.getDAO();

			// A new document is inserted first, because every later row needs its id.
			if (doc.isNuevo())
			{
				BitLog.debug("CustodiaInternaBean: Guardando el documento nuevo");
				doc.setId(documentoDAO.insDocumento(doc));
			}
			else
			{
				BitLog.debug("CustodiaInternaBean: El documento no se guarda porque ya existia en BD");
			}

			// Se inserta la nueva custodia
			cus.setIdDocumento(doc.getId());
			cus.setId(custodiaDAO.insCustodia(cus));
			BitLog.debug("CustodiaInternaBean: Guardando la custodia con id:" + cus.getId());

			resultadoCustodia = cus.getResultadoCustodia();

			if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null)
			{
				//El documento esta firmado y esta verificada la jerarquia de firmas
				listRfi = resultadoCustodia.getResultadoVerificacionJerarquiaFirmas().getResultadoFirmasEnListado();

				//Se recorre el listado de todas los resultados de firma para almacenarlos
				if (listRfi != null)
				{
					for (int irf = 0; irf < listRfi.getNumeroFilas(); irf++)
					{
						ResultadoFirmaData rfi = (ResultadoFirmaData)listRfi.getData(irf);
						rfi.setIdCustodia(cus.getId());
						
						// A result whose signature has id 0 is not inserted, but its rule results
						// are still stored.
						if ( rfi.getFirma().getId() != 0 )
						{
							//se ha almacenado la firma
							resultadoFirmaDAO.insResultadoFirma(rfi);
							BitLog.debug("CustodiaInternaBean: Insertada el resultado de firma");
						}
						
						//Se almacenan las reglas
						listRre = rfi.getResultadosReglas();

						if (listRre != null)
						{
							for (int irr = 0; irr < listRre.getNumeroFilas(); irr++)
							{
								ResultadoReglaData rre = (ResultadoReglaData)listRre.getData(irr);
								rre.setIdCustodia(cus.getId());
								resultadoReglaDAO.insResultadoRegla(rre);
								BitLog.debug("CustodiaInternaBean: Insertada el resultado de la regla");
								
							}
						}

					}

				}

				// Signers, their requests and their stamps are written only when the custody
				// succeeded and a signer list was built.
				if (resultadoCustodia.isCustodiado() && listFim != null)
				{
					//Se recorre el listado de firmantes verificados con sus peticiones y sellos
					for (int ifim = 0; ifim < listFim.getNumeroFilas(); ifim++)
					{

						FirmanteData fim = (FirmanteData)listFim.getData(ifim);

						fim.setIdDocumento(doc.getId());

						// Id 0 marks a signer that appears for the first time in this custody. A
						// non-zero id comes from obtenerNuevosFirmantes for a signer stored by an
						// earlier custody. That signer is updated, its requests and signer stamps
						// are deleted from the database and the disk, and all of them are written
						// again below from the document now received.
						if ( fim.getId() == 0)
						{
							//El firmante es nuevo en base de datos
							fim.setId(firmanteDAO.insFirmante(fim));
							BitLog.debug("CustodiaInternaBean: Insertado el firmante con id:" + fim.getId());
						}
						else
						{
							//El firmante se ha almacenado en base de datos en una custodia
							//es necesario borrar las peticiones del firmante almacenadas en base de datos y
							//los sellos del firmante y volver a almacenarlos con los datos del documento en disco
							BitLog.debug("CustodiaInternaBean: El firmante se tiene que modificar");
							firmanteDAO.setFirmante(fim);
							BitLog.debug("CustodiaInternaBean: Actualizado el firmante con id:" + fim.getId());
							
							firmanteDAO.delPeticionesFirmante(fim.getId());
							BitLog.debug("CustodiaInternaBean: Borrandas las peticiones del firmante");
							
							//Se recuperan los sellos de firmante en base de datos para borrar sus ficheros del disco
							SelloListadoData sellos = selloDAO.getSellosFirmanteTipo(fim.getId(), TipoSello.FIRMANTE.getCodigoLOV());

							for (int is = 0; is < sellos.getNumeroFilas(); is++)
							{
								SelloData sel = (SelloData)sellos.getData(is);
								custodiaRepository.eliminarSello(sel, doc);
								BitLog.debug("CustodiaInternaBean: Sello de firmante eliminado:" + sel.getRutaFichero() + " version jerarquia:" + doc.getVersionJerarquiaFirmas());
							}
							
							//Se borran todas las peticiones de sellos del firmante
							selloDAO.delPeticionesSelloFirmante(fim.getId());
							BitLog.debug("CustodiaInternaBean: Eliminadas las peticiones de sellos de firma");
							
							selloDAO.delSellosFirmante(fim.getId());
							BitLog.debug("CustodiaInternaBean: Eliminados sellos de firma");


						}

						//Se almacenan en base de datos cada una de las peticiones de firmantes
						for (int iv = 0; iv < fim.getResultadosValidacion().size(); iv++)
						{
							ResultadoValidacionCertificado rv = (ResultadoValidacionCertificado)fim.getResultadosValidacion().get(iv);
							firmanteDAO.insPeticionFirmante(rv, fim.getId());
							BitLog.debug("CustodiaInternaBean: Insertada peticion de firma");
						}


						//Para el sellos (zonas) de firmantes

						SelloListadoData listSel = fim.getSellos();

						if (listSel != null)
						{
							for (int isel = 0; isel < listSel.getNumeroFilas(); isel++)
							{
								SelloData sel = (SelloData)listSel.getData(isel);
								sel.setIdFirmante(fim.getId());

								//Almacena el sello en disco y modifica la ruta del fichero, version y nombre del sello
								sel = custodiaRepository.almacenarSello(doc, sel);
								BitLog.debug("CustodiaInternaBean: Almacenado en repositorio el sello de firmante:" + sel.getRutaFichero() + " version jerarquia:" + doc.getVersionJerarquiaFirmas());
								listSellosCreadosCustodia.add(sel);

								sel.setId(selloDAO.insSello(sel));
								BitLog.debug("CustodiaInternaBean: Insertado sello");

								//Almacenamos en base de datos el listado de las peticiones de los certifcados u OCSPs del sello
								for (int iv = 0; iv < sel.getResultadosValidacion().size(); iv++)
								{
									ResultadoValidacionCertificado rv = (ResultadoValidacionCertificado)
										sel.getResultadosValidacion().get(iv);
									selloDAO.insPeticionSello(rv, sel);
									BitLog.debug("CustodiaInternaBean: Insertada peticion de sello");
								}
							}
						}
					}
				}
			}

			if (resultadoCustodia.isCustodiado())
			{
				// Se almacena el fichero en disco porque se ha custodiado correctamente
				doc = custodiaRepository.almacenarDocumento(doc);
				BitLog.debug("CustodiaInternaBean: Almacenado en el repositorio el documento:" + doc.getRutaFichero());
				ficheroAlmacenado = true;
				documentoDAO.setDocumento(doc);
			}
		}
		catch (CustodiaException cux)
		{
			//Recuperamos los sellos almacenado en la ultima operacion
			for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
			{
				SelloData sel = (SelloData)listSellosCreadosCustodia.get(i);
				if (!custodiaRepository.restaurarSello(sel, doc))
				{
					enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
				}
			}

			if (ficheroAlmacenado)
			{
				if (!custodiaRepository.restaurarDocumento(doc))
				{
					enviarEmailError("No se puede recuperar el documento almacenado anteriormente en " + doc.getRutaFichero());
				}
			}

			throw cux;
		}
		catch (BitException bex)
		{
			//Recuperamos los sellos almacenado en la ultima operacion
			for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
			{
				SelloData sel = (SelloData)listSellosCreadosCustodia.get(i);
				if (!custodiaRepository.restaurarSello(sel, doc))
				{
					enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
				}
			}

			//Restauramos el documento
			if (ficheroAlmacenado)
			{
				if (!custodiaRepository.restaurarDocumento(doc))
				{
					enviarEmailError("No se puede elimianr el documento almacenado en " + doc.getRutaFichero());
				}
			}

			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (Exception ex)
		{
			//Recuperamos los sellos almacenado en la ultima operacion
			for (int i = 0; i < listSellosCreadosCustodia.size(); i++)
			{
				SelloData sel = (SelloData)listSellosCreadosCustodia.get(i);
				if (!custodiaRepository.restaurarSello(sel, doc))
				{
					enviarEmailError("No se puede recuperar el sello almacenado anteriormente en " + sel.getRutaFichero());
				}
			}

			//Restauramos el documento
			if (ficheroAlmacenado)
			{
				if (!custodiaRepository.restaurarDocumento(doc))
				{
					enviarEmailError("No se puede elimianr el documento almacenado en " + doc.getRutaFichero());
				}
			}

			throw new UnknownException(ex);
		}

		return doc;
	}

	private void restaurarDocumento(DocumentoData doc) throws CustodiaException
	{
		DocumentoDAO documentoDAO = null;
		try
		{
			documentoDAO = DocumentoDAO.getDAO();
			// The file is restored first, and the previous name is written back only if that
			// succeeds.
			if (!custodiaRepository.restaurarDocumento(doc))
			{
				throw new DiscoException("No se puede resturara el fichero " + doc.getNombreAnterior());
			}
			else{
				doc.setNombre(doc.getNombreAnterior());
				documentoDAO.setDocumento(doc);
			}
		}
		catch (BitException bex)
		{
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
	}

	/**
	 * Recupera el tipo de documento de base de datos y prepara el builder segun la clase MIME del documento
	 * @param doc
	 * @param codigoExterno
	 * @return
	 */
	private TipoDocumentoData obtenerTipoDocumento(DocumentoData doc, String codigoExterno)
	throws CustodiaException
	{

		TipoDocumentoDAO tipoDocumentoDAO = null;

		TipoDocumentoData tdo = null;

		try
		{
			tipoDocumentoDAO = TipoDocumentoDAO.getDAO();

			//El tipo de documento se obtiene por el codigo externo y el identificador de la aplicacion
			tdo = tipoDocumentoDAO.getTipoDocumentoByCodigoExternoAplicacion(codigoExterno, doc.getIdAplicacion());

			//Obtenemos el builder para poder construir las firmas
			if (DocumentoData.SMIME.equals(doc.getClase()))
			{
				doc.setFirmado(true);
				doc.setBuilder(new CadESBuilder(custodiaRepository, doc));
				// The builder is asked for the levels right after it is created, so the bytes and
				// the class must already be set on the document.
				doc.setNivelFirma(doc.getBuilder().getNivelesFirma());
			}
			else if (DocumentoData.PDF_FIRMADO.equals(doc.getClase()))
			{
				doc.setFirmado(true);
				doc.setBuilder(new CadESBuilder(custodiaRepository, doc));
				doc.setNivelFirma(doc.getBuilder().getNivelesFirma());
			}
			else if (DocumentoData.XADES.equals(doc.getClase()))
			{
				doc.setFirmado(true);
				doc.setBuilder(new XAdESBuilder(custodiaRepository, doc));
				doc.setNivelFirma(doc.getBuilder().getNivelesFirma());
			}

		}
		catch (BitException bex)
		{
			throw new AccesoDatosException(bex.getMessage(), false);
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new UnknownException(ex);
		}

		return tdo;
	}

	/**
	 * Obtiene el nivel de firma (numero de firmas) de un PDF
	 * @param streamDatos
	 * @return
	 * @throws CustodiaException
	 */
	private int obtenerNivelFirmaPDF(InputStream streamDatos) throws CustodiaException
	{
		PdfReader pdfReader = null;
		AcroFields acroFields = null;

		try
		{
			pdfReader = new PdfReader(streamDatos);
			acroFields = pdfReader.getAcroFields();

			if (acroFields == null)
			{
				throw new DocumentoPDFFirmadoException("El documento PDF no est\u00ef\u00bf\u0153 firmado, utilize la operaci\u00ef\u00bf\u0153n para custodiar documento sin firmar para proceder a su custodia");
			}

			ArrayList signatureNames = acroFields.getSignatureNames();

			if (signatureNames.size() == 0)
			{
				throw new DocumentoPDFFirmadoException("El documento PDF no est\u00ef\u00bf\u0153 firmado, utilize la operaci\u00ef\u00bf\u0153n para custodiar documento sin firmar para proceder a su custodia");
			}

			// Each signature field counts as one level. For example, a PDF signed by three people
			// gives 3.
			return signatureNames.size();
		}
		catch (IOException iox)
		{
			throw new DocumentoPDFFirmadoException(iox);
		}
	}

	/**
	 * Obtiene el nivel de firma (numero de firmas ) del documento S/MIME
	 *
	 * @param streamDatos
	 * @return
	 */
	private int obtenerNivelFirmaSMIME(InputStream streamDatos) throws CustodiaException
	{
		Session session = null;
		String contentType = null;
		MimeMessage mime = null;

		try
		{
			// getDefaultInstance returns the session shared across the JVM.
			session = Session.getDefaultInstance(System.getProperties(), null);
			Multipart multipart;
			int nivel = 0;

			// Each multipart/signed layer is unwrapped by parsing its signed content part as the
			// next message. The loop stops at the first message that is not multipart/signed.
			// Example: content signed once and then signed again as a whole gives nivel 2.
			while (true)
			{
				mime = new MimeMessage(session, streamDatos);
				if (mime.isMimeType(MULTIPART_SIGNED))
				{
					multipart = (Multipart)mime.getContent();

					//Establecemos el inputStream para la siguiente iteraccion cuando se desciende por los niveles
					for (int ip = 0; ip < multipart.getCount(); ip++)
					{
						Part part = multipart.getBodyPart(ip);
						if (!(part.isMimeType(PKCS_SIGNATURE) ||
								part.isMimeType("application/x-pkcs7-mime") ||
								part.isMimeType("application/x-pkcs7-signature") ||
								part.isMimeType("application/x-pkcs10")))
						{
							// Every part that is not a signature moves the stream and adds one. A
							// signed layer with the usual two parts therefore adds exactly one.
							streamDatos = part.getInputStream();
							nivel++;
						}
					}
				}
				else
				{
					break;
				}
			}

			if (nivel == 0)
			{
				throw new DocumentoSMIMEException("El documento no es S/MIME");
			}

			return nivel;
		}
		catch (MessagingException mex)
		{
			throw new DocumentoSMIMEException(mex);
		}
		catch (ClassCastException ccex)
		{
			throw new DocumentoSMIMEException("No se encontro un Multipart donde se esperaba ");
		}
		catch (IOException ioex)
		{
			throw new DocumentoSMIMEException(ioex);
		}
	}

	private void enviarEmailError(String error)
	{
		//TODO Implementar envio de mail
		BitLog.debug("Se envia un mail indicando que hay un error eliminando un documento de disco: " + error);

	}

	/**
	 * Metodo para logar el resultado de una operacion sobre un docuemnto. Se asigna tambien el usuario a que lo solicita.
	 * Si la operacion ha lanzado una excepcion se captura el tipo de error y el texto del mismo para insertarlo en base de datos
	 * @param ldo
	 * @param cux
	 * @param doRollback
	 * @throws LogException
	 */
	private void log(LogDocumentoData ldo, CustodiaException cux, boolean doRollback) throws LogException
	{
		if (doRollback)
		{
			// Rollback-only is set before the entry is written. The entry itself is inserted
			// through the separate Log bean.
			_context.setRollbackOnly();
		}

		ldo.setFecha(BitFecha.getFechaCompletaActual());

		//Si la operacion ha fijado el usuario se usa este; si no, el del llamante
		if (!BitCadena.esCadenaVacia(usuario))
		{
			ldo.setUsuario(usuario);
		}
		else
		{
			ldo.setUsuario(_context.getCallerPrincipal().getName());
		}

		// Only the error message, its type and the request-error flag are stored, not the stack.
		if (cux != null)
		{
			ldo.setError(cux.getMessage());
			ldo.setTipoError(cux.getTipoError());
			ldo.setRequestError(cux.isRequestError());
		}
		try
		{
			Log log = ((LogHome)BitEjb.getHome("Log")).create();
			log.insLogDocumentos(ldo);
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

}
