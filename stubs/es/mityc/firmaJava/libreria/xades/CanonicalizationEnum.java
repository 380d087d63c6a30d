/*
 * Stand-in for the MITyC XAdES library's es.mityc.firmaJava.libreria.xades.CanonicalizationEnum
 * (the library is not served): the canonicalization algorithms, by their URI.
 */
package es.mityc.firmaJava.libreria.xades;

public enum CanonicalizationEnum {
	C14N_OMIT_COMMENTS("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

	private final String algoritmo;

	CanonicalizationEnum(String algoritmo) {
		this.algoritmo = algoritmo;
	}

	/** URI del algoritmo de canonicalizacion. */
	public String getAlgoritmo() {
		return algoritmo;
	}
}
