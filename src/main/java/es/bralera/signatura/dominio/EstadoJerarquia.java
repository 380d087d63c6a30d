/*
 * Defines the three hierarchy states, ACTIVA, INACTIVA and INICIADA, whose code and label are the
 * same string, and resolves strings to them. Because code and label coincide, getById and
 * getByValor find the same constant for any of these strings, and getValor and getId return a
 * known input unchanged. Unknown or null input gives null from the lookups and false from esId and
 * esValor.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Estados de la jerarqu&iacute;a.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class EstadoJerarquia extends DominioData {

	public static final EstadoJerarquia ACTIVA = new EstadoJerarquia("ACTIVA",
			"ACTIVA");
	public static final EstadoJerarquia INACTIVA = new EstadoJerarquia(
			"INACTIVA", "INACTIVA");
	public static final EstadoJerarquia INICIADA = new EstadoJerarquia(
			"INICIADA", "INICIADA");

	/**
	 * Sets the scan order for the lookups and the order that getListaValores returns.
	 */
	private static EstadoJerarquia[] valores = { EstadoJerarquia.ACTIVA,
			EstadoJerarquia.INACTIVA, EstadoJerarquia.INICIADA };

	private static Collection listaValores = Collections
			.unmodifiableCollection(Arrays.asList(valores));

	private EstadoJerarquia() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private EstadoJerarquia(String codigo, String valor) {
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
		return "SIG_ESTADO_JERARQUIA";
	}

	public String getId() {
		return this.getCodigoLOV();
	}

	/**
	 * Returns 0 for each of the three alphabetic codes, since none parses as an int.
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
	 * A null argument gives false; otherwise equality rests on the code alone.
	 */
	public boolean equals(EstadoJerarquia obj) {
		if (obj != null) {
			return this.getId().equals(obj.getId());
		}
		return false;
	}

	/**
	 * A null id skips the loop entirely and returns null.
	 */
	public static EstadoJerarquia getById(String id) {
		EstadoJerarquia obj = null;
		if (id != null) {
			for (int i = 0; obj == null && i < valores.length; i++) {
				if (id.equals(valores[i].getCodigoLOV())) {
					obj = valores[i];
				}
			}
		}
		return obj;
	}

	public static EstadoJerarquia getByValor(String valor) {
		EstadoJerarquia ob = null;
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
		EstadoJerarquia ob = getById(id);
		if (ob != null) {
			v = ob.getValorLOV();
		}
		return v;
	}

	/**
	 * For example, "INACTIVA" maps back to "INACTIVA", while "inactiva" is not matched and gives
	 * null.
	 */
	public static String getId(String valor) {
		String id = null;
		EstadoJerarquia ob = getByValor(valor);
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
