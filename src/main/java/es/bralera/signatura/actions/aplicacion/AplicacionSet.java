package es.bralera.signatura.actions.aplicacion;

import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.Data;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Accion que inserta o modifica Aplicacion.
 *
 *
 */
public final class AplicacionSet extends BitExecutor {

    /** Constructor.
     */
    public AplicacionSet() {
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

        // Inserts or updates an Aplicacion, then forwards back to the selection page with its id.
        try {

            GestionCustodia gestionCustodia = null;
            AplicacionData apl = null;

            if (bean != null) {
                if (!(bean instanceof AplicacionData)) {
                    String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean(); 
                    throw new BitException("BIT-ACT001", new ClassCastException(textoExcepcion), textoExcepcion);
                } else
                    apl = (AplicacionData)bean;
            } else
                apl = new AplicacionData();

        
            //Calculamos el digest del password
            if (accion.isInsert() || (accion.isUpdate() && (apl.isCambiarPassword()))) {
                //Creamos un digest SHA
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                //A partir del password establecemos el digest
                sha1.update(apl.getPassword().getBytes());
                // The digest is recomputed on every insert, but on an update only when
                // cambiarPassword is set; otherwise the bean's existing digest is sent as it is.
                // getPassword() must not be null on these paths. getBytes() uses the platform
                // default charset, so a non-ASCII password gives the same digest only under the
                // same default encoding.
                byte[] digest = sha1.digest();
                // With standard Base64, the 20-byte SHA-1 digest becomes a 28-character string: 7
                // groups of 4 characters, ending in one padding character.
                String digest64 = new String(Base64.encodeBytes(digest));
                apl.setDigestPassword(digest64);
            }

            //Obtenemos la referencia a los EJB
            gestionCustodia = ((GestionCustodiaHome)BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("AplicacionSet: Lookup de GestionCustodia realizado");    

            //Se establece el indicador general de insert o update
            if (accion.isInsert()) {
                // On insert, the id generated by the EJB replaces the bean's id, so the forward
                // below carries the new id.
                apl.setId(gestionCustodia.insAplicacion(apl));
                BitLog.debug("AplicacionSet: Elemento insertado con id: " + apl.getId());
            } else if (accion.isUpdate()) {
                gestionCustodia.setAplicacion(apl);
                BitLog.debug("AplicacionSet: Elemento modificado con id: " + apl.getId());
            }
            // Released after the write. If neither insert nor update applies, the bean is still
            // created and removed without any write.
            gestionCustodia.remove();

            //Se procede a realizar el forward al mismo JSP pero sin parametros
            forward.addParameter("id", String.valueOf(apl.getId()));
            // Clearing operacion makes the selection action load the stored record instead of
            // treating the request as a reload.
            forward.addParameter("operacion", BitCadena.CADENA_VACIA);

            return forward;
        } catch (Exception e) {
            // Logged as fatal. BitException and RemoteException propagate unchanged; any other
            // exception becomes BIT-ACT001 with this class name as parameter.
            BitLog.fatal("AplicacionSet: Se ha producido un error del tipo " + e.toString());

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
