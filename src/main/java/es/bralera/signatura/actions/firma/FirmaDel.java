/*
 * Deletes one signature through the GestionCustodia bean, using the id held in the request's
 * FirmaData bean. It then hands the custody policy id and hierarchy version to the forward as
 * parameters. Errors are logged and rethrown as BitException or RemoteException, with code
 * BIT-ACT002 for wrapped errors.
 */
package es.bralera.signatura.actions.firma;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.FirmaData;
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
 * Clase encargada de le borrado de una firma.
 * 
 */
public final class FirmaDel extends BitExecutor {

	public BitForward execute(HttpServletResponse response, HttpServletRequest request,
			BitAction accion, Data bean, BitForward forward) throws Exception {

		try {
			GestionCustodia gestioncustodia = null;
			FirmaData fir = null;

			// Garantizar que es una instancia de la clase correspondiente
			if (bean != null) {
				// Only a FirmaData bean is accepted; another class fails as BIT-ACT002, and a null
				// bean becomes an empty FirmaData.
				if (!(bean instanceof FirmaData)) {
					String textoExcepcion = "S'esperava un objecte de la classe "
							+ accion.getBean();
					throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion),
							textoExcepcion);
				} else {
					fir = (FirmaData) bean;
				}
			} else {
				fir = new FirmaData();
			}

			GestionCustodiaHome gestioncustodia_home = (GestionCustodiaHome) BitJsp
					.getHome("GestionCustodia");
			gestioncustodia = gestioncustodia_home.create();
			BitLog.debug("FirmaDel: Lookup de GestionCustodia realizado");

			gestioncustodia.delFirma(fir.getId());
			BitLog.debug("FirmaDel: Elemento eliminado con id: " + fir.getId());
			gestioncustodia.remove();

			// The policy id and hierarchy version come from the submitted bean, not from the
			// deleted row. The version is passed under the key versionJerarquia, and operacion is
			// sent empty.
			forward.addParameter("idPoliticaCustodia", String
					.valueOf(fir.getIdPoliticaCustodia()));
			forward.addParameter("versionJerarquia", String.valueOf(fir
					.getVersionJerarquiaFirmas()));
			forward.addParameter("operacion", BitCadena.CADENA_VACIA);

			return forward;

		} catch (Exception e) {
			BitLog.fatal("FirmaDel: Se ha producido un error del tipo " + e.toString());
			// Exceptions already typed as BitException or RemoteException are rethrown; others are
			// wrapped as BIT-ACT002 with this class name.
			if (e instanceof BitException) {
				throw (BitException) e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else {
				BitException bex = new BitException("BIT-ACT002", e, e.toString());
				bex.addMessageParam(this.getClass().getName());
				throw bex;
			}
		}
	}

}
