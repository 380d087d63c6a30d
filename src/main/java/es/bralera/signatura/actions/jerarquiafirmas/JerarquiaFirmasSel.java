package es.bralera.signatura.actions.jerarquiafirmas;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.data.JerarquiaFirmasFiltroData;
import es.bralera.signatura.data.JerarquiaFirmasListadoData;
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
 * Accion que lleva a cabo la logica necesaria para seleccionar una jerarquia existente o dejar preparado el objeto para
 * la creacion de una nueva JerarquiaFirmas.
 */
public final class JerarquiaFirmasSel extends BitExecutor {

	/**
	 * Metodo que lleva a cabo la logica necesaria para seleccionar una jerarquia existente o para dejar preparado el objeto para
	 * la creacion de una nueva jerarquia.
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
			GestionCustodia gestionCustodia = null;
			JerarquiaFirmasData jfi = null;
			JerarquiaFirmasFiltroData filtro = null;
			JerarquiaFirmasListadoData listJfi = null;
			if (bean != null) {
				if (bean instanceof JerarquiaFirmasData) {
					jfi = (JerarquiaFirmasData) bean;
				} else {
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
				}
			} else {
				jfi = new JerarquiaFirmasData();
			}
			// Version 0 marks a hierarchy with no stored version yet. For example,
			// JerarquiaFirmasDel redirects with 0 after deleting version 1.
			boolean esNuevo = jfi.getVersionJerarquia() == 0;
			// On "recargar" the posted bean is kept as it came, so values typed in the form are
			// shown again without reading the stored version.
			boolean esRecargar = "recargar".equals(request.getParameter("operacion"));

			gestionCustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("JerarquiaFirmasSel: Lookup de GestionCustodia realizado");
			// Only a normal selection replaces jfi. An existing version is read from
			// GestionCustodia, and a new one starts from an empty instance of the requested policy.
			if (esRecargar == false) {
				BitLog.debug("JerarquiaFirmasSel: La accion no es de recarga");
				if (esNuevo == false) {
					BitLog.debug("JerarquiaFirmasSel: Edicion de elemento");
					/* ***** Seleccion del objeto ***** */
					jfi = gestionCustodia.getJerarquiaFirmas(jfi.getIdPoliticaCustodia(), jfi.getVersionJerarquia(), true);
					BitLog.debug("JerarquiaFirmasSel: JerarquiaFirmas recuperada con version " + jfi.getVersionJerarquia());
				} else {
					BitLog.debug("JerarquiaFirmasSel: Nuevo elemento");
					/* ***** Preparacion del objeto ***** */
					int idPoliticaCustodia = jfi.getIdPoliticaCustodia();
					jfi = new JerarquiaFirmasData();
					jfi.setIdPoliticaCustodia(idPoliticaCustodia);
					BitLog.debug("JerarquiaFirmasSel: Insertada version 1 de la JerarquiaFirmas ");
				}
			} else {
				BitLog.debug("JerarquiaFirmasSel: La accion es de recarga");
				if (esNuevo == false) {
					BitLog.debug("JerarquiaFirmasSel: Edicion de elemento");
				}
			}
			/* ***** Recuperacion de todas las versiones de la jerarquia de la politica ***** */
			filtro = new JerarquiaFirmasFiltroData();
			// The version list uses jfi as it stands after the branches above, so its policy id
			// decides which versions are listed.
			filtro.setIdPoliticaCustodia(new Integer(jfi.getIdPoliticaCustodia()));
			// Only the versions are wanted here, so the signatures of each one are not requested.
			filtro.setRecuperarFirmas(false);
			listJfi = gestionCustodia.getListadoJerarquiaFirmasFiltro(filtro);

			// The session bean is released before the request attributes are set, since nothing
			// below calls it.
			gestionCustodia.remove();
			// Results travel as request attributes, so they last only for this forward.
			request.setAttribute("JerarquiaFirmasData", jfi);
			request.setAttribute("JerarquiaFirmasListadoData", listJfi);
			request.setAttribute("esImprimir", accion.isPrint());
			BitLog.debug("JerarquiaFirmasSel: Informacion insertada en la sesion interna del request");
			return forward;
		} catch (Exception e) {
			BitLog.fatal("JerarquiaFirmasSel: Se ha producido un error del tipo " + e.toString());
			// Same rethrow rule as the other actions, with code BIT-ACT003 for wrapped errors.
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
