/*
 * Sets the mandatory-seal flag of one signature from request parameters through the
 * GestionCustodia bean, then passes the policy id and hierarchy version on to the forward.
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
 * Clase encargada de cambiar el estado de la propiedad selloObligatorio de una firma.
 * 
 */
public final class FirmaSelloObligatorioSet extends BitExecutor {

	public BitForward execute(HttpServletResponse response, HttpServletRequest request,
			BitAction accion, Data bean, BitForward forward) throws Exception {

		try {

			GestionCustodia gestioncustodia = null;

			// The policy and version strings are only passed on to the forward and never parsed;
			// the request's versionJerarquiaFirmas is forwarded under the key versionJerarquia.
			String idPoliticaCustodia = request.getParameter("idPoliticaCustodia");
			String versionJerarquia = request.getParameter("versionJerarquiaFirmas");
			String strId = request.getParameter("id");
			// A missing or non-numeric id makes parseInt throw, which ends as BIT-ACT001.
			int id = Integer.parseInt(strId);
			// Only the exact value S sets the flag; a missing parameter, s or N all clear it.
			boolean selloObligatorio = ("S".equals(request.getParameter("selloObligatorio")));

			GestionCustodiaHome ejbh = (GestionCustodiaHome) BitJsp.getHome("GestionCustodia");
			gestioncustodia = ejbh.create();
			BitLog.debug("FirmaSelloObligatorioSet: Lookup de GestionCustodia realizado");

			gestioncustodia.setFirmasSelloObligatorio(id, selloObligatorio);

			gestioncustodia.remove();

			forward.addParameter("idPoliticaCustodia", idPoliticaCustodia);
			forward.addParameter("versionJerarquia", versionJerarquia);

			return forward;

		} catch (Exception e) {
			BitLog.fatal("FirmaSelloObligatorioSet: Se ha producido un error del tipo "
					+ e.toString());
			// BitException and RemoteException are rethrown; other exceptions become BIT-ACT001
			// with this class name.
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
