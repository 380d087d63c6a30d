/*
 * Defines a closed set of action constants, each using the same string as code and as display
 * value, and resolves strings back to those constants. Lookups by code or by value are linear
 * scans of the private array. The static helpers getValor, getId, esId and esValor build on those
 * two scans and return null or false when nothing matches. The array and the read-only list are
 * built during static initialisation, so they must stay below the constant declarations.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Acci&oacute;nes permitidas en sistema.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Accion extends DominioData {

	public static final Accion CUSTODIA = new Accion("CUSTODIA", "CUSTODIA");
	public static final Accion ELIMINACION = new Accion("ELIMINACION",
			"ELIMINACION");
	public static final Accion INFORME = new Accion("INFORME", "INFORME");
	public static final Accion PURGADO = new Accion("PURGADO", "PURGADO");
	public static final Accion RECUPERACION = new Accion("RECUPERACION",
			"RECUPERACION");
	public static final Accion SELLADO = new Accion("SELLADO", "SELLADO");
	
	public static final Accion SELLADO_PENDIENTE = new Accion("SELLADO_PENDIENTE",
				"SELLADO_PENDIENTE");
	
	public static final Accion VERIFICACION = new Accion("VERIFICACION",
			"VERIFICACION");
	
	public static final Accion CONSULTA = new Accion("CONSULTA",
			"CONSULTA");
	
    public static final Accion RESERVA = new Accion("RESERVA",
			"RESERVA");
    
    public static final Accion CONSULTARESERVA = new Accion("CONSULTARESERVA",
   			"CONSULTARESERVA");

	/**
	 * The order here, with SELLADO_PENDIENTE last, is the order that getListaValores exposes and
	 * the order in which the searches try candidates.
	 */
	private static Accion[] valores = { Accion.CUSTODIA, Accion.ELIMINACION,
			Accion.INFORME, Accion.PURGADO, Accion.RECUPERACION, Accion.SELLADO,
			Accion.VERIFICACION, Accion.CONSULTA, Accion.RESERVA , Accion.CONSULTARESERVA, Accion.SELLADO_PENDIENTE};

	/**
	 * Wraps a fixed-size list view of valores, so callers cannot add or remove entries through it.
	 */
	private static Collection listaValores = Collections
			.unmodifiableCollection(Arrays.asList(valores));

	/**
	 * Only this constructor sets ORDEN_CODIGO; the two-argument one leaves ordering as the
	 * superclass constructor set it.
	 */
	private Accion() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Accion(String codigo, String valor) {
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
		return "SIG_ACCION";
	}

	public String getId() {
		return this.getCodigoLOV();
	}

	/**
	 * Falls back to 0 when the code is not a decimal integer, so "CUSTODIA" gives 0.
	 */
	public int getIdAsInt() {
		try {
			return Integer.parseInt(this.getCodigoLOV());
		} catch(NumberFormatException nfe) {
			return 0;
		}
	}

	public String getNombre() {
		return this.getValorLOV();
	}

	/**
	 * The Accion-typed parameter makes this an overload of equals, chosen only when the argument's
	 * static type is Accion; it compares codes and returns false for null.
	 */
	public boolean equals(Accion obj) {
		if (obj != null) {
			return this.getId().equals(obj.getId());
		}
		return false;
	}

	public static Accion getById(String id) {
		Accion obj = null;
		if (id != null) {
			// The obj == null test stops the loop at the first match; a null id skips the scan and
			// yields null.
			for (int i = 0; obj == null && i < valores.length; i++) {
				if (id.equals(valores[i].getCodigoLOV())) {
					obj = valores[i];
				}
			}
		}
		return obj;
	}

	public static Accion getByValor(String valor) {
		Accion ob = null;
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
		Accion ob = getById(id);
		if (ob != null) {
			v = ob.getValorLOV();
		}
		return v;
	}

	public static String getId(String valor) {
		String id = null;
		Accion ob = getByValor(valor);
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
