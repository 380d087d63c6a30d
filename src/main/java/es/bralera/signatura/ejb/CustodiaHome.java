package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface that creates Custodia bean references.
 */
public interface CustodiaHome
    extends EJBHome
{
    /**
     * Returns a remote reference to a new Custodia session object.
     */
    public Custodia create()
        throws RemoteException, CreateException;
}
