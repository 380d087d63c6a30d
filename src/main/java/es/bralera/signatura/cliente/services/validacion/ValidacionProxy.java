/*
 * Client for the service contract that builds its stub lazily through the service locator. It
 * keeps the endpoint address in step with that stub and forwards each operation to it.
 * Initialisation runs again whenever the stub is still null.
 */
package es.bralera.signatura.cliente.services.validacion;

public class ValidacionProxy implements Validacion {
  private String _endpoint = null;
  private Validacion validacion = null;
  
  public ValidacionProxy() {
    _initValidacionProxy();
  }
  
  /**
   * If an address was set earlier through setEndpoint, it is pushed onto the newly built stub;
   * otherwise the stub's own address is copied into _endpoint. A ServiceException is swallowed,
   * which leaves validacion null so the next call retries.
   */
  private void _initValidacionProxy() {
    try {
      validacion = (new ValidacionServiceLocator()).getValidacionCertificados();
      if (validacion != null) {
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)validacion)._setProperty("javax.xml.rpc.service.endpoint.address",_endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)validacion)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * The address is stored even when no stub exists yet, so the next initialisation applies it.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (validacion != null)
      ((javax.xml.rpc.Stub)validacion)._setProperty("javax.xml.rpc.service.endpoint.address",_endpoint);
    
  }
  
  public Validacion getValidacion() {
    if (validacion == null)
      _initValidacionProxy();
    return validacion;
  }
  
  public java.lang.String validate(java.lang.String in0) throws java.rmi.RemoteException{
    if (validacion == null)
      _initValidacionProxy();
    return validacion.validate(in0);
  }

  public java.lang.String getListaCertificadoRaizXML() throws java.rmi.RemoteException{
    if (validacion == null)
      _initValidacionProxy();
    return validacion.getListaCertificadoRaizXML();
  }

  public java.lang.String validate_v2(java.lang.String in0) throws java.rmi.RemoteException{
    if (validacion == null)
      _initValidacionProxy();
    return validacion.validate_v2(in0);
  }

  
}
