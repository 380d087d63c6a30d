package es.bralera.signatura.ejb;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.CertificadoRaizListadoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionListadoData;
import es.bralera.signatura.data.UsoData;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB interface for administering validation: root certificates and the validation
 * methods of each one, with their uses and priorities.
 */
public interface Gestion
    extends EJBObject
{
    //CERTIFICADO RAIZ
    public Integer insCertificadoRaiz (CertificadoRaizData certificadoRaiz)
        throws RemoteException;

    public void setCertificadoRaiz (CertificadoRaizData certificadoRaiz)
        throws RemoteException;

    /**
     * The bean deletes nothing else before the certificate row.
     */
    public void delCertificadoRaiz (Integer idCertificado)
        throws RemoteException;

    public CertificadoRaizData getCertificadoRaiz (Integer idCertificado)
        throws RemoteException;

    /**
     * Looks the root certificate up by the name of its CA.
     */
    public CertificadoRaizData getCertificadoRaiz (String nombreCa)
        throws RemoteException;

    public CertificadoRaizListadoData getListaCertificadoRaiz()
        throws RemoteException;

    //METODOS DE VALIDACION
    public Integer insMetodoValidacion (MetodoValidacionData metodo, Integer idCertificado)
        throws RemoteException;

    /**
     * Unless the method asks to keep its uses, its current uses are deleted and it is reassigned
     * to the certificate for its environment and purpose, without priority.
     */
    public void setMetodoValidacion (MetodoValidacionData metodo, Integer idCertificado)
        throws RemoteException;

    /**
     * Returns null when no method has that id; otherwise the method comes with the environment and
     * purpose of its uses.
     */
    public MetodoValidacionData getMetodoValidacion (Integer idMetodo)
        throws RemoteException;

    /**
     * Switches the method between active and inactive for the certificate; it is not deleted.
     */
    public void toggleMetodoValidacion (Integer idMetodo, Integer idCertificado)
        throws RemoteException;

    //METODOS DE USO
    public MetodoUsoListadoData getListaMetodoUso (Integer idCertificado, boolean soloActivos)
        throws RemoteException;

    /**
     * Stores the priority held in the list for each method-use assignment.
     */
    public void setPrioridadesMetodoUso (MetodoUsoListadoData listaMetodoUso, Integer idCertificado)
        throws RemoteException;

    /**
     * Methods of the certificate for one use (environment and purpose).
     */
    public MetodoValidacionListadoData getListaMetodosUso (Integer idCertificado, UsoData uso)
        throws RemoteException;
}
