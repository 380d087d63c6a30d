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
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accion que valida una version de jerarquía de firmas, dejandola activa.
 */
public final class JerarquiaFirmasValidar extends BitExecutor {

	/**
	 * Metodo que lleva a cabo la logica necesaria para validar una jerarquia de firmas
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
				// With no bean, a fresh JerarquiaFirmasData is activated and saved.
				jfi = new JerarquiaFirmasData();
			}
			gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("JerarquiaFirmasValidar: Lookup de GestionCustodia realizado");
			/* ***** Activacion ***** */
			jfi.setEstado(EstadoJerarquia.ACTIVA);
			jfi.setFechaInicio(BitFecha.getFechaCompletaActual());
			// The whole posted bean is passed on. Only state and start date are changed here.
			gestioncustodia.setJerarquiaFirmas(jfi);
			BitLog.debug("JerarquiaFirmasValidar: Elemento modificado con version: " + jfi.getVersionJerarquia());
			gestioncustodia.remove();
			/* ***** Parametros para el redirect ***** */
			forward.addParameter("idPoliticaCustodia", String.valueOf(jfi.getIdPoliticaCustodia()));
			forward.addParameter("versionJerarquia", String.valueOf(jfi.getVersionJerarquia()));
			// An empty operacion keeps JerarquiaFirmasSel from treating the redirect as a reload,
			// so the version now ACTIVA is read back.
			forward.addParameter("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			BitLog.fatal("JerarquiaFirmasValidar: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException keep their type. Other errors are wrapped as
			// BIT-ACT001 with this class name as message parameter.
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
