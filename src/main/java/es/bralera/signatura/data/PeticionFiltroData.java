/*
 * Carries criteria for searching stored validation requests: certificate id, serial number, server
 * URL, method type, and a flag for whether CRL data should be read. String criteria read back as
 * the empty string when unset, so an unset value cannot be told apart from an explicitly empty
 * one.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

public final class PeticionFiltroData extends FiltroData {


	
	/**
	 * Shared mutable instance. Setters called on it change what every caller of getInstanciaVacia
	 * receives.
	 */
	public static final PeticionFiltroData instanciaVacia = new PeticionFiltroData();


	private Integer idCertificado;
        
	private String numeroSerie;

	private String url;
	
	private String tipoMetodo;
	
	private boolean leerCrl;	
    
	
    public static final PeticionFiltroData getInstanciaVacia() { 
        return instanciaVacia;
    }

    public final void setIdCertificado(Integer newIdCertificado) {
        idCertificado = newIdCertificado;
    }
    public final Integer getIdCertificado() {
        return idCertificado;
    }    
    
    public final void setNumeroSerie(String newNumeroSerie) {
        numeroSerie = newNumeroSerie;
    }
    public final String getNumeroSerie() {
    	if (numeroSerie == null) return BitCadena.CADENA_VACIA;
        return numeroSerie;
    }
    
    public final void setUrl(String newUrl) {
        url = newUrl;
    }
    public final String getUrl() {
    	if (url == null) return BitCadena.CADENA_VACIA;
        return url;
    }
    
    public final void setTipoMetodo(String newTipoMetodo) {
        tipoMetodo = newTipoMetodo;
    }
    public final String getTipoMetodo() {
    	if (tipoMetodo == null) return BitCadena.CADENA_VACIA;
        return tipoMetodo;
    }
    
    public final void setLeerCrl(boolean leerCrl) {
        this.leerCrl = leerCrl;
    }
    /**
     * Named without an is or get prefix, so JavaBeans introspection will not report it as a
     * property.
     */
    public final boolean leerCrl() {
        return leerCrl;
    }
    
   
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(PeticionFiltroData) Error en toString()";}
    }
}
