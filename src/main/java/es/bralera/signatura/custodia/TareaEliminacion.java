/*
 * Timer task that, on each run, takes the current instant, asks a newly created CustodiaInterna
 * bean for the documents to delete as of that instant, and deletes them one at a time through the
 * same bean. It then removes the bean. The home interface is looked up once, at construction, and
 * shared by every run. The bean, the listing and the current document are per-run state held in
 * fields, and run resets them before use.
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

/** Clase encargada de eliminar los documentos caducados.
 *
 *  Se encarga de eliminar los documentos cuya fecha limite de conservacion
 *   haya sido superada.
 *
 *
 */
public class TareaEliminacion extends TimerTask
{
    private CustodiaInterna custodiaInterna = null;
    private CustodiaInternaHome custodiaInternaHome = null;
    private DocumentoListadoData listDoc = null;
    private DocumentoData doc = null;
    public TareaEliminacion() throws RemoteException, CreateException
    {
        // Done once per task instance, so every run reuses this home; each run creates and removes
        // its own bean from it.
        custodiaInternaHome = (CustodiaInternaHome)BitJsp.getHome("CustodiaInterna");
    }
    
    /** Metodo que eliminia los documentos caducados.
     *
     */
    public void run()
    {
        // One timestamp is taken per run. It is the cutoff passed to the listing and also the
        // instant printed in the start and end log lines, so both lines show the same time.
        Timestamp ahora = BitFecha.getFechaCompletaActual();
        BitLog.debug("TareaEliminacion: Inicio del proceso de eliminacion de los documentos caducados "+
        BitFecha.getFechaFormateadaEstandar(ahora));
        try
        {
            // Clearing the fields first means that, if create or the listing throws, the previous
            // run's bean or list is not reused.
            custodiaInterna = null;
            listDoc = null;
            custodiaInterna = custodiaInternaHome.create();
            listDoc = custodiaInterna.getListaDocumentosEliminar(ahora);
        }
        catch (RemoteException rex)
        {
            BitLog.fatal("TareaEliminacion: Error obteniendo listado de documentos caducados a eliminar  "+
                         BitFecha.getFechaFormateadaEstandar(ahora));
        }
        catch (CreateException cex)
        {
            BitLog.fatal("TareaEliminacion: Error obteniendo listado de documentos caducados a eliminar  "+
                         BitFecha.getFechaFormateadaEstandar(ahora));
        }
        
        // If create or the listing failed above, listDoc stays null and no document is deleted
        // in this run.
        for (int id = 0; listDoc != null && id < listDoc.getNumeroFilas(); id++)
        {
            doc = (DocumentoData)listDoc.getData(id);
            // Only a RemoteException for one document is caught here, so that document is logged
            // and the loop continues with the next.
            try
            {
                BitLog.debug("TareaEliminacion: Se procede a eliminar el documento "
                             + doc.getNombre()+" codext: "+doc.getCodigoExterno());
                custodiaInterna.eliminarDocumentoCaducado(doc);
            }
            catch (RemoteException rex)
            {
                BitLog.error("TareaEliminacion: Error eliminando el documento "+doc.getNombre());
            }
        }
        try
        {
            // The bean is removed whenever create succeeded, even when only the listing failed; it
            // is null only when create threw.
            if (custodiaInterna != null)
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
        BitLog.debug("TareaEliminacion: Fin del proceso de eliminacion de los documentos caducados "+
        BitFecha.getFechaFormateadaEstandar(ahora));
    } //run
} //tareaEliminacion
