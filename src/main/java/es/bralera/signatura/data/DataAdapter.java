package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Base de los Value Object. Los datos que se presentan en listas desplegables redefinen
 * el c&oacute;digo y el valor; por defecto ambos son la cadena vac&iacute;a.
 */
@SuppressWarnings("serial")
public abstract class DataAdapter implements Data {

	/**
	 * Obtiene el c&oacute;digo del dato para las listas desplegables.
	 * @return String con valor del c&oacute;digo.
	 */
	public String getCodigoLOV() {
		// Subclasses without a list code keep this empty string. DocumentoData and FirmaData
		// return their id instead.
		return BitCadena.CADENA_VACIA;
	}

	/**
	 * Obtiene el valor o etiqueta del dato para las listas desplegables.
	 * @return String con valor de la etiqueta.
	 */
	public String getValorLOV() {
		// The default label is the empty string, never null, unless a subclass overrides it.
		return BitCadena.CADENA_VACIA;
	}
}
