/*
 * Remote interface of the properties bean: it reads all records, one by id or the latest, and
 * inserts and deletes records, and each call can fail with RemoteException. The cache uses only
 * obtenerUltimoRegistro, between create and remove.
 */
package es.bralera.signatura.web.ejb;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface SignaturaAPIPropertiesEJB extends EJBObject {

    public ArrayList obtenerRegistros() throws RemoteException;

    public SignaturaAPIPropertiesVO obtenerRegistroPorId(BigDecimal id) throws RemoteException;

    public SignaturaAPIPropertiesVO obtenerUltimoRegistro() throws RemoteException;

    public void insertarRegistro(SignaturaAPIPropertiesVO registro) throws RemoteException;

    public void borrarRegistro(BigDecimal id) throws RemoteException;
}
