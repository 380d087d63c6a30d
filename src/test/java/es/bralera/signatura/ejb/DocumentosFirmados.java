package es.bralera.signatura.ejb;

import es.bralera.signatura.TestPki;
import es.bralera.signatura.TestServer;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.dao.JerarquiaFirmasDAO;
import es.bralera.signatura.data.DocumentoData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

/**
 * Documentos firmados para la custodia en el servidor de pruebas, firmados con los certificados de
 * {@link TestPki}: PDF (iText 2.1.7, una firma por revisi&oacute;n), S/MIME (bcmail 1.45, un
 * multipart/signed dentro de otro) y XAdES enveloped (javax.xml.crypto, RSA-SHA256, con
 * contrafirma). Cada firma a&ntilde;adida es un nivel m&aacute;s de la jerarqu&iacute;a de firmas.
 * <p>
 * {@link #get()} da de alta, una vez por JVM, una aplicaci&oacute;n con un tipo de documento
 * cuya pol&iacute;tica exige dos niveles de firma (el nivel 1 firmado por el CN "Valido" de la PKI),
 * y {@link #custodiarPdf} custodia con ella un PDF firmado en los dos niveles.
 */
public final class DocumentosFirmados {

	/** Espacios de nombres de XMLDSig y de XAdES 1.3.2. */
	public static final String DS = XMLSignature.XMLNS;
	public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Created lazily by get() and kept for the rest of the JVM.
	 */
	private static DocumentosFirmados documentos;

	public final TestPki pki;
	public final PeticionCustodia aplicacion;
	/** C&oacute;digo externo del tipo de documento con la jerarqu&iacute;a de dos niveles. */
	public final String tipo;
	public final int idPolitica;
	/** La TSA del servidor (TimestampServlet, claves de TestPki), para los sellos de los firmantes. */
	public final String urlSello;

	private DocumentosFirmados(TestPki pki, PeticionCustodia aplicacion, String tipo, int idPolitica, String urlSello) {
		this.pki = pki;
		this.aplicacion = aplicacion;
		this.tipo = tipo;
		this.idPolitica = idPolitica;
		this.urlSello = urlSello;
	}

	/** La aplicaci&oacute;n de los documentos firmados del servidor de pruebas, dada de alta una vez. */
	public static synchronized DocumentosFirmados get() throws Exception {
		// Synchronized, so concurrent callers register the application and its type only once per
		// JVM.
		if (documentos == null) {
			TestServer server = TestServer.get();
			TestPki pki = TestPki.get();
			// Los DAO de las pruebas abren la base de datos del servidor
			System.setProperty("oracle.h2.dir", new File(server.folder, "data").getPath());
			GestionCustodia gestion = server.home("GestionCustodia", GestionCustodiaHome.class).create();
			PeticionCustodia aplicacion = PeticionCustodia.aplicacion(gestion, "firm", "clave");
			String tipo = "FIRMADO" + System.nanoTime();
			int idPolitica = aplicacion.politica(gestion, aplicacion.tipoDocumento(gestion, tipo), false, 0, 0);
			// This requires two signature levels, with level 1 signed by the certificate whose CN
			// is "Valido".
			PeticionCustodia.jerarquiaFirmas(gestion, idPolitica, 2, "Valido");
			documentos = new DocumentosFirmados(pki, aplicacion, tipo, idPolitica, server.url("/timestamp"));
		}
		return documentos;
	}

	/** Un PDF firmado en los dos niveles por el certificado v&aacute;lido; la segunda firma lleva sello de tiempo. */
	public byte[] pdfDosNiveles(String texto) throws Exception {
		// The inner call makes level 1 without a time stamp. The outer call adds level 2, with a
		// time stamp, in a new revision.
		return firmarPdf(firmarPdf(pdf(texto), pki.valido, null), pki.valido, urlSello);
	}

	/**
	 * Custodia (custodiarPDFFirmado_v2) un PDF firmado en los dos niveles, cuyo &uacute;ltimo
	 * firmante tiene sello de tiempo (FIRMANTE), y devuelve el documento custodiado (su id, la
	 * versi&oacute;n de la jerarqu&iacute;a, su ruta); queda archivado con sus sellos de custodia.
	 */
	public DocumentoData custodiarPdf(Custodia custodia, String codigo) throws Exception {
		byte[] respuesta = custodia.custodiarPDFFirmado_v2(aplicacion.peticion(codigo + ".pdf", codigo, tipo, pdfDosNiveles(codigo))
				.getBytes("UTF-8"));
		// A signed PDF that was taken into custody answers with the minor code "Archive". Any
		// other answer is raised with the full response text.
		if (!"Archive".equals(PeticionCustodia.valor(respuesta, "dss:ResultMinor"))) {
			throw new IllegalStateException(new String(respuesta, "UTF-8"));
		}
		return documento(codigo);
	}

	/**
	 * El documento de la aplicaci&oacute;n con ese c&oacute;digo externo, con la versi&oacute;n de
	 * la jerarqu&iacute;a de firmas de su custodia; null si no existe.
	 */
	public DocumentoData documento(String codigo) throws Exception {
		DocumentoData doc = DocumentoDAO.getDAO().getDocumentoByCodigoExterno(codigo, aplicacion.idAplicacion);
		if (doc != null) {
			// The version of the signature hierarchy is looked up by document id and stored on the
			// returned object.
			doc.setVersionJerarquiaFirmas(JerarquiaFirmasDAO.getDAO().getVersionJerarquiaFirmasCustodiaDocumento(doc.getId()));
		}
		return doc;
	}

	/** Un PDF de una p&aacute;gina con ese texto, sin firmar. */
	public static byte[] pdf(String texto) throws Exception {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		com.lowagie.text.Document documento = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(documento, salida);
		documento.open();
		documento.add(new com.lowagie.text.Paragraph(texto));
		documento.close();
		return salida.toByteArray();
	}

	/**
	 * A&ntilde;ade al PDF una firma adbe.pkcs7.detached (SHA-256) en una revisi&oacute;n nueva,
	 * con el sello de tiempo de esa TSA en el firmante si urlSello no es null.
	 */
	public static byte[] firmarPdf(byte[] pdf, KeyStore.PrivateKeyEntry firmante, String urlSello) throws Exception {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// Append mode writes the new signature as an incremental revision, so earlier signatures
		// keep covering unchanged bytes. '\0' keeps the PDF version.
		PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), salida, '\0', null, true);
		PdfSignatureAppearance apariencia = stamper.getSignatureAppearance();
		// No private key is given to iText. The signature is computed below and inserted into the
		// reserved space.
		apariencia.setCrypto(null, firmante.getCertificateChain(), null, PdfSignatureAppearance.WINCER_SIGNED);
		PdfSignature diccionario = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
		diccionario.setDate(new PdfDate(apariencia.getSignDate()));
		diccionario.setName(PdfPKCS7.getSubjectFields(TestPki.certificado(firmante)).getField("CN"));
		apariencia.setCryptoDictionary(diccionario);
		int longitud = 16384;
		HashMap<PdfName, Integer> excluidos = new HashMap<PdfName, Integer>();
		// Reserves 16384 bytes for the signature. Written as hex, that takes 16384 * 2 + 2 = 32770
		// characters, including the angle brackets.
		excluidos.put(PdfName.CONTENTS, new Integer(longitud * 2 + 2));
		apariencia.preClose(excluidos);

		// This same date goes into the signed attributes and the signature, matching the
		// dictionary date.
		Calendar fecha = apariencia.getSignDate();
		// This is the digest of every byte of the file except the reserved Contents gap.
		byte[] resumen = MessageDigest.getInstance("SHA-256").digest(apariencia.getRangeStream().readAllBytes());
		PdfPKCS7 pkcs7 = new PdfPKCS7(firmante.getPrivateKey(), firmante.getCertificateChain(), null, "SHA256", null, false);
		byte[] atributos = pkcs7.getAuthenticatedAttributeBytes(resumen, fecha, null);
		// With authenticated attributes, the RSA signature is computed over the attribute bytes,
		// not the file digest.
		pkcs7.update(atributos, 0, atributos.length);
		byte[] firma = pkcs7.getEncodedPKCS7(resumen, fecha, urlSello == null ? null : new TSAClientBouncyCastle(urlSello), null);
		PdfDictionary contenido = new PdfDictionary();
		// The signature is zero-padded to exactly the reserved length, so its hex form fills the
		// whole gap.
		contenido.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(firma, longitud)).setHexWriting(true));
		apariencia.close(contenido);
		return salida.toByteArray();
	}

	/**
	 * Un mensaje S/MIME con ese texto firmado por cada firmante por orden: el primero firma el
	 * texto (nivel 1) y cada uno de los siguientes firma el mensaje anterior, adjunto como
	 * message/rfc822.
	 */
	public static byte[] smime(String texto, KeyStore.PrivateKeyEntry... firmantes) throws Exception {
		Session sesion = Session.getInstance(new Properties());
		MimeBodyPart parte = new MimeBodyPart();
		parte.setText(texto);
		byte[] mensaje = null;
		for (KeyStore.PrivateKeyEntry firmante : firmantes) {
			// From the second signer on, the part to sign is the whole previous signed message.
			// Each signer therefore adds one more nested multipart/signed.
			if (mensaje != null) {
				parte = new MimeBodyPart();
				parte.setDataHandler(new DataHandler(new ByteArrayDataSource(mensaje, "message/rfc822")));
				parte.setHeader("Content-Type", "message/rfc822");
			}
			SMIMESignedGenerator generador = new SMIMESignedGenerator();
			generador.addSigner(firmante.getPrivateKey(), TestPki.certificado(firmante), SMIMESignedGenerator.DIGEST_SHA256);
			generador.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(firmante.getCertificateChain())), "BC"));
			MimeMessage firmado = new MimeMessage(sesion);
			firmado.setSubject("Documento firmado");
			firmado.setContent(generador.generate(parte, "BC"));
			firmado.saveChanges();
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			firmado.writeTo(salida);
			mensaje = salida.toByteArray();
		}
		// This is null when no signer is given.
		return mensaje;
	}

	/**
	 * Un documento XML con una firma XAdES-BES enveloped (RSA-SHA256) del firmante y, si
	 * contrafirmante no es null, su contrafirma (CounterSignature de las propiedades no firmadas),
	 * que es el nivel 2.
	 */
	public static byte[] xades(String texto, KeyStore.PrivateKeyEntry firmante, KeyStore.PrivateKeyEntry contrafirmante) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for the XAdES
		// elements to be found by namespace.
		dbf.setNamespaceAware(true);
		Document documento = dbf.newDocumentBuilder().newDocument();
		Element raiz = documento.createElement("Documento");
		raiz.setTextContent(texto);
		documento.appendChild(raiz);
		Element valorFirma = firmarXAdES(documento, raiz, "Firma", null, firmante);
		if (contrafirmante != null) {
			// item(0) is the first signature's element, because the countersignature is added only
			// after it.
			Element propiedades = (Element) documento.getElementsByTagNameNS(XADES, "UnsignedSignatureProperties").item(0);
			Element contrafirma = (Element) propiedades.appendChild(documento.createElementNS(XADES, "xades:CounterSignature"));
			firmarXAdES(documento, contrafirma, "Contrafirma", valorFirma, contrafirmante);
		}
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(salida));
		return salida.toByteArray();
	}

	/**
	 * Firma XAdES-BES dentro de padre: referencias al documento (enveloped) o, en una contrafirma,
	 * al SignatureValue contrafirmado, y a sus SignedProperties (SigningTime, SigningCertificate);
	 * lleva UnsignedSignatureProperties vac&iacute;as. Devuelve su SignatureValue.
	 */
	private static Element firmarXAdES(Document documento, Element padre, String id, Element contrafirmado,
			KeyStore.PrivateKeyEntry firmante) throws Exception {
		X509Certificate certificado = TestPki.certificado(firmante);
		Element cualificantes = documento.createElementNS(XADES, "xades:QualifyingProperties");
		// Target points at the Signature element, whose Id is passed as id to newXMLSignature
		// below.
		cualificantes.setAttribute("Target", "#" + id);
		Element firmadas = hijo(cualificantes, XADES, "xades:SignedProperties");
		firmadas.setAttribute("Id", id + "-Propiedades");
		Element propiedades = hijo(firmadas, XADES, "xades:SignedSignatureProperties");
		// XXX writes the zone offset as +01:00, or Z at UTC, as xsd:dateTime expects.
		hijo(propiedades, XADES, "xades:SigningTime").setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
		Element cert = hijo(hijo(propiedades, XADES, "xades:SigningCertificate"), XADES, "xades:Cert");
		Element resumen = hijo(cert, XADES, "xades:CertDigest");
		hijo(resumen, DS, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
		hijo(resumen, DS, "ds:DigestValue").setTextContent(
				Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificado.getEncoded())));
		Element emisor = hijo(cert, XADES, "xades:IssuerSerial");
		hijo(emisor, DS, "ds:X509IssuerName").setTextContent(certificado.getIssuerX500Principal().getName());
		hijo(emisor, DS, "ds:X509SerialNumber").setTextContent(certificado.getSerialNumber().toString());
		hijo(hijo(cualificantes, XADES, "xades:UnsignedProperties"), XADES, "xades:UnsignedSignatureProperties");

		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = fabrica.newDigestMethod(DigestMethod.SHA256, null);
		// An empty URI with the enveloped transform signs the whole document except this Signature
		// element.
		Reference datos = contrafirmado == null
				? fabrica.newReference("", sha256,
						Collections.singletonList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)
				: fabrica.newReference("#" + contrafirmado.getAttribute("Id"), sha256, null,
						"http://uri.etsi.org/01903#CountersignedSignature", null);
		List<Reference> referencias = Arrays.asList(datos,
				fabrica.newReference("#" + id + "-Propiedades", sha256, null, "http://uri.etsi.org/01903#SignedProperties", null));
		KeyInfoFactory kif = fabrica.getKeyInfoFactory();
		XMLSignature firma = fabrica.newXMLSignature(
				fabrica.newSignedInfo(fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
						fabrica.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), referencias),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(firmante.getCertificateChain())))),
				Collections.singletonList(fabrica.newXMLObject(Collections.singletonList(new DOMStructure(cualificantes)), null, null, null)),
				id, id + "-Valor");
		DOMSignContext contexto = new DOMSignContext(firmante.getPrivateKey(), padre);
		contexto.setDefaultNamespacePrefix("ds");
		// A plain DOM attribute named Id is not an ID, so without this the "#...-Propiedades"
		// reference cannot be resolved.
		contexto.setIdAttributeNS(firmadas, null, "Id");
		if (contrafirmado != null) {
			// This does the same for the countersigned SignatureValue, so its "#...-Valor"
			// reference resolves.
			contexto.setIdAttributeNS(contrafirmado, null, "Id");
		}
		firma.sign(contexto);
		// sign() appends the Signature element as the last child of padre.
		Element nodoFirma = (Element) padre.getLastChild();
		// The returned SignatureValue is what a countersignature references.
		return (Element) nodoFirma.getElementsByTagNameNS(DS, "SignatureValue").item(0);
	}

	private static Element hijo(Element padre, String espacio, String nombre) {
		return (Element) padre.appendChild(padre.getOwnerDocument().createElementNS(espacio, nombre));
	}
}
