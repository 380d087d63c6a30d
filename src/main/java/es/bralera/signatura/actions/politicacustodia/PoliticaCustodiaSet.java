package es.bralera.signatura.actions.politicacustodia;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.PoliticaCustodiaData;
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
 * Almacena cualquier actualizacion o alta de políticas de custodia
 */

public final class PoliticaCustodiaSet extends BitExecutor {

	/**
	 * Inserts or updates a custodial policy depending on the action flags. The forward gets the
	 * policy's idAplicacion as "id" and operacion set to BitCadena.CADENA_VACIA.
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
				// A bean of the wrong type fails with BIT-ACT001, which the catch rethrows without
				// wrapping.
				if (!(bean instanceof PoliticaCustodiaData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				pcu = (PoliticaCustodiaData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				pcu = new PoliticaCustodiaData();
			}

			
			
			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("PoliticaCustodiaSet: Lookup de GestionCustodia realizado");

			// On insert, the id returned by the EJB is written back into the bean so the log line
			// shows it. If the action is neither insert nor update, nothing is stored but the bean
			// is still released.
			if (accion.isInsert()) {
				pcu.setId(gestioncustodia.insPoliticaCustodia(pcu));
				BitLog.debug("PoliticaCustodiaSet: Elemento insertado con id: " + pcu.getId());
			} else if (accion.isUpdate()) {
				gestioncustodia.setPoliticaCustodia(pcu);
				BitLog.debug("PoliticaCustodiaSet: Elemento modificado con id: " + pcu.getId());
			}
	
			gestioncustodia.remove();
		
		
			forward.addParameter("id", String.valueOf(pcu.getIdAplicacion()));
			forward.addParameter("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			// BitException and RemoteException propagate unchanged. Other errors are wrapped as
			// BIT-ACT001 carrying this class name.
			BitLog.fatal(
				"PoliticaCustodiaSet: Se ha producido un error del tipo " + e.toString());
			if (e instanceof BitException) {
				throw (BitException) e;
			}
			// Error imprevisto del EJB
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			BitException bex = new BitException("BIT-ACT001", e, e.toString());
			bex.addMessageParam(this.getClass().getName());
			throw bex;

		}

	}

}
