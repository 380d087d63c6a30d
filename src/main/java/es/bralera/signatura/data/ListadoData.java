package es.bralera.signatura.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Value Object base de los listados: las filas, en el orden en que se a&ntilde;aden.
 */
@SuppressWarnings("serial")
public abstract class ListadoData implements Serializable {
	/**
	 * Never null and starts empty; rows keep insertion order, and pushData adds whatever it is
	 * given, null included.
	 */
	private ArrayList filas = new ArrayList();

	/**
	 * A&ntilde;ade una fila al final del listado.
	 * @param data fila a a&ntilde;adir.
	 */
	public void pushData(Data data) {
		filas.add(data);
	}

	/**
	 * Obtiene la fila de la posici&oacute;n indicada, empezando en 0.
	 * @param indice posici&oacute;n de la fila.
	 * @return fila del listado.
	 */
	public Data getData(int indice) {
		// An index outside 0 to getNumeroFilas() - 1 throws IndexOutOfBoundsException.
		return (Data) filas.get(indice);
	}

	/**
	 * Obtiene el n&uacute;mero de filas del listado.
	 * @return n&uacute;mero de filas.
	 */
	public int getNumeroFilas() {
		return filas.size();
	}

	/**
	 * Obtiene las filas del listado. Es la colecci&oacute;n del propio listado: a&ntilde;adir o quitar
	 * elementos en ella cambia el listado.
	 * @return colecci&oacute;n de filas.
	 */
	public Collection getCollection() {
		return filas;
	}
}
