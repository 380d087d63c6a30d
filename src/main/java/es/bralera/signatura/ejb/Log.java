/*
 * Remote interface for writing administration and document log records. Both inserts return
 * nothing, so a failure reaches the caller only as an exception.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.data.LogAdministracionData;
import es.bralera.signatura.data.LogDocumentoData;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Log
    extends EJBObject
{
    public void insLogAdministracion (LogAdministracionData logAdministracion)
        throws RemoteException;

   public void insLogDocumentos (LogDocumentoData logDocumentos)
        throws RemoteException;
}
