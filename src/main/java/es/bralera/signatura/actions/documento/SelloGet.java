/*
 * Streams one stored time-stamp seal to the client as a file download. The seal is named by the id
 * and hierarchy version in the SelloData bean. The GestionCustodia bean resolves these into the
 * full seal, whose encoded bytes become the response body. The download name is built from the
 * sealing date and, when the seal has a signer id, from its type and signer id. Failures are
 * logged and rethrown as BitException or RemoteException.
 */
package es.bralera.signatura.actions.documento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Clase para descargar un sello.
 * 
 */
public final class SelloGet extends BitExecutor {

        public BitForward execute(HttpServletResponse response, HttpServletRequest request,
                        BitAction accion, Data bean, BitForward forward) throws Exception {

                try {
                        GestionCustodia gestionCustodia = null;
                        SelloData sel = null;

                        // Garantizar que es una instancia de la clase correspondiente
                        if (bean != null) {
                                // A bean of another class stops the action before any lookup,
                                // reported as BIT-ACT003 wrapping a ClassCastException that names
                                // the expected class from the action. A null bean is replaced by a
                                // new SelloData.
                                if (!(bean instanceof SelloData)) {
                                        String textoExcepcion = "S'esperava un objecte de la classe "
                                                        + accion.getBean();
                                        throw new BitException("BIT-ACT003", new ClassCastException(
                                                        textoExcepcion), textoExcepcion);
                                } else {
                                        sel = (SelloData) bean;
                                }
                        } else {
                                sel = new SelloData();
                        }

                        GestionCustodiaHome gestionCustodiaHome = (GestionCustodiaHome) BitJsp
                                        .getHome("GestionCustodia");
                        gestionCustodia = gestionCustodiaHome.create();
                        BitLog.debug("SelloGet: Lookup de GestionCustodia realizado");

                        // The returned SelloData replaces the request bean, so the encoded bytes,
                        // sealing date, type and signer id used below all come from what
                        // consultarSello returns.
                        sel = gestionCustodia.consultarSello(sel.getId(), sel
                                        .getVersionJerarquiaFirmas());
                        gestionCustodia.remove();

                        response.setContentType("application/timestamp-reply");
                        // Content length is taken from the same array written below, so header and
                        // body agree.
                        response.setContentLength(sel.getEncoded().length);

                        // Preparar nombre fichero descarga del sello
                        String nombreSello = "sello_"
                                        + BitFecha.getFechaFormateadaEstandar(sel.getFechaSellado());
                        // A signer id of 0 leaves the name as sello_ plus the formatted date;
                        // otherwise, for type FIRMA and signer 7, it becomes
                        // sello_<date>_firma(7).
                        if (sel.getIdFirmante() != 0) {
                                nombreSello = nombreSello + "_" + sel.getTipo().toLowerCase() + "("
                                                + sel.getIdFirmante() + ")";
                        }
                        response.setHeader("Content-Disposition", "attachment; filename="
                                        + nombreSello);
                        response.getOutputStream().write(sel.getEncoded());

                        response.getOutputStream().flush();

                        return forward;

                } catch (Exception e) {
                        BitLog.fatal("SelloGet: Se ha producido un error del tipo " + e.toString());
                        // BitException and RemoteException are rethrown unchanged; anything else
                        // is wrapped as BIT-ACT003 with this class name as message parameter.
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
