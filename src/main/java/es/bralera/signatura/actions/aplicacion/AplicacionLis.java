package es.bralera.signatura.actions.aplicacion;

import es.bralera.signatura.data.AplicacionListadoData;
import es.bralera.signatura.data.Data;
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
 * <p>Accion que lista Aplicaciones.
 *
 *
 */
public final class AplicacionLis extends BitExecutor {

    /** Constructor.
     */
    public AplicacionLis() {
        super();
    }

    /** Ejecuta la acción.
     * @param request HttpServletRequest de la petición Http.
     * @param response HttpServletResponse de la respuesta Http.
     * @param accion <b>Action></b> que contiene los datos del mapping del struts.
     * @param bean <b>Data</b> que contiene los datos del formulario.
     * @param forward BitForward que indica la pagina de destino.
     * return <b>BitForward</b> la pagina de destino. 
     * @throws BitException en caso de error.
     */
    public BitForward execute(HttpServletResponse response, HttpServletRequest request, BitAction accion, Data bean, BitForward forward) throws Exception{

        // Lists all Aplicaciones. The form bean is never read, so any Data, including null, is
        // accepted.
        try {

            GestionCustodia gestionCustodia = null;
            AplicacionListadoData listApl = null;

            //Obtenemos la referencia a los EJB
            gestionCustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("AplicacionLis: Lookup de Gestion realizado");    

            //Se listan los elementos
            listApl = gestionCustodia.getListadoAplicaciones();
            BitLog.debug("AplicacionLis: Lista consultada");
            // The bean is released once the listing is fetched, because nothing after this point
            // needs the EJB.
            gestionCustodia.remove();

            //Asignamos al request las referencias generadas
            request.setAttribute("AplicacionListadoData", listApl);
            // Tells the page whether the mapped action is a print action. The boolean is autoboxed
            // into a Boolean attribute.
            request.setAttribute("esImprimir", accion.isPrint());

            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT001 with this class name as parameter.
            BitLog.fatal("AplicacionLis: Se ha producido un error del tipo " + e.toString());

            //Si se tiene una excepción BitException se lanza al limite
            if (e instanceof BitException) throw (BitException)e;        

            //Si se tiene una excepcion RemoteException
            if (e instanceof RemoteException) throw (RemoteException)e;        

            //Se genera la Excepcion BIT1 y se lanza al limite  
            BitException bex = new BitException("BIT-ACT001", e, e.toString());
            bex.addMessageParam(this.getClass().getName());
            throw bex;
        }
    }
}
