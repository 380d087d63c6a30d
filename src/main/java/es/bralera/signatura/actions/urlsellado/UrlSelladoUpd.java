/*
 * Saves changes to an existing UrlSellado record. The bound bean, or a default one when none is
 * bound, goes to GestionCustodia.updUrlSellado, and the session bean is then released. The forward
 * gets the name and BitCadena.CADENA_VACIA as operacion. Request attribute refrescarPadre is set
 * to "S", as after an insert. Failures are logged as fatal; anything other than BitException or
 * RemoteException is wrapped as BIT-ACT001, with this class name as a parameter.
 */
package es.bralera.signatura.actions.urlsellado;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class UrlSelladoUpd extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
    HttpServletRequest request, BitAction accion, Data bean, BitForward forward)
    throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoData url = null;

      if (bean != null) {
        // Another bean type is rejected before the session bean is created, with a
        // ClassCastException cause that names the action's configured bean class.
        if (!(bean instanceof UrlSelladoData)) {
          String textoExcepcion
              = "S'esperava un objecte de la classe " +
                accion.getBean();
          throw new BitException("BIT-ACT001",
                new ClassCastException(textoExcepcion), textoExcepcion);
        }
        url = (UrlSelladoData) bean;
      } else {
        url = new UrlSelladoData();
      }

      gestioncustodia = ( (GestionCustodiaHome) BitJsp.getHome(
          "GestionCustodia")).create();
      BitLog.debug("UrlSelladoUpd: Lookup de GestionCustodia realizado");

      gestioncustodia.updUrlSellado(url);

      BitLog.debug("UrlSelladoIns: Elemento actualizado con nombre: " + url.getNombre());

      gestioncustodia.remove();

      forward.addParameter("nombre", url.getNombre());

      forward.addParameter("operacion", BitCadena.CADENA_VACIA);

      // Set last, so it is present only when the update and the release of the session bean both
      // succeeded.
      request.setAttribute("refrescarPadre", "S");

      return forward;
    } catch (Exception e) {
      BitLog.fatal("UrlSelladoUpd: Se ha producido un error del tipo " +
          e.toString());
      if (e instanceof BitException) {
        throw (BitException) e;
      } else if (e instanceof java.rmi.RemoteException) {
        throw (java.rmi.RemoteException) e;
      } else {
        BitException bex =
            new BitException("BIT-ACT001", e, e.toString());
        bex.addMessageParam(this.getClass().getName());
        throw bex;
      }
    }
  }
}
