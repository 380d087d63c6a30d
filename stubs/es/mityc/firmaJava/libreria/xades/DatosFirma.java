/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.DatosFirma (the
 * library is not served): what the validation found in one signature: the Id of its
 * ds:SignatureValue, the signer's certificate path and its signature time stamps.
 */
package es.mityc.firmaJava.libreria.xades;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class DatosFirma {

	private final String sigValueId;
	private final CadenaFirma cadenaFirma;
	private final ArrayList<DatosSelloTiempo> datosSelloTiempo;

	DatosFirma(String sigValueId, List<X509Certificate> cadena, ArrayList<DatosSelloTiempo> datosSelloTiempo) {
		this.sigValueId = sigValueId;
		this.cadenaFirma = new CadenaFirma(cadena);
		this.datosSelloTiempo = datosSelloTiempo;
	}

	/** Id del nodo ds:SignatureValue de la firma (null si no lo tiene). */
	public String getSigValueId() {
		return sigValueId;
	}

	/** Cadena de certificacion del firmante: el certificado de firma primero, la raiz (si viene en la firma) al final. */
	public CadenaFirma getCadenaFirma() {
		return cadenaFirma;
	}

	/** Sellos de tiempo de la firma (SignatureTimeStamp), en el orden del documento. */
	public ArrayList<DatosSelloTiempo> getDatosSelloTiempo() {
		return datosSelloTiempo;
	}

	/**
	 * Ruta de certificacion del firmante.
	 */
	public static class CadenaFirma {

		private final List<X509Certificate> certificados;

		CadenaFirma(List<X509Certificate> certificados) {
			this.certificados = certificados;
		}

		public List<X509Certificate> getCertificates() {
			return certificados;
		}
	}
}
