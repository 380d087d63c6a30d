/*
 * Loads the full UrlSellado listing from a GestionCustodia session bean. It exposes the listing to
 * the view as request attribute UrlSelladoListadoData, together with the action's print flag as
 * esImprimir. The incoming bean is not read. Failures are logged as fatal and rethrown, and
 * anything other than BitException or RemoteException is wrapped as BIT-ACT001.
 */
package es.bralera.signatura.actions.urlsellado;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.UrlSelladoListadoData;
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

public final class UrlSelladoLis extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
    HttpServletRequest request, BitAction accion, Data bean, BitForward forward)
    throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoListadoData listUrl = null;

      gestioncustodia = ( (GestionCustodiaHome) BitJsp.getHome(
          "GestionCustodia")).create();
      BitLog.debug("UrlSelladoLis: Lookup de GestionCustodia realizado");

      // The listing is fetched before remove() releases the session bean, and the returned object
      // is what the page reads.
      listUrl = gestioncustodia.getListadoUrlSellado();

      BitLog.debug("UrlSelladoLis: Lista consultada");

      gestioncustodia.remove();

      request.setAttribute("UrlSelladoListadoData", listUrl);

      // The view gets the print flag from the action definition, not from a request parameter.
      request.setAttribute("esImprimir", accion.isPrint());

      return forward;
    }
    catch (Exception e) {
      BitLog.fatal("UrlSelladoLis: Se ha producido un error del tipo " +
                   e.toString());
      if (e instanceof BitException) {
        throw (BitException) e;
      }
      else if (e instanceof java.rmi.RemoteException) {
        throw (java.rmi.RemoteException) e;
      }
      else {
        BitException bex =
            new BitException("BIT-ACT001", e, e.toString());
        bex.addMessageParam(this.getClass().getName());
        throw bex;
      }
    }
  }
}
