/*
 * Downloads the XAdES document stored for one document and signature-hierarchy version. The three
 * request parameters go to CustodiaInterna.obtenerXAdES. Its byte array is written unchanged as
 * the response body, under a file name built from the same parameters. Failures are logged and
 * rethrown as BitException or RemoteException.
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
 * Clase encargada consultar una firma para descargar el XAdES.
 * 
 */
public final class XAdESGet extends BitExecutor {

        public BitForward execute(HttpServletResponse response, HttpServletRequest request,
                        BitAction accion, Data bean, BitForward forward) throws Exception {

                try {
                        CustodiaInterna custodiaInterna = null;
                        byte[] xades = null;

                        // idDocumento and versionJerarquiaFirmas must parse as ints, or
                        // Integer.parseInt throws; tipoXAdES is passed on as text.
                        String idDocumento = request.getParameter("idDocumento");
                        String versionJerarquiaFirmas = request.getParameter("versionJerarquiaFirmas");
                        String tipoXAdES = request.getParameter("tipoXAdES");

                        CustodiaInternaHome custodiaInternaHome = (CustodiaInternaHome) BitJsp
                                        .getHome("CustodiaInterna");
                        custodiaInterna = custodiaInternaHome.create();
                        BitLog.debug("XAdESGet: Lookup de CustodiaInterna realizado");

                        xades = custodiaInterna.obtenerXAdES(Integer.parseInt(idDocumento),
                                        Integer.parseInt(versionJerarquiaFirmas), tipoXAdES);
                        // The bean is removed once the bytes are in hand, before anything is
                        // written to the response.
                        custodiaInterna.remove();

                        response.setContentType("application/smime");
                        // Content length comes from the same array written below.
                        response.setContentLength(xades.length);
                        // The name joins the raw parameter strings, so idDocumento 12, version 3
                        // and type T give 12_3_T.xml.
                        String nombreFichero = idDocumento + "_" + versionJerarquiaFirmas + "_"
                                        + tipoXAdES + ".xml";
                        response.setHeader("Content-Disposition", "attachment; filename="
                                        + nombreFichero);
                        
                        response.getOutputStream().write(xades);

                        return forward;

                } catch (Exception e) {
                        BitLog.fatal("XAdESGet: Se ha producido un error del tipo " + e.toString());
                        // BitException and RemoteException pass through; any other exception
                        // becomes BIT-ACT003 carrying this class name.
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
        }

}
