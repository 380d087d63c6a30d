package es.bralera.signatura.actions.jerarquiafirmas;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.JerarquiaFirmasData;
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
 * Accion que elimina una version de una jerarquia de firmas.
 */
public final class JerarquiaFirmasDel extends BitExecutor {

	/**
	 * Metodo que lleva a cabo la logica necesaria para eliminar la jerarquia de firmas seleccionada.
	 * @param response Respuesta http.
	 * @param request Informacion de la peticion.
	 * @param accion Accion asociada a la peticion.
	 * @param bean Bean asociado a la peticion.
	 * @param forward Destino al que se debe realizar el forward si todo es correcto.
	 * @return Destino al que se debe realizar el forward si todo es correcto.
	 * @throws Exception En caso de producirse algun error.
	 */
	public BitForward execute(
		HttpServletResponse response,
		HttpServletRequest request,
		BitAction accion,
		Data bean,
		BitForward forward
	) throws Exception {
		try {
			GestionCustodia gestioncustodia = null;
			JerarquiaFirmasData jfi = null;
			// A missing bean is not an error: a fresh JerarquiaFirmasData is used, so the delete
			// runs with its default policy id and version.
			if (bean != null) {
				if (bean instanceof JerarquiaFirmasData) {
					jfi = (JerarquiaFirmasData) bean;
				} else {
					// Any other bean type is rejected with BIT-ACT002, the same code used below
					// for wrapped errors.
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
				}
			} else {
				jfi = new JerarquiaFirmasData();
			}
			gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("JerarquiaFirmasDel: Lookup de GestionCustodia realizado");
			gestioncustodia.delJerarquiaFirmas(jfi.getIdPoliticaCustodia(), jfi.getVersionJerarquia());
			BitLog.debug("JerarquiaFirmasDel: Elemento eliminado con version: " + jfi.getVersionJerarquia());
			/* ***** Parametros para el redirect ***** */
			forward.addParameter("idPoliticaCustodia", String.valueOf(jfi.getIdPoliticaCustodia()));
			// Redirects to the previous version, e.g. deleting version 3 shows version 2. Deleting
			// version 1 sends 0, which JerarquiaFirmasSel treats as a hierarchy with no stored
			// version.
			forward.addParameter("versionJerarquia", String.valueOf(jfi.getVersionJerarquia() - 1));
			gestioncustodia.remove();
			return forward;
		} catch (Exception e) {
			BitLog.fatal("JerarquiaFirmasDel: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException pass through unchanged. Any other exception is
			// wrapped as BIT-ACT002 with this class name as message parameter.
			if (e instanceof BitException) {
				throw (BitException) e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else {
				BitException bex = new BitException("BIT-ACT002", e, e.toString());
				bex.addMessageParam(this.getClass().getName());
				throw bex;
			}
		}
	}
}
