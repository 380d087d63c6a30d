/*
 * Servlet filter that sets the request character encoding and times each request carrying a
 * non-empty "accion" parameter. Each timed request writes an "accion, milliseconds" line to a
 * log4j file logger and updates that action's running Acceso statistics, held in accesos keyed by
 * action name. For "ctrlAccesos", the filter first sorts a copy of all statistics and stores it in
 * the "accesos" request attribute for downstream code. init must run before doFilter, since it
 * creates accesos and the logger; destroy clears them.
 */
package es.bralera.signatura.servlet.filter.bitaccess;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class BitAccess 
  implements Filter {
  
  private FilterConfig filterConfig = null;
  private String filterName;
  private String filterLogName;
  private String filterLogFormat;
  private Logger logger;
  private BitHash accesos; 
  /**
   * Separator between action name and elapsed time in each log line, so an action "alta" taking 35
   * ms logs "alta, 35".
   */
  private static String cadTiempo = ", ";
  
  /** 
   * BitAccess constructor
   */
  public BitAccess() {
  }
  
  /** 
   * Inicializa el sistema de log
   * @param filterConfig filterConfig
   * @throws ServletException Excepción genérica
   */
  public void init(FilterConfig filterConfig)
    throws ServletException {
    this.filterConfig = filterConfig;
    filterName = filterConfig.getFilterName();
    filterLogName = filterConfig.getInitParameter("nameLog");
    filterLogFormat = filterConfig.getInitParameter("formatLog");
    accesos = new BitHash(100);
    // Runs after the two init parameters are read, because creaLog builds the logger and file from
    // them.
    creaLog();
  }
  
  /** 
   * Destruye el filtro
   */
  public void destroy() {
    // Logged before logger is nulled; once it is null, log() does nothing.
    log("Se destruye el servlet filter:" + filterName);
    filterConfig = null;
    filterName = null;
    filterLogName = null;
    logger = null;
    accesos = null;
  }
  
  /** 
   * Método doFilter
   * @param request request
   * @param response response
   * @param chain FilterChain
   * @throws ServletException Excepción genérica servlet
   * @throws IOException Excepción genérica
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    long ini = 0L;
    long time = 0L;
    ServletRequest req = request;
    ServletContext ctx = filterConfig.getServletContext();
    // Falls back to ISO-8859-15 when the context has no "encoding" parameter. It is set before the
    // first getParameter call so the parameters are decoded with it.
    String encoding = ctx.getInitParameter("encoding");
    if(encoding == null)
      encoding = "ISO-8859-15";
    request.setCharacterEncoding(encoding);
    String accion = req.getParameter("accion");
    boolean cadenaVacia = BitCadena.esCadenaVacia(accion);
    // Requests without an action are neither timed nor recorded; ini stays 0 for them.
    if(!cadenaVacia) {
      ini = System.currentTimeMillis();
      // The sorted list is built before the chain runs, so whatever handles this request can read
      // it; this ctrlAccesos call is recorded only afterwards.
      if("ctrlAccesos".equals(accion))
        procesaCtrlAccesos(request);
    }
    chain.doFilter(request, response);
    if(!cadenaVacia) {
      // The elapsed time covers the whole downstream chain, not just this filter.
      time = System.currentTimeMillis() - ini;
      StringBuffer buf = new StringBuffer(accion);
      buf.append(cadTiempo).append(time);
      log(buf.toString());
      Acceso acceso;
      // The first request for an action creates its Acceso; later ones reuse it so the counts
      // accumulate.
      if(!accesos.containsKey(accion)) {
        acceso = new Acceso(accion);
        accesos.put(accion, acceso);
      } else {
        acceso = (Acceso) accesos.get(accion);
      }
      acceso.setTime(time);
      buf = null;
    }
    accion = null;
  }
  
  /**
   * Procedimiento de ordenación de Accesos según tipo
   * @param request ServletRequest
   * @throws ServletException Excepción genérica servlet
   * @throws IOException Excepción genérica
   */
  private void procesaCtrlAccesos(ServletRequest request)
    throws IOException, ServletException {
    // 1 is the fallback passed to BitCadena.getInt for tipoOrden, which selects ordering by name.
    int tipoOrden = BitCadena.getInt(request.getParameter("tipoOrden"),
        1);
    int modo = BitCadena.getInt(request.getParameter("modo"),
        CompAccess.ASCENDENTE);
    BitCadena.getInt(request.getParameter("tipoListado"),
        1);
    BitCadena.getInt(request.getParameter("numElementos"),
        10);
    // With no map, an empty list is still set so the attribute is never missing.
    HashMap map = accesos.getLista();
    ArrayList lista;
    if(map != null) {
      Collection valores = map.values();
      // Sorting a new list leaves the stored map untouched.
      lista = new ArrayList(valores);
      CompAccess comparador = null;
      // 1 name, 2 access count, 3 minimum, 4 maximum, 5 average, 6 total time; any other value
      // falls back to name. For example tipoOrden=4 with modo=2 puts the largest maximum time
      // first.
      switch(tipoOrden) {
        case 1 :             
          comparador = new CompName(modo);
          break;
        case 2:              
          comparador = new CompNumAccess(modo);
          break;
        case 3:              
          comparador = new CompMinTime(modo);
          break;
        case 4:              
          comparador = new CompMaxTime(modo);
          break;
        case 5:              
          comparador = new CompAvgTime(modo);
          break;
        case 6:              
          comparador = new CompTotalTime(modo);
          break;
        default:             
          comparador = new CompName(modo);
          break;       
      }
      Collections.sort(lista, comparador);
    } else {
      lista = new ArrayList();
    }
    request.setAttribute("accesos", lista);
  }
  
  /** 
   * creaLog
   */
  private void creaLog() {
    logger = Logger.getLogger(filterLogName);
    Layout layout = new PatternLayout(filterLogFormat);
    try {
      // Appends to a file named after nameLog plus ".log", so "accesos" writes to "accesos.log".
      // If creating it fails, only a console message is printed.
      logger.addAppender(new FileAppender(layout, filterLogName + ".log", true));
      // DEBUG level lets the DEBUG messages sent by log() through.
      logger.setLevel(Level.DEBUG);
    }
    catch(Exception e) {
      System.out.println("BitLog: Error al crear el fichero de log con el nombre: " + filterLogName);
    }
  }
  
  /** 
   * Método de log
   * @param msg mensaje
   */
  private void log(String msg) {
    if(logger != null)
      logger.log(filterLogName, Level.DEBUG, msg, null);
  }
  
}
