package es.bralera.signatura.data;

/**
 * Value Object base de los criterios de filtrado de los listados. Guarda la columna por la que
 * se ordena el listado y el sentido de la ordenaci&oacute;n, que se muestran en la cabecera.
 */
@SuppressWarnings("serial")
public abstract class FiltroData implements Data {
	/**
	 * Stays 0 until set. Columns are counted from 1, so 0 is below the first column.
	 */
	private int columnaOrden;
	/**
	 * false by default, so ordering is not ascending until set.
	 */
	private boolean ordenAscendente;

	/**
	 * Columna (empezando en 1) por la que se ordena el listado.
	 * @param columnaOrden columna de ordenaci&oacute;n.
	 */
	public void setColumnaOrden(int columnaOrden) {
		this.columnaOrden = columnaOrden;
	}

	/**
	 * Obtiene la columna por la que se ordena el listado.
	 * @return columna de ordenaci&oacute;n.
	 */
	public int getColumnaOrden() {
		return columnaOrden;
	}

	/**
	 * Sentido de la ordenaci&oacute;n.
	 * @param ordenAscendente <code>true</code> si es ascendente.
	 */
	public void setOrdenAscendente(boolean ordenAscendente) {
		this.ordenAscendente = ordenAscendente;
	}

	/**
	 * Indica si la ordenaci&oacute;n es ascendente.
	 * @return <code>true</code> si es ascendente.
	 */
	public boolean isOrdenAscendente() {
		return ordenAscendente;
	}
}
