/*
 * Serves the validation resources, CRL or OCSP responses, stored for a signer of a document.
 * CustodiaInterna returns every resource for the id and signature hierarchy version given as
 * request parameters. With a serialNumber parameter, the loop picks the resource with that serial
 * number and its encoded bytes are sent as a download, typed by whether it is a CRL. Without one,
 * the whole list and the query parameters are stored as request attributes for the forwarded view.
 * Errors are rethrown or wrapped as BIT-ACT003.
 */
package es.bralera.signatura.actions.documento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.RecursoValidacion;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * Acción que ejecuta la descarga de un CRL o OCSP
 */
public final class RecursoValidacionFirmanteGet extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            CustodiaInterna custodiaInterna = null;
            ArrayList recursosValidacion = null;
            RecursoValidacion recursoValidacion = null;
            /* Obtencion de parametros de la url */
            String id = request.getParameter("id");
            String versionJerarquiaFirmas = request.getParameter("versionJerarquiaFirmas");
            String serialNumber = request.getParameter("serialNumber");

            /* Obtencion del Interface Local de CustodiaInterna para llamar a las interfaces */
            custodiaInterna = ((CustodiaInternaHome) BitJsp.getHome("CustodiaInterna")).create();
            BitLog.debug("RecursoValidacionFirmanteGet: Lookup de CustodiaINterna realizado");

            // Both parameters go through Integer.parseInt, so a missing or non-numeric value
            // throws NumberFormatException, which the catch block wraps as BIT-ACT003.
            recursosValidacion = custodiaInterna.obtenerRecursosValidacionFirmante(Integer.parseInt(id), Integer.parseInt(versionJerarquiaFirmas));
            // The bean is released right after the fetch; the selection below works only on the
            // returned list.
            custodiaInterna.remove();

            // An empty or missing serial number chooses the listing path instead of a download.
            if (!BitCadena.esCadenaVacia(serialNumber)) {
                boolean enc = false;
                /* Obtiene el recurso de validacion del firmantecon número de serie = serialNumber */
                for (int i = 0; i < recursosValidacion.size() & !enc; i++) {
                    recursoValidacion = (RecursoValidacion) recursosValidacion.get(i);
                    if (recursoValidacion.getSerialNumber().equals(serialNumber)) {
                        enc = true;
                    }
                }

                /* Utilizacion del OutputStream para enviar el Byte[] al cliente */
                String ext = "";
                if (RecursoValidacion.CRL.equals(recursoValidacion.getTipo())) {
                    response.setContentType("application/pkix-crl");
                    ext = ".crl";
                } else {
                    response.setContentType("application/ocsp-response");
                }
                // The filename is the value getDN returns for the CN object identifier, with
                // spaces turned into underscores, plus the extension: "Test CA 1" for a CRL gives
                // Test_CA_1.crl. nombreFicheroCabecera then replaces control characters, quotes
                // and backslashes.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + nombreFicheroCabecera(recursoValidacion.getDN(X509Name.CN.toString()).replaceAll(" ", "_") + ext) + "\"");
                // The bytes are written as getEncoded returns them, with no Content-Length set,
                // then flushed.
                response.getOutputStream().write(recursoValidacion.getEncoded());
                response.getOutputStream().flush();
            } else {
                // "FIRMANTE" tells the view these are signer resources, and id and version go back
                // as the original strings.
                request.setAttribute("tipo", "FIRMANTE");
                request.setAttribute("id", id);
                request.setAttribute("versionJerarquiaFirmas", versionJerarquiaFirmas);
                request.setAttribute("RecursosValidacion", recursosValidacion);
            }


        } catch (Exception e) {
            BitLog.fatal("RecursoValidacionFirmanteGet: Se ha producido un error del tipo " + e.toString());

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
