package es.bralera.signatura.actions.metodo;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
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
 * Acción que se encarga de coger los datos del método de validación del formulario
 * y ponerlos en un bean de <code>MetodoValidacionData</code> para pasarselo a la
 * página JSP que se encarga de mostrarlo. Por último también mete el id del
 * certificado para poder trabajar desde la JSP.
 *
 */
public final class MetodoValidacionSel extends BitExecutor {

	public BitForward execute (HttpServletResponse response, HttpServletRequest request,
							BitAction accion, Data bean, BitForward forward)
							throws Exception {

		// Errors follow the same pattern as the other actions, with code BIT-ACT003.
		try {
			// Declaracion de variables
			Gestion gestion = null;
			MetodoValidacionData met = null;

			if(bean != null){
				// Comprobamos el tipo del bean
				if (!(bean instanceof MetodoValidacionData)) {
					BitLog.error("MetodoValidacionSel: el bean no es de la clase " + accion.getBean());
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw (new BitException ("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion));
				}
				BitLog.debug ("Recuperando información del método a través del bean");
				met = (MetodoValidacionData) bean;
			}else{
				BitLog.debug ("El bean es null, inicializando método vacío");
				met = new MetodoValidacionData ();
			}
			// Fin comprobacion bean

			boolean esNuevo = (met.getId () == null);
			// On a "recargar" operation the bean from the form is kept as it is, so unsaved edits
			// survive the reload and nothing is read from the database.
			boolean esRecargar = "recargar".equals (request.getParameter ("operacion"));

			gestion = ((GestionHome)(BitJsp.getHome("Gestion"))).create();
			BitLog.debug ("MetodoValidacionSel: Lookup de Gestion realizado");

			if (!esRecargar) {
				// La accion es diferente a recargar, se mira si existe ya el método
				BitLog.debug ("MetodoValidacionSel: La accion no es de recarga");
				if (!esNuevo) {
					// Método de validación existente, hay que recuperarlo para pasarlo al formulario
					BitLog.debug ("MetodoValidacionSel: Edicion de elemento");
					// For an existing method the form data is replaced by the stored copy.
					met = gestion.getMetodoValidacion (met.getId());
					BitLog.debug ("MetodoValidacionSel: MetodoValidacion recuperado con id: " + met.getId());
				} else {
					// Método de validación nuevo, hay que instanciarlo
					BitLog.debug ("MetodoValidacionSel: Nuevo elemento");
					// A new method starts as an empty CRL instance, so a new method is never
					// created as OCSP here.
					met = MetodoValidacionCRLData.getInstanciaVacia ();
				}
				// Fin comprobacion recargar
			} else {
				// El metodo es recargar, no hay que coger nada de la BD. El método esta en memoria
				BitLog.debug ("MetodoValidacionSel: La accion es de recarga");
				if (!esNuevo) {
					// Método de validación existente, se recuperan los cambios
					BitLog.debug ("MetodoValidacionSel: Edicion de elemento");
				}
				// Fin comprobacion recargar
			}

			gestion.remove();

			// Dejamos lo necesario en la sesion interna del request para que
			// lo pueda coger la JSP y generar la página
			request.setAttribute ("MetodoValidacionData", met);
			// The JSP attribute is "S" when the "recargar" parameter is absent and "N" when it is
			// present; this is a separate parameter from "operacion" checked above.
			request.setAttribute ("recargar", (request.getParameter("recargar") == null) ? "S" : "N");
			// A missing "idCertificado" fails only here, after the Gestion bean was already
			// removed.
			request.setAttribute ("idCertificado", new Integer (request.getParameter("idCertificado")));
			request.setAttribute ("esImprimir", new Boolean (accion.isPrint()));
			BitLog.debug ("MetodoValidacionSel: Informacion insertada en la sesion interna del request");

			return forward;

		} catch (Exception e) {
			BitLog.fatal("MetodoValidacionSel: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException)
				throw (BitException)e;

			if (e instanceof RemoteException)
				throw (RemoteException) e;

			BitException bex = new BitException ("BIT-ACT003", e, e.toString());
			bex.addMessageParam (getClass().getName());
			throw (bex);
		}
	}
}
