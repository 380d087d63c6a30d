/*
 * Enumerates the three validation method types, CRL, LDAP and OCSP, using each name as both code
 * and label, and exposes them as a read-only list in that order.
 */
package es.bralera.signatura.dominio;

import es.bralera.signatura.data.DominioData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Tipo de m&eacute;todo validaci&oacute;n.
 * 
 * 
 */
@SuppressWarnings("serial")
public final class TipoMetodo extends DominioData {

	public static final TipoMetodo TIPOMET_CRL = new TipoMetodo("CRL", "CRL");
	public static final TipoMetodo TIPOMET_LDAP = new TipoMetodo("LDAP", "LDAP");
	public static final TipoMetodo TIPOMET_OCSP = new TipoMetodo("OCSP", "OCSP");

	private static Collection listaValores = null;

	static {
		// Built in a static block so the list is filled only after the three constants above are
		// constructed.
		TipoMetodo[] valores = { TIPOMET_CRL, TIPOMET_LDAP, TIPOMET_OCSP };
		listaValores = Collections.unmodifiableCollection(Arrays.asList(valores));
	}

	private TipoMetodo() {
		super();
		setOrden(ORDEN_CODIGO);
	}

	private TipoMetodo(String codigo, String valor) {
		super();
		setCodigoLOV(codigo);
		setValorLOV(valor);
	}

	public static Collection getListaValores() {
		return listaValores;
	}

	/** @see es.bralera.signatura.data.DominioData#getNombreTabla() */
	public String getNombreTabla() {
		// Each domain class here returns this same name; getDominio is what tells the sets apart.
		return "SIG_DOMINI";
	}

	/** @see es.bralera.signatura.data.DominioData#getDominio() */
	public String getDominio() {
		return "SIG_TIPOMET";
	}
}
