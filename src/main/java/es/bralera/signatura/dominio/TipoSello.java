package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

/**
 * Tipos de sello de tiempo: el del firmante, el de custodia y el de archivado.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class TipoSello extends DominioData {

	/**
	 * The constructor is private, so these three are the only instances. Each uses the same text
	 * as code and value, and getId returns that code.
	 */
	public static final TipoSello FIRMANTE = new TipoSello("FIRMANTE", "FIRMANTE");
	public static final TipoSello CUSTODIA = new TipoSello("CUSTODIA", "CUSTODIA");
	public static final TipoSello ARCHIVADO = new TipoSello("ARCHIVADO", "ARCHIVADO");

	private TipoSello(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	/** @see es.bralera.signatura.data.DominioData#getNombreTabla() */
	public String getNombreTabla() {
		// The table and domain names identify where these values are stored as a list of values.
		return "SIG_DOMINI";
	}

	/** @see es.bralera.signatura.data.DominioData#getDominio() */
	public String getDominio() {
		return "SIG_TIPSEL";
	}

	public String getId() {
		return this.getCodigoLOV();
	}
}
