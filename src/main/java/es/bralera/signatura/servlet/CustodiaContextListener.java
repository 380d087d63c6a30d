package es.bralera.signatura.servlet;

import es.bralera.signatura.custodia.TareaEliminacion;
import es.bralera.signatura.custodia.TareaSellado;
import es.bralera.signatura.custodia.TareaSelladoPendiente;
import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitJsp;
import es.bralera.signatura.utils.BitLog;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Contiene los listeners de las tareas de custodia.
 *
 *  Esta clase contine los listeners que capturan la inicializacion y destruccion de todo el
 *   bloque de custodia de la herramienta. Con la correcta carga se registran en el
 *   servicio temporizador las tareas de sellado, eliminacion y sellado pendiente. Estas
 *   tareas se repetiran cada N tiempo definido en su variable (actualmente esta a 86400000L ms,
 *   24 horas). Al destruirse el contexto se cancelan las tareas y el temporizador.
 *
 *
 */
public class CustodiaContextListener implements ServletContextListener
{
    /**
     * These are static, so a second context initialization replaces the tasks and timer of the
     * first without cancelling them.
     */
    private static TareaSellado tareaSellado = null;
    private static TareaEliminacion tareaEliminacion = null;
    private static TareaSelladoPendiente tareaSelladoPendiente = null;
    private static Timer timer = null;
    private static String horaSellado = null;
    private static String horaEliminacionCaducados = null;
    private static String horaSelladoPendiente = null;
    //Periodo de ejecucion de las tareas de custodia
    private static long PERIODO_EJECUCION_SELLADO = 86400000;
    private static long PERIODO_EJECUCION_ELIMINACION = 86400000;
    private static long PERIODO_EJECUCION_SELLADO_PENDIENTE = 86400000;
    
    /** Al iniciar el contexto de servlet registra las tareas para el modulo de custodia.
     *
     * 
     */
    public void contextInitialized (ServletContextEvent event)
    {
    CustodiaInterna custodiaInterna = null;
    try{
        String nameLog = event.getServletContext().getInitParameter("nameLog");
        BitLog.creaBitLog(nameLog,
                event.getServletContext().getInitParameter("levelLog"),
                event.getServletContext().getInitParameter("formatLog"),
                event.getServletContext().getInitParameter("outLog"));
        BitLog.debug("Creado el log "+nameLog);
        
        // This bean is used only to read the three configured times and is never removed.
        custodiaInterna = ((CustodiaInternaHome) 
                        BitJsp.getHome("CustodiaInterna")).create();
        // A daemon timer, so its thread does not keep the JVM alive on shutdown.
        timer = new Timer(true);
        // All three tasks are built before scheduling. If any constructor fails, the catch below
        // logs it and none of the tasks is scheduled.
        tareaSellado = new TareaSellado();
        tareaEliminacion = new TareaEliminacion();
        tareaSelladoPendiente = new TareaSelladoPendiente();
        horaSellado = custodiaInterna.getValorParametroConfiguracion(ConfigDAO.HORA_SELLADO);

        horaEliminacionCaducados = custodiaInterna.getValorParametroConfiguracion(
                                      ConfigDAO.HORA_ELIMINACION_CADUCADOS);
        // The pending-sealing time is read with a literal key, while the other two use ConfigDAO
        // constants.
        horaSelladoPendiente = custodiaInterna.getValorParametroConfiguracion("HORA_SELLADO_PENDIENTE");
        
        
        //Dia actual del sistema
        String dia = BitFecha.getDiaActual();
        //Mes actual del sistema
        String mes = BitFecha.getMesActual();
        //Año actual del sistema
        String anyo = BitFecha.getAnyoActual();

        //Fecha en que se iniciara la tarea de sellado
        Timestamp horaEjecucionSellado = BitFecha.creaFecha(dia+"/"+mes+"/"+anyo,horaSellado);
        //Fecha en que se iniciara la tarea de sellado
        Date primeraEjecucionSellado = new java.util.Date(horaEjecucionSellado.getTime());
        BitLog.debug(" Scheduler: Primera ejecucion de la tarea de sellado a las "+primeraEjecucionSellado);
        // schedule uses fixed-delay timing, so a delayed run shifts all later runs rather than
        // catching up.
        timer.schedule(tareaSellado , primeraEjecucionSellado, PERIODO_EJECUCION_SELLADO);

        //Fecha de comienzo de la tarea de eliminacion de caducados
        Timestamp horaEjecucionEliminacionCaducados = 
                BitFecha.creaFecha(dia+"/"+mes+"/"+anyo,horaEliminacionCaducados);
        //Fecha en que se iniciara la tarea de eliminacion de caducados
        Date primeraEjecucionEliminacionCaducados = new java.util.Date(horaEjecucionEliminacionCaducados.getTime());
        BitLog.debug(" Scheduler: Primera ejecucion de la tarea de eliminacion caducados a las "+
                     horaEjecucionEliminacionCaducados);
        timer.schedule(tareaEliminacion, primeraEjecucionEliminacionCaducados, PERIODO_EJECUCION_ELIMINACION);

        //Fecha de comienzo de la tarea de sellado pendiente
        Timestamp horaEjecucionSelladoPendiente = 
                BitFecha.creaFecha(dia+"/"+mes+"/"+anyo,horaSelladoPendiente);
        //Fecha en que se iniciara la tarea de sellado pendiente
        Date primeraEjecucionSelladoPendiente = new java.util.Date(horaEjecucionSelladoPendiente.getTime());
        BitLog.debug(" Scheduler: Primera ejecucion de la tarea de sellado pendiente a las "+
                     primeraEjecucionSelladoPendiente);
        timer.schedule(tareaSelladoPendiente,primeraEjecucionSelladoPendiente,PERIODO_EJECUCION_SELLADO_PENDIENTE);
     }
     catch (Exception e)
     {
        // Any failure leaves the tasks scheduled so far in place and the rest unscheduled; the
        // context still starts.
        BitLog.fatal("Error iniciando las tareas programados del sistema "+e.getMessage());
        e.printStackTrace();
     }
    }

    /** Al destruir el contexto del servlet se liberan los recursos empleados.
     *
     * 
     */
    public void contextDestroyed(ServletContextEvent event)
    {
        //Se cancelan las tareas y el temporizador
        tareaEliminacion.cancel();
        // The pending-sealing task and the timer are cancelled as well. A null here means
        // contextInitialized failed before that task was created.
        tareaSellado.cancel();
        tareaSelladoPendiente.cancel();
        timer.cancel();
    }
}
