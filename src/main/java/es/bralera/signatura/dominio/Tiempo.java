/*
 * Lists four time units and converts between a count of a unit and milliseconds. toMilisecond
 * picks the unit by its code string, while toUnidades compares instance identity. Both return -1
 * when the unit is not recognised. A month counts as thirty days in both directions.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;
import es.bralera.signatura.utils.BitCadena;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Unidades de tiempo.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Tiempo extends DominioData {

	public static final Tiempo TIEMPO_DIA = new Tiempo("DIA", "Dia");
	public static final Tiempo TIEMPO_HORA = new Tiempo("HORA", "Hora");
	public static final Tiempo TIEMPO_MES = new Tiempo("MES", "Mes");
	public static final Tiempo TIEMPO_SEMANA = new Tiempo("SEMANA", "Semana");

	private static Collection listaValores = null;

	static {
		Tiempo[] valores = { TIEMPO_DIA, TIEMPO_HORA, TIEMPO_MES, TIEMPO_SEMANA };
		listaValores = Collections.unmodifiableCollection(Arrays.asList(valores));
	}

	private Tiempo() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Tiempo(String codigo, String valor) {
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
		return "SIG_TIEMPO";
	}

	public static String getValorLOV(String codigo) {
		Iterator it = listaValores.iterator();
		Tiempo tie;

		while (it.hasNext()) {
			tie = (Tiempo) it.next();
			if (tie.getCodigoLOV().equals(codigo)) {
				return tie.getValorLOV();
			}
		}

		return BitCadena.CADENA_VACIA;
	}

	/**
	 * For example, ("DIA", 2) gives 2 * 86400000 = 172800000, and a null count or unknown code
	 * gives -1; the int count is widened to long before multiplying.
	 */
	public static long toMilisecond(String idUnidad, Integer numeroUnidades) {
		long tiempoBase = 0;

		if (TIEMPO_HORA.getCodigoLOV().equals(idUnidad)) {
			tiempoBase = 3600000;
		} else if (TIEMPO_DIA.getCodigoLOV().equals(idUnidad)) {
			tiempoBase = 86400000;
		} else if (TIEMPO_SEMANA.getCodigoLOV().equals(idUnidad)) {
			tiempoBase = 604800000;
		} else if (TIEMPO_MES.getCodigoLOV().equals(idUnidad)) {
			// 2592000000 is 30 * 86400000, which exceeds Integer.MAX_VALUE (2147483647).
			tiempoBase = Long.parseLong("2592000000"); // Ha de ser long, no int
		} else {
			return -1;
		}

		if (numeroUnidades != null) {
			return numeroUnidades.intValue() * tiempoBase;
		} else {
			return -1;
		}
	}

	/**
	 * Integer division truncates, so 5400000 ms in TIEMPO_HORA gives 1, not 1.5; a null or any
	 * other unit gives -1.
	 */
	public static Integer toUnidades(Tiempo unidad, long milisecs) {
		long tiempoBase = 0;

		// Compared by reference, so the argument must be one of these constants, not merely an
		// equal object.
		if (unidad == TIEMPO_HORA) {
			tiempoBase = 3600000;
		} else if (unidad == TIEMPO_DIA) {
			tiempoBase = 86400000;
		} else if (unidad == TIEMPO_SEMANA) {
			tiempoBase = 604800000;
		} else if (unidad == TIEMPO_MES) {
			tiempoBase = 2592000000L; // Ha de ser long, no int
		} else {
			return new Integer(-1);
		}

		return new Integer((int) (milisecs / tiempoBase));
	}
}
