/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.ValidarFirmaXML (the
 * library is not served): validates every ds:Signature of an XML document. Each signature gets
 * the JDK's XML signature core validation (javax.xml.crypto, "DOM" factory) with the signer's
 * certificate from its KeyInfo, the check of the XAdES SigningCertificate digest when present, and
 * the check of each SignatureTimeStamp token (BouncyCastle TSP): the TSA's signature and the
 * message imprint over the canonicalized ds:SignatureValue. Signatures inside a CounterSignature
 * are linked to the signature they countersign.
 */
package es.mityc.firmaJava.libreria.xades;

import es.mityc.firmaJava.libreria.utilidades.UtilidadTratarNodo;
import es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidarFirmaXML {

	/** Algoritmos de resumen de XMLDSig por su URI. */
	private static final Map<String, String> RESUMENES = new HashMap<String, String>();

	static {
		org.apache.xml.security.Init.init();
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		RESUMENES.put("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1");
		RESUMENES.put("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256");
		RESUMENES.put("http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384");
		RESUMENES.put("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");
	}

	public ValidarFirmaXML() {
	}

	/**
	 * Valida las firmas de un documento XML.
	 * 
	 * @param datos
	 *            documento XML firmado.
	 * @param uriBase
	 *            URI base para las referencias relativas.
	 * @param datosExtra
	 *            sin uso (los llamantes pasan null).
	 * @return un resultado por cada ds:Signature, en orden de documento.
	 * @throws FirmaXMLError
	 *             si los datos no son un XML valido.
	 */
	public List<ResultadoValidacion> validar(byte[] datos, String uriBase, Object datosExtra) throws FirmaXMLError {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(datos));
		} catch (Exception ex) {
			throw new FirmaXMLError("El documento no es un XML valido: " + ex.getMessage(), ex);
		}
		return validar(doc, uriBase, datosExtra);
	}

	/**
	 * Valida las firmas de un documento DOM. Los atributos Id del documento quedan registrados
	 * como identificadores del DOM.
	 * 
	 * @see #validar(byte[], String, Object)
	 */
	public List<ResultadoValidacion> validar(Document doc, String uriBase, Object datosExtra) throws FirmaXMLError {
		if (doc == null || doc.getDocumentElement() == null) {
			throw new FirmaXMLError("No hay documento que validar");
		}
		registrarIds(doc.getDocumentElement());
		Map<Element, ResultadoValidacion> resultados = new LinkedHashMap<Element, ResultadoValidacion>();
		NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < firmas.getLength(); i++) {
			Element firma = (Element) firmas.item(i);
			resultados.put(firma, validarFirma(doc, firma, uriBase));
		}
		for (Map.Entry<Element, ResultadoValidacion> entrada : resultados.entrySet()) {
			Element contrafirmada = getFirmaContrafirmada(entrada.getKey());
			if (contrafirmada != null) {
				resultados.get(contrafirmada).getContrafirmadoPor().add(entrada.getValue());
			}
		}
		return new ArrayList<ResultadoValidacion>(resultados.values());
	}

	private ResultadoValidacion validarFirma(Document doc, Element firma, String uriBase) {
		Element valorFirma = getHijo(firma, "SignatureValue");
		String sigValueId = (valorFirma != null && valorFirma.hasAttribute("Id")) ? valorFirma.getAttribute("Id") : null;
		List<X509Certificate> cadena = new ArrayList<X509Certificate>();
		ArrayList<DatosSelloTiempo> sellos = new ArrayList<DatosSelloTiempo>();
		boolean validada = false;
		boolean valida = false;
		try {
			List<X509Certificate> certificados = getCertificadosKeyInfo(firma);
			X509Certificate certificadoFirma = getCertificadoFirma(certificados);
			if (certificadoFirma != null) {
				cadena = getCadena(certificadoFirma, certificados);
			}
			// Signature -> Object -> QualifyingProperties -> UnsignedProperties ->
			// UnsignedSignatureProperties -> SignatureTimeStamp: the stamps of countersignatures lie
			// deeper.
			ArrayList<Element> nodosSello = UtilidadTratarNodo.obtenerNodos(firma, 5, "SignatureTimeStamp");
			for (Element nodoSello : nodosSello) {
				Element encapsulado = getHijo(nodoSello, "EncapsulatedTimeStamp");
				if (encapsulado == null) {
					throw new FirmaXMLError("SignatureTimeStamp sin EncapsulatedTimeStamp");
				}
				byte[] token = Base64.getMimeDecoder().decode(encapsulado.getTextContent());
				sellos.add(new DatosSelloTiempo(new TimeStampToken(new CMSSignedData(token))));
			}
			if (certificadoFirma != null && valorFirma != null) {
				DOMValidateContext contexto = new DOMValidateContext(KeySelector.singletonKeySelector(certificadoFirma.getPublicKey()), firma);
				contexto.setBaseURI(uriBase);
				XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
				valida = xmlSignature.validate(contexto) && comprobarCertificadoFirma(firma, certificadoFirma);
				for (int i = 0; i < sellos.size() && valida; i++) {
					valida = comprobarSello(sellos.get(i).getTst(), nodosSello.get(i), valorFirma);
				}
				validada = true;
			}
		} catch (Exception ex) {
			validada = false;
			valida = false;
		}
		return new ResultadoValidacion(doc, new DatosFirma(sigValueId, cadena, sellos), validada,
				valida ? ResultadoEnum.VALID : ResultadoEnum.INVALID);
	}

	/** Certificados de ds:KeyInfo/ds:X509Data/ds:X509Certificate de la firma. */
	private List<X509Certificate> getCertificadosKeyInfo(Element firma) throws Exception {
		List<X509Certificate> certificados = new ArrayList<X509Certificate>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Element keyInfo = getHijo(firma, "KeyInfo");
		for (Element nodo : UtilidadTratarNodo.obtenerNodos(keyInfo, 2, "X509Certificate")) {
			byte[] der = Base64.getMimeDecoder().decode(nodo.getTextContent());
			certificados.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
		}
		return certificados;
	}

	/** El certificado de firma es el que no ha emitido ninguno de los otros. */
	private X509Certificate getCertificadoFirma(List<X509Certificate> certificados) {
		for (X509Certificate candidato : certificados) {
			boolean emisor = false;
			for (X509Certificate otro : certificados) {
				emisor = emisor || (otro != candidato && otro.getIssuerX500Principal().equals(candidato.getSubjectX500Principal()));
			}
			if (!emisor) {
				return candidato;
			}
		}
		return certificados.isEmpty() ? null : certificados.get(0);
	}

	/** Cadena desde el certificado de firma, subiendo por emisores mientras esten en la firma. */
	private List<X509Certificate> getCadena(X509Certificate certificadoFirma, List<X509Certificate> certificados) {
		List<X509Certificate> cadena = new ArrayList<X509Certificate>();
		X509Certificate actual = certificadoFirma;
		while (actual != null && !cadena.contains(actual)) {
			cadena.add(actual);
			X509Certificate emisor = null;
			if (!actual.getIssuerX500Principal().equals(actual.getSubjectX500Principal())) {
				for (X509Certificate c : certificados) {
					if (emisor == null && c.getSubjectX500Principal().equals(actual.getIssuerX500Principal())) {
						emisor = c;
					}
				}
			}
			actual = emisor;
		}
		return cadena;
	}

	/**
	 * Si la firma declara SigningCertificate, el resumen de alguno de sus Cert debe ser el del
	 * certificado de firma.
	 */
	private boolean comprobarCertificadoFirma(Element firma, X509Certificate certificadoFirma) throws Exception {
		ArrayList<Element> certs = new ArrayList<Element>();
		for (Element signingCertificate : UtilidadTratarNodo.obtenerNodos(firma, 5, "SigningCertificate")) {
			certs.addAll(UtilidadTratarNodo.obtenerNodos(signingCertificate, 1, "Cert"));
		}
		if (certs.isEmpty()) {
			return true;
		}
		for (Element cert : certs) {
			ArrayList<Element> metodo = UtilidadTratarNodo.obtenerNodos(cert, 2, "DigestMethod");
			ArrayList<Element> valor = UtilidadTratarNodo.obtenerNodos(cert, 2, "DigestValue");
			String algoritmo = metodo.isEmpty() ? null : RESUMENES.get(metodo.get(0).getAttribute("Algorithm"));
			if (algoritmo != null && !valor.isEmpty()) {
				byte[] esperado = Base64.getMimeDecoder().decode(valor.get(0).getTextContent());
				if (Arrays.equals(esperado, MessageDigest.getInstance(algoritmo).digest(certificadoFirma.getEncoded()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Verifica la firma de la TSA sobre el sello y que su huella sea el resumen del
	 * ds:SignatureValue canonicalizado (con el CanonicalizationMethod del sello o, si no lo indica,
	 * C14N).
	 */
	private boolean comprobarSello(TimeStampToken tst, Element nodoSello, Element valorFirma) throws Exception {
		Collection certificados = tst.getCertificatesAndCRLs("Collection", "BC").getCertificates(tst.getSID());
		if (certificados.isEmpty()) {
			throw new FirmaXMLError("El sello de tiempo no incluye el certificado de la TSA");
		}
		try {
			tst.validate((X509Certificate) certificados.iterator().next(), "BC");
		} catch (TSPValidationException tve) {
			return false;
		}
		Element metodo = getHijo(nodoSello, "CanonicalizationMethod");
		String canonicalizacion = metodo != null ? metodo.getAttribute("Algorithm") : CanonicalizationEnum.C14N_OMIT_COMMENTS.getAlgoritmo();
		byte[] datos = Canonicalizer.getInstance(canonicalizacion).canonicalizeSubtree(valorFirma);
		byte[] resumen = MessageDigest.getInstance(tst.getTimeStampInfo().getMessageImprintAlgOID(), "BC").digest(datos);
		return Arrays.equals(resumen, tst.getTimeStampInfo().getMessageImprintDigest());
	}

	/**
	 * La firma que contrafirma firma: la ds:Signature que la contiene a traves de un
	 * CounterSignature, o null si no es una contrafirma.
	 */
	private Element getFirmaContrafirmada(Element firma) {
		boolean enContrafirma = false;
		for (Node padre = firma.getParentNode(); padre != null && padre.getNodeType() == Node.ELEMENT_NODE; padre = padre.getParentNode()) {
			if ("CounterSignature".equals(padre.getLocalName())) {
				enContrafirma = true;
			} else if ("Signature".equals(padre.getLocalName()) && XMLSignature.XMLNS.equals(padre.getNamespaceURI())) {
				return enContrafirma ? (Element) padre : null;
			}
		}
		return null;
	}

	/** Primer hijo directo con ese nombre local. */
	private Element getHijo(Element padre, String nombre) {
		ArrayList<Element> hijos = UtilidadTratarNodo.obtenerNodos(padre, 1, nombre);
		return hijos.isEmpty() ? null : hijos.get(0);
	}

	/** Registra como identificadores del DOM los atributos Id de todos los elementos. */
	private void registrarIds(Element elemento) {
		NamedNodeMap atributos = elemento.getAttributes();
		for (int i = 0; i < atributos.getLength(); i++) {
			Attr atributo = (Attr) atributos.item(i);
			String nombre = atributo.getLocalName() != null ? atributo.getLocalName() : atributo.getName();
			if ("Id".equalsIgnoreCase(nombre)) {
				elemento.setIdAttributeNode(atributo, true);
			}
		}
		for (Node hijo = elemento.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
			if (hijo.getNodeType() == Node.ELEMENT_NODE) {
				registrarIds((Element) hijo);
			}
		}
	}
}
