/*
 * Saves the order and active flag of several UrlSellado records in one call. It reads the repeated
 * request parameter id, then, for each value X, the parameters ordenX and activaX. From these it
 * builds arrays aligned by index with id and passes them to GestionCustodia.setUrlSelladoList.
 * Errors are logged as fatal and rethrown; those that are neither BitException nor RemoteException
 * are wrapped as BIT-ACT001.
 */
package es.bralera.signatura.actions.urlsellado;

import es.bralera.signatura.data.Data;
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

public final class UrlSelladoOrdenSet extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
    HttpServletRequest request, BitAction accion, Data bean, BitForward forward)
    throws Exception {
    try {

      GestionCustodia gestioncustodia = null;

      // With no id parameter this is null, and id.length throws a NullPointerException that ends
      // as BIT-ACT001.
      String[] id = request.getParameterValues("id");
      String strOrden = null;
      String strActiva = null;
      int[] orden = new int[id.length];
      boolean[] activa = new boolean[id.length];
      String[] applicationIds = new String[id.length];


      // Example: id=[7,9] with orden7=2, activa7=S, orden9=1 and no activa9 gives orden=[2,1] and
      // activa=[true,false]. Any activa value other than exactly "S", such as "s", also gives
      // false.
      for (int i = 0;i < id.length;i++) {
        strOrden = request.getParameter("orden" + id[i]);
        strActiva = request.getParameter("activa" + id[i]);
        applicationIds[i] = request.getParameter("applicationId" + id[i]);

        // A missing or non-numeric ordenX throws NumberFormatException before any session bean is
        // created, so nothing is saved.
        orden[i] = Integer.parseInt(strOrden);
        if (strActiva == null)
          activa[i] = false;
        else
          activa[i] = "S".equals(strActiva);
      }

      gestioncustodia = ( (GestionCustodiaHome) BitJsp.getHome(
          "GestionCustodia")).create();
      BitLog.debug("UrlSelladoOrdenSet: Lookup de GestionCustodia realizado");

      gestioncustodia.setUrlSelladoList(id, orden, activa);

      gestioncustodia.remove();


      return forward;
    } catch (Exception e) {
      BitLog.fatal("UrlSelladoOrdenSet: Se ha producido un error del tipo " +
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
