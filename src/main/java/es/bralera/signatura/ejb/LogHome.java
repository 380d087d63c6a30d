/*
 * Home interface whose create() returns a Log remote reference, or throws CreateException or
 * RemoteException.
 */
package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LogHome
    extends EJBHome
{
    public Log create()
        throws RemoteException, CreateException;    
}
