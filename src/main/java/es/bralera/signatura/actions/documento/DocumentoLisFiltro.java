/*
 * Prepares the filtered document list page. The "operacion" parameter picks the path: on first
 * entry the filter saved in the session is reused, or, if none is saved, the request bean is used,
 * sorted by column 1 ascending; "recargar" and "buscar" build the filter from the bean plus the
 * columnaOrden and ordenAscendente parameters. Only "buscar" queries GestionCustodia for matching
 * documents and stores the filter in the session, while the other paths get an empty list. The
 * document list, the document types and the print flag go into request attributes for the view.
 */
package es.bralera.signatura.actions.documento;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.DocumentoFiltroData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.data.TipoDocumentoListadoData;
import es.bralera.signatura.ejb.GestionCustodia;
import es.bralera.signatura.ejb.GestionCustodiaHome;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Acción que ejecuta un listado filtrado de Documentos.
 */
public final class DocumentoLisFiltro extends BitExecutor {

    public BitForward execute(HttpServletResponse response,
            HttpServletRequest request, BitAction accion, Data bean,
            BitForward forward) throws Exception {
        try {
            GestionCustodia gestioncustodia = null;
            DocumentoListadoData listDoc = null;
            DocumentoFiltroData filtro = null;
            TipoDocumentoListadoData listTdo = null;

            /* Sincronitza la capçalera de ordenacio despres de emplenar la columnaOrden i el ordenAscendente de l'objecte Filtro */
            boolean esRecargar = "recargar".equals(request.getParameter("operacion"));
            // Any other operacion value, or none at all, counts as the initial entry.
            boolean esBuscar = "buscar".equals(request.getParameter("operacion"));

            // getSession(true) creates a session when none exists, so a filter can be stored after
            // a search.
            HttpSession sesion = request.getSession(true);

            /* Si es l'entrada per primer cop al llista reinicia el objecte Filtro */
            if (!esRecargar && !esBuscar) {
                /* Accion inicial de entrada */
                BitLog.debug("DocumentoLisFiltro: Accion inicial");
                // Without a saved filter the bean becomes the filter and is forced to column 1
                // ascending; a saved filter is reused as it is, keeping the last searched criteria
                // and sort order.
                if (sesion.getAttribute("DocumentoFiltroData") == null) {
                    filtro = (DocumentoFiltroData) bean;
                    filtro.setColumnaOrden(1);
                    filtro.setOrdenAscendente(true);
                } else {
                    filtro = (DocumentoFiltroData) sesion.getAttribute("DocumentoFiltroData");
                }
            } else {
                /* Accion de actualizacion de filtro (ordenacion de columna) */
                BitLog.debug("DocumentoLisFiltro: Accion de recargar o buscar");
                // On reload or search a null bean yields a new empty filter, and a bean of another
                // type raises BIT-ACT003.
                if (bean != null) {
                    if (bean instanceof DocumentoFiltroData) {
                        filtro = (DocumentoFiltroData) bean;
                    } else {
                        String textoExcepcion = "S'esperava un objecte de la classe " + accion.getBean();
                        throw new BitException("BIT-ACT003", new ClassCastException(textoExcepcion), textoExcepcion);
                    }
                } else {
                    filtro = new DocumentoFiltroData();
                }
                // An empty or missing columnaOrden falls back to column 1; a non-numeric value
                // makes parseInt throw, and the catch block wraps that as BIT-ACT003.
                String columnaOrden = request.getParameter("columnaOrden");
                if (!BitCadena.esCadenaVacia(columnaOrden)) {
                    filtro.setColumnaOrden(Integer.parseInt(columnaOrden));
                } else {
                    filtro.setColumnaOrden(1);
                }
                String ordenAscendente = request.getParameter("ordenAscendente");

                // When the parameter is given, only "S" means ascending, so "N" or any other text
                // sorts descending; an absent value means ascending.
                if (!BitCadena.esCadenaVacia(ordenAscendente)) {
                    filtro.setOrdenAscendente("S".equals(ordenAscendente));
                } else {
                    filtro.setOrdenAscendente(true);
                }
            }

            // "S" and "N" set the custodiado criterion to true or false; any other value leaves
            // what the filter already held, so a reused session filter keeps its earlier choice.
            String custodiado = request.getParameter("custodiado");

            if ("S".equals(custodiado)) {
                filtro.setCustodiado(Boolean.TRUE);
            }
            if ("N".equals(custodiado)) {
                filtro.setCustodiado(Boolean.FALSE);
            }
            /* Obtencion del Interface Local de GestionCustodia para LLamar a las Interfaces */
            gestioncustodia = ((GestionCustodiaHome) BitJsp.getHome("GestionCustodia")).create();
            BitLog.debug("DocumentoLisFiltro: Lookup de GestionCustodia realizado");

            // Outside a search the page gets an empty DocumentoListadoData, so the first entry and
            // a reload show no rows until the user searches.
            if (esBuscar) {
                listDoc = gestioncustodia.getListadoDocumentosFiltro(filtro);
                BitLog.debug("DocumentoLisFiltro: Lista filtrada consultada");
            } else {
                listDoc = new DocumentoListadoData();
            }
            // The type list is loaded on every path, whether or not a search ran.
            listTdo = gestioncustodia.getListaTiposDocumento();
            gestioncustodia.remove();

            /* Situa la llista al request i el filtre a la sessio */
            request.setAttribute("DocumentoListadoData", listDoc);
            request.setAttribute("TipoDocumentoListadoData", listTdo);
            // The print flag of the action is passed to the view as a Boolean.
            request.setAttribute("esImprimir", accion.isPrint() ? Boolean.TRUE : Boolean.FALSE);

            // Only a search saves the filter, so a later first entry restores the last searched
            // criteria; a reload leaves the saved filter as it was.
            if (esBuscar) {
                sesion.setAttribute("DocumentoFiltroData", filtro);
            }
        } catch (Exception e) {
            BitLog.fatal("DocumentoLisFiltro: Se ha producido un error del tipo " + e.toString());

            if (e instanceof BitException) {
                throw (BitException) e;
            } else if (e instanceof RemoteException) {
                throw (RemoteException) e;
            } else {
                BitException bex = new BitException("BIT-ACT003", e, e.toString());
                bex.addMessageParam(this.getClass().getName());
                throw bex;
            }
        }
        return forward;
    }
}
