package es.bralera.signatura.actions.certificado;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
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
 * <p>Accion seleccionar CertificadoRaiz.
 *
 *
 */
public final class CertificadoRaizSel extends BitExecutor {

    /** Constructor.
     */
    public CertificadoRaizSel() {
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

        // Prepares the edit form for a root certificate. It also prepares the list of its methods
        // of use, filtered by the mostrarDesactivados parameter.
        try {

            Gestion gestion = null;
            CertificadoRaizData cer = null;

            if (bean != null) {
                if (!(bean instanceof CertificadoRaizData)) {
                    BitLog.error("CertificadoRaizSel: el bean no es de la clase " + accion.getBean());
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    cer = (CertificadoRaizData)bean;
            } else
                cer = new CertificadoRaizData();

            //Se averigua la operacion seleccionada y si es un elemento nuevo
            boolean esNuevo = (null == cer.getId());
            // Here the id is an object, so a null id marks a new element. Only the exact value
            // recargar of operacion counts as a reload.
            boolean esRecargar = "recargar".equals(request.getParameter("operacion"));
            String mostrarDesactivadosStr = request.getParameter("mostrarDesactivados");
            // Any value other than the exact string true, including a missing parameter, hides
            // deactivated methods of use.
            boolean mostrarDesactivados = (mostrarDesactivadosStr != null && "true".equals(mostrarDesactivadosStr));


            //Obtenemos la referencia a los EJB
            gestion = ((GestionHome)BitJsp.getHome("Gestion")).create();
            BitLog.debug("CertificadoRaizSel: Lookup de Gestion realizado");    

            //En caso que no sea una recarga se procede con la carga
            if (!esRecargar) {
                // Outside a reload the submitted values are discarded and replaced by the stored
                // record or an empty instance.
                BitLog.debug("CertificadoRaizSel: La accion no es de recarga");  

                //En caso de ser selecion de elemento
                if (!esNuevo) {
                    BitLog.debug("CertificadoRaizSel: Edicion de elemento");    

                    //Se le dan al Formulario los valores recuperados
                    cer = gestion.getCertificadoRaiz(cer.getId());
                    BitLog.debug("CertificadoRaizSel: CertificadoRaiz recuperado con id: "+cer.getId());    

                } else {    
                    BitLog.debug("CertificadoRaizSel: Nuevo elemento");    

                    cer = cer.getInstanciaVacia();
                }

                //La recarga se decide con el tipo de seleccion
            } else {
                // On a reload the bean from the form is passed back as it is, so the values being
                // edited survive.
                BitLog.debug("CertificadoRaizSel: La accion es de recarga");  

                //En caso de ser selecion de elemento
                if (!esNuevo) {
                    BitLog.debug("CertificadoRaizSel: Edicion de elemento");
                }
            }

            //Se listan los Metodos de Uso disponibles / contenidos
            MetodoUsoListadoData listMetUso = new MetodoUsoListadoData();
            // The list starts empty, so the page always receives a non-null attribute. The EJB is
            // asked only when the certificate has an id, and it receives the negated flag, which
            // is true when deactivated methods are to be hidden.
            if (cer.getId() != null) {
                listMetUso = gestion.getListaMetodoUso(cer.getId(), !mostrarDesactivados);
            }

            // Released only after the methods of use have been queried, because that query needs
            // the bean.
            gestion.remove();

            //Se insertas las informaciones en el request
            request.setAttribute("CertificadoRaizData", cer);
            request.setAttribute("esImprimir", new Boolean(accion.isPrint()));
            request.setAttribute("MetodoUsoListadoData", listMetUso);
            BitLog.debug("CertificadoRaizSel: Informacion insertada en la sesion interna del request");      

            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT003 with this class name as parameter.
            BitLog.fatal("CertificadoRaizSel: Se ha producido un error del tipo " + e.toString());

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
