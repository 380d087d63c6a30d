package es.bralera.signatura.actions.metodo;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.MetodoUsoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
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
 *   Acción que se encarga de modificar los datos de los métodos
 *   de un certificado
 *
 **/
public final class PrioridadMetodoSet extends BitExecutor {

	/** Devuelve el resultado de la ejecución */
	public BitForward execute (HttpServletResponse response, HttpServletRequest request,
							BitAction accion, Data bean, BitForward forward) throws Exception {

		// Any parse or lookup failure is wrapped as BIT-ACT001 unless it is already a BitException
		// or RemoteException.
		try {
			// Declaración de variables
			Gestion gestion = null;
			MetodoUsoListadoData listMetUso = null;
			MetodoUsoData metUso = null;

			listMetUso = new MetodoUsoListadoData ();

			// If no "id" parameter is sent, getParameterValues returns null and the loop throws
			// NullPointerException.
			String[] id = request.getParameterValues ("id");
			for(int i=0; i < id.length; i++) {
				metUso = new MetodoUsoData ();
				// Each priority comes from a parameter named "valor" followed by the id; for id 7
				// it reads "valor7". A missing value makes parseInt throw NumberFormatException.
				String valor = request.getParameter ("valor" + id[i]);
				metUso.setId (new Integer (id[i]));
				metUso.setValor (Integer.parseInt(valor));
				// Entries are pushed in the order the ids were sent in the request.
				listMetUso.pushData (metUso);
			}

			gestion = ((GestionHome)(BitJsp.getHome("Gestion"))).create();
			BitLog.debug ("PrioridadMetodoSet: Lookup de Ejb realizado");

			// Se recoge el id del certificado al que esta asociado el método
			Integer idCertificado = new Integer (request.getParameter("idCertificado"));

			// All priorities are sent to the bean in a single call for the certificate.
			gestion.setPrioridadesMetodoUso (listMetUso, idCertificado);
			gestion.remove();

			// Las prioridades han sido modificadas, se vuelve a la página principal del certificado
			forward.addParameter("id", idCertificado.toString());

			forward.addParameter ("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			BitLog.fatal ("PrioridadMetodoSet: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException)
				throw (BitException)e;

			if (e instanceof RemoteException)
				throw (RemoteException ) e;

			BitException bex = new BitException ("BIT-ACT001", e, e.toString());
			bex.addMessageParam (getClass().getName());
			throw (bex);
		}
	}
}
