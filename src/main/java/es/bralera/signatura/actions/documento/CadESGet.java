/*
 * Streams a CAdES signature to the client as a file download. It reads the document id, signature
 * hierarchy version and CAdES type from request parameters, asks the CustodiaInterna bean for the
 * bytes, and writes them to the response as application/smime. The CAdES type also becomes the
 * attachment filename, after nombreFicheroCabecera replaces characters that would break the quoted
 * header value. Failures are logged; BitException and RemoteException propagate unchanged, and
 * anything else is wrapped as a BIT-ACT003 BitException.
 */
package es.bralera.signatura.actions.documento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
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
 * Acción que permite la descarga de CAdES.
 */
public final class CadESGet extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            CustodiaInterna custodiaInterna = null;

            byte[] cadES = null;
            // All three parameters are read straight from the query or form; none is checked
            // before use.
            String idDocumento = request.getParameter("idDocumento");
            String versionJerarquiaFirmas = request.getParameter("versionJerarquiaFirmas");
            String tipoCades = request.getParameter("tipoCades");

            BitLog.debug("Solicitud de obtencion de CAdES. IDdocumento"
                    + idDocumento + " versionJerarquiaFirmas:" + versionJerarquiaFirmas + " tipoCades:" + tipoCades);

            /* Obtencion del Interface Local de Custodia para LLamar a las Interfaces */
            custodiaInterna = ((CustodiaInternaHome) BitJsp.getHome("CustodiaInterna")).create();
            BitLog.debug("CadESGet: Lookup de CustodiaInterna realizado");

            /* Obtenciond el CAdES*/
            cadES = custodiaInterna.obtenerCadES(Integer.parseInt(idDocumento), Integer.parseInt(versionJerarquiaFirmas), tipoCades);
            BitLog.debug("Cades obtenido del sistema. Proceso de devolucion");
            // The bean is released once the bytes are in hand, before any response output; if
            // obtenerCadES throws, this call is not reached.
            custodiaInterna.remove();

            /* Utilizacion del OutputStream para enviar el Byte[] al cliente */
            response.setContentType("application/smime");
            // The declared length is the exact size of the array written below, so the client
            // knows where the body ends.
            response.setContentLength(cadES.length);
            BitLog.debug("mimeType: application/smime");
            BitLog.debug("size:" + cadES.length);


            String nombreFichero = nombreFicheroCabecera(tipoCades);
            /* Establece Nombre del fichero y el Content-Disposition */
            response.setHeader("Content-Disposition", "attachment; filename=\"" + nombreFichero + "\"");
            BitLog.debug("Content-Disposition attachment; filename=" + nombreFichero);
            response.getOutputStream().write(cadES);
            BitLog.debug("Buffer escrito y enviado");

        } catch (Exception e) {
            BitLog.fatal("CadESGet: Se ha producido un error del tipo " + e.toString());

            if (e instanceof BitException) {
                throw (BitException) e;
            } else if (e instanceof RemoteException) {
                throw (RemoteException) e;
            } else {
                // The original exception is kept as the cause, and this class name is added as a
                // message parameter.
                BitException bex = new BitException("BIT-ACT003", e, e.toString());
                bex.addMessageParam(this.getClass().getName());
                throw bex;
            }
        }
        return forward;
    }

    /**
     * Replaces each control character (CR and LF included), double quote and backslash with "_",
     * so a"b becomes a_b; String.valueOf turns a null type into the text "null", so the header
     * always gets a value.
     */
    private static String nombreFicheroCabecera(String nombre) {
        return String.valueOf(nombre).replaceAll("[\\p{Cntrl}\"\\\\]", "_");
    }
}
