/*
 * Names the three record operations with the short codes DEL, INS and UPD and English labels, and
 * resolves a code to its constant. The list is built in a static block after the constants, and
 * getById copies that list to an array and scans it.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Operaciones realizadas en base de datos.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Operacion extends DominioData {

	public static final Operacion OPERACION_DELETE = new Operacion("DEL",
			"Delete");
	public static final Operacion OPERACION_INSERT = new Operacion("INS",
			"Insert");
	public static final Operacion OPERACION_UPDATE = new Operacion("UPD",
			"Update");

	private static Collection listaValores = null;

	static {
		Operacion[] valores = { OPERACION_DELETE, OPERACION_INSERT,
				OPERACION_UPDATE };
		listaValores = Collections.unmodifiableCollection(Arrays.asList(valores));
	}

	private Operacion() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Operacion(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	public static Operacion getById(String codigo) {
		// A fresh array is made on each call; the zero-length argument only sets the runtime type
		// of the result.
		Operacion[] operaciones = (Operacion[]) listaValores.toArray(new Operacion[0]);
		Operacion op;
		for (int i = 0; i < operaciones.length; i++) {
			op = operaciones[i];
			// Calls equals on the constant's code, so a null codigo matches nothing and the method
			// returns null; "UPD" returns OPERACION_UPDATE.
			if (op.getCodigoLOV().equals(codigo))
				return op;
		}

		return null;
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
		return "SIG_OPERACION";
	}
}
