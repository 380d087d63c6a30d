/*
 * Fetches the full list of document types and the list of applications through one GestionCustodia
 * session bean. It then puts both lists in the request as attributes, together with esImprimir
 * taken from the action's print flag, and returns the forward unchanged. The incoming bean is
 * never read. Failures are logged; BitException and RemoteException are rethrown as they are, and
 * anything else is wrapped as BIT-ACT001.
 */
package es.bralera.signatura.actions.tipodocumento;

import es.bralera.signatura.data.AplicacionListadoData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.TipoDocumentoListadoData;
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
 * Recoge el listado de tipos de documento y el de aplicaciones
 * Pone el parametro esImprimir a true o falso en
 * el request segun si estamos imprimiendo o listando
 * la interfaz
 */

public final class TipoDocumentoLis extends BitExecutor {
	public BitForward execute(
		HttpServletResponse response,
		HttpServletRequest request,
		BitAction accion,
		Data bean,
		BitForward forward)
		throws Exception {

		try {
			GestionCustodia gestioncustodia = null;
			TipoDocumentoListadoData listTdo = null;
			AplicacionListadoData listApl = null;

			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("TipoDocumentoLis: Lookup de GestionCustodia realizado");

			// Both queries use the same bean instance and run before remove() below, after which
			// the instance is not used again.
			listTdo = gestioncustodia.getListaTiposDocumento();
			BitLog.debug("TipoDocumentoLis: Lista consultada");
			listApl = gestioncustodia.getListadoAplicaciones();
			BitLog.debug("TipoDocumentoLis: Lista aplicaciones consultada");

			gestioncustodia.remove();

			// The attribute names equal the simple class names of the list types.
			request.setAttribute("TipoDocumentoListadoData", listTdo);
			request.setAttribute("AplicacionListadoData", listApl);
			// esImprimir is set in every successful call, whether printing or not, so it is
			// present whenever the lists are.
			request.setAttribute("esImprimir", accion.isPrint());

			return forward;
		} catch (Exception e) {
			BitLog.fatal(
				"TipoDocumentoLis: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException) {
				throw (BitException) e;
			}
			// Error imprevisto del EJB
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			// Unexpected errors, such as a failed cast of the home, carry this executor's class
			// name as message parameter.
			BitException bex = new BitException("BIT-ACT001", e, e.toString());
			bex.addMessageParam(this.getClass().getName());
			throw bex;

		}

	}

}
