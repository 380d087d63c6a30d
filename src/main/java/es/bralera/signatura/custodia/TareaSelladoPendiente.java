/*
 * Timer task that, on each run, creates a CustodiaInterna bean, asks it for the documents that
 * have pending seals, and generates those seals document by document before removing the bean. The
 * listing call takes no date, so the instant taken at the start is used only in log lines. The
 * home is looked up once in the constructor and reused, and the bean, listing and current document
 * are per-run fields reset before use.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.DocumentoListadoData;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.TimerTask;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

/** Tarea que sella los documentos que tengan sellos pendientes.
 *
 *  Esta tarea genera los sellos pendientes de los documentos.
 *
 *
 */
public class TareaSelladoPendiente extends TimerTask
{
    private CustodiaInterna custodiaInterna = null;
    private CustodiaInternaHome custodiaInternaHome = null;
    private DocumentoListadoData listDoc = null;
    private DocumentoData doc = null;

    public TareaSelladoPendiente() throws RemoteException, CreateException, NamingException
    {
        custodiaInternaHome = (CustodiaInternaHome)BitJsp.getHome("CustodiaInterna");
    }
    public void run()
    {
        // Used only in the start and end log messages; it is not passed to the listing call.
        Timestamp ahora = BitFecha.getFechaCompletaActual();
        BitLog.debug("TareaSelladoPendiente: Inicio del proceso de sellado de los documentos "
            +BitFecha.getFechaFormateadaEstandar(ahora));
        // Cleared so that a failure in this run never falls back to the previous run's list or
        // bean.
        listDoc = null;
        custodiaInterna = null;
        try
        {
            custodiaInterna = custodiaInternaHome.create();
            listDoc = custodiaInterna.getListaDocumentosConSellosPendientes();
        }
        catch (RemoteException rex)
        {
            BitLog.fatal( "TareaSelladoPendiente: Error obteniendo listado de documentos pendientes de sello : "
                 + rex.getMessage() );
        }
        catch (CreateException cex)
        {
            BitLog.fatal("TareaSelladoPendiente: Error obteniendo listado de documentos pendientes de sello : "
                + cex.getMessage());
        }
        // If create failed there is no bean to use or remove; if the listing failed, nothing is
        // sealed and the bean is still removed.
        if (custodiaInterna == null)
        {
            // Returning here also skips the closing log line, so a run without a bean logs only
            // its start and the fatal error.
            return;
        }
        // A null listing, when the listing call threw after create, counts as zero rows. The count
        // is read once, so the loop bound is fixed for the run; for example, 3 rows gives ids 0, 1
        // and 2.
        int numeroFilas = (listDoc == null) ? 0 : listDoc.getNumeroFilas();
        BitLog.debug("TareaSelladoPendiente: Se recuperan "+numeroFilas+" documentos");
        for (int id = 0; id < numeroFilas; id++)
        {
            doc = (DocumentoData)listDoc.getData(id);
            // A RemoteException for one document is logged, and generation continues with the next
            // document.
            try
            {
                BitLog.debug("TareaSelladoPendiente: Se procede a sellar el documento "
                                + doc.getNombre());
                custodiaInterna.generarSellosPendientes(doc);
            }
            catch (RemoteException rex)
            {
                BitLog.error("TareaSelladoPendiente: Error sellando documento "+doc.getNombre());
            }
        }
        try
        {
            // No null check is needed, because the early return above guarantees the bean exists
            // at this point.
            custodiaInterna.remove();
        }
        catch (RemoveException rev)
        {
            BitLog.fatal("TareaSellado: Error eliminando EJB CustodiaInterna "+rev.getMessage());
        }
        catch (RemoteException rex)
        {
            BitLog.fatal("TareaSellado: Error eliminando EJB CustodiaInterna "+rex.getMessage());
        }
        BitLog.debug("TareaSellado: Fin del proceso de sellado de los documentos "
            +BitFecha.getFechaFormateadaEstandar(ahora));
    }
}
