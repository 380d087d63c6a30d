/*
 * Fetches one UrlSellado record for display. The bound bean, or a default one, serves as the
 * lookup key for GestionCustodia.getUrlSellado. The record returned is stored as request attribute
 * UrlSelladoData for the view. The forward gets the name and BitCadena.CADENA_VACIA as operacion,
 * as in the insert and update actions. Failures are logged as fatal; BitException and
 * RemoteException propagate unchanged, and others are wrapped as BIT-ACT001.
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

public final class UrlSelladoSel extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
    HttpServletRequest request, BitAction accion, Data bean, BitForward forward)
    throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoData url = null;

      if (bean != null) {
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
      BitLog.debug("UrlSelladoSel: Lookup de GestionCustodia realizado");

      // The lookup result is held apart from the key bean, and only the result reaches the view.
      UrlSelladoData mybean = gestioncustodia.getUrlSellado(url);

      BitLog.debug("UrlSelladoSel: Elemento obtenido con nombre: " + url.getNombre());

      gestioncustodia.remove();

      request.setAttribute("UrlSelladoData", mybean);

      // The name comes from the key bean, not from the fetched record, so it is whatever the bound
      // bean held.
      forward.addParameter("nombre", url.getNombre());

      forward.addParameter("operacion", BitCadena.CADENA_VACIA);

      return forward;
    } catch (Exception e) {
      BitLog.fatal("UrlSelladoSel: Se ha producido un error del tipo " +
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
