/*
 * Handles the two steps of adding a UrlSellado record, chosen by the action's operation. "new"
 * prepares a blank record for the entry page, and "commit" stores the submitted bean through the
 * GestionCustodia session bean. Both steps put the record name and BitCadena.CADENA_VACIA as
 * operacion on the forward, so the next page receives the same parameters either way. Commit also
 * sets request attribute refrescarPadre to "S". Errors are logged as fatal and surface as
 * BitException code BIT-ACT001, unless they already are a BitException or RemoteException.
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

public final class UrlSelladoIns extends BitExecutor {
  public BitForward execute(HttpServletResponse response,
                            HttpServletRequest request, BitAction accion,
                            Data bean, BitForward forward)
      throws Exception {

    // "new" is tested first, then "commit". A null operation fails both tests and, like any other
    // value such as "edit", ends in BIT-CON001 with the operation appended to the message.
    if ( (accion.getOperation() != null) && "new".equals(accion.getOperation())) {
      return executeNew(response, request, accion, bean, forward);
    }
    else if ( (accion.getOperation() != null) &&
             "commit".equals(accion.getOperation())) {
      return executeCommit(response, request, accion, bean, forward);
    }
    else {
      BitException e = new BitException("BIT-CON001");
      e.addMessageParam("Operacion no definida " + accion.getOperation());
      throw e;
    }

  }
  /**
   * Builds the empty record the entry form starts from. Nothing is persisted here and no session
   * bean is created.
   */
  public BitForward executeNew(HttpServletResponse response,
                               HttpServletRequest request, BitAction accion,
                               Data bean, BitForward forward)
      throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoData url = null;

      if (bean != null) {
        if (! (bean instanceof UrlSelladoData)) {
          String textoExcepcion =
              "S'esperava un objecte de la classe " +
              accion.getBean();
          throw new BitException("BIT-ACT001",
                                 new ClassCastException(textoExcepcion),
                                 textoExcepcion);
        }
        url = (UrlSelladoData) bean;
      }
      else {
        url = new UrlSelladoData();
      }

      url = new UrlSelladoData();

      // The id is set to -1 before the record is published as request attribute UrlSelladoData.
      // UrlSelladoSel uses the same attribute name, so the form reads one attribute for both new
      // and existing records.
      url.setId( -1);

      request.setAttribute("UrlSelladoData", url);

      forward.addParameter("nombre", url.getNombre());

      forward.addParameter("operacion", BitCadena.CADENA_VACIA);

      return forward;
    }
    catch (Exception e) {
      BitLog.fatal("UrlSelladoIns: Se ha producido un error del tipo " +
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

  /**
   * Persists the bound bean via insUrlSellado, then releases the session bean with remove().
   * remove() runs only when the insert returned normally, because any exception jumps straight to
   * the catch block.
   */
  public BitForward executeCommit(HttpServletResponse response,
                                  HttpServletRequest request, BitAction accion,
                                  Data bean, BitForward forward)
      throws Exception {
    try {

      GestionCustodia gestioncustodia = null;
      UrlSelladoData url = null;

      if (bean != null) {
        if (! (bean instanceof UrlSelladoData)) {
          String textoExcepcion =
              "S'esperava un objecte de la classe " +
              accion.getBean();
          throw new BitException("BIT-ACT001",
                                 new ClassCastException(textoExcepcion),
                                 textoExcepcion);
        }
        url = (UrlSelladoData) bean;
      }
      else {
        url = new UrlSelladoData();
      }

      gestioncustodia = ( (GestionCustodiaHome) BitJsp.getHome(
          "GestionCustodia")).create();
      BitLog.debug("UrlSelladoIns: Lookup de GestionCustodia realizado");

      gestioncustodia.insUrlSellado(url);

      BitLog.debug("UrlSelladoIns: Elemento insertado con nombre: " +
                   url.getNombre());

      gestioncustodia.remove();

      // The "S" flag is set only after a successful insert. UrlSelladoUpd sets the same flag after
      // an update.
      request.setAttribute("refrescarPadre", "S");

      forward.addParameter("nombre", url.getNombre());

      forward.addParameter("operacion", BitCadena.CADENA_VACIA);

      return forward;
    }
    catch (Exception e) {
      BitLog.fatal("UrlSelladoIns: Se ha producido un error del tipo " +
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
