package es.bralera.signatura.data;

import java.util.Arrays;

/**
 * Value Object que encapsula los documentos para el listado.
 * @see es.bralera.signatura.data.ListadoData
 */
public final class DocumentoListadoData extends ListadoData {
	/**
	 * Static, so one set of header texts is shared by every DocumentoListadoData. It starts as an
	 * empty array, which gives 0 columns.
	 */
	private static String[] textoColumnas = new String[0];

	/**
	 * Textos de las columnas que forman parte del listado.
	 * Es un array de String que indica el texto que aparece en la cabecera de cada una de las columnas del listado.<br\>
	 * @param newTextoColumnas Textos de las columnas que forman parte del listado.
	 */
	public static final void setTextoColumnas(String[] newTextoColumnas) {
		// The array is kept as passed, not copied, and it replaces the texts for all instances.
		// Null is accepted.
		DocumentoListadoData.textoColumnas = newTextoColumnas;
	}
	/**
	 * Obtiene los textos de las columnas que forman parte del listado.	 * @return Textos de las columnas que forman parte del listado.
	 */
	public static final String[] getTextoColumnas() {
		return DocumentoListadoData.textoColumnas;
	}
	/**
	 * Obtiene el número de columnas que forman parte del listado.	 * @return Número de columnas que forman parte del listado.
	 */
	public static final int getNumeroColumnas() {
		// A null array counts as 0 columns.
		return DocumentoListadoData.textoColumnas != null? textoColumnas.length : 0;
	}
	
	/**
	 * Método toString.
	 * @return Representación en formato cadena de todas las propiedades del objeto.
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		try {
			// A null textoColumnas or a null collection makes this line throw, and the catch turns
			// that into the fixed error text.
			return "textoColumnas: " + Arrays.asList(this.getTextoColumnas()) + "\nCollection: " + this.getCollection().toString();
		} catch (Exception e) {
			return "(DocumentoListadoData) Error en toString()";
		}
	}
}
