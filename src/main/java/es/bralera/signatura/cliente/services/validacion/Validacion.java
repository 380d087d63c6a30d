/*
 * Remote service contract with three operations that each take or return text and can fail with
 * RemoteException.
 */
package es.bralera.signatura.cliente.services.validacion;

public interface Validacion extends java.rmi.Remote {
    public java.lang.String validate(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String getListaCertificadoRaizXML() throws java.rmi.RemoteException;
    public java.lang.String validate_v2(java.lang.String in0) throws java.rmi.RemoteException;
}
