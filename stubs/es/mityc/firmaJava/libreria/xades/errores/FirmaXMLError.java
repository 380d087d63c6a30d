/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError
 * (the library is not served): the checked error its validation and canonicalization calls throw.
 */
package es.mityc.firmaJava.libreria.xades.errores;

public class FirmaXMLError extends Exception {

	public FirmaXMLError(String mensaje) {
		super(mensaje);
	}

	public FirmaXMLError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
