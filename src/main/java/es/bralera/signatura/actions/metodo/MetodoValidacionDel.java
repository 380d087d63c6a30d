package es.bralera.signatura.actions.metodo;

import es.bralera.signatura.data.Data;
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
 * Acción que se encarga de borrar un método de validación, leyendo los datos
 * del formulario y pasandoselos al EJB gestion para que lo borre. Una vez
 * borrado el método lleva al gestor de métodos asociados a un certificado.
 *
 */
public final class MetodoValidacionDel extends BitExecutor {

	@SuppressWarnings("unused")
	public BitForward execute (HttpServletResponse response, HttpServletRequest request,
							BitAction accion, Data bean, BitForward forward)
							throws Exception {

		// Any failure below is logged as fatal; BitException and RemoteException are rethrown
		// unchanged, and anything else is wrapped in a BIT-ACT002 BitException.
		try {
			// Declaracion de variables
			Gestion gestion = null;
			MetodoValidacionData met = null;

			// A null bean is replaced by an empty MetodoValidacionData, so met is never null
			// below, but its id is then null when passed to the toggle call.
			if(bean != null){
				// Comprobamos el tipo del bean
				if (!(bean instanceof MetodoValidacionData)) {
					BitLog.error("MetodoValidacionDel: el bean no es de la clase " + accion.getBean());
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw (new BitException ("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion));
				}
				BitLog.debug ("Cogiendo información del método del bean");
				met = (MetodoValidacionData) bean;
			}else{
				BitLog.debug ("El bean es null, inicializando un método vacío");
				met = new MetodoValidacionData ();
			}
			// Fin comprobacion bean

			Integer idCertificado = new Integer (request.getParameter("idCertificado"));
			// A new Gestion bean is created on each request and released with remove() only on the
			// success path; on an exception it is not removed here.
			gestion = ((GestionHome)(BitJsp.getHome("Gestion"))).create();
			BitLog.debug ("MetodoValidacionDel: Lookup de Gestion realizado");

			// Borrado del método
			gestion.toggleMetodoValidacion (met.getId (), idCertificado);
			gestion.remove();

			// Se añade el id del certificado al que se esta asociando el método
			forward.addParameter ("id", idCertificado.toString());
			// The forward carries the certificate id under the name "id", so the target page gets
			// the certificate, not the deleted method.
			return forward;
		} catch (Exception e) {
			BitLog.fatal ("MetodoValidacionDel: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException)
				throw (BitException)e;

			if (e instanceof RemoteException)
				throw (RemoteException) e;

			BitException bex = new BitException ("BIT-ACT002", e, e.toString());
			bex.addMessageParam (getClass().getName());
			throw (bex);
		}
	}
}
