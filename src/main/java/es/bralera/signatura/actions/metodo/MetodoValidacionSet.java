package es.bralera.signatura.actions.metodo;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionOCSPData;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acción que se encarga de modificar un método de validación, leyendo los datos
 * del formulario y pasándoselos al EJB gestión para que lo modifique. Una vez
 * modificado el método lleva al gestor de métodos asociados a un certificado.
 *
 */
public final class MetodoValidacionSet extends BitExecutor {

	/** Devuelve el resultado de la ejecución */
	public BitForward execute (HttpServletResponse response, HttpServletRequest request,
							BitAction accion, Data bean, BitForward forward) throws Exception {

		// Errors are wrapped with code BIT-ACT001, the same code MetodoValidacionIns uses.
		try {
			// Declaración de variables
			Gestion gestion = null;
			MetodoValidacionData met = null;

			if(bean != null){
				// Comprobamos el tipo del bean
				if (!(bean instanceof MetodoValidacionData)) {
					BitLog.error("MetodoValidacionSet: el bean no es de la clase " + accion.getBean());
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw (new BitException ("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion));
				}
				met = (MetodoValidacionData) bean;
			}else{
				met = new MetodoValidacionData ();
			}
			// Fin comprobacion bean

			// Se recoge el id del certificado al que esta asociado el método
			Integer idCertificado = new Integer (request.getParameter("idCertificado"));

			String ocspCertificate = request.getParameter("ocspCertificate");
			// The cast requires the OCSP subtype whenever "ocspCertificate" is present; a null
			// bean becomes the base class and would fail here.
			if(ocspCertificate != null){
				((MetodoValidacionOCSPData)met).setOcspCertificate (
					CertificadoFactory.getCertificate(
						Base64.decode(ocspCertificate)));
			}

			String httpsCertificate = request.getParameter ("httpsCertificate");
			// The cast requires the CRL subtype whenever "httpsCertificate" is present.
			if(httpsCertificate != null){
				((MetodoValidacionCRLData)met).setHttpsCertificate
				(CertificadoFactory.getCertificate (Base64.decode(httpsCertificate)));
			}

			gestion = ((GestionHome)(BitJsp.getHome("Gestion"))).create();
			BitLog.debug ("MetodoValidacionSet: Lookup de Gestion realizado");

			// Se modifica el método de validación
			gestion.setMetodoValidacion (met, idCertificado);
			// The log and forward use the id already in met, since setMetodoValidacion returns no
			// id; a null id makes the toString call below throw NullPointerException.
			BitLog.debug ("MetodoValidacionSet: Elemento modificado con id: " + met.getId());
			gestion.remove();

			// El metodo de validación ha sido modificado, se vuelve a la página principal del certificado
			forward.addParameter ("idCertificado", idCertificado.toString());
			forward.addParameter ("id", met.getId().toString());
			// An empty "operacion" tells the target page to load normally instead of reloading.
			forward.addParameter ("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			BitLog.fatal ("MetodoValidacionSet: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException)
				throw (BitException)e;

			if (e instanceof RemoteException)
				throw (RemoteException) e;

			BitException bex = new BitException ("BIT-ACT001", e, e.toString());
			bex.addMessageParam (getClass().getName());
			throw (bex);
		}
	}
}
