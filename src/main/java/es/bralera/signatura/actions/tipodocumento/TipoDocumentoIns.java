package es.bralera.signatura.actions.tipodocumento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.TipoDocumentoData;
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
 * Da de alta un tipo de documento
 */

public final class TipoDocumentoIns extends BitExecutor {

	/**
	 * Always inserts and never checks the action's insert or update flags. The forward gets
	 * operacion set to BitCadena.CADENA_VACIA.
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
			TipoDocumentoData tdo = null; 
			if (bean != null) { // Chequeo del objeto recibido
				// A bean of the wrong type fails with BIT-ACT001, which the catch rethrows without
				// wrapping.
				if (!(bean instanceof TipoDocumentoData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				tdo = (TipoDocumentoData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				tdo = new TipoDocumentoData();
			}
			
			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("TipoDocumentoIns: Lookup de GestionCustodia realizado");

			// The id returned by the EJB is stored back into the bean so the log line shows it.
			tdo.setId(gestioncustodia.insTipoDocumento(tdo));
			BitLog.debug("TipoDocumentoIns: Elemento insertado con id: " + tdo.getId());

			gestioncustodia.remove();

			forward.addParameter("operacion", BitCadena.CADENA_VACIA);
			return forward;
		} catch (Exception e) {
			// BitException and RemoteException propagate unchanged. Other errors become BIT-ACT001
			// with this class name as message parameter.
			BitLog.fatal(
				"TipoDocumentoIns: Se ha producido un error del tipo " + e.toString());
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
