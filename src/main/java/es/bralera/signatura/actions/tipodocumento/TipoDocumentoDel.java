package es.bralera.signatura.actions.tipodocumento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.TipoDocumentoData;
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
 * Borra un tipo de documento
 */

public final class TipoDocumentoDel extends BitExecutor {

	/**
	 * Deletes a document type by the id of the bound bean. The forward is returned without any
	 * added parameters.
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
				// A bean of another type fails with BIT-ACT002, which the catch rethrows
				// unchanged.
				if (!(bean instanceof TipoDocumentoData)) {
					String textoExcepcion =
						"S'esperava un objecte de la classe " + accion.getBean();
					throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
				}
				tdo = (TipoDocumentoData) bean;
			} else {
				// Creación del objeto de trabajo en caso de no haber recibido el bean
				tdo = new TipoDocumentoData();
			}

			// Obtenemos el Home de la factoria
			gestioncustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
			BitLog.debug("TipoDocumentoDel: Lookup de GestionCustodia realizado");

			// Only the id is sent to the EJB.
			gestioncustodia.delTipoDocumento(tdo.getId());
			BitLog.debug("TipoDocumentoDel: Elemento eliminado con id: " + tdo.getId());

			gestioncustodia.remove();

			return forward;

		} catch (Exception e) {
			// BitException and RemoteException propagate as they are. Anything else is wrapped as
			// BIT-ACT002 carrying this class name.
			BitLog.fatal(
				"TipoDocumentoDel: Se ha producido un error del tipo " + e.toString());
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
