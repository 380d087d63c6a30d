/*
 * Home interface whose create() hands a client a GestionCustodia remote reference, or fails with
 * CreateException or RemoteException.
 */
package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GestionCustodiaHome
    extends EJBHome
{
    public GestionCustodia create()
        throws RemoteException, CreateException;    
}
