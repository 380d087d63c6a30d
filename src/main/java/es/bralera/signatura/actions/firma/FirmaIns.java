/*
 * Inserts a new signature built from the request's FirmaData bean through the GestionCustodia
 * bean. It then hands the custody policy id and hierarchy version to the forward. The id generated
 * by insFirma is stored back on the bean before it is logged. Errors are logged and rethrown as
 * BitException or RemoteException, with code BIT-ACT001 for wrapped errors.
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
 * Clase encargada de insercción de nuevas firmas.
 * 
 */
public final class FirmaIns extends BitExecutor {

	public BitForward execute(HttpServletResponse response, HttpServletRequest request,
			BitAction accion, Data bean, BitForward forward) throws Exception {

		try {
			GestionCustodia gestioncustodia = null;
			FirmaData fir = null;

			// Garantizar que es una instancia de la clase correspondiente
			if (bean != null) {
				// A bean of another class fails as BIT-ACT001 wrapping a ClassCastException; a
				// null bean is replaced by an empty FirmaData and inserted as such.
				if (!(bean instanceof FirmaData)) {
					String textoExcepcion = "S'esperava un objecte de la classe "
							+ accion.getBean();
					throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion),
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
			BitLog.debug("FirmaIns: Lookup de GestionCustodia realizado");

			// insFirma returns the new id, which overwrites the bean's id so the log line below
			// reports it.
			fir.setId(gestioncustodia.insFirma(fir));
			BitLog.debug("FirmaIns: Elemento insertado con id: " + fir.getId());
			gestioncustodia.remove();

			// Devolver al forward los par'ametros necesarios
			forward.addParameter("idPoliticaCustodia", String
					.valueOf(fir.getIdPoliticaCustodia()));
			forward.addParameter("versionJerarquia", String.valueOf(fir
					.getVersionJerarquiaFirmas()));
			// The version is forwarded under versionJerarquia, and operacion is sent empty.
			forward.addParameter("operacion", BitCadena.CADENA_VACIA);

			return forward;

		} catch (Exception e) {
			BitLog.fatal("FirmaIns: Se ha producido un error del tipo " + e.toString());
			// BitException and RemoteException pass through; any other exception is wrapped as
			// BIT-ACT001 with this class name.
			if (e instanceof BitException) {
				throw (BitException) e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else {
				BitException bex = new BitException("BIT-ACT001", e, e.toString());
				bex.addMessageParam(this.getClass().getName());
				throw bex;
			}
		}
	}

}
