/*
 * Holds the two environment constants, development and production, and looks up a display label
 * from a code. The read-only list is filled in a static block that runs after both constants are
 * created, and getValorLOV walks it in declaration order.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;
import es.bralera.signatura.utils.BitCadena;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Entornos del sistema.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Entorno extends DominioData {

	public static final Entorno ENTORNO_DESARROLLO = new Entorno("DESARROLLO",
			"Desenvolupament");
	public static final Entorno ENTORNO_PRODUCCION = new Entorno("PRODUCCION",
			"Producció");

	private static Collection listaValores = null;

	static {
		Entorno[] valores = { ENTORNO_DESARROLLO, ENTORNO_PRODUCCION };
		listaValores = Collections.unmodifiableCollection(Arrays.asList(valores));
	}

	private Entorno() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Entorno(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	/**
	 * Returns BitCadena.CADENA_VACIA rather than null when no code matches, including a null code,
	 * since equals(null) is false; "PRODUCCION" gives "Producció".
	 */
	public static String getValorLOV(String codigo) {
		Iterator it = listaValores.iterator();
		Entorno ent;

		while (it.hasNext()) {
			ent = (Entorno) it.next();
			if (ent.getCodigoLOV().equals(codigo)) {
				return ent.getValorLOV();
			}
		}

		return BitCadena.CADENA_VACIA;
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
		return "SIG_ENTORNO";
	}
}
