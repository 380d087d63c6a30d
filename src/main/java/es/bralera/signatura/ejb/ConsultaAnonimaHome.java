package es.bralera.signatura.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface that hands out ConsultaAnonima remote instances.
 */
public interface ConsultaAnonimaHome
    extends EJBHome
{
    /**
     * Standard EJB creation method; CreateException signals that the container could not create
     * the bean.
     */
    public ConsultaAnonima create()
        throws RemoteException, CreateException;
}
