/*
 * Sends a stored document to the browser as an attachment. The request bean, when present, must be
 * a DocumentoData whose id and signature hierarchy version select the document; with no bean a new
 * empty DocumentoData is used. GestionCustodia returns the full document, whose clase picks the
 * content type, and its bytes are written with the sanitised document name as filename.
 * BitException and RemoteException pass through; other failures become BIT-ACT003.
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
 * Acción que permite la descarga de un documento.
 */
public final class DocumentoGet extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            GestionCustodia gestionCustodia = null;
            DocumentoData doc = null;

            // Any other bean type is rejected with a BIT-ACT003 BitException wrapping a
            // ClassCastException whose text names the bean class configured for the action.
            if (bean != null) {
                if (bean instanceof DocumentoData) {
                    doc = (DocumentoData) bean;
                } else {
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
                    throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
                }
            } else {
                // A fresh DocumentoData supplies whatever default id and version it holds, and the
                // lookup below still runs with them.
                doc = new DocumentoData();
            }

            /* Obtencion del Interface Local de GestionCustodia para LLamar a las Interfaces */
            gestionCustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("DocumentoSel: Lookup de GestionCustodia realizado");

            // doc is replaced by the result, so from here on it holds the stored document rather
            // than the request values.
            doc = gestionCustodia.consultarDocumento(doc.getId(), doc.getVersionJerarquiaFirmas());
            gestionCustodia.remove();

            // Only these three classes set a content type; any other clase leaves the response
            // without one.
            if (DocumentoData.SIN_FIRMAR.equals(doc.getClase())) {
                response.setContentType("text/plain");
            } else if (DocumentoData.PDF_FIRMADO.equals(doc.getClase())) {
                response.setContentType("application/pdf");
            } else if (DocumentoData.SMIME.equals(doc.getClase())) {
                response.setContentType("multipart/signed");
            }
            // With no bytes nothing is written, not even the headers, and the forward is returned
            // as usual.
            if (doc.getBytes() != null) {
                response.setContentLength(doc.getBytes().length);
                response.setHeader("Content-Disposition", "attachment; filename=\"" + nombreFicheroCabecera(doc.getNombre()) + "\"");
                response.getOutputStream().write(doc.getBytes());
                // Flushing commits the body to the client before control goes back to the caller.
                response.getOutputStream().flush();
            }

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

    /**
     * Control characters, quotes and backslashes become "_", and a null name becomes "null", so
     * the quoted filename cannot be closed early or split the header.
     */
    private static String nombreFicheroCabecera(String nombre) {
        return String.valueOf(nombre).replaceAll("[\\p{Cntrl}\"\\\\]", "_");
    }
}
