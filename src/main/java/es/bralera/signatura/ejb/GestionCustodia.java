/*
 * Declares the remote business methods that clients call on the custody-administration bean,
 * grouped by the comment markers into applications, document types, custody policies, signature
 * hierarchies with their signatures and rules, sealing URLs, logs and documents. Every method
 * declares RemoteException, as an EJB remote interface must, so any call can fail in transport as
 * well as in the bean itself. Most groups share one shape: most ins methods return an int, set
 * methods take a data object or arrays and return nothing, and most del methods take a single int
 * id. Listings come back as a ...ListadoData type, several of them narrowed by a filter object.
 * Clients obtain a reference through GestionCustodiaHome.create().
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.AplicacionListadoData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
import es.bralera.signatura.data.LogAdministracionFiltroData;
import es.bralera.signatura.data.LogAdministracionListadoData;
import es.bralera.signatura.data.LogDocumentoFiltroData;
import es.bralera.signatura.data.LogDocumentoListadoData;
import es.bralera.signatura.data.PoliticaCustodiaData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.TipoDocumentoData;
import es.bralera.signatura.data.TipoDocumentoListadoData;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.data.UrlSelladoListadoData;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GestionCustodia
    extends EJBObject
{
    //APLICACION
    public int insAplicacion (AplicacionData aplicacion)
        throws RemoteException;
    
    public void setAplicacion (AplicacionData aplicacion)
        throws RemoteException;
    
    public void delAplicacion (int idAplicacion)
        throws RemoteException;

    public AplicacionData getAplicacion (int idAplicacion)
        throws RemoteException;

    public AplicacionListadoData getListadoAplicaciones()
        throws RemoteException;

    //TIPODOCUMENTO
    public int insTipoDocumento (TipoDocumentoData tipoDocumento)
        throws RemoteException;

    public void delTipoDocumento (int idTipoDocumento)
        throws RemoteException;
    
    public TipoDocumentoListadoData getListaTiposDocumento()
        throws RemoteException;

    /**
     * Takes an application id, unlike getListaTiposDocumento, yet returns the same listing type.
     */
    public TipoDocumentoListadoData getListaTiposDocumentoNoAplicacion(int idAplicacion)
        throws RemoteException;

    //POLITICA CUSTODIA
    public int insPoliticaCustodia (PoliticaCustodiaData politicaCustodia)
        throws RemoteException;
    
    public void setPoliticaCustodia (PoliticaCustodiaData politicaCustodia)
        throws RemoteException;

    public void delPoliticaCustodia (int idPoliticaCustodia)
        throws RemoteException;

    //JERARQUIA DE FIRMAS
    public JerarquiaFirmasData getJerarquiaFirmas (int idPoliticaCustodia, int versionJerarquia,
        boolean recuperarFirmas)
        throws RemoteException;
    
    public JerarquiaFirmasListadoData getListadoJerarquiaFirmasFiltro (JerarquiaFirmasFiltroData jffd)
        throws RemoteException;

    public int insJerarquiaFirmas (JerarquiaFirmasData jerarquiaFirmas) 
        throws RemoteException;
    
    public void setJerarquiaFirmas (JerarquiaFirmasData jerarquiaFirmas)
        throws RemoteException;
    
    /**
     * A hierarchy is addressed by the pair of policy id and hierarchy version, here and in
     * getJerarquiaFirmas, while signatures and rules use a single int id.
     */
    public void delJerarquiaFirmas (int idPoliticaCustodia, int versionJerarquia)
        throws RemoteException;

    public int insFirma (FirmaData firmaData)
        throws RemoteException;

    public void delFirma (int idFirma)
        throws RemoteException;

    /**
     * Sends all keys and orders in one remote call instead of one call per signature.
     */
    public void setFirmasOrden (int[] keys, int[] ordenes)
        throws RemoteException;

    /**
     * Changes one flag on one signature, found by its id, without sending a whole FirmaData.
     */
    public void setFirmasSelloObligatorio (int idFirma, boolean selloObligatorio)
        throws RemoteException;

    //REGLAS JERARQUIA
    public int insRegla (ReglaData reglaData)
        throws RemoteException;

    public void setRegla (ReglaData reglaData)
        throws RemoteException;

    public void delRegla (int idRegla)
        throws RemoteException;
 
    //URLS SELLADO
    public void insUrlSellado (UrlSelladoData urlSellado)
        throws RemoteException;

    /**
     * Unlike the other del methods, takes the whole UrlSelladoData rather than an id.
     */
    public void delUrlSellado (UrlSelladoData urlSellado)
        throws RemoteException;

    public UrlSelladoListadoData getListadoUrlSellado()
        throws RemoteException;
 
    /**
     * Four arrays in one call, where setUrlSelladoList takes the same first three without
     * descriptions.
     */
    public void setUrlSellado (String[] url, int[] orden, boolean[] activo, String[] descripcion)
        throws RemoteException;

    /**
     * The lookup argument is a UrlSelladoData, not an id, and the result has the same type.
     */
    public UrlSelladoData getUrlSellado (UrlSelladoData urlSellado)
        throws RemoteException;

    /**
     * The only upd method here; it takes a single UrlSelladoData, while setUrlSellado takes
     * arrays.
     */
    public void updUrlSellado (UrlSelladoData urlSellado)
        throws RemoteException;

    /**
     * Three parallel arrays, one entry per sealing URL name at the same index.
     */
    public void setUrlSelladoList (String[] url, int[] orden, boolean[] activa)
        throws RemoteException;

    //LOGS
    public LogAdministracionListadoData getListadoLogAdministracionFiltro (LogAdministracionFiltroData lafd)
        throws RemoteException;

    public DocumentoListadoData getListadoDocumentosFiltro (DocumentoFiltroData filtro)
        throws RemoteException;
	/**
	 * getDocumento and consultarDocumento have the same parameters and return type, and both need
	 * a hierarchy version along with the document id.
	 */
	public DocumentoData getDocumento(int idDocumento, int versionJerarquiaFirmas)
		throws RemoteException;
        
	public String verificarDocumento(int idDocumento, int versionJerarquiaFirmas)
		throws RemoteException;

	/**
	 * Unlike verificarDocumento, needs only the document id and no hierarchy version; both return
	 * their result as a String.
	 */
	public String obtenerInformeDocumento(int idDocumento)
		throws RemoteException;
	
	public DocumentoData consultarDocumento(int idDocumento, int versionJerarquiaFirmas)
		throws RemoteException;
	
	/**
	 * The stamp with its content as stored for the given version of the signature hierarchy.
	 */
	public SelloData consultarSello(int idSello, int versionJerarquiaFirmas)
		throws RemoteException;

    public LogDocumentoListadoData getListadoLogDocumentoFiltro (LogDocumentoFiltroData filtro)
        throws RemoteException;
}
