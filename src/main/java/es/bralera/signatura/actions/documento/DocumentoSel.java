/*
 * Loads the document for the detail view and puts it in the request as "DocumentoData" with the
 * print flag. The request bean, or a new DocumentoData when absent, supplies the id, and id 0
 * means a new document. On a normal entry an existing document is read from GestionCustodia by id
 * and signature hierarchy version, and a new one is replaced by DocumentoData.getInstanciaVacia().
 * On "recargar" the bean passes through unchanged, so the submitted values are shown again. Errors
 * are rethrown or wrapped as BIT-ACT003.
 */
package es.bralera.signatura.actions.documento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acción que permite ejecuta el selección de un Documento.
 */
public final class DocumentoSel extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            GestionCustodia gestioncustodia = null;
            DocumentoData doc = null;

            // A bean of another type is rejected with a BIT-ACT003 BitException wrapping a
            // ClassCastException.
            if (bean != null) {
                if (bean instanceof DocumentoData) {
                    doc = (DocumentoData) bean;
                } else {
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
                    throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
                }
            } else {
                doc = new DocumentoData();
            }
            // esNuevo is taken from the incoming bean before doc may be replaced, so it reflects
            // the request: id 0 leads to an empty instance, id 5 to a database read.
            boolean esNuevo = doc.getId() == 0;

            boolean esRecargar = "recargar".equals(request.getParameter("operacion"));
            /* Obtencion del Interface Local de GestionCustodia para LLamar a las Interfaces */
            gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("DocumentoSel: Lookup de GestionCustodia realizado");

            if (!esRecargar) {
                BitLog.debug("DocumentoSel: La accion no es de recarga");
                if (!esNuevo) /* El documento ya existe */ {
                    BitLog.debug("DocumentoSel: Edicion de elemento");
                    /* Consulta Documento desde la BBDD */
                    doc = gestioncustodia.getDocumento(doc.getId(), doc.getVersionJerarquiaFirmas());
                    BitLog.debug("DocumentoSel: Documento recuperado con id: " + doc.getId());
                } else {
                    BitLog.debug("DocumentoSel: Nuevo elemento");
                    // Crea Documento
                    doc = DocumentoData.getInstanciaVacia();
                }
            } else {
                BitLog.debug("DocumentoSel: La accion es de recarga");
                // On reload the bean is kept for both new and existing ids; this check only
                // changes what is logged.
                if (!esNuevo) {
                    BitLog.debug("DocumentoSel: Edicion de elemento");
                }
            }
            // If getDocumento throws, this call is skipped, because it sits outside any finally
            // block.
            gestioncustodia.remove();

            // The view always receives a DocumentoData here: the stored one, the empty instance or
            // the reloaded bean.
            request.setAttribute("DocumentoData", doc);
            request.setAttribute("esImprimir", accion.isPrint() ? Boolean.TRUE : Boolean.FALSE);
            BitLog.debug("DocumentoSel: Informacion insertada en la sesion interna del request");
        } catch (Exception e) {
            BitLog.fatal("AplicacionSel: Se ha producido un error del tipo " + e.toString());

            if (e instanceof BitException) {
                throw (BitException) e;
            } else if (e instanceof RemoteException) {
                throw (RemoteException) e;
            } else {
                BitException bex = new BitException("BIT-ACT003", e, e.toString());
                bex.addMessageParam(this.getClass().getName());
                throw bex;
            }
        }
        return forward;
    }
}
