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
 * Acción que se encarga de insertar un nuevo método al certificado. El
 * certificado es un método OCSP o uno CRL. Una vez insertado el certificado
 * lleva al gestor de métodos asociados a un certificado.
 *
 */
public final class MetodoValidacionIns extends BitExecutor {

	/**
	 * Inserts the method from the form for the certificate in "idCertificado"; a missing or
	 * non-numeric value makes new Integer throw NumberFormatException, which is wrapped as
	 * BIT-ACT001.
	 */
	public BitForward execute (HttpServletResponse response, HttpServletRequest request,
							BitAction accion, Data bean, BitForward forward)
							throws Exception {

		try{
			// Declaracion de variables
			Gestion gestion = null;
			MetodoValidacionData met = null;

			if(bean != null){
				// Comprobamos el tipo del bean
				if (!(bean instanceof MetodoValidacionData)) {
					BitLog.error("MetodoValidacionIns: el bean no es de la clase " + accion.getBean());
					String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
					throw (new BitException ("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion));
				}
				met = (MetodoValidacionData) bean;
			}else{
				// With a null bean, met is a plain MetodoValidacionData, so either certificate
				// parameter below would cause a ClassCastException.
				met = new MetodoValidacionData ();
			}
			// Fin comprobacion bean

			// Se trata el caso de añadir un método de validación
			Integer idCertificado = new Integer (request.getParameter("idCertificado"));

			String ocspCertificate = request.getParameter("ocspCertificate");
			// The cast assumes the bean is the OCSP subtype whenever "ocspCertificate" is sent;
			// any other subtype throws ClassCastException, which is wrapped as BIT-ACT001.
			if(ocspCertificate != null){
				((MetodoValidacionOCSPData)met).setOcspCertificate (
					CertificadoFactory.getCertificate(
						Base64.decode(ocspCertificate)));
			}

			String httpsCertificate = request.getParameter ("httpsCertificate");
			// Same rule for "httpsCertificate", which requires the CRL subtype; sending both
			// parameters can never succeed for a single bean.
			if(httpsCertificate != null) {
				((MetodoValidacionCRLData)met).setHttpsCertificate
				(CertificadoFactory.getCertificate (Base64.decode (httpsCertificate)));
			}

			gestion = ((GestionHome)(BitJsp.getHome("Gestion"))).create();
			BitLog.debug ("MetodoValidacionIns: Lookup de Gestion realizado");

			// The method is always stored as active, whatever the form sent.
			met.setActivo (true);
			// The id returned by the insert is written back into met, because the forward below
			// reads it through met.getId().
			met.setId (gestion.insMetodoValidacion (met, idCertificado));
			BitLog.debug ("MetodoValidacionIns: Elemento insertado con id: " + met.getId());
			gestion.remove();

			// Se ha insertado el método, se vuelve a la página principal del certificado
			forward.addParameter ("idCertificado", idCertificado.toString());
			forward.addParameter ("id", met.getId().toString());
			// An empty "operacion" makes the target page act as a normal load rather than a
			// reload.
			forward.addParameter ("operacion", BitCadena.CADENA_VACIA);
			return forward;
		}catch(Exception e){
			BitLog.fatal ("MetodoValidacionIns: Se ha producido un error del tipo " + e.toString());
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
