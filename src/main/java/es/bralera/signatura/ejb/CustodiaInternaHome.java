package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface that creates CustodiaInterna bean references.
 */
public interface CustodiaInternaHome
    extends EJBHome
{
    /**
     * GestionCustodiaBean calls this once per verification or report, keeping no reference between
     * calls.
     */
    public CustodiaInterna create()
        throws RemoteException, CreateException;
}
