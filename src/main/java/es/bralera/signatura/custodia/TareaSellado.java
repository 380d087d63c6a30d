/*
 * Timer task that, on each run, creates a CustodiaInterna bean from a home looked up once in the
 * constructor. It asks the bean for the documents to seal as of the current instant, seals each
 * one through the same bean, and finally removes the bean. The per-run bean, listing and current
 * document are fields that run resets first. An error while creating the bean or listing the
 * documents cancels all sealing for that run, while an error on one document only skips that
 * document.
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

/** Clase encargada de sellar los documentos.
 *
 *  Se encarga de sellar los documentos pendientes de sellado a la fecha actual.
 *
 *
 */
public class TareaSellado extends TimerTask
{
    private CustodiaInterna custodiaInterna = null;
    private CustodiaInternaHome custodiaInternaHome = null;
    private DocumentoListadoData listDoc = null;
    private DocumentoData doc = null;
    public TareaSellado() throws RemoteException, CreateException, NamingException
    {
        custodiaInternaHome = (CustodiaInternaHome)BitJsp.getHome("CustodiaInterna");
    }
    
    /** Metodo que sella los documentos
     *
     */
    public void run()
    {
        // The same instant is the cutoff for getListaDocumentosSellar and the timestamp shown in
        // both the start and end log lines.
        Timestamp ahora = BitFecha.getFechaCompletaActual();
        BitLog.debug("TareaSellado: Inicio del proceso de sellado de los documentos "+
                        BitFecha.getFechaFormateadaEstandar(ahora));
        // Reset so that a failed create or listing in this run cannot leave the previous run's
        // bean or list in use.
        custodiaInterna = null;
        listDoc = null;
        try
        {
            custodiaInterna = custodiaInternaHome.create();
            listDoc = custodiaInterna.getListaDocumentosSellar(ahora);
            // Logged inside the try, so the count appears only when both create and listing
            // succeeded.
            BitLog.debug("TareaSellado: Se recuperan "+listDoc.getNumeroFilas()+" documentos");
        }
        catch (RemoteException rex)
        {
            BitLog.fatal("TareaSellado: Error obteniendo listado de documentos a sellar "+
                         BitFecha.getFechaFormateadaEstandar(ahora)+": "+rex.getMessage());
        }
        catch (CreateException cex)
        {
            BitLog.fatal("TareaSellado: Error obteniendo listado de documentos a sellar "+
                         BitFecha.getFechaFormateadaEstandar(ahora)+": "+cex.getMessage());
        }
        // After a failure above, listDoc is null, so no document is sealed in this run.
        for (int id = 0; listDoc != null && id < listDoc.getNumeroFilas(); id++)
        {
            doc = (DocumentoData)listDoc.getData(id);
            // A RemoteException while sealing one document is logged, and the loop continues with
            // the remaining documents.
            try
            {
                BitLog.debug("TareaSellado: Se procede a sellar el documento "
                             + doc.getNombre());
                custodiaInterna.sellarDocumento(doc);
            }
            catch (RemoteException rex)
            {
                BitLog.error("TareaSellado: Error sellando documento "+doc.getNombre());
            }
        }
        try
        {
            // Null only when create threw; when just the listing failed, the bean still exists and
            // is removed here.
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
        BitLog.debug("TareaSellado: Fin del proceso de sellado de los documentos "+
                        BitFecha.getFechaFormateadaEstandar(ahora));
    } //run
} //TareaSellado
