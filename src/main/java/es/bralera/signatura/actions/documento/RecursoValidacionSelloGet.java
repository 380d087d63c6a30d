/*
 * Serves the validation resources stored for one seal, either as a single CRL or OCSP file
 * download or as a list for the view. The request parameter id selects the seal, and the
 * CustodiaInterna bean returns all of its resources. A non-empty serialNumber picks one resource
 * and writes its encoded bytes straight to the response. An empty serialNumber puts the whole list
 * into request attributes instead. Failures are logged and rethrown as BitException or
 * RemoteException.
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
 * Clase encargada de consultar un recurso de validación de un sello e iniciar la descarga del mismo.
 */
public final class RecursoValidacionSelloGet extends BitExecutor {

        public BitForward execute(HttpServletResponse response, HttpServletRequest request,
                        BitAction accion, Data bean, BitForward forward) throws Exception {

                try {
                        CustodiaInterna custodiaInterna = null;
                        RecursoValidacion recursoValidacion = null;
                        ArrayList recursosValidacion = null;

                        // Both values come from the request; id must parse as an int, or
                        // Integer.parseInt throws and the catch block reports it as BIT-ACT003.
                        String id = request.getParameter("id");
                        String serialNumber = request.getParameter("serialNumber");

                        CustodiaInternaHome custodiaInternaHome = (CustodiaInternaHome) BitJsp
                                        .getHome("CustodiaInterna");
                        custodiaInterna = custodiaInternaHome.create();
                        BitLog.debug("RecursoValidacionSelloGet: Lookup de CustodiaINterna realizado");

                        recursosValidacion = custodiaInterna.obtenerRecursosValidacionSello(Integer
                                        .parseInt(id));
                        // The bean is released right after its only call, before the response is
                        // written.
                        custodiaInterna.remove();

                        if (!BitCadena.esCadenaVacia(serialNumber)) {
            
                                boolean enc = false;
                                // The non-short-circuit & still guards the loop: once enc is set,
                                // i is incremented and the test fails, so recursoValidacion stays
                                // on the first resource whose serial number equals the parameter.
                                for (int i = 0; i < recursosValidacion.size() & !enc; i++) {
                                        recursoValidacion = (RecursoValidacion) recursosValidacion
                                                        .get(i);
                                        if (recursoValidacion.getSerialNumber().equals(serialNumber)) {
                                                enc = true;
                                        }
                                }

                                // Only the CRL type gets application/pkix-crl; any other type is
                                // sent as an OCSP response.
                                if (RecursoValidacion.CRL.equals(recursoValidacion.getTipo())) {
                                        response.setContentType("application/pkix-crl");
                                } else {
                                        response.setContentType("application/ocsp-response");
                                }

                                // The file name is the CN of the resource's DN, looked up by the
                                // dotted OID string of X509Name.CN, with every space replaced, so
                                // a CN of Root CA 2 downloads as Root_CA_2.
                                String nombreRecursoValidacion = recursoValidacion.getDN(
                                                X509Name.CN.toString()).replaceAll(" ", "_");
                                response.setHeader("Content-Disposition", "attachment; filename="
                                                + nombreRecursoValidacion);
                                response.getOutputStream().write(recursoValidacion.getEncoded());

                                response.getOutputStream().flush();

                        } else {
                                // Actualizamos los atributos de la petici'on con los datos necesarios
                                request.setAttribute("tipo", "SELLO");
                                // In the listing case nothing is written to the response; the seal
                                // id and the full resource list are left as request attributes,
                                // with tipo fixed to SELLO.
                                request.setAttribute("id", id);
                                request.setAttribute("RecursosValidacion", recursosValidacion);
                        }

                        return forward;

                } catch (Exception e) {
                        BitLog.fatal("RecursoValidacionSelloGet: Se ha producido un error del tipo "
                                        + e.toString());
                        // BitException and RemoteException pass through unchanged; any other
                        // exception is wrapped as BIT-ACT003 with this class name as message
                        // parameter.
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
