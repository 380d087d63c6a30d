/*
 * Returns the XML report of one document, shown inline in the browser. The document id comes from
 * the request bean, a DocumentoData or a new empty one when the bean is null, and only the id is
 * passed to GestionCustodia.obtenerInformeDocumento. The report string is encoded as UTF-8 so the
 * declared length matches the bytes written. Exceptions other than BitException and
 * RemoteException are wrapped as BIT-ACT003.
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
 * Accion que ejecuta el informe de un Documento
 */
public final class DocumentoInforme extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            GestionCustodia gestionCustodia = null;
            DocumentoData doc = null;
            String xml = "";

            // A bean of another type ends the action with a BIT-ACT003 BitException wrapping a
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

            /* Obtencion del Interface Local de GestionCustodia para LLamar a las Interfaces */
            gestionCustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("DocumentoSel: Lookup de GestionCustodia realizado");

            // Unlike the download and verification actions, the signature hierarchy version is not
            // sent here.
            xml = gestionCustodia.obtenerInformeDocumento(doc.getId());

            // The content length is the UTF-8 byte count, not the character count, so "ñ" counts
            // as 2.
            byte[] xmlResponse = xml.getBytes("UTF-8");
            // The bean is released after the encoding step; an exception from the report call or
            // the encoding skips this call.
            gestionCustodia.remove();

            response.setContentType("text/xml");
            response.setContentLength(xmlResponse.length);

            // An inline disposition lets the browser show the XML in the window instead of
            // offering it as a download.
            response.setHeader("Content-Disposition", "inline");
            response.getOutputStream().write(xmlResponse);
            // Flushing sends the bytes before the forward is returned.
            response.getOutputStream().flush();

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
