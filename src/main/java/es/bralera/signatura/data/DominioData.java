package es.bralera.signatura.data;

/**
 * Base de los valores de dominio (tabla SIG_DOMINI): un c&oacute;digo, un valor y el criterio
 * de orden de la lista de valores.
 */
@SuppressWarnings("serial")
public abstract class DominioData extends DataAdapter {
	/** Ordenaci&oacute;n de la lista de valores por c&oacute;digo. */
	public static final int ORDEN_CODIGO = 0;

	/**
	 * Unlike the DataAdapter default, this starts as null, so getCodigoLOV and getValorLOV return
	 * null until set.
	 */
	private String codigoLOV;
	private String valorLOV;
	private int orden;

	/**
	 * Nombre de la tabla que guarda el dominio.
	 * @return nombre de la tabla.
	 */
	public abstract String getNombreTabla();

	/**
	 * Nombre del dominio dentro de la tabla.
	 * @return nombre del dominio.
	 */
	public abstract String getDominio();

	public void setCodigoLOV(String codigoLOV) {
		this.codigoLOV = codigoLOV;
	}

	public String getCodigoLOV() {
		return codigoLOV;
	}

	public void setValorLOV(String valorLOV) {
		this.valorLOV = valorLOV;
	}

	public String getValorLOV() {
		return valorLOV;
	}

	/**
	 * Criterio de orden de la lista de valores.
	 * @param orden ORDEN_CODIGO.
	 */
	public void setOrden(int orden) {
		// Any int is stored. The int default 0 equals ORDEN_CODIGO, so ordering by code applies
		// until another value is set.
		this.orden = orden;
	}
}
