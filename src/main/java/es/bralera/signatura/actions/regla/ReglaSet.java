/*
 * Saves a rule from a form: the bound ReglaData, or a new empty one when none is bound, gets a
 * CampoData built from three request parameters and is then inserted or updated through a
 * GestionCustodia bean created from the "GestionCustodia" home. On insert, the id returned by the
 * bean is written back into the rule. The policy id and hierarchy version are read from the
 * request and passed to the forward as they were received. Failures are logged and rethrown as
 * BitException or RemoteException.
 */
package es.bralera.signatura.actions.regla;

import es.bralera.signatura.data.CampoData;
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
 * Almacena cualquier actualizacion o alta de reglas
 */

public final class ReglaSet extends BitExecutor {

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
				// A bean of any other class is rejected with BIT-ACT001, naming the class the
				// action expects.
				if (!(bean instanceof ReglaData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				reg = (ReglaData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				reg = new ReglaData();
			}
			
			// These two values are not stored in the rule; they are only copied into the forward
			// at the end.
			String idPoliticaCustodia = request.getParameter("idPoliticaCustodia");
			String versionJerarquia = request.getParameter("versionJerarquia");
			
			String nombreCampo = request.getParameter("nombreCampo");
			String oidCampo = request.getParameter("oidCampo");
			String oidUbicacion = request.getParameter("oidUbicacion");
			
			// The field always comes from the request and replaces any campo already on the bean,
			// on update as well as on insert.
			CampoData campo = CampoData.getCampo(nombreCampo,oidCampo, oidUbicacion);
			reg.setCampo(campo);
			
			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("ReglaSet: Lookup de GestionCustodia realizado");

			// If the action is neither insert nor update, nothing is written, but the bean is
			// still removed and the forward returned.
			if (accion.isInsert()) {
				reg.setId(gestioncustodia.insRegla(reg));
				BitLog.debug("ReglaSet: Elemento insertado con id: " + reg.getId());
			} else if (accion.isUpdate()) {
				gestioncustodia.setRegla(reg);
				BitLog.debug("ReglaSet: Elemento modificado con id: " + reg.getId());
			}

			gestioncustodia.remove();

			forward.addParameter("idPoliticaCustodia", idPoliticaCustodia);
			forward.addParameter("versionJerarquia", versionJerarquia);
			return forward;
		} catch (Exception e) {
			BitLog.fatal(
				"ReglaSet: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException pass through unchanged, so the class-check error
			// keeps its own code and message.
			if (e instanceof BitException) {
				throw (BitException) e;
			}
			// Error imprevisto del EJB
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			// Any other failure, for example a ClassCastException from the home cast, is wrapped
			// with code BIT-ACT001 and this executor's class name as message parameter.
			BitException bex = new BitException("BIT-ACT001", e, e.toString());
			bex.addMessageParam(this.getClass().getName());
			throw bex;

		}

	}

}
