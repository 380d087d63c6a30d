/*
 * Declares the internal remote custody service, obtained through CustodiaInternaHome.create().
 * Unlike Custodia, it returns typed result objects such as ResultadoCustodia and ResultadoReserva
 * and takes DocumentoData values directly, so those types must stay serializable to cross the
 * remote call. Document work is split between list queries and per-document calls that each take
 * one DocumentoData.
 */
package es.bralera.signatura.ejb;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.resultado.Resultado;
import es.bralera.signatura.resultado.ResultadoConsulta;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoInforme;
import es.bralera.signatura.resultado.ResultadoReserva;
import es.bralera.signatura.resultado.ResultadoVerificacion;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.ejb.EJBObject;

/**
 * Interfaz remota del servicio interno de custodia (CustodiaInternaBean): custodia, acciones sobre
 * los documentos custodiados, reservas, evidencias y tareas programadas de sellado y eliminacion.
 */
public interface CustodiaInterna
    extends EJBObject
{
    public String getValorParametroConfiguracion(String parametro)
        throws RemoteException;

    /**
     * Returns the custody outcome as a ResultadoCustodia object rather than the XML response bytes
     * that Custodia returns.
     */
    public ResultadoCustodia custodiar(String xmlCustodiaRequest, String claseDocumento)
        throws RemoteException;

    public ResultadoCustodia custodiar_v2(byte[] xmlCustodiaRequest, String claseDocumento)
        throws RemoteException;

    /**
     * This overload takes the document bytes and each request field as separate arguments instead
     * of one XML request.
     */
    public ResultadoCustodia custodiar_v2(byte[] datos, String claseDocumento, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento, String usuario, String password)
        throws RemoteException;

    /**
     * The signed output is selected by document id plus signature hierarchy version, the same pair
     * that ConsultaAnonimaBean uses to look up stamps and custody.
     */
    public byte[] obtenerCadES(int idDocumento, int versionJerarquiaFirmas, String tipoCades)
        throws RemoteException;

    public byte[] obtenerXAdES(int idDocumento, int versionJerarquiaFirmas, String tipoXAdES)
        throws RemoteException;

    /**
     * A single entry point for document actions, chosen by the Accion argument and returning the
     * generic Resultado.
     */
    public Resultado realizarAccion(String login, String password, String codigoExterno, Accion accion)
        throws RemoteException;

    public ResultadoReserva reservarDocumento(String login, String password, String codigoExterno)
        throws RemoteException;

    public ResultadoReserva consultarReservaDocumento(String login, String password, String hash)
        throws RemoteException;

    /**
     * Each of the three list queries pairs by name with a per-document method below:
     * sellarDocumento, generarSellosPendientes and eliminarDocumentoCaducado.
     */
    public DocumentoListadoData getListaDocumentosSellar(Timestamp fecha)
        throws RemoteException;

    public DocumentoListadoData getListaDocumentosConSellosPendientes()
        throws RemoteException;

    public DocumentoListadoData getListaDocumentosEliminar(Timestamp fecha)
        throws RemoteException;

    /**
     * From here on the document is passed as a DocumentoData with no login or password, unlike the
     * client-facing operations.
     */
    public ResultadoConsulta consultarDocumento(DocumentoData doc, int version)
        throws RemoteException;

    public SelloData consultarSello(int id, int version)
        throws RemoteException;

    public ArrayList obtenerRecursosValidacionFirmante(int idFim, int versionJerarquiaFirmas)
        throws RemoteException;

    public ArrayList obtenerRecursosValidacionSello(int idSel)
        throws RemoteException;

    public ResultadoInforme obtenerInforme(DocumentoData doc)
        throws RemoteException;

    public void sellarDocumento(DocumentoData doc)
        throws RemoteException;

    public void generarSellosPendientes(DocumentoData doc)
        throws RemoteException;

    public void eliminarDocumentoCaducado(DocumentoData doc)
        throws RemoteException;

    public ResultadoVerificacion verificarDocumento(DocumentoData doc)
        throws RemoteException;
}
