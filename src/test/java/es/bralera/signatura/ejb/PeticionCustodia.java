package es.bralera.signatura.ejb;

import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.UbicacionData;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.utils.BitFecha;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Lo que un cliente del servicio de custodia necesita en las pruebas: los datos de su aplicaci&oacute;n
 * dados de alta por GestionCustodia (aplicaci&oacute;n, tipo de documento y pol&iacute;tica), la
 * petici&oacute;n de custodia tal como la lee CustodiaRequestParser y la lectura de las respuestas
 * XML de CustodiaResponseBuilder y CustodiaResponseBuilderV2.
 */
public final class PeticionCustodia {

	/** Espacio de nombres de las peticiones y respuestas de custodia. */
	public static final String CUSTODIA = "http://www.caib.es.signatura.custodia";

	/** Espacio de nombres del n&uacute;cleo de OASIS DSS. */
	public static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";

	/**
	 * Credentials kept in clear because peticion sends them. The server only stores the digest.
	 */
	public final int idAplicacion;
	public final String login;
	public final String password;

	private PeticionCustodia(int idAplicacion, String login, String password) {
		this.idAplicacion = idAplicacion;
		this.login = login;
		this.password = password;
	}

	/**
	 * Da de alta una aplicaci&oacute;n con login y nombre &uacute;nicos; su password se guarda como
	 * Base64(SHA-1), igual que lo hace la consola.
	 */
	public static PeticionCustodia aplicacion(GestionCustodia gestion, String prefijo, String password) throws Exception {
		// The nanoTime suffix keeps login and name unique when tests run again against the same
		// database.
		String login = prefijo + System.nanoTime();
		AplicacionData apl = new AplicacionData();
		apl.setNombre(login);
		apl.setLogin(login);
		apl.setPassword(password);
		// A 20-byte SHA-1 digest encodes as 28 Base64 characters ending in one '='. The password
		// is hashed as UTF-8, so non-ASCII passwords must be hashed the same way.
		apl.setDigestPassword(Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA1").digest(password.getBytes(StandardCharsets.UTF_8))));
		apl.setUrl("http://localhost/" + login);
		return new PeticionCustodia(gestion.insAplicacion(apl), login, password);
	}

	/** Da de alta un tipo de documento de la aplicaci&oacute;n y devuelve su identificador. */
	public int tipoDocumento(GestionCustodia gestion, String codigoExterno) throws Exception {
		TipoDocumentoData tdo = new TipoDocumentoData();
		tdo.setNombre("Tipo " + codigoExterno);
		tdo.setCodigoExterno(codigoExterno);
		tdo.setIdAplicacion(idAplicacion);
		tdo.setDescripcion("Tipo de documento " + codigoExterno);
		return gestion.insTipoDocumento(tdo);
	}

	/**
	 * Da de alta la pol&iacute;tica de custodia de un tipo de documento de la aplicaci&oacute;n.
	 *
	 * @param periodoCaducidad d&iacute;as desde la creaci&oacute;n hasta que el documento caduca (0: nunca).
	 * @param periodoPurgado d&iacute;as desde el purgado hasta que se elimina (0: nunca).
	 */
	public int politica(GestionCustodia gestion, int idTipoDocumento, boolean custodiarSinFirma, int periodoCaducidad,
			int periodoPurgado) throws Exception {
		PoliticaCustodiaData pcu = new PoliticaCustodiaData();
		pcu.setIdAplicacion(idAplicacion);
		pcu.setIdTipoDocumento(idTipoDocumento);
		pcu.setCustodiarSinFirma(custodiarSinFirma);
		pcu.setPeriodoCaducidad(periodoCaducidad);
		pcu.setPeriodoPurgado(periodoPurgado);
		return gestion.insPoliticaCustodia(pcu);
	}

	/**
	 * Da de alta, como la consola, una versi&oacute;n de la jerarqu&iacute;a de firmas de la
	 * pol&iacute;tica con una firma en cada nivel (1..niveles) y la activa. La firma del nivel 1
	 * exige un firmante con ese CN en el subject; las dem&aacute;s admiten cualquiera.
	 *
	 * @return la versi&oacute;n activada.
	 */
	public static int jerarquiaFirmas(GestionCustodia gestion, int idPolitica, int niveles, String cnNivel1) throws Exception {
		JerarquiaFirmasData jfi = new JerarquiaFirmasData();
		jfi.setIdPoliticaCustodia(idPolitica);
		jfi.setEstado(EstadoJerarquia.INICIADA);
		// The returned version is what every signature below is attached to.
		int version = gestion.insJerarquiaFirmas(jfi);
		// With niveles 0 no signature is added, but the hierarchy is still activated.
		for (int nivel = 1; nivel <= niveles; nivel++) {
			FirmaData fir = new FirmaData();
			fir.setIdPoliticaCustodia(idPolitica);
			fir.setVersionJerarquiaFirmas(version);
			fir.setNivel(nivel);
			// One signature per level, so its order within the level is always 1.
			fir.setOrden(1);
			int idFirma = gestion.insFirma(fir);
			if (nivel == 1) {
				ReglaData reg = new ReglaData();
				reg.setIdFirma(idFirma);
				reg.setCampo(CampoData.getCampo("CN", "2.5.4.3", UbicacionData.subject.getOid()));
				reg.setValor(cnNivel1);
				gestion.insRegla(reg);
			}
		}
		// Read back from the service before activating, so setJerarquiaFirmas updates the stored
		// record rather than the INICIADA object built above.
		jfi = gestion.getJerarquiaFirmas(idPolitica, version, false);
		jfi.setEstado(EstadoJerarquia.ACTIVA);
		// Active from now.
		jfi.setFechaInicio(BitFecha.getFechaCompletaActual());
		gestion.setJerarquiaFirmas(jfi);
		return version;
	}

	/** La petici&oacute;n de custodia de un documento con las credenciales de la aplicaci&oacute;n. */
	public String peticion(String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento, byte[] documento) {
		return peticion(login, password, nombreDocumento, codigoExterno, codigoExternoTipoDocumento, documento);
	}

	/**
	 * La petici&oacute;n de custodia (esquema data/schema/CustodiaRequest.xsd): los datos del
	 * documento y un VerifyRequest de DSS con la identidad de la aplicaci&oacute;n y el documento en
	 * Base64. El servicio lee los elementos por su posici&oacute;n, as&iacute; que no lleva espacios
	 * entre ellos.
	 */
	public static String peticion(String login, String password, String nombreDocumento, String codigoExterno,
			String codigoExternoTipoDocumento, byte[] documento) {
		// The document goes out as one Base64 line with no line breaks (basic encoder). Element
		// order follows the schema: DatosDocumento, then VerifyRequest.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<cus:CustodiaRequest xmlns:cus=\"" + CUSTODIA + "\" xmlns:dss=\"" + DSS + "\">"
				+ "<cus:DatosDocumento>"
				+ "<cus:NombreDocumento>" + texto(nombreDocumento) + "</cus:NombreDocumento>"
				+ "<cus:CodigoExterno>" + texto(codigoExterno) + "</cus:CodigoExterno>"
				+ "<cus:CodigoExternoTipoDocumento>" + texto(codigoExternoTipoDocumento) + "</cus:CodigoExternoTipoDocumento>"
				+ "</cus:DatosDocumento>"
				+ "<dss:VerifyRequest>"
				+ "<dss:OptionalInputs><dss:ClaimedIdentity>"
				+ "<dss:Name>" + texto(login) + "</dss:Name>"
				+ "<dss:SupportingInfo><cus:Password>" + texto(password) + "</cus:Password></dss:SupportingInfo>"
				+ "</dss:ClaimedIdentity></dss:OptionalInputs>"
				+ "<dss:SignatureObject><dss:Base64Signature>" + Base64.getEncoder().encodeToString(documento)
				+ "</dss:Base64Signature></dss:SignatureObject>"
				+ "</dss:VerifyRequest>"
				+ "</cus:CustodiaRequest>";
	}

	/**
	 * "&" is replaced first; done later, it would escape again the "&" of "&lt;" and "&gt;".
	 * Quotes are left alone because the values only go into element text, never into attributes.
	 */
	private static String texto(String valor) {
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * El texto del primer elemento de una respuesta con ese nombre, con su prefijo
	 * ("dss:ResultMajor", "con:Hash"), o null si no lo tiene.
	 */
	public static String valor(byte[] respuesta, String elemento) throws Exception {
		// A default DocumentBuilderFactory is not namespace aware. Elements are therefore matched
		// by their qualified name as written, and the prefix must be the one the response uses.
		NodeList nodos = respuesta(respuesta).getElementsByTagName(elemento);
		// A missing element gives null rather than an exception.
		return nodos.getLength() == 0 ? null : nodos.item(0).getTextContent();
	}

	/** Todos los textos de los elementos de una respuesta con ese nombre, en orden. */
	public static String[] valores(byte[] respuesta, String elemento) throws Exception {
		NodeList nodos = respuesta(respuesta).getElementsByTagName(elemento);
		// No matching element gives an empty array.
		String[] textos = new String[nodos.getLength()];
		for (int i = 0; i < textos.length; i++) {
			textos[i] = nodos.item(i).getTextContent();
		}
		return textos;
	}

	private static Document respuesta(byte[] respuesta) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(respuesta));
	}
}
