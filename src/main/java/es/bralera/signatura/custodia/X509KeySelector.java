package es.bralera.signatura.custodia;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selector de la clave de validación de una firma XML: la clave pública del certificado de firma
 * de los X509Data del KeyInfo. Si traen también la cadena, el certificado de firma es el que no ha
 * emitido ninguno de los otros.
 */
public class X509KeySelector extends KeySelector {

	/**
	 * Candidates are the certificates whose key algorithm fits the signature method. The first
	 * candidate that issued none of the others supplies the key. Purpose and context are not used.
	 */
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null) {
			throw new KeySelectorException("La firma no tiene KeyInfo");
		}
		// The cast requires method to be a SignatureMethod.
		String algoritmoFirma = ((SignatureMethod) method).getAlgorithm();
		ArrayList<X509Certificate> certificados = new ArrayList<X509Certificate>();
		Iterator contenidos = keyInfo.getContent().iterator();
		while (contenidos.hasNext()) {
			XMLStructure contenido = (XMLStructure) contenidos.next();
			if (contenido instanceof X509Data) {
				Iterator datos = ((X509Data) contenido).getContent().iterator();
				while (datos.hasNext()) {
					Object dato = datos.next();
					if (dato instanceof X509Certificate
							&& algoritmoCompatible(((X509Certificate) dato).getPublicKey().getAlgorithm(), algoritmoFirma)) {
						certificados.add((X509Certificate) dato);
					}
				}
			}
		}
		for (X509Certificate candidato : certificados) {
			boolean emisor = false;
			for (X509Certificate otro : certificados) {
				// otro != candidato keeps a self-issued certificate from counting as its own
				// issuer.
				emisor = emisor || (otro != candidato && otro.getIssuerX500Principal().equals(candidato.getSubjectX500Principal()));
			}
			if (!emisor) {
				final PublicKey clave = candidato.getPublicKey();
				return new KeySelectorResult() {
					public Key getKey() {
						return clave;
					}
				};
			}
		}
		throw new KeySelectorException("No se encuentra ningún certificado X509 para la firma");
	}

	/**
	 * Indica si una clave del algoritmo dado (RSA, DSA, EC) sirve para el método de firma, cuya URI
	 * nombra el algoritmo (por ejemplo http://www.w3.org/2000/09/xmldsig#rsa-sha1).
	 */
	private static boolean algoritmoCompatible(String algoritmoClave, String algoritmoFirma) {
		String firma = algoritmoFirma.toLowerCase();
		if ("EC".equalsIgnoreCase(algoritmoClave)) {
			return firma.contains("ecdsa");
		}
		// For RSA this accepts any URI containing "rsa", and for DSA any containing "dsa". ECDSA
		// URIs also contain "dsa", so a DSA key passes for them too.
		return firma.contains(algoritmoClave.toLowerCase());
	}
}
