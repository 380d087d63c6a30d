/*
 * Defines the two purposes, authentication and signature, and returns the label stored for a code.
 * Its list is read-only and is filled in a static block once both constants exist.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;
import es.bralera.signatura.utils.BitCadena;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Prop&oacute;sitos por los que se puede mandar un objeto firmar (firma o
 * autenticaci&oacute;n).
 * 
 * 
 */
@SuppressWarnings("serial")
public final class Proposito extends DominioData {

	public static final Proposito PROPOSITO_AUTENTICACION = new Proposito(
			"AUTENTIC", "Autenticaci&oacute;");
	public static final Proposito PROPOSITO_FIRMA = new Proposito("FIRMA",
			"Signatura");

	private static Collection listaValores = null;

	static {
		Proposito[] valores = { PROPOSITO_AUTENTICACION, PROPOSITO_FIRMA };
		listaValores = Collections.unmodifiableCollection(Arrays.asList(valores));
	}

	private Proposito() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private Proposito(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	/**
	 * Scans in declaration order and returns BitCadena.CADENA_VACIA for a missing or null code;
	 * "FIRMA" yields "Signatura".
	 */
	public static String getValorLOV(String codigo) {
		Iterator it = listaValores.iterator();
		Proposito prop;

		while (it.hasNext()) {
			prop = (Proposito) it.next();
			if (prop.getCodigoLOV().equals(codigo)) {
				return prop.getValorLOV();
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
		return "SIG_PROPOSITO";
	}
}
