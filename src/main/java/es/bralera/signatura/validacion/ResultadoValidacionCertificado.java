/*
 * Holds the outcome of validating one certificate: its validated and valid flags, the failure
 * causes, and the certificate's serial, subject, URL, request id and cache flag. Failure causes
 * are BitException constants with a fixed BIT-VALnnn code. The static helpers read a cause's code
 * or text and prefer the nested cause of a wrapping BitException when there is one. They also find
 * a constant by its code. Equality depends only on the request id.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.utils.BitException;

import java.io.Serializable;
import java.util.ArrayList;

public class ResultadoValidacionCertificado implements Serializable
{	
	private Throwable causaNoValido;
	/**
	 * Collects each cause added through addCausaNoValidado, kept separate from the single
	 * causaNoValido.
	 */
	private ArrayList listCausasNoValidado=new ArrayList();
	/**
	 * Boxed flags that stay null until set, so "not set" can be told apart from false.
	 */
	private Boolean validado;
	private Boolean valido;
	private String numeroSerie;
	private String subjectName;
	private String url;
	private int idPeticion;
	private boolean cache;
	
	public static final BitException CERTIFICADO_CADUCADO   = new BitException("BIT-VAL001", null, "Certificado caducado ");
	public static final BitException CERTIFICADO_NO_ACTIVO  = new BitException("BIT-VAL002", null, "Certificado no activo");
	public static final BitException CERTIFICADO_NO_VALIDO  = new BitException("BIT-VAL003", null, "El certificado no es valido ");
	public static final BitException CERTIFICADO_REVOCADO   = new BitException("BIT-VAL004", null, "El certificado esta revocado ");
	public static final BitException POLITICA_NO_VALIDA     = new BitException("BIT-VAL005", null, "Certificado con politica no valida ");
	public static final BitException LDAP_NO_ENCONTRADO     = new BitException("BIT-VAL006", null, "Certificado no encontrado en servidor LDAP ");
	public static final BitException NO_CHAIN			    = new BitException("BIT-VAL007", null, "Certificado o CRL no encadena con la raiz de confianza ");
	public static final BitException RAIZ_DESACTIVADA  	    = new BitException("BIT-VAL008", null, "Certificado raiz desactivado");
	public static final BitException RAIZ_NO_ENCONTRADA	    = new BitException("BIT-VAL009", null, "Certificado raiz no encontrado ");
	public static final BitException RAIZ_NO_VALIDA		    = new BitException("BIT-VAL010", null, "Certificado raiz no v\u00e1lido ");
	public static final BitException USO_NO_PERMITIDO       = new BitException("BIT-VAL011", null, "Uso no permitido ");
	public static final BitException XML_ERROR     		    = new BitException("BIT-VAL012", null, "Error procesando un XML ");
	public static final BitException CRL_INVALIDA           = new BitException("BIT-VAL013", null, "La CRL no es valida");
	public static final BitException OCSP_INVALIDO          = new BitException("BIT-VAL014", null, "Error en OCSP");
	public static final BitException URL_INVALIDA           = new BitException("BIT-VAL015", null, "La URL no es valida");
	public static final BitException ERROR_BASE_DATOS       = new BitException("BIT-VAL016", null, "Eror de base de datos");
	public static final BitException ERROR_FACTORIA         = new BitException("BIT-VAL017", null, "Error obteniendo factoria");
	public static final BitException ERROR_CRIPTO      		= new BitException("BIT-VAL018", null, "Error relacionado con obtencion de claves, store y algormitmos de seguridad");
	public static final BitException ERROR_DESCONOCIDO		= new BitException("BIT-VAL019", null, "Error desconocido ");

	/**
	 * Lookup table for buscaCausa. Every code is distinct, so the listed order does not change
	 * which constant is found.
	 */
	private static final BitException[] CAUSAS = new BitException[] { 
		CERTIFICADO_CADUCADO, 
		CERTIFICADO_NO_ACTIVO,
		CERTIFICADO_NO_VALIDO, 
		CERTIFICADO_REVOCADO,
		POLITICA_NO_VALIDA,
		LDAP_NO_ENCONTRADO,
		NO_CHAIN,
		RAIZ_DESACTIVADA, 
		RAIZ_NO_ENCONTRADA, 
		RAIZ_NO_VALIDA,
		USO_NO_PERMITIDO,
		XML_ERROR,
		ERROR_DESCONOCIDO,
		CRL_INVALIDA,
		URL_INVALIDA,
		OCSP_INVALIDO,
		ERROR_BASE_DATOS,
		ERROR_FACTORIA,
		ERROR_CRIPTO
		};

	/**
	 * Returns the nested cause's code when one exists, otherwise the exception's own code. The
	 * argument must be a BitException, or the cast throws ClassCastException. A null argument
	 * throws NullPointerException when getCausa is called.
	 */
	public static String getCodigoCausa(Throwable causa)	{
		BitException bex = (BitException)causa;
		if (bex.getCausa() != null) {
			return ((BitException)causa).getCausa().getCode();
		} else {
			return bex.getCode();
		}
	}
	
	/**
	 * Linear search by exact code: "BIT-VAL004" returns CERTIFICADO_REVOCADO, and an unknown or
	 * null code returns null.
	 */
	public static BitException buscaCausa(String bitCode)	{
		int i = 0;
		while (i < CAUSAS.length)	{
			if (CAUSAS[i].getCode().equals(bitCode))	{
				return CAUSAS[i];
			}
			i++;
		}
		return null;
	}

	/**
	 * Null-tolerant, returning "" for null. The text comes from the nested cause when present,
	 * otherwise from the exception itself.
	 */
	public static String getMensajeCausa(Throwable causa)	{
		if (causa != null)	{
			BitException bex = ((BitException)causa).getCausa();
			if (bex != null)	{
				return bex.getTextoAdicional();
			} else {
				return ((BitException)causa).getTextoAdicional();
			}
		}
		return "";
	}
	
	public void addCausaNoValidado(Throwable causa) {
		this.listCausasNoValidado.add(causa);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller affect this result.
	 */
	public ArrayList getListaCausasNoValidado() {
		return this.listCausasNoValidado;
	}
		
	public void setCausaNoValido(Throwable causa) {
		this.causaNoValido=causa;
	}
	
	public Throwable getCausaNoValido() {
		return this.causaNoValido;
	}

	public void setValidado(Boolean validado) {
		this.validado=validado;
	}
	
	public Boolean getValidado() {
		return this.validado;
	}
	
	public void setValido(Boolean valido) {
		this.valido=valido;
	}
	
	public Boolean getValido() {
		return this.valido;
	}
		
	public void setNumeroSerie(String numeroSerie) {
		this.numeroSerie=numeroSerie;
	}
	
	public String getNumeroSerie() {
		// Null is mapped to "" here and in the other string getters, so callers never receive
		// null.
		if (this.numeroSerie==null) return "";
		return this.numeroSerie;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName=subjectName;
	}

	public String getSubjectName() {
		if (this.subjectName==null) return "";
		return this.subjectName;
	}

	public void setUrl(String url) {
		this.url=url;
	}

	public String getUrl() {
		if (this.url==null) return "";
		return this.url;
	}

	public void setIdPeticion(int idPeticion) {
		this.idPeticion=idPeticion;
	}

	/**
	 * A request id of 0 is treated as unset and returned as "". For example, setIdPeticion(42)
	 * makes this return "42".
	 */
	public String getIdPeticion() {
		if (idPeticion==0) return "";
		return String.valueOf(idPeticion);
	}
	
	public void setCache(boolean cache) {
		this.cache=cache;
	}
	
	public boolean isCache() {
		return this.cache;
	}

	/**
	 * Unlike getMensajeCausa, this does not unwrap a nested cause; it returns the text of the
	 * given exception itself.
	 */
	public static String getDescripcionCausa(Throwable causa)	{
		BitException bex = (BitException)causa;
		if (bex != null)	{
			return bex.getTextoAdicional();
		} else {
			return "";
		}
	}
	
	/**
	 * Compares only the request id strings, so two results both holding id 0 compare equal because
	 * both give "". Results with ids 42 and 42 are also equal even when their flags and causes
	 * differ.
	 */
	public boolean equals(Object o)	{
		if (o instanceof ResultadoValidacionCertificado)	{
			ResultadoValidacionCertificado rv = (ResultadoValidacionCertificado)o;
			return rv.getIdPeticion().equals(this.getIdPeticion());
		} else {
			return false;
		}
	}
	
}
