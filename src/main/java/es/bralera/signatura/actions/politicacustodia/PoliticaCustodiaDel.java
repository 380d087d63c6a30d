package es.bralera.signatura.actions.politicacustodia;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.PoliticaCustodiaData;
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
 * Borra una política de custodia
 */

public final class PoliticaCustodiaDel extends BitExecutor {

	/**
	 * Deletes the custodial policy whose id is in the bound bean. It then puts that policy's
	 * idAplicacion on the forward under the name "id".
	 */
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
			PoliticaCustodiaData pcu = null;
			if (bean != null) { // Chequeo del objeto recibido
				// A bean of any other type fails with BIT-ACT002. The catch below rethrows it
				// unchanged because it is already a BitException.
				if (!(bean instanceof PoliticaCustodiaData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				pcu = (PoliticaCustodiaData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				pcu = new PoliticaCustodiaData();
			}

			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("PoliticaCustodiaDel: Lookup de GestionCustodia realizado");

			// Only the id goes to the EJB. The rest of the bean is read just for the forward
			// parameter.
			gestioncustodia.delPoliticaCustodia(pcu.getId());
			BitLog.debug("PoliticaCustodiaDel: Elemento eliminado con id: " + pcu.getId());

			gestioncustodia.remove();
			
			
			forward.addParameter("id", String.valueOf(pcu.getIdAplicacion()));
			return forward;

		} catch (Exception e) {
			// BitException and RemoteException propagate as they are. Any other error is wrapped
			// as BIT-ACT002 with this class name as message parameter.
			BitLog.fatal(
				"PoliticaCustodiaDel: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException) {
				throw (BitException) e;
			}
			// Error imprevisto del EJB
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			BitException bex = new BitException("BIT-ACT002", e, e.toString());
			bex.addMessageParam(this.getClass().getName());
			throw bex;

		}

	}

}
