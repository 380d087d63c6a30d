package es.bralera.signatura.actions.certificado;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.Data;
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
 * <p>Accion que elimina CertificadoRaiz.
 *
 *
 */
public final class CertificadoRaizDel extends BitExecutor {

    /** Constructor.
     */
    public CertificadoRaizDel() {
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

        // Deletes the root certificate whose id the form bean carries and returns the given
        // forward unchanged.
        try {

            Gestion gestion = null;
            CertificadoRaizData cer = null;

            // A null bean is not rejected. A new CertificadoRaizData is used instead, and its id
            // is what delCertificadoRaiz receives.
            if (bean != null) {
                if (!(bean instanceof CertificadoRaizData)) {
                    // The mismatch is logged here and again as fatal in the catch block, because
                    // the BitException thrown below is rethrown there unchanged with code
                    // BIT-ACT002.
                    BitLog.error("CertificadoRaizDel: el bean no es de la clase " + accion.getBean());
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT002", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    cer = (CertificadoRaizData)bean;
            } else
                cer = new CertificadoRaizData();

            //Obtenemos la referencia a los EJB
            gestion = ((GestionHome)BitJsp.getHome("Gestion")).create();
            BitLog.debug("CertificadoRaizDel: Lookup de Gestion realizado");    

            //Se da de baja el certificado raiz.
            gestion.delCertificadoRaiz(cer.getId());
            BitLog.debug("CertificadoRaizDel: Elemento eliminado con id: " + cer.getId());
            gestion.remove();

            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT002 with this class name as parameter.
            BitLog.fatal("CertificadoRaizDel: Se ha producido un error del tipo " + e.toString());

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
