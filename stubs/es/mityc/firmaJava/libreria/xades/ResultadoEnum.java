/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.ResultadoEnum (the
 * library is not served): the verdict of one signature's validation.
 */
package es.mityc.firmaJava.libreria.xades;

public enum ResultadoEnum {
	VALID,
	INVALID
}
