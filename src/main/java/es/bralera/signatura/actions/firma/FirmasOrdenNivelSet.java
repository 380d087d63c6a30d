/*
 * Saves a new display order for the signatures of one hierarchy level. The level number names a
 * multi-valued parameter of signature ids, and each id in turn names the parameter holding its new
 * position. Both are parsed into parallel arrays and sent in one setFirmasOrden call. Policy id
 * and hierarchy version are passed on to the forward unchanged.
 */
package es.bralera.signatura.actions.firma;

import es.bralera.signatura.data.Data;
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
 * Clase encargada de cambiar el orden de presentación de las firmas de un mismo nivel.
 * 
 */
public final class FirmasOrdenNivelSet extends BitExecutor {

	public BitForward execute(HttpServletResponse response, HttpServletRequest request,
			BitAction accion, Data bean, BitForward forward) throws Exception {

		try {
			GestionCustodia gestioncustodia = null;

			String idPoliticaCustodia = request.getParameter("idPoliticaCustodia");
			String versionJerarquia = request.getParameter("versionJerarquia");
			String nivel = request.getParameter("nivel");

			// Obtenemos las firmas del nivel
			String[] strId = request.getParameterValues("idFirma" + nivel);
			// For nivel 2 the ids come from idFirma2; if that parameter is absent,
			// getParameterValues returns null and reading its length throws, reported as
			// BIT-ACT001.
			int[] id = new int[strId.length];
			int[] orden = new int[strId.length];

			// Obtenemos el nuevo orden de las firmas del nivel, el parametro del orden es "orden" +
			// el id de la firma
			for (int i = 0; i < strId.length; i++) {
				id[i] = Integer.parseInt(strId[i]);
				String strOrden = request.getParameter("orden" + id[i]);
				// id[i] and orden[i] stay paired by index, e.g. ids 5 and 9 with orden5=2 and
				// orden9=1 give id {5,9} and orden {2,1}; a missing orden parameter fails
				// parseInt.
				orden[i] = Integer.parseInt(strOrden);
			}

			GestionCustodiaHome ejbh = (GestionCustodiaHome) BitJsp.getHome("GestionCustodia");

			gestioncustodia = ejbh.create();
			BitLog.debug("FirmasOrdenNivelSet: Lookup de GestionCustodia realizado");

			gestioncustodia.setFirmasOrden(id, orden);

			gestioncustodia.remove();

			forward.addParameter("idPoliticaCustodia", idPoliticaCustodia);
			forward.addParameter("versionJerarquia", versionJerarquia);

			return forward;

		} catch (Exception e) {
			BitLog.fatal("FirmasOrdenNivelSet: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException pass through; others become BIT-ACT001 carrying
			// this class name.
			if (e instanceof BitException) {
				throw (BitException) e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else {
				BitException bex = new BitException("BIT-ACT001", e, e.toString());
				bex.addMessageParam(this.getClass().getName());
				throw bex;
			}
		}
	}

}
