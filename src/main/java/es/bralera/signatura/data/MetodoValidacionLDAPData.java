/*
 * Builds LDAP validation resources for a certificate-validation method and records their outcome
 * as requests. getListaUrlValidacion yields the method's single URL, and getCertificateValidators
 * turns each URL into a ServidorLDAP carrying the method's credentials when authentication is on.
 * After validation, creaPeticion turns one such server and its result into a PeticionData linked
 * to the method's last request.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;
import es.bralera.signatura.validacion.ServidorLDAP;

import java.util.ArrayList;

/**
 * <p>Title: Sistema de Validacion de Certificados</p>
 * <p>Description: Sistema de verificacion de validez de certificados de software de usuarios.</p>
 */

public class MetodoValidacionLDAPData extends MetodoValidacionData {

  /**
   * These fields hide the same-named fields of MetodoValidacionData; inherited accessors such as
   * getUrl, isAutenticado and getUsuario read and write the superclass fields, so these copies are
   * not what the methods below use.
   */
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

  protected Integer numeroUnidadesTiempo;
  protected boolean mantenerUsos = false;

  public MetodoValidacionLDAPData() { }

  public static final MetodoValidacionLDAPData instanciaVacia = new MetodoValidacionLDAPData();

  public static final MetodoValidacionData getInstanciaVacia() {
    return instanciaVacia;
  }

  /**
   * The certificate is ignored: the list always holds exactly one entry, the method URL, which
   * getUrl turns into an empty string when unset.
   */
  public ArrayList getListaUrlValidacion(CertificadoX509 cerX509){
    ArrayList listaUrl = new ArrayList();

    listaUrl.add(getUrl());

    return listaUrl;
  }

  public CertificateValidator[] getCertificateValidators(CertificadoX509 cerX509) throws BitException{
    BitLog.debug("MetodoValidacionLDAPData: Inicio de la creacion de los recursos de validacoin del metodo (LDAP) ");
    ArrayList listaUrl = getListaUrlValidacion(cerX509);
    // One server per URL, so with the list above the array has length 1.
    ServidorLDAP servidor[]=new ServidorLDAP[listaUrl.size()];

    for(int i=0;i<listaUrl.size();i++){
      servidor[i]=new ServidorLDAP();
      BitLog.debug("MetodoValidacionLDAPData: Creando recurso para acceder al directorio LDAP ubicado en "+listaUrl.get(i));
      // Credentials are copied only when the method requires authentication; otherwise the server
      // keeps its defaults.
      if(this.isAutenticado()){
        servidor[i].setAutentificado(true);
        servidor[i].setUsuario(this.getUsuario());
        servidor[i].setPassword(this.getPassword());
      }
      servidor[i].setUrl((String)listaUrl.get(i));
    }

    return servidor;
  }

  /**
   * Genera una peticion de acceso al validador
   * @param certVal CertificateValidator
   * @param cerX509 CertificadoX509
   * @param idCertificado Integer
   * @return PeticionData - la peticion creada
   */
  public PeticionData creaPeticion(CertificateValidator certVal, CertificadoX509 cerX509, Integer idCertificado){
    PeticionData peticion = null;
    // Throws ClassCastException if the validator is not a ServidorLDAP.
    ServidorLDAP servidor = (ServidorLDAP) certVal;

    BitLog.debug("MetodoValidacionLDAPData: Creando peticion de validacion para el servidor "+servidor.getUrl()+" y certificado "+cerX509.getSerialNumber()+" en la cache del metodo (LDAP) ");
    ResultadoValidacionCertificado resultado = servidor.getResultadoValidacion();

    peticion = new PeticionData();
    if (getUltimaPeticion() != null) // obtenemos el id de la ultima peticion
      peticion.setIdPeticion(getUltimaPeticion().getId()); // asignamos la peticion a la nueva
    peticion.setIdMetodo(getId());
    peticion.setIdCertificado(idCertificado);
    peticion.setUrl(servidor.getUrl());
    // Cause code and description are filled only when the result reports a reason for invalidity;
    // for a valid result they stay unset.
    if (resultado.getCausaNoValido() != null){
      peticion.setCausa(ResultadoValidacionCertificado.getCodigoCausa(resultado.getCausaNoValido()));
      peticion.setDescripcionCausa(ResultadoValidacionCertificado.getDescripcionCausa(resultado.getCausaNoValido()));
    }
    peticion.setNumeroSerie(cerX509.getSerialNumber());
    peticion.setValido(resultado.getValido());
    peticion.setFecha(BitFecha.getFechaCompletaActual());
    peticion.setCrl(servidor.getCRL());
    return peticion;

  }

}
