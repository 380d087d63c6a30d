package es.bralera.signatura.data;

import es.bralera.signatura.dominio.Entorno;
import es.bralera.signatura.dominio.Proposito;
import es.bralera.signatura.dominio.Tiempo;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.validacion.CertificadoX509;
import es.bralera.signatura.validacion.CertificateValidator;

import java.util.ArrayList;

/**
 * <p>Title: Sistema de Validacion de Certificados</p>
 * <p>Description: Sistema de verificacion de validez de certificados de software de usuarios.</p>
 */

public class MetodoValidacionData
    extends DataAdapter  {

  protected Integer id;

  protected String descripcion;

  protected String idTipoMetodo;

  protected String url;

  protected boolean autenticado;

  protected boolean activo;

  protected String usuario;

  protected String password;

  protected String idEntorno;

  protected String idProposito;

  protected String idUnidadTiempo;

  protected boolean mantenerUsos = false;

  protected PeticionData ultimaPeticion = null;

  protected Integer numeroUnidadesTiempo;

  public MetodoValidacionData() {
  }

  /**
   * Not final, and shared and mutable.
   */
  public static MetodoValidacionData instanciaVacia = new MetodoValidacionData();

  public static MetodoValidacionData getInstanciaVacia() {
    return instanciaVacia;
  }

  /**
   * @param  newId Asigna el id del metodo.
   */
  public void setId(Integer newId){
    this.id = newId;
  }

  /**
   * @return Devuelve el id del metodo.
   */
  public Integer getId(){
    return this.id;
  }

  /**
   * @param  newIdTipoMetodo Asigna el id del tipo del metodo.
   */
  public void setIdTipoMetodo(String newIdTipoMetodo){
    this.idTipoMetodo = newIdTipoMetodo;
  }

  /**
   * @return Devuelve el id deltipo del metodo.
   */
  public String getIdTipoMetodo(){
    if (idTipoMetodo==null)
      return BitCadena.CADENA_VACIA;
    return this.idTipoMetodo;
  }

  /**
   * @param  newUrl Asigna la URL del metodo.
   */
  public void setUrl(String newUrl){
    this.url = newUrl;
  }

  /**
   * @return Devuelve la URL del metodo.
   */
  public String getUrl(){
    if (url==null)
      return BitCadena.CADENA_VACIA;
    return this.url;
  }

  /**
   * @param  newAutenticado Asigna si sera necesaria autenticacion para el metodo.
   */
  public void setAutenticado(boolean newAutenticado){
    this.autenticado = newAutenticado;
  }

  /**
   * @return Devuelve true si se necesita autenticacion para el metodo o false si no.
   */
  public boolean isAutenticado(){
    return this.autenticado;
  }

  /**
   * @param  newActivo Asigna si el metodo sera activo.
   */
  public void setActivo(boolean newActivo){
    this.activo = newActivo;
  }

  /**
   * @return Devuelve true si el metodo sera activo o false si no.
   */
  public boolean isActivo(){
    return this.activo;
  }

  /**
   * @param  newUsuario Asigna el usuario necesario para la autenticacion en el metodo.
   */
  public void setUsuario(String newUsuario){
    this.usuario = newUsuario;
  }

  /**
   * @return Devuelve el usuario necesario para la autenticacion en el metodo.
   */
  public String getUsuario(){
    if (usuario==null)
      return BitCadena.CADENA_VACIA;
    return this.usuario;
  }

  /**
   * @param  newPasword Asigna la password necesaria para la autenticacion en el metodo.
   */
  public void setPassword(String newPasword){
    this.password = newPasword;
  }

  /**
   * @return Devuelve la password necesaria para la autenticacion en el metodo.
   */
  public String getPassword(){
    if (password==null)
      return BitCadena.CADENA_VACIA;
    return this.password;
  }

  /**
   * @param  newIdEntorno Asigna el entorno donde utilizar el metodo.
   */
  public void setIdEntorno(String newIdEntorno){
    this.idEntorno = newIdEntorno;
  }

  /**
   * @return Devuelve el entorno donde utilizar el etodo.
   */
  public String getIdEntorno(){
    if (idEntorno==null)
      return BitCadena.CADENA_VACIA;
    return this.idEntorno;
  }

  /**
   * @param  newIdProposito Asigana el propósito del certificado donde se utilizará el metodo.
   */
  public void setIdProposito(String newIdProposito){
    this.idProposito = newIdProposito;
  }

  /**
   * @return Devuelve el propósito del certificado donde se utilizará el metodo.
   */
  public String getIdProposito(){
    if (idProposito==null)
      return BitCadena.CADENA_VACIA;
    return this.idProposito;
  }

  /**
   * @param  idUnidadTiempo Asgina la unidad de tiempo que se mantendra en cache el elemento.
   */
  public void setIdUnidadTiempo(String idUnidadTiempo) {
    this.idUnidadTiempo = idUnidadTiempo;
  }

  /**
   * @return Devuelve la unidad de tiempo que se mantendra en cache el elemento.
   */
  public String getIdUnidadTiempo() {
    if (idUnidadTiempo==null)
      return BitCadena.CADENA_VACIA;
    return this.idUnidadTiempo;
  }

  /**
   * @param  numeroUnidadesTiempo Asigna el numero de unidades de tiempo que se mantendra en cache el elemento.
   */
  public void setNumeroUnidadesTiempo(Integer numeroUnidadesTiempo) {
    this.numeroUnidadesTiempo = numeroUnidadesTiempo;
  }

  /**
   * @return Devuelve el numero de unidades de tiempo que se mantendra en cache el elemento.
   */
  public Integer getNumeroUnidadesTiempo() {
    return numeroUnidadesTiempo;
  }

  /**
   * @param  descrpicion Establece la descripcion del metodo.
   */
  public void setDescripcion(String descrpicion) {
    this.descripcion = descrpicion;
  }

  /**
   * @return Devuelve la descripcion del metodo.
   */
  public String getDescripcion() {
    if (descripcion==null)
      return BitCadena.CADENA_VACIA;
    return this.descripcion;
  }

  /**
   * @param cerX509 CertificadoX509
   * @throws BitException
   * @return ArrayList
   */
  public ArrayList getListaUrlValidacion(CertificadoX509 cerX509) throws BitException{
    // Base version returns null; callers must handle that or use a subclass.
    return null;
  }

  // Fija entorno y proposito a partir de los usos; si aparecen ambos valores queda vacio
  public void buildUso(UsoListadoData listUsos){
    // The flags record which values were seen across all rows, so the result does not depend on
    // row order.
    boolean des = false, prod = false;
    boolean firm = false, aut = false;
    for(int i=0;i<listUsos.getNumeroFilas();i++){
      UsoData uso = (UsoData) listUsos.getData(i);
      if (Entorno.ENTORNO_PRODUCCION.getCodigoLOV().equals(uso.getIdEntorno())){
        prod = true;
        this.idEntorno = Entorno.ENTORNO_PRODUCCION.getCodigoLOV();
      }
      if (Entorno.ENTORNO_DESARROLLO.getCodigoLOV().equals(uso.getIdEntorno())){
        des = true;
        this.idEntorno = Entorno.ENTORNO_DESARROLLO.getCodigoLOV();
      }
      if (Proposito.PROPOSITO_FIRMA.getCodigoLOV().equals(uso.getIdProposito())){
        firm = true;
        this.idProposito = Proposito.PROPOSITO_FIRMA.getCodigoLOV();
      }
      if (Proposito.PROPOSITO_AUTENTICACION.getCodigoLOV().equals(uso.getIdProposito())){
        aut = true;
        this.idProposito = Proposito.PROPOSITO_AUTENTICACION.getCodigoLOV();
      }
    }
    // Non-short-circuit & on booleans gives the same result as &&.
    if (des & prod) this.idEntorno = "";
    if (firm & aut) this.idProposito = "";
  }

  public long getValidezCache(){
    // Depends on Tiempo.toMilisecond accepting an empty unit and a null count when they are unset.
    return Tiempo.toMilisecond(getIdUnidadTiempo(),getNumeroUnidadesTiempo());
  }

  public CertificateValidator[] getCertificateValidators(CertificadoX509 cerX509) throws BitException{
    return null;
  }

  public PeticionData creaPeticion(CertificateValidator certVal, CertificadoX509 cerX509, Integer idCertificado)throws BitException{
    return null;
  }

  /**
   * Throws NullPointerException while the id is unset.
   */
  public final String getCodigoLOV() { return getId().toString(); }
  public final String getValorLOV() { return BitCadena.CADENA_VACIA; }

  public final String toString() {
    String asDev;
    try { asDev = BitCadena.doToString(this);
    } catch (Exception e) { asDev = "(MetodoValidacionData) Error en toString()"; }
    return asDev;
  }

  public void setMantenerUsos(boolean mantenerUsos) {
    this.mantenerUsos = mantenerUsos;
  }

  public boolean isMantenerUsos() {
    return mantenerUsos;
  }

  public void setUltimaPeticion(PeticionData ultimaPeticion) {
    this.ultimaPeticion = ultimaPeticion;
  }

  public PeticionData getUltimaPeticion() {
    return ultimaPeticion;
  }
}
