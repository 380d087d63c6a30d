/*
 * Stand-in for the MITyC XAdES library's
 * es.mityc.firmaJava.libreria.xades.errores.BadFormedSignatureException (the library is not
 * served): thrown when a signature lacks the XAdES structure an operation needs.
 */
package es.mityc.firmaJava.libreria.xades.errores;

public class BadFormedSignatureException extends Exception {

	public BadFormedSignatureException(String mensaje) {
		super(mensaje);
	}
}
