package es.bralera.signatura.data;

import es.bralera.signatura.dominio.Tiempo;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CRL;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * <p>Title: Sistema de Validacion de Certificados</p>
 * <p>Description: Sistema de verificacion de validez de certificados de software de usuarios.</p>
 */

public class MetodoValidacionCRLData extends MetodoValidacionData {

  /**
   * These fields hide the same-named protected fields in MetodoValidacionData; the inherited
   * getters and setters work on the parent copies, not these.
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

  // certificado para recuperar las crl
  private X509Certificate httpsCertificate;

  /**
   * Read back as the empty string when null.
   */
  private String pathFichero;

  protected Integer numeroUnidadesTiempo;
  protected boolean mantenerUsos = false;

  // este atributo se utiliza para indicar que la crl (fichero) se encuentra en el certificado
  private boolean enCertificado;

  // este atributo se utiliza para indicar si se debe eliminar el certificado
  private boolean eliminarCertificado;

  public MetodoValidacionCRLData() {  }

  public static final MetodoValidacionCRLData instanciaVacia = new MetodoValidacionCRLData();

  public static final MetodoValidacionData getInstanciaVacia() {
    return instanciaVacia;
  }

  /** Devuelve el tiempo en milisegundos que la crl estara cacheada
   */
  public long getTiempoCRL() {
    // Cache lifetime of the CRL, taken from the inherited unit and count, for example a unit of
    // hours with count 2.
    String unidad = getIdUnidadTiempo();
    Integer numero = getNumeroUnidadesTiempo();
    return Tiempo.toMilisecond(unidad,numero);
  }

  /** Establece si es fichero se encuentre en el certificado o no.
   *
   * @param enCertificado boolean
   */
  public void setEnCertificado(boolean enCertificado) {
    this.enCertificado = enCertificado;
  }

  /** Devuelve si fichero se encuentra en el certificado o no.
   *
   * @return boolean
   */
  public boolean isEnCertificado(){
    return this.enCertificado;
  }

  /** Asignar el path fisico del fichero de CRL
   *
   * @param pathFichero String
   */
  public void setPathFichero(String pathFichero) {
    this.pathFichero = pathFichero;
  }

  /** Devuelve el path del fichero
   *
   * @return String
   */
  public String getPathFichero(){
    if (pathFichero == null)
      return BitCadena.CADENA_VACIA;
    return pathFichero;
  }

  /** Fija si el certificado debe de eliminarse.
   *
   * @param eliminarCertificado boolean
   */
  public void setEliminarCertificado(boolean eliminarCertificado) {
    this.eliminarCertificado = eliminarCertificado;
  }

  /** True si el certificado debe de eliminarse.
   *
   * @return boolean
   */
  public boolean isEliminarCertificado(){
    return this.eliminarCertificado;
  }

  /** Devuelve el listado de url de los puntos de distribucion de la CRL contenidos
   * en el certificado, o la url del metodo.
   *
   * @param cerX509 CertificadoX509
   * @throws BitException
   * @return ArrayList - lista de String
   */
  public ArrayList getListaUrlValidacion(CertificadoX509 cerX509) throws BitException{
    ArrayList listaUrl = new ArrayList();

    // Distribution points come from the certificate when the method says so or the certificate
    // asks for it; otherwise the method's own URL is used.
    if ((cerX509 != null)&&(isEnCertificado() || cerX509.isBuscaCrl())){ // recuperamos los puntos de distribucion del certificado
      try{
        // cargamos la informacion necesaria del certificado
        listaUrl = cerX509.getListaUrl();
        // An empty list is rejected as an invalid certificate, while null becomes an empty list
        // and yields no validators.
        if((listaUrl != null)&&(listaUrl.size() == 0)){
          throw new BitException("BIT-CRL001",null," El certificado no contiene puntos de distribucion de CRL validos",ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
        }
        if (listaUrl == null) listaUrl = new ArrayList();
      }catch (BitException bex){
        throw bex;
      }
    } else { // tenemos la url de la crl
      // When the URL is empty this adds the empty string twice, so two validators are created.
      if(BitCadena.esCadenaVacia(getUrl())) listaUrl.add(BitCadena.CADENA_VACIA);
      listaUrl.add(getUrl());
    }

    return listaUrl;
  }

  public CertificateValidator[] getCertificateValidators(CertificadoX509 cerX509) throws BitException{
    BitLog.debug("MetodoValidacionCRLData: Inicio de la creacion de los recursos de validacoin del metodo (CRL) ");
    ArrayList listaUrl = getListaUrlValidacion(cerX509);
    // One CRL validator per URL, in list order.
    CRL crl[]=new CRL[listaUrl.size()];

    for(int i=0;i<listaUrl.size();i++){
      BitLog.debug("MetodoValidacionCRLData: Creando recurso para acceder a la CRL ubicada en "+listaUrl.get(i));
      crl[i]=new CRL();
      // Credentials are copied only when authentication is on; otherwise the CRL keeps its own
      // defaults.
      if(this.isAutenticado()){
        crl[i].setAutentificado(true);
        crl[i].setUsuario(this.getUsuario());
        crl[i].setPassword(this.getPassword());
      }
      crl[i].setUrl((String)listaUrl.get(i));
      crl[i].setHttpsCertificate(getHttpsCertificate());
      // Every CRL gets the same cache time computed from this method.
      crl[i].setMilis(getTiempoCRL());
    }
    return crl;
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
    // certVal must be a CRL, or a ClassCastException is thrown.
    CRL crl = (CRL) certVal;
    BitLog.debug("MetodoValidacionCRLData: Creando peticion de validacion para la url "+crl.getUrl()+" en la cache del metodo (CRL) ");
    ResultadoValidacionCertificado resultado = crl.getResultadoValidacion();
    peticion = new PeticionData();
    // Reuses the id of the last request when there is one, so the new request takes its place.
    if (getUltimaPeticion() != null) // obtenemos el id de la ultima peticion
      peticion.setIdPeticion(getUltimaPeticion().getId()); // asignamos la peticion a la nueva
    peticion.setIdMetodo(getId());
    peticion.setIdCertificado(idCertificado);
    peticion.setCrl(crl);
    peticion.setUrl(crl.getUrl());
    // cerX509 must not be null here.
    peticion.setNumeroSerie(cerX509.getSerialNumber());
    peticion.setValido(resultado.getValido());
    peticion.setFecha(BitFecha.getFechaCompletaActual());
    return peticion;
  }

  public void setHttpsCertificate(X509Certificate httpsCertificate) {
    this.httpsCertificate = httpsCertificate;
  }

  public X509Certificate getHttpsCertificate() {
    return httpsCertificate;
  }


}
