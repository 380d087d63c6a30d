/*
 * Configures OCSP validation for one validation method and turns that configuration into
 * validators and request records. The settings cover the URL, optional credentials, responder
 * certificate, requestor name, a request-signing flag and a signing key. getCertificateValidators
 * builds one ServidorOCSP per entry of getListaUrlValidacion and copies the settings into each. A
 * caller then runs the validator and hands it to creaPeticion, which reads the validator's result
 * and raw OCSP response into a PeticionData. The requestor name, key alias and key password
 * getters return the empty string when unset, so the servers never receive null for them.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.bralera.signatura.validacion.ServidorOCSP;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class MetodoValidacionOCSPData extends MetodoValidacionData {



    
    protected Integer id;

    protected String descripcion;
    
    protected String idTipoMetodo;
    
    protected String url;

    protected boolean autenticado;
    
    protected String usuario;
    
    protected String password;

    protected String idEntorno;
    
    protected String idProposito;
                                                                    
    protected String idUnidadTiempo;
                                                       
    protected String requestorName;
    /**
     * Defaults to false, so requests are built unsigned unless setFirmadaPeticion(true) is called.
     */
    protected boolean firmadaPeticion = false;
    protected String aliasKey = null;
    protected String passwordKey = null;
    
    protected Integer numeroUnidadesTiempo;

    private boolean eliminarCertificado;
    
    protected boolean mantenerUsos = false;
    
    
	
	
	/**
	 * Responder certificate handed unchanged to every ServidorOCSP built by
	 * getCertificateValidators.
	 */
	private X509Certificate ocspCertificate;
    
	private String pathFichero;
    
	

	
	/**
	 * Single shared instance created at class load. It is mutable, so a setter called on it
	 * changes what every caller of getInstanciaVacia sees.
	 */
	public static final MetodoValidacionOCSPData instanciaVacia = new MetodoValidacionOCSPData();

	
	
	
    public static final MetodoValidacionData getInstanciaVacia() { 
        return instanciaVacia;
    }
     
  
    /**
     * Falls back to the empty string so the value copied into ServidorOCSP is never null.
     */
    public String getRequestorName() {
        if (requestorName == null) return BitCadena.CADENA_VACIA;
        return requestorName;
    } 
    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    public boolean isFirmadaPeticion() {
        return firmadaPeticion;
    }
    public void setFirmadaPeticion(boolean firmadaPeticion) {
        this.firmadaPeticion = firmadaPeticion;
    }
    
    public String getAliasKey() {
        if (aliasKey == null) return BitCadena.CADENA_VACIA;
        return aliasKey;
    }
    public void setAliasKey(String aliasKey) {
        this.aliasKey = aliasKey;
    }
    
    public String getPasswordKey() {
        if (passwordKey == null) return BitCadena.CADENA_VACIA;
	    return passwordKey;
	}
	public void setPasswordKey(String passwordKey) {
	    this.passwordKey = passwordKey;
	}
    
	public void setOcspCertificate(X509Certificate ocspCertificate) {
		this.ocspCertificate = ocspCertificate;
	}
	public X509Certificate getOcspCertificate() {
		return ocspCertificate;
	}
	
	public void setPathFichero(String pathFichero) {
		this.pathFichero = pathFichero;
	}
	public String getPathFichero() {
	    if (pathFichero == null) return BitCadena.CADENA_VACIA;
	    return pathFichero;
	}
	
	
	public void setEliminarCertificado(boolean eliminarCertificado) {
		this.eliminarCertificado = eliminarCertificado;
	}
	public boolean isEliminarCertificado() {
		return eliminarCertificado;
	}
    
	/**
	 * Always a one-element list holding getUrl(), and the certificate argument is not consulted.
	 * getCertificateValidators therefore builds exactly one server unless a subclass overrides
	 * this.
	 */
	public ArrayList getListaUrlValidacion(CertificadoX509 cerX509) {
        ArrayList listaUrl = new ArrayList();
        listaUrl.add(getUrl());   
        return listaUrl;
    }
	
	
    /**
     * Builds one ServidorOCSP per URL, in list order, so element i of the result matches entry i
     * of getListaUrlValidacion. An empty list would give an empty array.
     */
    public CertificateValidator[] getCertificateValidators(CertificadoX509 cerX509) throws BitException {
	    BitLog.debug("MetodoValidacionOCSPData: Inicio de la creacion de los recursos de validacoin del metodo (OCSP) ");

		ArrayList listaUrl=getListaUrlValidacion(cerX509);
						
		ServidorOCSP[] servidor = new ServidorOCSP[listaUrl.size()];
		
		for (int i = 0; i < listaUrl.size(); i++) {
			servidor[i] = new ServidorOCSP();
						
		    BitLog.debug("MetodoValidacionOCSPData: Creando recurso para acceder al servidor OSCSP ubicado en " + listaUrl.get(i));
			// Credentials are copied only for authenticated methods. Otherwise setAutentificado,
			// setUsuario and setPassword are never called on the server.
			if (isAutenticado()) {
				servidor[i].setAutentificado(true);
				servidor[i].setUsuario(getUsuario());
				servidor[i].setPassword(getPassword());
			}
			// Assumes every list entry is a String; any other element type throws
			// ClassCastException here.
			servidor[i].setUrl((String)listaUrl.get(i));
			servidor[i].setOCSPCertificate(this.getOcspCertificate());
	        servidor[i].setRequestorName(getRequestorName());
	        servidor[i].setFirmadaPeticion(isFirmadaPeticion());   
	        servidor[i].setAliasKey(getAliasKey());
	        servidor[i].setPasswordKey(getPasswordKey());
	        
		}   
		
        return servidor;
    }
    
    /**
     * Needs a ServidorOCSP, so any other validator type throws ClassCastException, and its
     * getResultadoValidacion() must be non-null or reading the cause throws NullPointerException.
     * The record is stamped with the current time and carries the server's validity flag and raw
     * OCSP response.
     */
    public PeticionData creaPeticion(CertificateValidator certVal, CertificadoX509 cerX509, Integer idCertificado) {

    	PeticionData peticion = null;

		ServidorOCSP servidor = (ServidorOCSP)certVal;
        BitLog.debug("MetodoValidacionOCSPData: Creando peticion de validacion para el servidor " + servidor.getUrl() + " y certificado " + cerX509.getSerialNumber()  + " en la cache del metodo (OCSP) ");
        	
		ResultadoValidacionCertificado resultado = servidor.getResultadoValidacion();
					
		peticion = new PeticionData();
		// Chains the new record to this method's last request by storing that request's id. With
		// no previous request, idPeticion stays null.
		if (getUltimaPeticion() != null)
			peticion.setIdPeticion(getUltimaPeticion().getId());
		peticion.setIdMetodo(this.getId());
		peticion.setIdCertificado(idCertificado);
		peticion.setUrl(servidor.getUrl());
		// Cause code and description are filled only when a cause exists. Without one, getCausa
		// returns null while getDescripcionCausa returns the empty string.
		if (resultado.getCausaNoValido() != null) {
			peticion.setCausa(ResultadoValidacionCertificado.getCodigoCausa(resultado.getCausaNoValido()));
			peticion.setDescripcionCausa(ResultadoValidacionCertificado.getDescripcionCausa(resultado.getCausaNoValido()));
		}
		peticion.setNumeroSerie(cerX509.getSerialNumber());
		peticion.setValido(resultado.getValido());
		// PeticionData.esValida later adds its expiry period to this timestamp.
		peticion.setFecha(BitFecha.getFechaCompletaActual());
		peticion.setRespuestaOCSP(servidor.getRepuestaOCSP());
					 	 	    
		return peticion;
	}
    
}
