/*
 * Enumerates four document states (created, archived, purged, sealed), each with a code and a
 * Catalan label, and converts between strings and these constants. Conversions are linear scans
 * over a private array in declaration order. The static string helpers wrap those scans and return
 * null, or false, on an unknown or null input.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Estados de un documento.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class EstadoDocumento extends DominioData {

	public static final EstadoDocumento CREADO = new EstadoDocumento("CREADO",
			"Creat");
	public static final EstadoDocumento ARCHIVADO = new EstadoDocumento(
			"ARCHIVADO", "Arxivat");
	public static final EstadoDocumento PURGADO = new EstadoDocumento("PURGADO",
			"Purgat");
	public static final EstadoDocumento SELLADO = new EstadoDocumento("SELLADO",
			"Sellat");

	/**
	 * Declared after the four constants so it captures initialised instances rather than nulls.
	 */
	private static EstadoDocumento[] valores = { EstadoDocumento.CREADO,
			EstadoDocumento.ARCHIVADO, EstadoDocumento.PURGADO,
			EstadoDocumento.SELLADO };

	private static Collection listaValores = Collections
			.unmodifiableCollection(Arrays.asList(valores));

	private EstadoDocumento() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private EstadoDocumento(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	public static Collection getListaValores() {
		return listaValores;
	}

	/** @see es.bralera.signatura.data.DominioData#getNombreTabla() */
	public String getNombreTabla() {
		return "SIG_DOMINI";
	}

	/** @see es.bralera.signatura.data.DominioData#getDominio() */
	public String getDominio() {
		return "SIG_ESTDOC";
	}

	public String getId() {
		return this.getCodigoLOV();
	}

	/**
	 * Codes such as "SELLADO" are not numeric, so parseInt throws and the catch returns 0.
	 */
	public int getIdAsInt() {
		try {
			return Integer.parseInt(this.getCodigoLOV());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	public String getNombre() {
		return this.getValorLOV();
	}

	/**
	 * Compares by code only, so two instances with equal codes count as equal even if their labels
	 * differ.
	 */
	public boolean equals(EstadoDocumento obj) {
		if (obj != null) {
			return this.getId().equals(obj.getId());
		}
		return false;
	}

	/**
	 * Looks up by code, so "PURGADO" yields PURGADO; the loop exits on the first hit.
	 */
	public static EstadoDocumento getById(String id) {
		EstadoDocumento obj = null;
		if (id != null) {
			for (int i = 0; obj == null && i < valores.length; i++) {
				if (id.equals(valores[i].getCodigoLOV())) {
					obj = valores[i];
				}
			}
		}
		return obj;
	}

	public static EstadoDocumento getByValor(String valor) {
		EstadoDocumento ob = null;
		if (valor != null) {
			for (int i = 0; ob == null && i < valores.length; i++) {
				if (valor.equals(valores[i].getValorLOV())) {
					ob = valores[i];
				}
			}
		}
		return ob;
	}

	/**
	 * Chains getById with the label accessor: "ARCHIVADO" gives "Arxivat", and an unknown code
	 * gives null.
	 */
	public static String getValor(String id) {
		String v = null;
		EstadoDocumento ob = getById(id);
		if (ob != null) {
			v = ob.getValorLOV();
		}
		return v;
	}

	public static String getId(String valor) {
		String id = null;
		EstadoDocumento ob = getByValor(valor);
		if (ob != null) {
			id = ob.getCodigoLOV();
		}
		return id;
	}

	public static boolean esId(String id) {
		return (getById(id) != null);
	}

	public static boolean esValor(String valor) {
		return (getByValor(valor) != null);
	}
}
