/*
 * Puts a session bean in front of the internal custody EJB. Each public operation obtains a new
 * CustodiaInterna through getCustodiaInterna, passes the request to it, and turns the returned
 * result object into response bytes. Any RemoteException from the lookup or the delegated call is
 * caught and stored in the result as a CustodiaException, so callers get an error response instead
 * of an exception. Methods without a suffix build their XML with CustodiaResponseBuilder and
 * encode the String as UTF-8. The _v2 methods and all reservation methods use
 * CustodiaResponseBuilderV2, whose output is already bytes.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.custodia.CustodiaResponseBuilder;
import es.bralera.signatura.custodia.CustodiaResponseBuilderV2;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.resultado.ResultadoConsulta;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoInforme;
import es.bralera.signatura.resultado.ResultadoOperacion;
import es.bralera.signatura.resultado.ResultadoReserva;
import es.bralera.signatura.resultado.ResultadoVerificacion;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Bean de sesion de custodia.
 */
public class CustodiaBean implements SessionBean {
	
	/**
	 * Holds the context the container passes in through setSessionContext.
	 */
	private SessionContext _context;
	
	/**
	 * Public no-argument constructor, which the EJB container needs to instantiate the bean class.
	 */
	public CustodiaBean() {
	}

	/**
	 * Nothing to initialise, because each business method gets its own CustodiaInterna and the
	 * bean holds no resource between calls.
	 */
	public void ejbCreate() {
	}

	/**
	 * The container calls this before ejbCreate and stores the context here.
	 */
	public void setSessionContext(SessionContext context) throws EJBException {
		_context = context;
	}

	/**
	 * The remove, activate and passivate callbacks are empty because no resource is kept across
	 * calls that would need releasing or restoring.
	 */
	public void ejbRemove() throws EJBException {
	}

	public void ejbActivate() throws EJBException {
	}

	public void ejbPassivate() throws EJBException {
	}
	
	/**
	 * Custodies a signed PDF from a String request, using document type DocumentoData.PDF_FIRMADO.
	 * It returns the UTF-8 bytes of the custody XML whether custody succeeded or failed.
	 */
	public byte[] custodiarPDFFirmado(String xmlCustodiaRequest) throws RemoteException {
			ResultadoCustodia resultadoCustodia = null;
			CustodiaResponseBuilder custodiaResponseBuilder = null;
			CustodiaInterna custodiaInterna= null;
			CustodiaException cux = null;
			// The result is created before the try, so the catch block always has an object to
			// fill in. If custodiar throws, the assignment inside the try never runs and this
			// instance is the one marked as failed.
			resultadoCustodia = new ResultadoCustodia();
			try{
				custodiaInterna = getCustodiaInterna();
				resultadoCustodia = custodiaInterna.custodiar(xmlCustodiaRequest,DocumentoData.PDF_FIRMADO);
			} catch (RemoteException rex) {
				
				// A CustodiaException raised by the internal bean is passed on unchanged. Any
				// other cause is wrapped in UnknownException. For example, a lookup failure from
				// getCustodiaInterna carries only a message and no cause, so instanceof is false
				// here and UnknownException is used.
				if (! (rex.getCause() instanceof CustodiaException)) {
					cux = new UnknownException(rex);
				 }else
				  cux = (CustodiaException) rex.getCause();
				
					if (resultadoCustodia == null) {
						resultadoCustodia = new ResultadoCustodia();
					}
					// The failure is placed inside the response instead of being thrown, so the
					// caller still receives an XML reply. Only RemoteException is handled; any
					// other exception escapes the method.
					resultadoCustodia.setCustodiaException(cux);
					resultadoCustodia.setCustodiado(false);
			}

			custodiaResponseBuilder = new CustodiaResponseBuilder();
			// The v1 builder returns a String, and encoding it as UTF-8 here fixes the byte form
			// sent to the caller.
			return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia).getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Same flow as custodiarPDFFirmado, but the request arrives as bytes and goes to custodiar_v2.
	 * The reply comes from CustodiaResponseBuilderV2, which already returns bytes, so no charset
	 * conversion happens here.
	 */
	public byte[] custodiarPDFFirmado_v2(byte[] xmlCustodiaRequest) throws RemoteException {
		ResultadoCustodia resultadoCustodia = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		resultadoCustodia = new ResultadoCustodia();
		try{
			custodiaInterna = getCustodiaInterna();
			resultadoCustodia = custodiaInterna.custodiar_v2(xmlCustodiaRequest,DocumentoData.PDF_FIRMADO);
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
		}

		custodiaResponseBuilder = new CustodiaResponseBuilderV2();
		return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia);
	}
	
	/**
	 * Identical to custodiarPDFFirmado except that the document type passed to custodiar is
	 * DocumentoData.SMIME.
	 */
	public byte[] custodiarDocumentoSMIME(String xmlCustodiaRequest) throws RemoteException {
		ResultadoCustodia resultadoCustodia = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		
		resultadoCustodia = new ResultadoCustodia();
		try {
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna = getCustodiaInterna();
			
			// Se custodia el documento
			resultadoCustodia = custodiaInterna.custodiar(xmlCustodiaRequest,DocumentoData.SMIME);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		
		return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia).getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Byte-request form of custodiarDocumentoSMIME: it calls custodiar_v2 with DocumentoData.SMIME
	 * and answers through CustodiaResponseBuilderV2.
	 */
	public byte[] custodiarDocumentoSMIME_v2(byte[] xmlCustodiaRequest) throws RemoteException {
		ResultadoCustodia resultadoCustodia = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		
		resultadoCustodia = new ResultadoCustodia();
		try {
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna = getCustodiaInterna();
			
			// Se custodia el documento
			resultadoCustodia = custodiaInterna.custodiar_v2(xmlCustodiaRequest,DocumentoData.SMIME);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilderV2();
		
		return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia);
	}
	
	
	/**
	 * Custodies a document of type DocumentoData.SIN_FIRMAR from a String request and replies with
	 * UTF-8 encoded v1 XML.
	 */
	public byte[] custodiarDocumento(String xmlCustodiaRequest) throws RemoteException {
		ResultadoCustodia resultadoCustodia = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		resultadoCustodia = new ResultadoCustodia();
		try {
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna = getCustodiaInterna();
			
			// Se custodia el documento
			resultadoCustodia = custodiaInterna.custodiar(xmlCustodiaRequest,DocumentoData.SIN_FIRMAR);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		
		return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Byte-request counterpart of custodiarDocumento; the response bytes come straight from
	 * CustodiaResponseBuilderV2.
	 */
	public byte[] custodiarDocumento_v2(byte[] xmlCustodiaRequest) throws RemoteException {
	ResultadoCustodia resultadoCustodia = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	resultadoCustodia = new ResultadoCustodia();
	try {
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna = getCustodiaInterna();
		
		// Se custodia el documento
		resultadoCustodia = custodiaInterna.custodiar_v2(xmlCustodiaRequest,DocumentoData.SIN_FIRMAR);
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoCustodia == null) {
				resultadoCustodia = new ResultadoCustodia();
			}
			resultadoCustodia.setCustodiaException(cux);
			resultadoCustodia.setCustodiado(false);
		
	}
	
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	
	return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia);
}

	
	/**
	 * XAdES custody exists only in byte form. It always calls custodiar_v2 with
	 * DocumentoData.XADES and always answers through the V2 builder.
	 */
	public byte[] custodiarDocumentoXAdES(byte[] xmlCustodiaRequest) throws RemoteException {
		ResultadoCustodia resultadoCustodia = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		resultadoCustodia = new ResultadoCustodia();
		try {
			custodiaInterna = getCustodiaInterna();
			resultadoCustodia = custodiaInterna.custodiar_v2(xmlCustodiaRequest,DocumentoData.XADES);
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoCustodia == null) {
					resultadoCustodia = new ResultadoCustodia();
				}
				resultadoCustodia.setCustodiaException(cux);
				resultadoCustodia.setCustodiado(false);
			
		}
		custodiaResponseBuilder = new CustodiaResponseBuilderV2();
		return custodiaResponseBuilder.buildCustodiaResponseXML(resultadoCustodia);
	}
	
	/**
	 * Purges the document identified by codigoExterno, passing login and password on to the
	 * internal bean. realizarAccion returns a general result that must be a ResultadoOperacion for
	 * PURGADO; a ClassCastException would escape, because only RemoteException is caught.
	 */
	public byte[] purgarDocumento(String login,String password, String codigoExterno) throws RemoteException {
		ResultadoOperacion resultadoOperacion = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se purga el documento
			resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.PURGADO);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				// Unlike the custody methods, the result starts as null here, so this guard is
				// what supplies an object on the error path. That object is tagged with
				// Accion.PURGADO, the action that was attempted.
				if (resultadoOperacion == null) {
					resultadoOperacion = new ResultadoOperacion(Accion.PURGADO);
				}
				resultadoOperacion.setCustodiaException(cux);
				// Setting the failure flag together with the exception keeps the two in agreement
				// when the builder reads the result.
				resultadoOperacion.setOperacionCorrecta(false);
	
			
		}
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		// Operation-result XML from the v1 builder, encoded as UTF-8 bytes.
		return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Same purge as purgarDocumento; only the reply differs, coming as bytes from
	 * CustodiaResponseBuilderV2.
	 */
	public byte[] purgarDocumento_v2(String login,String password, String codigoExterno) throws RemoteException {
	ResultadoOperacion resultadoOperacion = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	
	
	try {
		
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna =  getCustodiaInterna();
		// Se purga el documento
		resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.PURGADO);
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoOperacion == null) {
				resultadoOperacion = new ResultadoOperacion(Accion.PURGADO);
			}
			resultadoOperacion.setCustodiaException(cux);
			resultadoOperacion.setOperacionCorrecta(false);

		
	}
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion);
}
	
	/**
	 * Recovers a document through realizarAccion with Accion.RECUPERACION and answers with UTF-8
	 * encoded operation-result XML. Success and failure both use that same XML form.
	 */
	public byte[] recuperarDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoOperacion resultadoOperacion = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se recupera el documento
			resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.RECUPERACION);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoOperacion == null) {
					// The fallback result on the error path carries Accion.RECUPERACION so that it
					// matches the action that was attempted.
					resultadoOperacion = new ResultadoOperacion(Accion.RECUPERACION);
				}
				resultadoOperacion.setCustodiaException(cux);
				resultadoOperacion.setOperacionCorrecta(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion).getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Byte-response counterpart of recuperarDocumento, built with CustodiaResponseBuilderV2.
	 */
	public byte[] recuperarDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
	ResultadoOperacion resultadoOperacion = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	
	try {
		
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna =  getCustodiaInterna();
		// Se recupera el documento
		resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.RECUPERACION);
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoOperacion == null) {
				resultadoOperacion = new ResultadoOperacion(Accion.RECUPERACION);
			}
			resultadoOperacion.setCustodiaException(cux);
			resultadoOperacion.setOperacionCorrecta(false);
		
	}
	
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion);
}
	
	/**
	 * Deletes a document through realizarAccion with Accion.ELIMINACION. The result is cast to
	 * ResultadoOperacion, as in the purge and recovery methods.
	 */
	public byte[] eliminarDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoOperacion resultadoOperacion = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se elimina el documento
			resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.ELIMINACION );
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoOperacion == null) {
					// The fallback is created only when realizarAccion threw before any result was
					// assigned.
					resultadoOperacion = new ResultadoOperacion(Accion.ELIMINACION);
				}
				resultadoOperacion.setCustodiaException(cux);
				resultadoOperacion.setOperacionCorrecta(false);
			}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		
		return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Byte-response counterpart of eliminarDocumento; the flow is identical and only the builder
	 * changes.
	 */
	public byte[] eliminarDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
	ResultadoOperacion resultadoOperacion = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	try {
		
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna =  getCustodiaInterna();
		// Se elimina el documento
		resultadoOperacion = (ResultadoOperacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.ELIMINACION );
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoOperacion == null) {
				resultadoOperacion = new ResultadoOperacion(Accion.ELIMINACION);
			}
			resultadoOperacion.setCustodiaException(cux);
			resultadoOperacion.setOperacionCorrecta(false);
		}
	
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	
	return custodiaResponseBuilder.buildOperacionResponseXML(resultadoOperacion);
}

	
	
	/**
	 * Verifies a custodied document. realizarAccion with Accion.VERIFICACION must return a
	 * ResultadoVerificacion for the cast to hold. On failure the fallback is marked as not valid
	 * instead of as a failed operation.
	 */
	public byte[] verificarDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoVerificacion resultadoVerificacion = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se verifica el documento
			resultadoVerificacion = (ResultadoVerificacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.VERIFICACION);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoVerificacion == null) {
					// ResultadoVerificacion is built without an action argument, unlike
					// ResultadoOperacion, because the type itself implies verification.
					resultadoVerificacion = new ResultadoVerificacion();
				}
				resultadoVerificacion.setCustodiaException(cux);
				resultadoVerificacion.setValido(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		
		return custodiaResponseBuilder.buildVerificacionResponseXML(resultadoVerificacion).getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Byte-response counterpart of verificarDocumento, using buildVerificacionResponseXML on
	 * CustodiaResponseBuilderV2.
	 */
	public byte[] verificarDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
	ResultadoVerificacion resultadoVerificacion = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	
	try {
		
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna =  getCustodiaInterna();
		// Se verifica el documento
		resultadoVerificacion = (ResultadoVerificacion) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.VERIFICACION);
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoVerificacion == null) {
				resultadoVerificacion = new ResultadoVerificacion();
			}
			resultadoVerificacion.setCustodiaException(cux);
			resultadoVerificacion.setValido(false);
		
	}
	
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	
	return custodiaResponseBuilder.buildVerificacionResponseXML(resultadoVerificacion);
}

	
	/**
	 * Requests the report for a document with Accion.INFORME. The result must be a
	 * ResultadoInforme, and a failure is recorded through setObtenido(false) together with the
	 * exception.
	 */
	public byte[] obtenerInformeDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoInforme resultadoInforme = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se obtiene el informe del documento
			resultadoInforme = (ResultadoInforme) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.INFORME );
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoInforme == null) {
					resultadoInforme = new ResultadoInforme();
				}
				resultadoInforme.setCustodiaException(cux);
				resultadoInforme.setObtenido(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilder();
		
		return custodiaResponseBuilder.buildInformeResponseXML(resultadoInforme).getBytes(StandardCharsets.UTF_8);
	}

	
	/**
	 * Byte-response counterpart of obtenerInformeDocumento; the report XML comes directly from
	 * CustodiaResponseBuilderV2.
	 */
	public byte[] obtenerInformeDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
	ResultadoInforme resultadoInforme = null;
	CustodiaInterna custodiaInterna= null;
	CustodiaException cux = null;
	CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
	
	try {
		
		// Se crea el objeto de logica de negocios para realizar la operacion
		custodiaInterna =  getCustodiaInterna();
		// Se obtiene el informe del documento
		resultadoInforme = (ResultadoInforme) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.INFORME );
		
	} catch (RemoteException rex) {
		
		if (! (rex.getCause() instanceof CustodiaException)) {
			cux = new UnknownException(rex);
		 }else
		  cux = (CustodiaException) rex.getCause();
		
			if (resultadoInforme == null) {
				resultadoInforme = new ResultadoInforme();
			}
			resultadoInforme.setCustodiaException(cux);
			resultadoInforme.setObtenido(false);
		
	}
	
	// Se construye el texto de la respuesta
	custodiaResponseBuilder = new CustodiaResponseBuilderV2();
	
	return custodiaResponseBuilder.buildInformeResponseXML(resultadoInforme);
}

	
	/**
	 * Unlike the other operations, a successful query returns the stored document bytes
	 * themselves, with no XML around them; only a failed one yields UTF-8 XML. Callers therefore
	 * receive two different byte forms from the same method.
	 */
	public byte[] consultarDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoConsulta resultadoConsulta = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilder custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se recupera el documento
			resultadoConsulta = (ResultadoConsulta) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.CONSULTA);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoConsulta == null) {
					resultadoConsulta = new ResultadoConsulta();
				}
				resultadoConsulta.setCustodiaException(cux);
				resultadoConsulta.setObtenidoDocumento(false);
			
		}
		// En caso de error se construye el texto de la respuesta
		if(!resultadoConsulta.isSucces()){
			// Error branch selected by isSucces on the result, whether that result came back from
			// the internal bean or was built in the catch block.
			custodiaResponseBuilder = new CustodiaResponseBuilder();
			return custodiaResponseBuilder.buildConsultaReponseXML(resultadoConsulta).getBytes(StandardCharsets.UTF_8);
		}
		// Si no se ha producido error se devuelve el documento
		return resultadoConsulta.getDatos();
	}
	
	/**
	 * Same two-way reply as consultarDocumento: on error the V2 builder supplies XML bytes
	 * directly, and on success the raw document from getDatos is returned.
	 */
	public byte[] consultarDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoConsulta resultadoConsulta = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se recupera el documento
			resultadoConsulta = (ResultadoConsulta) custodiaInterna.realizarAccion(login,password,codigoExterno,Accion.CONSULTA);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoConsulta == null) {
					resultadoConsulta = new ResultadoConsulta();
				}
				resultadoConsulta.setCustodiaException(cux);
				resultadoConsulta.setObtenidoDocumento(false);
			
		}
		// En caso de error se construye el texto de la respuesta
		if(!resultadoConsulta.isSucces()){
			custodiaResponseBuilder = new CustodiaResponseBuilderV2();
			return custodiaResponseBuilder.buildConsultaReponseXML(resultadoConsulta);
		}
		
		// Si no se ha producido error se devuelve el documento
		return resultadoConsulta.getDatos();
}
	
	/**
	 * Reserves a document through the internal bean's reservarDocumento, which has its own method
	 * instead of going through realizarAccion. On success the caller gets only the hash bytes from
	 * the result; on failure it gets V2 reservation XML. This unsuffixed method already uses
	 * CustodiaResponseBuilderV2.
	 */
	public byte[] reservarDocumento(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoReserva resultadoReserva = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se reserva el documento
			resultadoReserva = custodiaInterna.reservarDocumento(login,password,codigoExterno);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoReserva == null) {
					// The fallback is marked as not reserved below, and isSucces later decides
					// between the XML reply and the hash.
					resultadoReserva = new ResultadoReserva();
				}
				resultadoReserva.setCustodiaException(cux);
				resultadoReserva.setReservadoDocumento(false);
			
		}
		// En caso de error se construye el texto de la respuesta
		if(!resultadoReserva.isSucces()){
			custodiaResponseBuilder = new CustodiaResponseBuilderV2();
			return custodiaResponseBuilder.buildReservaReponseXML(resultadoReserva);
		}
		
		// Si no se ha producido error se devuelve el hash
		return resultadoReserva.getHash();
}
	
	/**
	 * Differs from reservarDocumento in that no isSucces check is made. The reply is always the V2
	 * reservation XML, so success and failure reach the caller in the same form.
	 */
	public byte[] reservarDocumento_v2(String login,String password,String codigoExterno) throws RemoteException {
		ResultadoReserva resultadoReserva = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se reserva el documento
			resultadoReserva = custodiaInterna.reservarDocumento(login,password,codigoExterno);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoReserva == null) {
					resultadoReserva = new ResultadoReserva();
				}
				resultadoReserva.setCustodiaException(cux);
				resultadoReserva.setReservadoDocumento(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilderV2();
		return custodiaResponseBuilder.buildReservaReponseXML(resultadoReserva);
}
	
	/**
	 * Looks up a reservation by its hash instead of by codigoExterno, using the same credentials.
	 * The reply is always V2 reservation XML, and a failure is flagged with
	 * setReservadoDocumento(false).
	 */
	public byte[] consultarReservaDocumento(String login,String password,String hash) throws RemoteException {
		ResultadoReserva resultadoReserva = null;
		CustodiaInterna custodiaInterna= null;
		CustodiaException cux = null;
		CustodiaResponseBuilderV2 custodiaResponseBuilder = null;
		
		try {
			
			// Se crea el objeto de logica de negocios para realizar la operacion
			custodiaInterna =  getCustodiaInterna();
			// Se consulta la reserva del documento
			resultadoReserva = custodiaInterna.consultarReservaDocumento(login,password,hash);
			
		} catch (RemoteException rex) {
			
			if (! (rex.getCause() instanceof CustodiaException)) {
				cux = new UnknownException(rex);
			 }else
			  cux = (CustodiaException) rex.getCause();
			
				if (resultadoReserva == null) {
					resultadoReserva = new ResultadoReserva();
				}
				resultadoReserva.setCustodiaException(cux);
				resultadoReserva.setReservadoDocumento(false);
			
		}
		
		// Se construye el texto de la respuesta
		custodiaResponseBuilder = new CustodiaResponseBuilderV2();
		return custodiaResponseBuilder.buildReservaReponseXML(resultadoReserva);
}
	

	/**
	 * Runs a JNDI lookup of the CustodiaInterna home and creates a new remote instance on every
	 * call. Nothing is cached, so each business method pays for one lookup and one create.
	 */
	private CustodiaInterna getCustodiaInterna() throws RemoteException {
		
		CustodiaInternaHome custodiaInternaHome= null;

		try {
			InitialContext context = new InitialContext();

			// PortableRemoteObject.narrow is the standard way to convert a remote home reached
			// over RMI-IIOP, where a plain cast of the looked-up object may fail.
			custodiaInternaHome = (CustodiaInternaHome) PortableRemoteObject.narrow(
					context.lookup("java:comp/env/ejb/CustodiaInterna"), CustodiaInternaHome.class);
			
			// A RemoteException thrown by create itself is not caught here and reaches the
			// caller's handler unchanged, keeping any cause it carries.
			return custodiaInternaHome.create();
			
		} catch (NamingException nex) {
			// Only the message is kept, so the new RemoteException has no cause. The caller's
			// cause check then fails, and the error appears in the response as an
			// UnknownException.
			throw new RemoteException(nex.getMessage());
		} catch (CreateException cex) {
			// A creation failure is reported the same way as a naming failure, as a message-only
			// RemoteException.
			throw new RemoteException(cex.getMessage());
		}
	}
}
