/*
 * JBoss service that forwards custody operations to a remote Custodia EJB and returns its byte
 * responses unchanged. The Usuario, Password and UrlServicioCustodia attributes are plain fields
 * read on every call, so they must be set before any operation runs. Each operation first gets a
 * fresh EJB reference through getCustodia. The four custodiar methods then turn the stream and
 * document data into an XML request with construirPeticionCustodia. The others pass the
 * credentials and the external code or hash as separate arguments.
 */
package es.bralera.signatura.mbean;

import es.bralera.signatura.ejb.Custodia;
import es.bralera.signatura.ejb.CustodiaHome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servicio JBoss cliente de la custodia, registrado como es.bralera.signatura.custodia:service=&lt;nombre&gt;.
 * Cada operaci&oacute;n llama al EJB Custodia publicado en UrlServicioCustodia (contexto remoto de
 * OpenEJB, http://&lt;servidor&gt;/tomee/ejb) con el usuario y el password de la aplicaci&oacute;n; las de
 * custodia le env&iacute;an la petici&oacute;n XML que lee CustodiaRequestParser. Devuelve la respuesta
 * XML del servicio tal cual.
 */
public class ClienteCustodia extends ServiceMBeanSupport implements ClienteCustodiaMBean
{
	/**
	 * OpenEJB's remote context factory; together with PROVIDER_URL it makes the lookup go to the
	 * server at urlServicioCustodia rather than the local naming context.
	 */
	private static final String CONTEXT_FACTORY = "org.apache.openejb.client.RemoteInitialContextFactory";
	private static final String NOMBRE_JNDI_CUSTODIA = "CustodiaRemoteHome";
	/**
	 * Bound to the dss prefix by an explicit xmlns:dss attribute on the root, because the elements
	 * are created without namespace support and the prefix only resolves in the serialized text.
	 */
	private static final String NAMESPACE_DSS = "urn:oasis:names:tc:dss:1.0:core:schema";

	/**
	 * Null until set; a null usuario or password gives an empty Name or Password element in
	 * custody requests and is passed as null to the other operations.
	 */
	private String usuario = null;
	private String password = null;
	private String urlServicioCustodia = null;

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrlServicioCustodia() {
		return urlServicioCustodia;
	}

	public void setUrlServicioCustodia(String urlServicioCustodia) {
		this.urlServicioCustodia = urlServicioCustodia;
	}

	public byte[] custodiarDocumentoSMIME(ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException
	{
		// The receiver getCustodia() is evaluated before the argument, so a failed lookup throws
		// before the input stream is consumed.
		return getCustodia().custodiarDocumentoSMIME(construirPeticionCustodia(datos, nombreDocumento, codigoExterno, codigoExternoTipoDocumento));
	}

	public byte[] custodiarDocumento(ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException
	{
		return getCustodia().custodiarDocumento(construirPeticionCustodia(datos, nombreDocumento, codigoExterno, codigoExternoTipoDocumento));
	}

	public byte[] custodiarPDFFirmado(ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException
	{
		return getCustodia().custodiarPDFFirmado(construirPeticionCustodia(datos, nombreDocumento, codigoExterno, codigoExternoTipoDocumento));
	}

	/**
	 * La custodia XAdES solo tiene la forma que recibe los bytes de la petici&oacute;n (UTF-8).
	 */
	public byte[] custodiarDocumentoXAdES(ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException
	{
		try {
			// UTF-8 is a charset every Java platform must support, so the catch only keeps the
			// RemoteException-only signature.
			return getCustodia().custodiarDocumentoXAdES(construirPeticionCustodia(datos, nombreDocumento, codigoExterno, codigoExternoTipoDocumento).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException uex) {
			throw new RemoteException(uex.getMessage(), uex);
		}
	}

	public byte[] purgarDocumento(String codigoExterno) throws RemoteException {
		// Credentials travel as arguments here, not inside an XML request.
		return getCustodia().purgarDocumento(usuario, password, codigoExterno);
	}

	public byte[] recuperarDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().recuperarDocumento(usuario, password, codigoExterno);
	}

	public byte[] eliminarDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().eliminarDocumento(usuario, password, codigoExterno);
	}

	public byte[] verificarDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().verificarDocumento(usuario, password, codigoExterno);
	}

	public byte[] obtenerInformeDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().obtenerInformeDocumento(usuario, password, codigoExterno);
	}

	public byte[] consultarDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().consultarDocumento(usuario, password, codigoExterno);
	}

	public byte[] reservarDocumento(String codigoExterno) throws RemoteException {
		return getCustodia().reservarDocumento(usuario, password, codigoExterno);
	}

	public byte[] reservarDocumento_v2(String codigoExterno) throws RemoteException {
		return getCustodia().reservarDocumento_v2(usuario, password, codigoExterno);
	}

	/**
	 * Takes the hash returned by a reservation in the place of the external code.
	 */
	public byte[] consultarReservaDocumento(String hash) throws RemoteException {
		return getCustodia().consultarReservaDocumento(usuario, password, hash);
	}

	/**
	 * Busca el EJB Custodia en UrlServicioCustodia y crea una referencia en cada llamada, de modo
	 * que un cambio del atributo vale para la operaci&oacute;n siguiente.
	 */
	private Custodia getCustodia() throws RemoteException {
		try {
			// A new context per call, so a changed UrlServicioCustodia applies to the next
			// operation.
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
			env.put(Context.PROVIDER_URL, urlServicioCustodia);
			InitialContext context = new InitialContext(env);
			CustodiaHome custodiaHome = (CustodiaHome) PortableRemoteObject.narrow(
					context.lookup(NOMBRE_JNDI_CUSTODIA), CustodiaHome.class);
			// Each operation gets its own bean from create(); no reference is cached between
			// calls.
			return custodiaHome.create();
		} catch (NamingException nex) {
			// Naming and creation failures are wrapped so callers only ever handle
			// RemoteException.
			throw new RemoteException(nex.getMessage(), nex);
		} catch (CreateException cex) {
			throw new RemoteException(cex.getMessage(), cex);
		}
	}

	/**
	 * Construye la petici&oacute;n de custodia en el orden en que CustodiaRequestParser lee sus nodos,
	 * sin texto entre elementos: los datos del documento (nombre, c&oacute;digo externo y c&oacute;digo
	 * externo del tipo), la identidad de la aplicaci&oacute;n (usuario y password) y el documento en
	 * Base64.
	 */
	private String construirPeticionCustodia(ByteArrayInputStream datos, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
	throws RemoteException
	{
		try {
			// available() on a ByteArrayInputStream is the count of unread bytes, so one read
			// takes the rest: a 10-byte stream already read by 4 sends only the last 6, and an
			// empty stream sends an empty Base64Signature.
			byte[] bytes = new byte[datos.available()];
			datos.read(bytes);

			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element custodiaRequest = document.createElement("CustodiaRequest");
			// Set as an ordinary attribute since createElement is not namespace-aware.
			custodiaRequest.setAttribute("xmlns:dss", NAMESPACE_DSS);
			document.appendChild(custodiaRequest);

			// Elements are appended in call order, which fixes the node order the parser reads.
			Element documento = anyadirElemento(custodiaRequest, "Documento", null);
			anyadirElemento(documento, "Nombre", nombreDocumento);
			anyadirElemento(documento, "CodigoExterno", codigoExterno);
			anyadirElemento(documento, "CodigoExternoTipoDocumento", codigoExternoTipoDocumento);

			Element verifyRequest = anyadirElemento(custodiaRequest, "dss:VerifyRequest", null);
			Element optionalInputs = anyadirElemento(verifyRequest, "dss:OptionalInputs", null);
			Element claimedIdentity = anyadirElemento(optionalInputs, "dss:ClaimedIdentity", null);
			anyadirElemento(claimedIdentity, "dss:Name", usuario);
			Element supportingInfo = anyadirElemento(claimedIdentity, "dss:SupportingInfo", null);
			anyadirElemento(supportingInfo, "Password", password);
			Element signatureObject = anyadirElemento(verifyRequest, "dss:SignatureObject", null);
			// Every 3 input bytes become 4 Base64 characters, so a 300-byte file yields 400
			// characters.
			anyadirElemento(signatureObject, "dss:Base64Signature", new String(org.bouncycastle.util.encoders.Base64.encode(bytes)));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A default Transformer copies the DOM unchanged; its XML output defaults to UTF-8,
			// which is why the bytes are decoded with that charset.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(bos));
			return bos.toString("UTF-8");
		} catch (Exception ex) {
			// Parser, transformer and encoding failures all become one RemoteException carrying
			// the cause.
			throw new RemoteException("Error construyendo la peticion de custodia: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates the child in the parent's own document and appends it last; null text leaves it
	 * empty, and the child is returned so nested elements can hang from it.
	 */
	private Element anyadirElemento(Element padre, String nombre, String texto) {
		Element elemento = padre.getOwnerDocument().createElement(nombre);
		if (texto != null) {
			elemento.appendChild(padre.getOwnerDocument().createTextNode(texto));
		}
		padre.appendChild(elemento);
		return elemento;
	}
}
