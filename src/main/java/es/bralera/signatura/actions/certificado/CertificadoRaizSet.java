package es.bralera.signatura.actions.certificado;

import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.ejb.Gestion;
import es.bralera.signatura.ejb.GestionHome;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Accion que inserta o modifica CertificadoRaiz.
 *
 *
 */
public final class CertificadoRaizSet extends BitExecutor {

    /** Constructor.
     */
    public CertificadoRaizSet() {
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

        // Inserts or updates a root certificate. Its content can be replaced from a Base64
        // certificado parameter.
        try {
            Gestion gestion = null;
            CertificadoRaizData cer = null;

            if (bean != null) {
                if (!(bean instanceof CertificadoRaizData)) {
                    BitLog.error("CertificadoRaizSet: el bean no es de la clase " + accion.getBean());
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    cer = (CertificadoRaizData)bean;
            } else
                cer = new CertificadoRaizData();

            //Obtenemos la referencia a los EJB
            gestion = ((GestionHome)BitJsp.getHome("Gestion")).create();
            BitLog.debug("CertificadoRaizSet: Lookup de Gestion realizado"); 

            // Without a certificado parameter the bean keeps its current certificate and validity
            // dates. With one, all three are overwritten from the parsed certificate.
            String certificado = request.getParameter("certificado");

            //Caso de una peticion con contenido
            if (certificado != null) {
                // The parameter carries the certificate as Base64. Decoding or parsing failures
                // propagate and end as BIT-ACT001 unless they are BitException or RemoteException.
                X509Certificate cerDer = CertificadoFactory.getCertificate(Base64.decode(request.getParameter("certificado")));
                cer.setCertificado(cerDer);
                // The validity window is copied from notBefore and notAfter as Timestamps, keeping
                // millisecond precision.
                cer.setFechaDesde(new Timestamp(cerDer.getNotBefore().getTime()));
                cer.setFechaHasta(new Timestamp(cerDer.getNotAfter().getTime()));
            }
            
            //Se establece el indicador general de insert o update
            if (accion.isInsert()) {
                // On insert, the id returned by the EJB replaces the bean's id, so the forward
                // below carries the new id.
                cer.setId(gestion.insCertificadoRaiz(cer));
                BitLog.debug("CertificadoRaizSet: Elemento insertado con id: " + cer.getId());
            } else if (accion.isUpdate()) {
                gestion.setCertificadoRaiz(cer);
                BitLog.debug("CertificadoRaizSet: Elemento modificado con id: " + cer.getId());
            }        
            // The id is converted with toString() right after this, so a null id at that point
            // throws and ends as BIT-ACT001.
            gestion.remove();

            //Se procede a realizar el forward al mismo JSP pero sin parametros
            forward.addParameter("id", cer.getId().toString());
            // Clearing operacion makes the selection action load the stored record instead of
            // treating the request as a reload.
            forward.addParameter("operacion", BitCadena.CADENA_VACIA);

            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT001 with this class name as parameter.
            BitLog.fatal("CertificadoRaizSet: Se ha producido un error del tipo " + e.toString());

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
