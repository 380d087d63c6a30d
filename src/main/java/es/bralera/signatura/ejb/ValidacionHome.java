/*
 * Home interface whose create() returns a Validacion remote reference, or throws CreateException
 * or RemoteException.
 */
package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ValidacionHome
    extends EJBHome
{
    public Validacion create()
        throws RemoteException, CreateException;    
}
