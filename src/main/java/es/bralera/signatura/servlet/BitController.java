package es.bralera.signatura.servlet;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.utils.BitAction;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitExecutor;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitLog;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controlador de la consola de administración. Según el parámetro accion toma la acción del
 * fichero de mapeo BitController.properties, crea el bean y lo rellena con los parámetros de la
 * petición, ejecuta el ejecutor y va a la página de destino.
 */
public class BitController extends HttpServlet {

  /** Fichero de mapeo de las acciones */
  public static final String MAPEO = "/BitController.properties";

  /** Config del servlet **/
  protected ServletConfig config = null;
  /** Acciones por nombre **/
  private HashMap acciones;

  /**
   * Inicializa el servlet y lee el mapeo de las acciones
   * @param config Configuración
   * @throws ServletException si no se puede leer el mapeo
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    this.config = config;
    acciones = new HashMap();
    Properties mapeo = new Properties();
    try {
      InputStream is = BitController.class.getResourceAsStream(MAPEO);
      // A missing mapping file makes init fail, so the servlet does not start instead of running
      // with no actions.
      if (is == null) throw new IOException("No se encuentra " + MAPEO);
      try {
        mapeo.load(is);
      } finally {
        is.close();
      }
    } catch (IOException e) {
      throw new ServletException("BitController: Error leyendo el mapeo de acciones", e);
    }
    for (Iterator it = mapeo.keySet().iterator(); it.hasNext();) {
      String nombre = (String) it.next();
      // Appending ",,,," gives at least five fields, and the limit of -1 keeps trailing empty
      // ones, so campos[0] to campos[4] always exist. For example, "x" becomes "x,,,," and splits
      // into five fields, the last four empty and turned into null by campo. Any fields after the
      // fifth are ignored.
      String[] campos = (mapeo.getProperty(nombre) + ",,,,").split(",", -1);
      acciones.put(nombre, new BitAction(nombre, campo(campos[0]), campo(campos[1]),
          campo(campos[2]), campo(campos[3]), campo(campos[4])));
    }
    BitLog.debug("BitController: " + acciones.size() + " acciones leidas de " + MAPEO);
  }

  /**
   * Campo del mapeo; vacío es null
   */
  private static String campo(String campo) {
    // Values that esCadenaVacia treats as empty become null. All others are trimmed, so spaces
    // around commas in the mapping do not matter.
    return BitCadena.esCadenaVacia(campo) ? null : campo.trim();
  }

  /**
   * Obtiene la acción del mapeo
   * @param nombre Nombre de la acción
   * @return Acción o null si no existe
   */
  protected BitAction getAccion(String nombre) {
    return (nombre == null) ? null : (BitAction) acciones.get(nombre);
  }

  /**
   * GET del servlet
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    process(request, response);
  }

  /**
   * POST del servlet
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    process(request, response);
  }

  /**
   * Rellena el bean con los parámetros de la petición del mismo nombre que sus propiedades.
   * Convierte a String, int, Integer, boolean y Boolean ("S" o "true" son verdadero) y Timestamp
   * (dd/MM/yyyy o dd/MM/yyyy HH:mm[:ss]). Un parámetro que no llega deja la propiedad como está;
   * uno vacío la deja igual si es de tipo primitivo y la pone a null si no es String.
   * @param bean Bean
   * @param request Request
   * @throws Exception si un valor no se puede convertir
   */
  protected void rellenarBean(Data bean, HttpServletRequest request) throws Exception {
    Method[] metodos = bean.getClass().getMethods();
    for (int i = 0; i < metodos.length; i++) {
      Method metodo = metodos[i];
      // Only public single-argument instance setters qualify, inherited ones included. A method
      // named just "set" has no property name and is skipped.
      if (!metodo.getName().startsWith("set") || metodo.getName().length() == 3
          || metodo.getParameterTypes().length != 1 || Modifier.isStatic(metodo.getModifiers())) {
        continue;
      }
      // The parameter name is the property name, for example setIdEntorno reads idEntorno.
      // decapitalize keeps a name with two leading capitals as it is, so setURL reads URL.
      String valor = request.getParameter(Introspector.decapitalize(metodo.getName().substring(3)));
      Class tipo = metodo.getParameterTypes()[0];
      boolean entero = (tipo == int.class || tipo == Integer.class);
      boolean logico = (tipo == boolean.class || tipo == Boolean.class);
      // Parameters that are absent and setters of other types are left untouched.
      if (valor == null || !(tipo == String.class || entero || logico || tipo == Timestamp.class)) {
        continue;
      }
      Object objeto;
      if (tipo == String.class) {
        // Strings are set exactly as received, untrimmed and possibly empty.
        objeto = valor;
      } else if (BitCadena.esCadenaVacia(valor)) {
        // An empty value cannot be null for int or boolean, so the bean keeps its current value.
        if (tipo.isPrimitive()) continue;
        objeto = null;
      } else if (entero) {
        // A non-numeric value throws NumberFormatException. process reports it as BIT-CON001.
        objeto = Integer.valueOf(valor.trim());
      } else if (logico) {
        // Only exactly "S" or "true" count as true, case and spaces included. Any other non-empty
        // value sets false.
        objeto = Boolean.valueOf("S".equals(valor) || "true".equals(valor));
      } else {
        String fecha = valor.trim();
        int espacio = fecha.indexOf(' ');
        // Without a space the time defaults to 00:00. Otherwise the text is split at the first
        // space into the date part and the time part.
        objeto = (espacio < 0) ? BitFecha.creaFecha(fecha, "00:00")
            : BitFecha.creaFecha(fecha.substring(0, espacio), fecha.substring(espacio + 1).trim());
      }
      metodo.invoke(bean, new Object[] {objeto});
    }
  }

  /**
   * Forwards the request to the error page
   * @param request Request
   * @param response Response
   * @param errorPageURL Error url
   * @param e Exception
   * @throws ServletException Excepción servlet
   * @throws IOException Excepción genérica
   */
  protected void sendErrorRedirect(HttpServletRequest request, HttpServletResponse response,
    String errorPageURL, Throwable e) throws ServletException, IOException {
    // This is the request attribute a JSP error page reads as its exception.
    request.setAttribute("javax.servlet.jsp.jspException", e);
    getServletConfig().getServletContext().getRequestDispatcher(errorPageURL).forward(request, response);
  }

  /**
   * Método global del servlet
   * @param request Request
   * @param response Response
   */
  protected void process(HttpServletRequest request, HttpServletResponse response) {
    try {
      String nombre = request.getParameter("accion");
      BitAction accion = getAccion(nombre);
      if (accion == null) {
        BitLog.error("BitController: Accion no definida " + nombre);
        BitException bex = new BitException("BIT-CON001");
        bex.addMessageParam("Accion no definida " + nombre);
        throw bex;
      }
      BitLog.debug("BitController: Accion " + nombre);

      // El bean se crea siempre que la acción lo indica
      Data bean = null;
      if (accion.getBean() != null) {
        // The bean class needs a public no-argument constructor and must be a Data, or the cast
        // fails.
        bean = (Data) Class.forName(accion.getBean()).newInstance();
        rellenarBean(bean, request);
      }

      BitForward forward = null;
      if (accion.getForward() != null) {
        // The forward is built before the executor runs, so the executor can change it, replace it
        // or return null.
        forward = new BitForward(accion.getForward(), response, request.getContextPath());
        forward.setConfig(config);
        forward.setRequest(request);
      }

      if (accion.getExecutor() != null) {
        BitExecutor executor = (BitExecutor) Class.forName(accion.getExecutor()).newInstance();
        // The forward the executor returns wins. null means no navigation afterwards.
        forward = executor.execute(response, request, accion, bean, forward);
      }

      // Las acciones que envían ellas mismas un fichero ya han respondido
      if (forward != null && !response.isCommitted()) {
        forward.goUrl();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Throwable be;
      if (e instanceof BitException) {
        BitLog.fatal("BitController: Se produce una BitException: " + e.toString());
        be = e;
      } else if (e instanceof RemoteException) {
        BitLog.fatal("BitController: Se produce una RemoteException: " + e.toString());
        be = e;
      } else {
        BitLog.fatal("BitController: Se produce un error general: " + e.toString());
        be = new BitException("BIT-CON001", e, e.toString());
      }
      try {
        // If the response is already committed the forward fails, and that failure is only
        // printed.
        sendErrorRedirect(request, response, "/error/error.jsp", be);
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }
}
