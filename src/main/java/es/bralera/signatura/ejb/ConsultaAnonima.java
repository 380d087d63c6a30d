package es.bralera.signatura.ejb;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.ViewCustodiaData;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB interface for the anonymous lookup of a document in custody by the hash of its
 * reservation: the custody data, the document and its time stamps.
 */
public interface ConsultaAnonima
    extends EJBObject
{
    /**
     * Looks the custody view up by reservation hash.
     */
    public ViewCustodiaData consultarCustodiaPorHash (String hash)
        throws RemoteException;

    /**
     * Despite the name, the argument is the reservation hash, exactly as in
     * consultarCustodiaPorHash.
     */
    public DocumentoData consultarDocumentoPorURL (String hash)
        throws RemoteException;

    /**
     * The stamp must belong to the document of the hash; otherwise null.
     */
    public SelloData consultarSelloPorId (String hash, String id)
        throws RemoteException;
}
