/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.DatosSelloTiempo (the
 * library is not served): one time stamp of a signature (XAdES SignatureTimeStamp), as the token
 * found in its EncapsulatedTimeStamp.
 */
package es.mityc.firmaJava.libreria.xades;

import org.bouncycastle.tsp.TimeStampToken;

public class DatosSelloTiempo {

	private final TimeStampToken tst;

	DatosSelloTiempo(TimeStampToken tst) {
		this.tst = tst;
	}

	/** Sello de tiempo RFC 3161. */
	public TimeStampToken getTst() {
		return tst;
	}
}
