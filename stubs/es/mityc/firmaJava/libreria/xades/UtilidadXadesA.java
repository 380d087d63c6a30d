/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.UtilidadXadesA (the
 * library is not served): the octets an XAdES-A ArchiveTimeStamp covers (ETSI TS 101 903), built
 * with Apache XML Security's XMLSignature.
 */
package es.mityc.firmaJava.libreria.xades;

import es.mityc.firmaJava.libreria.utilidades.UtilidadTratarNodo;
import es.mityc.firmaJava.libreria.xades.errores.BadFormedSignatureException;
import es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UtilidadXadesA {

	/** Propiedades no firmadas que cubre el sello de archivo, en el orden en que aparezcan. */
	private static final List<String> PROPIEDADES_ARCHIVADAS = Arrays.asList("SignatureTimeStamp",
			"CompleteCertificateRefs", "CompleteRevocationRefs", "AttributeCertificateRefs",
			"AttributeRevocationRefs", "CertificateValues", "RevocationValues", "AttrAuthoritiesCertValues",
			"AttributeRevocationValues", "SigAndRefsTimeStamp", "RefsOnlyTimeStamp", "ArchiveTimeStamp");

	static {
		org.apache.xml.security.Init.init();
	}

	/**
	 * Concatena, canonicalizados: los datos de cada ds:Reference tras sus transformadas, el
	 * ds:SignedInfo, el ds:SignatureValue, el ds:KeyInfo, las propiedades no firmadas de la firma
	 * (sellos, referencias y valores de certificados y revocaciones, sellos de archivo
	 * anteriores) y los ds:Object que no contienen las QualifyingProperties.
	 * 
	 * @param xadesNS
	 *            espacio de nombres XAdES de la firma.
	 * @param firma
	 *            firma a archivar.
	 * @param canonicalizacion
	 *            URI del algoritmo de canonicalizacion; si es null, el del ds:SignedInfo.
	 * @throws BadFormedSignatureException
	 *             si la firma no tiene QualifyingProperties de ese espacio de nombres.
	 * @throws FirmaXMLError
	 *             si no se pueden obtener o canonicalizar los datos.
	 */
	public static byte[] obtenerListadoXadesA(String xadesNS, XMLSignature firma, String canonicalizacion)
			throws BadFormedSignatureException, FirmaXMLError {
		Element elementoFirma = firma.getElement();
		Element cualificadas = null;
		for (Element nodo : UtilidadTratarNodo.obtenerNodos(elementoFirma, 2, "QualifyingProperties")) {
			if (cualificadas == null && nodo.getNamespaceURI() != null && nodo.getNamespaceURI().equals(xadesNS)) {
				cualificadas = nodo;
			}
		}
		if (cualificadas == null) {
			throw new BadFormedSignatureException("La firma no contiene QualifyingProperties de " + xadesNS);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			SignedInfo signedInfo = firma.getSignedInfo();
			String algoritmo = canonicalizacion != null ? canonicalizacion : signedInfo.getCanonicalizationMethodURI();
			for (int i = 0; i < signedInfo.getLength(); i++) {
				bytes.write(signedInfo.item(i).getContentsAfterTransformation().getBytes());
			}
			ArrayList<Element> nodos = new ArrayList<Element>();
			nodos.add(signedInfo.getElement());
			nodos.addAll(UtilidadTratarNodo.obtenerNodos(elementoFirma, 1, "SignatureValue"));
			nodos.addAll(UtilidadTratarNodo.obtenerNodos(elementoFirma, 1, "KeyInfo"));
			for (Element propiedades : UtilidadTratarNodo.obtenerNodos(cualificadas, 2, "UnsignedSignatureProperties")) {
				for (Node hijo = propiedades.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
					if (hijo.getNodeType() == Node.ELEMENT_NODE && PROPIEDADES_ARCHIVADAS.contains(hijo.getLocalName())) {
						nodos.add((Element) hijo);
					}
				}
			}
			for (Element objeto : UtilidadTratarNodo.obtenerNodos(elementoFirma, 1, "Object")) {
				if (cualificadas.getParentNode() != objeto) {
					nodos.add(objeto);
				}
			}
			for (Element nodo : nodos) {
				bytes.write(Canonicalizer.getInstance(algoritmo).canonicalizeSubtree(nodo));
			}
		} catch (Exception ex) {
			throw new FirmaXMLError("Error obteniendo los datos del sello de archivo: " + ex.getMessage(), ex);
		}
		return bytes.toByteArray();
	}
}
