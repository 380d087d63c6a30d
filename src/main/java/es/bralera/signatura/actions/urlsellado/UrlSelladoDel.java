/*
 * Deletes one UrlSellado record. The bound bean, or a default-constructed UrlSelladoData when none
 * is bound, is passed to a newly created GestionCustodia session bean, which is then released, and
 * the incoming forward is returned unchanged. Any failure is logged as fatal. BitException and
 * RemoteException propagate as they are; everything else is wrapped under code BIT-ACT002.
 */
package es.bralera.signatura.actions.urlsellado;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.UrlSelladoData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class UrlSelladoDel extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
    HttpServletRequest request, BitAction accion, Data bean, BitForward forward)
    throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoData url = null;

      if (bean != null) {
        // A bean of another type is rejected before any session bean is created. It is thrown as
        // BIT-ACT002 with a ClassCastException cause that names the bean class configured on the
        // action.
        if (!(bean instanceof UrlSelladoData)) {
          String textoExcepcion
              = "S'esperava un objecte de la classe " +
                accion.getBean();
          throw new BitException("BIT-ACT002",
                new ClassCastException(textoExcepcion), textoExcepcion);
        }
        url = (UrlSelladoData) bean;
      } else {
        // With no bound bean, the delete is still attempted, using a default-constructed object.
        url = new UrlSelladoData();
      }

      gestioncustodia = ( (GestionCustodiaHome) BitJsp.getHome(
          "GestionCustodia")).create();
      BitLog.debug("UrlSelladoDel: Lookup de GestionCustodia realizado");

      gestioncustodia.delUrlSellado(url);

      BitLog.debug("UrlSelladoDel: Elemento eliminado con nombre: " +
          url.getNombre());

      gestioncustodia.remove();

      return forward;
    } catch (Exception e) {
      BitLog.fatal("UrlSelladoDel: Se ha producido un error del tipo " +
          e.toString());
      // The two exception types the caller may already handle are rethrown as they are. The
      // wrapped form adds this class's name as a message parameter.
      if (e instanceof BitException) {
        throw (BitException) e;
      } else if (e instanceof java.rmi.RemoteException) {
        throw (java.rmi.RemoteException) e;
      } else {
        BitException bex =
            new BitException("BIT-ACT002", e, e.toString());
        bex.addMessageParam(this.getClass().getName());
        throw bex;
      }
    }
  }
}
