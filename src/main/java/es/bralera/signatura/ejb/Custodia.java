/*
 * Declares the client-facing remote custody service, obtained through CustodiaHome.create(). Every
 * call passes its inputs as plain strings or bytes and gets raw bytes back, so no application
 * value objects cross this boundary. Most operations come as a pair of an original form and a _v2
 * form; custodiarDocumentoXAdES and consultarReservaDocumento have one form each.
 */
package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interfaz remota del servicio de custodia (CustodiaBean) para los clientes: cada operacion recibe
 * la peticion y devuelve la respuesta XML en bytes (las _v2 con el formato de respuesta V2).
 */
public interface Custodia
    extends EJBObject
{
    /**
     * The original custody calls take the request as a String, while their _v2 counterparts take
     * it as byte[].
     */
    public byte[] custodiarPDFFirmado(String xmlCustodiaRequest)
        throws RemoteException;

    public byte[] custodiarPDFFirmado_v2(byte[] xmlCustodiaRequest)
        throws RemoteException;

    public byte[] custodiarDocumentoSMIME(String xmlCustodiaRequest)
        throws RemoteException;

    public byte[] custodiarDocumentoSMIME_v2(byte[] xmlCustodiaRequest)
        throws RemoteException;

    public byte[] custodiarDocumento(String xmlCustodiaRequest)
        throws RemoteException;

    public byte[] custodiarDocumento_v2(byte[] xmlCustodiaRequest)
        throws RemoteException;

    /**
     * XAdES custody exists only in a byte[] form, and its name has no _v2 suffix.
     */
    public byte[] custodiarDocumentoXAdES(byte[] xmlCustodiaRequest)
        throws RemoteException;

    /**
     * From here on each operation authenticates with login and password and picks the document by
     * its external code, instead of sending an XML request.
     */
    public byte[] purgarDocumento(String login,String password, String codigoExterno)
        throws RemoteException;

    public byte[] purgarDocumento_v2(String login,String password, String codigoExterno)
        throws RemoteException;

    public byte[] recuperarDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] recuperarDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] eliminarDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] eliminarDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] verificarDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] verificarDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] obtenerInformeDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] obtenerInformeDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] consultarDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] consultarDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] reservarDocumento(String login,String password,String codigoExterno)
        throws RemoteException;

    public byte[] reservarDocumento_v2(String login,String password,String codigoExterno)
        throws RemoteException;

    /**
     * Unlike the other document operations, this one is keyed by a reservation hash rather than an
     * external code, and it has no _v2 form.
     */
    public byte[] consultarReservaDocumento(String login,String password,String hash)
        throws RemoteException;
}
