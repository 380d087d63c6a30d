/*
 * Lists the fixed elements the system names, pairing an uppercase code with a Catalan display
 * label, and maps strings to those constants in either direction. getById matches codes and
 * getByValor matches labels, each by a linear scan of the private array. getValor and getId chain
 * one scan with the opposite accessor, and esId and esValor only test for a non-null result.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Elementos del sistema.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Elemento extends DominioData {

	public static final Elemento APLICACION = new Elemento("APLICACION",
			"Aplicació");
	public static final Elemento FIRMA = new Elemento("FIRMA", "Signatura");
	public static final Elemento JERARQUIA_FIRMAS = new Elemento("JERARQUIA_FIRMAS",
			"Jerarquia de signatures");
	public static final Elemento POLITICA_CUSTODIA = new Elemento(
			"POLITICA_CUSTODIA", "Politica de custòdia");
	public static final Elemento REGLA = new Elemento("REGLA", "Regla");
	public static final Elemento TIPO_DOCUMENTO = new Elemento("TIPO_DOCUMENTO",
			"Tipus de document");
	public static final Elemento URL_SELLADO = new Elemento("URL_SELLADO",
			"Url segellat");

	/**
	 * Must stay after the constant declarations, because static initialisers run top to bottom and
	 * an earlier array would hold nulls.
	 */
	private static Elemento[] valores = { Elemento.APLICACION, Elemento.FIRMA,
			Elemento.JERARQUIA_FIRMAS, Elemento.POLITICA_CUSTODIA,
			Elemento.REGLA, Elemento.TIPO_DOCUMENTO, Elemento.URL_SELLADO };

	private static Collection listaValores = Collections
			.unmodifiableCollection(Arrays.asList(valores));

	private Elemento() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Elemento(String codigo, String valor) {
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
		return "SIG_ELEMENTO";
	}

	public String getId() {
		return this.getCodigoLOV();
	}

	/**
	 * Every code here is alphabetic, so the parse fails and 0 comes back for each shown constant.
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
	 * Two elements with equal codes are equal; a null argument never is.
	 */
	public boolean equals(Elemento obj) {
		if (obj != null) {
			return this.getId().equals(obj.getId());
		}
		return false;
	}

	public static Elemento getById(String id) {
		Elemento obj = null;
		if (id != null) {
			for (int i = 0; obj == null && i < valores.length; i++) {
				if (id.equals(valores[i].getCodigoLOV())) {
					obj = valores[i];
				}
			}
		}
		return obj;
	}

	/**
	 * Matching is exact and case-sensitive on the label, so "Signatura" finds FIRMA while
	 * "signatura" returns null.
	 */
	public static Elemento getByValor(String valor) {
		Elemento ob = null;
		if (valor != null) {
			for (int i = 0; ob == null && i < valores.length; i++) {
				if (valor.equals(valores[i].getValorLOV())) {
					ob = valores[i];
				}
			}
		}
		return ob;
	}

	public static String getValor(String id) {
		String v = null;
		Elemento ob = getById(id);
		if (ob != null) {
			v = ob.getValorLOV();
		}
		return v;
	}

	/**
	 * Translates a label to its code, for example "Regla" to "REGLA"; returns null when the label
	 * is unknown or null.
	 */
	public static String getId(String valor) {
		String id = null;
		Elemento ob = getByValor(valor);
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
