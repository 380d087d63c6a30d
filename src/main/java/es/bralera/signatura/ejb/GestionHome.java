/*
 * Home interface whose create() returns a Gestion remote reference, or throws CreateException or
 * RemoteException.
 */
package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GestionHome
    extends EJBHome
{
    public Gestion create()
        throws RemoteException, CreateException;    
}
