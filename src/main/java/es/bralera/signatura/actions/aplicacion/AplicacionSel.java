package es.bralera.signatura.actions.aplicacion;

import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.TipoDocumentoListadoData;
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
 * <p>Accion seleccionar Aplicacion.
 *
 *
 */
public final class AplicacionSel extends BitExecutor {

    /** Constructor.
     */
    public AplicacionSel() {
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

        // Prepares the edit form in one of three ways: it loads a stored Aplicacion, gives an
        // empty instance for a new entry, or keeps the submitted bean on a reload.
        try {

            GestionCustodia gestionCustodia = null;
            TipoDocumentoListadoData listTdo = null;
            AplicacionData apl = null;

            if (bean != null) {
                if (!(bean instanceof AplicacionData)) {
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    apl = (AplicacionData)bean;
            } else
                apl = new AplicacionData();

            //Se averigua la operacion seleccionada y si es un elemento nuevo
            boolean esNuevo = (0 == apl.getId());
            // An id of 0 marks a new element. Only the exact value recargar of operacion counts as
            // a reload, so a missing parameter means a normal load.
            boolean esRecargar = "recargar".equals(request.getParameter("operacion"));

            //Obtenemos la referencia a los EJB
            gestionCustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("AplicacionSel: Lookup de Gestion realizado");    

            //En caso que no sea una recarga se procede con la carga
            if (!esRecargar) {
                // Outside a reload the submitted values are discarded and replaced by the stored
                // record or an empty instance.
                BitLog.debug("AplicacionSel: La accion no es de recarga");

                //En caso de ser selecion de elemento
                if (!esNuevo) {
                    BitLog.debug("AplicacionSel: Edicion de elemento");

                    //Se le dan al Formulario los valores recuperados
                    apl = gestionCustodia.getAplicacion(apl.getId());
                    // The list of document types not linked to this Aplicacion is loaded only on
                    // this path. For new elements and on reloads, listTdo stays null.
                    BitLog.debug("AplicacionSel: Aplicacion recuperado con id: "+apl.getId());    

                    //Se recuperan los valores para los objectos asociados
                    listTdo = gestionCustodia.getListaTiposDocumentoNoAplicacion(apl.getId());

                } else {    
                    BitLog.debug("AplicacionSel: Nuevo elemento");    

                    apl = apl.getInstanciaVacia();
                }
            } else {
                // On a reload the bean from the form is passed back as it is, so the values being
                // edited survive, and nothing is read from the EJB.
                BitLog.debug("AplicacionSel: La accion es de recarga");  

                //En caso de ser selecion de elemento
                if (!esNuevo) {
                    BitLog.debug("AplicacionSel: Edicion de elemento");
                }
            }

            gestionCustodia.remove();

            //Se insertas las informaciones en el request
            request.setAttribute("AplicacionData", apl);
            // listTdo may be null here, for a new element or a reload, so the page must accept a
            // null attribute.
            request.setAttribute("TipoDocumentoListadoData", listTdo);
            request.setAttribute("esImprimir", accion.isPrint());
            BitLog.debug("AplicacionSel: Informacion insertada en la sesion interna del request"); 
            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT003 with this class name as parameter.
            BitLog.fatal("AplicacionSel: Se ha producido un error del tipo " + e.toString());

            //Si se tiene una excepción BitException se lanza al limite
            if (e instanceof BitException) throw (BitException)e;

            //Si se tiene una excepcion RemoteException
            if (e instanceof RemoteException) throw (RemoteException)e;        

            //Se genera la Excepcion BIT1 y se lanza al límite
            BitException bex = new BitException("BIT-ACT003", e, e.toString());
            bex.addMessageParam(this.getClass().getName());
            throw bex;
        }
    }
}
