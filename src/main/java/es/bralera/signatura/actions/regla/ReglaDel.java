package es.bralera.signatura.actions.regla;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.ReglaData;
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
 * Borra una regla de una política de custodia
 */

public final class ReglaDel extends BitExecutor {

	/**
	 * Deletes a rule by the id in the bound bean. The forward gets idPoliticaCustodia and
	 * versionJerarquia copied from the request.
	 */
	public BitForward execute(
		HttpServletResponse response,
		HttpServletRequest request,
		BitAction accion,
		Data bean,
		BitForward forward)
		throws Exception {

		try {
			// Interfaz del EJB
			GestionCustodia gestioncustodia = null;

			// Cast del data recibido por parametro al objeto de trabajo de la accion
			ReglaData reg = null;
			if (bean != null) { // Chequeo del objeto recibido
				// A bean of another type fails with BIT-ACT002, which the catch rethrows
				// unchanged.
				if (!(bean instanceof ReglaData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				reg = (ReglaData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				reg = new ReglaData();
			}
			
			// These are read only to be copied onto the forward. getParameter yields null when a
			// parameter is absent, and that null is passed on as it is.
			String idPoliticaCustodia = request.getParameter("idPoliticaCustodia");
			String versionJerarquia = request.getParameter("versionJerarquia");

			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("ReglaDel: Lookup de GestionCustodia realizado");

			gestioncustodia.delRegla(reg.getId());
			BitLog.debug("ReglaDel: Elemento eliminado con id: " + reg.getId());

			gestioncustodia.remove();
			
			forward.addParameter("idPoliticaCustodia", idPoliticaCustodia);
			forward.addParameter("versionJerarquia", versionJerarquia);
			return forward;

		} catch (Exception e) {
			// BitException and RemoteException propagate. Anything else becomes BIT-ACT002 with
			// this class name as message parameter.
			BitLog.fatal(
				"ReglaDel: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException) {
				throw (BitException) e;
			}
			// Error imprevisto del EJB
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			BitException bex = new BitException("BIT-ACT002", e, e.toString());
			bex.addMessageParam(this.getClass().getName());
			throw bex;

		}

	}

}
