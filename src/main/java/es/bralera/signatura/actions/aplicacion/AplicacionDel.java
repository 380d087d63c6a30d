package es.bralera.signatura.actions.aplicacion;

import es.bralera.signatura.data.AplicacionData;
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
 * <p>Accion que elimina Aplicacion.
 *
 *
 */
public final class AplicacionDel extends BitExecutor {

    /** Constructor.
     */
    public AplicacionDel() {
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

        // Deletes the Aplicacion whose id the form bean carries and returns the given forward
        // unchanged.
        try {

            GestionCustodia gestionCustodia = null;
            AplicacionData apl = null;

            // A null bean is not rejected. A new AplicacionData is used instead, and its id is
            // what delAplicacion receives.
            if (bean != null) {
                if (!(bean instanceof AplicacionData)) {
                    // The type mismatch is thrown as a BitException, so the catch block below
                    // rethrows it unchanged with code BIT-ACT002.
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    apl = (AplicacionData)bean;
            } else
                apl = new AplicacionData();

            //Obtenemos la referencia a los EJB
            gestionCustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("AplicacionDel: Lookup de Gestion realizado");    

            //Se elimina
            gestionCustodia.delAplicacion(apl.getId());
            BitLog.debug("AplicacionDel: Elemento eliminado con id: " + apl.getId());
            gestionCustodia.remove();

            return forward;
        } catch (Exception e) {
            // Every failure is logged as fatal first. BitException and RemoteException then
            // propagate as they are; anything else is wrapped as BIT-ACT002 with this class name
            // as message parameter.
            BitLog.fatal("AplicacionDel: Se ha producido un error del tipo " + e.toString());

            //Si se tiene una excepción BitException se lanza al limite
            if (e instanceof BitException) throw (BitException)e;    

            //Si se tiene una excepcion RemoteException
            if (e instanceof RemoteException) throw (RemoteException)e;

            //Se genera la Excepcion BIT1 y se lanza al limite  
            BitException bex = new BitException("BIT-ACT002", e, e.toString());
            bex.addMessageParam(this.getClass().getName());
            throw bex;
        }
    }
}
