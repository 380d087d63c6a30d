/*
 * Home interface whose create gives the cache a new remote bean for each reload.
 */
package es.bralera.signatura.web.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SignaturaAPIPropertiesEJBHome extends EJBHome {

    public SignaturaAPIPropertiesEJB create() throws RemoteException, CreateException;
}
