package es.bralera.signatura.actions.jerarquiafirmas;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accion que crea una nueva version de una jerarquia de firmas.
 */
public final class JerarquiaFirmasNuevaVersion extends BitExecutor {

	/**
	 * Metodo que lleva a cabo la logica necesaria para crear una nueva versión de una JerarquiaFirmas.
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
			if (bean != null) {
				if (bean instanceof JerarquiaFirmasData) {
					jfi = (JerarquiaFirmasData) bean;
				} else {
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
				}
			} else {
				jfi = new JerarquiaFirmasData();
			}
			gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("JerarquiaFirmasNuevaVersion: Lookup de GestionCustodia realizado");
			/* ***** Insercion ***** */
			jfi.setEstado(EstadoJerarquia.INICIADA);
			// insJerarquiaFirmas returns the number given to the new version. It is written back
			// so the log and the redirect point at that version, not the one the request carried.
			jfi.setVersionJerarquia(gestioncustodia.insJerarquiaFirmas(jfi));
			BitLog.debug("JerarquiaFirmasNuevaVersion: Elemento insertado con version: " + jfi.getVersionJerarquia());
			gestioncustodia.remove();
			/* ***** Parametros para el redirect ***** */
			forward.addParameter("idPoliticaCustodia", String.valueOf(jfi.getIdPoliticaCustodia()));
			forward.addParameter("versionJerarquia", String.valueOf(jfi.getVersionJerarquia()));
			// An empty operacion is not "recargar", so JerarquiaFirmasSel reads the new version
			// back from GestionCustodia instead of redisplaying the posted bean.
			forward.addParameter("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			BitLog.fatal("JerarquiaFirmasValidar: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException are rethrown as they are. Anything else becomes
			// BIT-ACT001, the code also used for a wrong bean type.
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
