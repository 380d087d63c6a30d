package es.bralera.signatura.cliente;

import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Esta clase contiene métodos para leer las respuestas XML de validación y su firma.
 */
public class  XML {

	/**
	 * This stays null if the static block throws before assignment; every parse method would then
	 * fail with NullPointerException.
	 */
	private static DocumentBuilderFactory domFact = null;

	static {
		try {
			// This makes the provider name "BC" resolvable in verificaFirma. Adding an
			// already-installed provider has no effect.
			Security.addProvider(new BouncyCastleProvider());

			domFact = DocumentBuilderFactory.newInstance();

			// No se resuelven entidades ni DTD externas.
			domFact.setExpandEntityReferences(false);
			// domFact is assigned before these calls. If one feature is unsupported, the factory
			// keeps only the settings applied before it.
			domFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception ex) {
			BitLog.error(ex);
		}
	}

	/**
	 * Obtiene en un Array todos los nodos validacion de la respuesta
	 */
	public static ArrayList getResultadosValidacion(byte[] xmlDoc) throws BitException {
		// Se prepara el array
		ArrayList listResultadoValidacion = new ArrayList();

		try {
			// Se prepara el documento.
			Document doc = domFact.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDoc));
			Element eleResponse = null;

			eleResponse = doc.getDocumentElement();

			// Se recogen todos los nodos validacion y se recorre
			NodeList listValidacion = eleResponse.getChildNodes();
			for (int i = 0; i < listValidacion.getLength(); i++) {
				Node eleResultadoValidacion = listValidacion.item(i);

				// Only direct children of the root are matched, by exact node name. A prefixed
				// name such as ns:validacion does not match.
				if ("validacion".equals(eleResultadoValidacion.getNodeName())) {
					listResultadoValidacion.add(getResultadoValidacion(eleResultadoValidacion));
				}
			}

			return listResultadoValidacion;
		} catch (SAXException sax) {
			throw new BitException("BIT-UNK001", sax, sax.getMessage());
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001", ioex, ioex.getMessage());
		} catch (ParserConfigurationException pex) {
			throw new BitException("BIT-UNK001", pex, pex.getMessage());
		}
	}

	/**
	 * Convierte un único nodo validacion, leyendo sus hijos por posición
	 */
	private static ResultadoValidacionCertificado getResultadoValidacion(Node nodeValidacion) {
		ResultadoValidacionCertificado resultadoValidacion = new ResultadoValidacionCertificado();

		Text t;

		// Se recogen los nodos
		Node eleNumSerie = elementoHijo(nodeValidacion, 0);

		// The first child must be a text node. A comment in that position throws
		// ClassCastException.
		t = (Text) eleNumSerie.getChildNodes().item(0);

		if (t != null) {
			resultadoValidacion.setNumeroSerie(t.getNodeValue());
		}

		Node eleSubjectName = elementoHijo(nodeValidacion, 1);

		t = (Text) eleSubjectName.getChildNodes().item(0);

		if (t != null) {
			resultadoValidacion.setSubjectName(t.getNodeValue());
		}

		Node eleIdPeticion = elementoHijo(nodeValidacion, 2);

		t = (Text) eleIdPeticion.getChildNodes().item(0);

		if (t != null) {
			// A non-numeric value throws NumberFormatException, which is unchecked and not wrapped
			// in BitException.
			resultadoValidacion.setIdPeticion(Integer.parseInt(t.getNodeValue()));
		}

		Node eleUrl = elementoHijo(nodeValidacion, 3);

		t = (Text) eleUrl.getChildNodes().item(0);

		if (t != null) {
			resultadoValidacion.setUrl(t.getNodeValue());
		}

		Node eleValidado = elementoHijo(nodeValidacion, 4);

		t = (Text) eleValidado.getChildNodes().item(0);

		if (t != null) {
			resultadoValidacion.setValidado(new Boolean("true".equals(t.getNodeValue())));
		}

		// This is the index of the first element after validado: 5, or 6 once valido has been
		// read.
		int j = 5;

		if (resultadoValidacion.getValidado()) {
			Node eleValido = elementoHijo(nodeValidacion, j++);

			t = (Text) eleValido.getChildNodes().item(0);

			if (t != null) {
				resultadoValidacion.setValido(new Boolean("true".equals(t.getNodeValue())));
			}
		}

		// Ahora se recorren las causas.
		Element eleCausa;
		int i = j;

		// The bound counts all child nodes, text included, while elementoHijo counts only
		// elements. For example, 7 elements separated by whitespace give 15 nodes, so indexes 7 to
		// 14 return null and are skipped.
		while (i < nodeValidacion.getChildNodes().getLength()) {
			eleCausa = (Element) elementoHijo(nodeValidacion, i);

			if (eleCausa != null) {
				if (resultadoValidacion.getValidado()) {
					// setCausaNoValido keeps a single value, so with validado true the last causa
					// wins. Otherwise every causa is accumulated.
					resultadoValidacion.setCausaNoValido(getCausa(eleCausa));
				} else {
					resultadoValidacion.addCausaNoValidado(getCausa(eleCausa));
				}
			}

			i++;
		}

		return resultadoValidacion;
	}

	/**
	 * Devuelve el hijo elemento n-esimo (ignorando texto y comentarios), o null si no existe
	 */
	private static Node elementoHijo(Node padre, int n) {
		NodeList hijos = padre.getChildNodes();

		for (int k = 0; k < hijos.getLength(); k++) {
			// Thanks to short-circuiting, n is decremented only on element nodes. For n=1 the
			// second element is returned.
			if (hijos.item(k).getNodeType() == Node.ELEMENT_NODE && n-- == 0) {
				return hijos.item(k);
			}
		}

		return null;
	}

	/**
	 * Convierte una respuesta en un objeto ResultadoValidacionCertificado
	 */
	public static ResultadoValidacionCertificado parseResponse(byte[] xmlDoc) throws BitException {
		try {
			ResultadoValidacionCertificado resultado = new ResultadoValidacionCertificado();

			// Se prepara el documento.
			Document doc = domFact.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDoc));
			Element eleResponse = null;

			eleResponse = doc.getDocumentElement();

			// Numero de serie
			NodeList listNumeroSerie = doc.getElementsByTagName("numeroSerie");

			// Debe haber un numero de serie
			Element eleNumeroSerie = (Element) listNumeroSerie.item(0);

			if (eleNumeroSerie.getFirstChild() != null) {
				resultado.setNumeroSerie(eleNumeroSerie.getFirstChild().getNodeValue());
			}

			// Subject name
			NodeList listSubjectName = doc.getElementsByTagName("subjectName");

			// Lo coge solo si existe
			Element eleSubjectName = (Element) listSubjectName.item(0);

			if (eleSubjectName != null && eleSubjectName.getFirstChild() != null) {
				resultado.setSubjectName(eleSubjectName.getFirstChild().getNodeValue());
			}

			// Id peticion
			NodeList listIdPeticion = doc.getElementsByTagName("idPeticion");

			// Lo coge solo si existe
			Element eleIdPeticion = (Element) listIdPeticion.item(0);

			if (eleIdPeticion != null && eleIdPeticion.getFirstChild() != null) {
				resultado.setIdPeticion(Integer.parseInt(eleIdPeticion.getFirstChild().getNodeValue()));
			}

			// Url
			NodeList listUrl = doc.getElementsByTagName("url");

			// Lo coge solo si existe
			Element eleUrl = (Element) listUrl.item(0);

			if (eleUrl != null && eleUrl.getFirstChild() != null) {
				resultado.setUrl(eleUrl.getFirstChild().getNodeValue());
			}

			// Validado
			NodeList listValidado = doc.getElementsByTagName("validado");

			// debe haber un campo validado
			if (listValidado.getLength() < 1) {
				throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR, "No enconttrado <validado>");
			}

			Element eleValidado = (Element) listValidado.item(0);
			// Only the exact text "true" counts as true, so " true" with surrounding whitespace
			// gives FALSE. An empty validado throws NullPointerException.
			resultado.setValidado(eleValidado.getFirstChild().getNodeValue().equals("true") ? Boolean.TRUE : Boolean.FALSE);

			// Valido
			if (resultado.getValidado()) {
				NodeList listValido = doc.getElementsByTagName("valido");

				// debe haber un campo valido
				if (listValido.getLength() < 1) {
					throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR, "No enconttrado <valido>");
				}

				Element eleValido = (Element) listValido.item(0);
				resultado.setValido(eleValido.getFirstChild().getNodeValue().equals("true") ? Boolean.TRUE : Boolean.FALSE);
			}

			// ahora se recorren el resto de nodos causa de la validación
			NodeList listCausas = doc.getElementsByTagName("causa");
			Element eleCausa;

			for (int i = 0; i < listCausas.getLength(); i++) {
				eleCausa = (Element) listCausas.item(i);

				if (resultado.getValidado()) {
					resultado.setCausaNoValido(getCausa(eleCausa));
				} else {
					resultado.addCausaNoValidado(getCausa(eleCausa));
				}
			}

			return resultado;
		} catch (SAXException sax) {
			throw new BitException("BIT-UNK001", sax, sax.getMessage());
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001", ioex, ioex.getMessage());
		} catch (ParserConfigurationException pex) {
			throw new BitException("BIT-UNK001", pex, pex.getMessage());
		}
	}

	/**
	 * Realiza una verificación para ver si el documento esta firmado o no
	 */
	public static boolean isFirmado(byte[] xmlDoc) throws BitException {
		// This is true whenever any firma element exists, even an empty one. Parse errors are
		// thrown as BitException.
		String firma = getSignedData(xmlDoc);

		if (firma == null) {
			return false;
		}

		return true;
	}

	/**
	 * Verifica la firma de un xml.
	 */
	public static boolean verificaFirma(byte[] xmlDoc) throws BitException {
		try {
			// Se recupera el contenido de <firma> </firma>
			String signedData = getSignedData(xmlDoc);

			// El documento no ha sido firmado se devuelve ok.
			if (signedData == null) {
				return true;
			}

			// Se construye el CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(Base64.decode(signedData));

			// Se toma la primera firma; solo se espera una.
			SignerInformationStore signerInfoStore = cmsSignedData.getSignerInfos();
			// Only the first signer is verified. An empty signer store throws
			// NoSuchElementException, which is unchecked.
			SignerInformation signer = (SignerInformation) signerInfoStore.getSigners().iterator().next();

			// Se recupera el certificado del firmante contenido en la firma cms (puede llevar tambien su cadena).
			CertStore certStore = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			ArrayList listCer = new ArrayList(certStore.getCertificates(signer.getSID()));
			// This is the first certificate matching the signer's identifier. If none is present,
			// get(0) throws IndexOutOfBoundsException.
			X509Certificate publicKeyCertificate = (X509Certificate) listCer.get(0);

			// En base al certificado se comprueba su veracidad de la firma.
			return signer.verify(publicKeyCertificate, "BC");
		} catch (CMSException cmse) {
			throw new BitException("BIT-UNK001", cmse, cmse.getMessage());
		} catch (CertStoreException cex) {
			throw new BitException("BIT-UNK001", cex, cex.getMessage());
		} catch (NoSuchAlgorithmException nsax) {
			throw new BitException("BIT-UNK001", nsax, nsax.getMessage());
		} catch (NoSuchProviderException nspex) {
			throw new BitException("BIT-UNK001", nspex, nspex.getMessage());
		} catch (CertificateExpiredException cex) {
			throw new BitException("BIT-UNK001", cex, cex.getMessage());
		} catch (CertificateNotYetValidException cnyex) {
			throw new BitException("BIT-UNK001", cnyex, cnyex.getMessage());
		}
	}

	/**
	 * Obtiene el contenido de la firma contenido entre el elements <firma></firma>
	 */
	public static String getSignedData(byte[] xmlDoc) throws BitException {
		try {
			// Se prepara el documento.
			Document doc = domFact.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDoc));

			// Hay que recogerse el nodo firma e ir hasta el contenido realmente.
			NodeList listFirma = doc.getElementsByTagName("firma");
			Element eleFirma = (Element) listFirma.item(0);

			if (eleFirma == null) {
				return null;
			}

			// Only the first child's value is returned. An empty firma throws
			// NullPointerException.
			return eleFirma.getFirstChild().getNodeValue();
		} catch (SAXException sax) {
			throw new BitException("BIT-UNK001", sax, sax.getMessage());
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001", ioex, ioex.getMessage());
		} catch (ParserConfigurationException pex) {
			throw new BitException("BIT-UNK001", pex, pex.getMessage());
		}
	}

	/**
	 * Se supone que aqui se contiene el <causa></causa> se recorre y se 'formatea' el ObjetoExcepcion
	 */
	private static BitException getCausa(Element eleCausa) {
		// Los atributos de la causa. Codigo y descripción.
		NodeList listHijos = eleCausa.getChildNodes();
		Node ele;
		String valor;
		BitException bex = null;

		for (int i = 0; i < listHijos.getLength(); i++) {
			// Cojo el nodo atributo
			ele = listHijos.item(i);

			// codigo must come before descripcion, since descripcion writes to the object that
			// codigo creates. The result is null when there is no codigo.
			if ("codigo".equals(ele.getNodeName())) {
				// Es el código
				valor = ele.getFirstChild().getNodeValue();

				// Se crea un objeto con el código recibido.  Solo se lleva el cod emensaje
				bex = new BitException(valor);
				bex.setCausa(ResultadoValidacionCertificado.buscaCausa(valor));
			} else if ("descripcion".equals(ele.getNodeName())) {
				// Es la descripción del mensaje
				valor = ele.getFirstChild().getNodeValue();

				// se añade al objeto la descripcion literal.
				bex.setTextoAdicional(valor);
			}
		}

		return bex;
	}
}
