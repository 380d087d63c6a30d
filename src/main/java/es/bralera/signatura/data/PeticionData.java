/*
 * Records one certificate validation request and its outcome. It stores the method, certificate,
 * server URL, serial number, time and validity, plus the CRL or OCSP response and any revocation
 * cause behind it. The OCSP method fills it through creaPeticion. esValida then decides whether
 * the stored result still falls inside a given expiry period. Several string getters return the
 * empty string rather than null.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.validacion.CRL;

import java.sql.Timestamp;

import org.bouncycastle.ocsp.BasicOCSPResp;

public final class PeticionData extends DataAdapter {



    
    private Integer id;
    
	/**
	 * Id of an earlier request this one follows, taken from the method's last request. It is not
	 * this record's own id, which is held in id.
	 */
	private Integer idPeticion;

    private Integer idMetodo;

    private Integer idCertificado;
        
	private String numeroSerie;

	private String subjectName;


	private String url;
	
	private Timestamp fecha;
   
	private boolean valido;

	private CRL crl;

	private BasicOCSPResp respuestaOCSP;
	
	private String causa;
	
	private String descripcionCausa;

	

	
	/**
	 * Shared mutable instance. Setters called on it affect every caller of getInstanciaVacia.
	 */
	public static final PeticionData instanciaVacia = new PeticionData();


	
    public static final PeticionData getInstanciaVacia() { 
        return instanciaVacia;
    }
          
    public final void setId(Integer newId) {
        id = newId;
    }
    public final Integer getId() {
        return id;
    }
    
    public final void setIdPeticion(Integer newIdPeticion) {
        idPeticion = newIdPeticion;
    }
    public final Integer getIdPeticion() {
        return idPeticion;
    }
    
    public final void setIdMetodo(Integer newIdMetodo) {
        idMetodo = newIdMetodo;
    }
    public final Integer getIdMetodo() {
        return idMetodo;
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
    
    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }
    public String getSubjectName() {
        return subjectName;
    }

    public final void setUrl(String newUrl) {
        url = newUrl;
    }
    public final String getUrl() {
    	if (url == null) return BitCadena.CADENA_VACIA;
        return url;
    }
    
   	public final void setFecha(Timestamp newFecha) {
   		fecha = newFecha;
   	}
   	
   	public final Timestamp getFecha() {
   		return fecha;
   	}
	   
    public final void setValido(boolean newValido) {
        valido = newValido;
    }
    public final boolean isValido() {
        return valido;
    }

    public final void setCrl(CRL newCrl) {
        crl = newCrl;
    }
    public final CRL getCrl() {
        return crl;
    }

    public void setRespuestaOCSP(BasicOCSPResp respuestaOCSP) {
        this.respuestaOCSP = respuestaOCSP;
    }
    public BasicOCSPResp getRespuestaOCSP() {
        return respuestaOCSP;
    }
    
    public final void setCausa(String newCausa) {
        causa = newCausa;
    }
    public final String getCausa() {
        return causa;
    }

        
    
    /**
     * Adds caducidad milliseconds to fecha and requires the result to be strictly after
     * BitFecha.getFechaCompletaActual(). For example, fecha 10:00:00 with caducidad 300000 gives
     * 10:05:00: the result is still valid at 10:04:59 but not at 10:05:00. A null fecha throws
     * NullPointerException.
     */
    public final boolean esValida(long caducidad) {
    	Timestamp fechaCaducidad = new Timestamp(fecha.getTime() + caducidad);
    	return fechaCaducidad.after(BitFecha.getFechaCompletaActual());
    }
    
    
    public void setDescripcionCausa(String descripcionCausa) {
        this.descripcionCausa = descripcionCausa;
    }
    public String getDescripcionCausa() {
    	if (descripcionCausa == null) return BitCadena.CADENA_VACIA;
        return descripcionCausa;
    }

    
    /**
     * getId() returns the Integer as stored, so an unset id throws NullPointerException here.
     */
    public final String getCodigoLOV() {
		return getId().toString();
    }
    
    public final String getValorLOV() {
		return BitCadena.CADENA_VACIA;
    }    
    
    
    /**
     * Any exception from BitCadena.doToString is swallowed and replaced by a fixed error message.
     */
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(PeticionData) Error en toString()";}
    }
}
