package es.bralera.signatura.servlet;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitForward;
import es.bralera.signatura.utils.BitLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet que gestiona el envio de ficheros al servidor y luego llama al 
 * controlador bitController
 */
public class BitUploader extends HttpServlet {
  
  /** Config del servlet **/
  protected ServletConfig config = null;
  /** Request del servlet **/
  protected HttpServletRequest request;
  /** Response del servlet **/
  protected HttpServletResponse response;
  /** SmartUpload **/
  protected SmartUpload mySmartUpload;
  /** Fichero **/
  protected File ficheroEntrada;
  /** Fichero **/
  protected java.io.File fichero;
  /** Nombre fichero **/
  protected String nombreFichero;
  /** Forward **/
  protected BitForward forward;

  /** 
   * Inicializa el servlet
   * @param config Configuración
   * @throws ServletException Excepción genérica
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    this.config = config;
  }

  /** 
   * Destruye el servlet
   */
  public void destroy() {
  }

  /** 
   * GET del servlet
   * @param request Request
   * @param response Response
   * @throws ServletException Excepción servlet
   * @throws IOException Excepción genérica
   * @throws BitException Excepción forge
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException, BitException {
    
    //LLamamos al método global
    process(request,response);
  }

  /** 
   * POST del servlet
   * @param request Request
   * @param response Response
   * @throws ServletException Excepción servlet
   * @throws IOException Excepción genérica
   * @throws BitException Excepción forge
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException, BitException {
    
    //LLamamos al método global
    process(request,response);
  }
  
  
  
  /** Forwards the request to the error page
   * @param request Request
   * @param response Response
   * @param errorPageURL Error url
   * @param e Exception
   * @throws ServletException Excepción servlet
   * @throws IOException Excepción genérica
   */
  protected void sendErrorRedirect(
    HttpServletRequest request,
    HttpServletResponse response,
    String errorPageURL,
    Throwable e) throws ServletException, IOException {
    request.setAttribute ("javax.servlet.jsp.jspException", e);
    getServletConfig().
      getServletContext().getRequestDispatcher(errorPageURL).
        forward( request, response);
  }
  
 
   

  /**
   * Obtiene la ruta base
   * @return Ruta base
   * @throws Exception Excepción genérica
   */
  protected String obtenerRutaFichero() throws Exception {
    // No separator is added before the file name, so rutaBase must end with one. Without the init
    // parameter the name is relative to the working directory.
    String rutaBase = config.getInitParameter("rutaBase");
    if (rutaBase != null) {
      return rutaBase;
    }else {
      return BitCadena.CADENA_VACIA;
    }
    
  }
  
  /**
   * Obtiene el nombre corto del fichero
   * @return Nombre corto
   * @throws Exception Excepción genérica
   */
  protected String obtenerNombreFicheroCorto() throws Exception {
    String nombreFicheroCorto = ficheroEntrada.getFileName();
    if (nombreFicheroCorto != null) {
      // Any client-side path is removed whether it uses '/' or '\\'. For example,
      // "C:\\certs\\a.pem" becomes "a.pem". If there is no separator, lastIndexOf gives -1 and the
      // whole name is kept.
      int separador = Math.max(nombreFicheroCorto.lastIndexOf('/'), nombreFicheroCorto.lastIndexOf('\\'));
      nombreFicheroCorto = nombreFicheroCorto.substring(separador + 1);
      // These names would point at the directory itself or its parent.
      if (".".equals(nombreFicheroCorto) || "..".equals(nombreFicheroCorto)) {
        throw new Exception("Nom de fitxer no vàlid.");
      }
    }
    return nombreFicheroCorto;
  }

  /**
   * Obtiene el nombre fichero
   * @throws Exception Excepción genérica
   */
  protected void obtenerNombreFichero() throws Exception {
    nombreFichero = obtenerRutaFichero()+obtenerNombreFicheroCorto();
  }

  /**
   * crea el Fichero
   * @throws Exception Excepción genérica
   */
  protected void crearFichero() throws Exception {
    java.io.File directorio = new java.io.File(obtenerRutaFichero());
    // The result of mkdirs is ignored. If the directory cannot be made, createNewFile fails below.
    directorio.mkdirs();
    obtenerNombreFichero();
    fichero = new java.io.File(nombreFichero);
    // An earlier file with the same name is removed first, so createNewFile can succeed and a
    // repeat upload replaces it.
    fichero.delete();
    if (fichero.createNewFile()) {BitLog.debug("BitUploader: Estandar: Fichero creado con ruta: "+fichero.getAbsolutePath());}
    else throw new Exception("No s'ha pogut crear el fitxer al servidor.");
  }
  
  /**
   * Escribe el fichero
   * @throws Exception Excepción genérica
   */
  protected void escribirFichero() throws Exception {
    BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream (fichero));
    int tamanyo = ficheroEntrada.getSize();
    for(int j=0; j<tamanyo; j++) {
      // Bytes are written one at a time. The buffered stream keeps this from turning into one
      // write per byte on disk.
      writer.write(ficheroEntrada.getBinaryData(j));
    }
    writer.flush();
    writer.close();
    
    BitLog.debug("BitUploader: Estandar: Fichero grabado con nombre: "+nombreFichero);
  }

  /**
   * Proceso del fichero
   * Para ser sobreescrito.
   * @throws Exception Excepción genérica
   */
  protected void procesarFichero() throws Exception {
    // Hook called after the file has been written and before the redirect. Subclasses throw from
    // here to stop the redirect and show the error page.
    BitLog.debug("BitUploader: Estandar: Proceso vacio del fichero");
  }
  
  
  /**
   * Inicializamos el forward al controlador
   * @throws Exception Excepción genérica
   */
  protected void inicializarForward() throws Exception {
    forward = new BitForward("/BitController", response,request.getContextPath());
    // Multipart fields are read from the SmartUpload request, because the plain servlet request
    // does not parse the body.
    forward.addParameter("accion",mySmartUpload.getRequest().getParameter("accion"));
    forward.setConfig(config);
    forward.setRequest(request);
  }
  
  
  
  
  /**
   * Redirección de la acción
   * @throws Exception Excepción genérica
   */
  protected void redireccionarAccion() throws Exception {
    inicializarForward();
    forward.addParameter("id",mySmartUpload.getRequest().getParameter("id"));
    // The controller receives the full server path, rutaBase included.
    forward.addParameter("nombreFichero",nombreFichero);
    BitLog.debug("BitUploader: Estandar: Redireccion de la accion");
    forward.goUrl();
    
  }
  
  
  
  /**
   * Gestión del no envío de fichero
   * @throws Exception Excepción genérica
   */
  protected void gestionarFicheroNoEnviado() throws Exception {
    // Throwing sends process to the error page, so the redirect to the controller is skipped.
    throw new BitException("BIT-UPL002");
  }
  
  /**
   * Gestión de un formulario mal construido
   * @throws Exception Excepción genérica
   */
  protected void gestionarFormularioMalConstruido() throws Exception {
    // Same as above: the request ends on the error page with BIT-UPL001.
    throw new BitException("BIT-UPL001");
  }
  

  /** 
    * Método global del servlet
    * @param request Request
    * @param response Response
    * @throws BitException excepción forge
    */
  protected synchronized void process(HttpServletRequest request, 
                         HttpServletResponse response) throws BitException {
    try {
      // request and response are kept in fields that the hooks read. process is synchronized so
      // that two uploads on the same instance cannot overwrite each other's fields. As a result,
      // uploads through one instance run one at a time.
      this.request = request;
      this.response = response;
      //Revisamos que el formulario esté bien definido
      String contentType=request.getHeader("CONTENT-TYPE");
      // The header must start with multipart/form-data. Anything else, including a missing header,
      // goes to the error page.
      if(!(BitCadena.esCadenaVacia(contentType)) && contentType.startsWith("multipart/form-data")) {
        mySmartUpload = new SmartUpload();
        mySmartUpload.initialize(config, request, response);
        
        // Subida
        mySmartUpload.upload();
        
        // Obtenemos el fichero
        ficheroEntrada = mySmartUpload.getFiles().getFile(0);
        // Only the first file of the form is handled. Any others are ignored.
        if(!ficheroEntrada.isMissing()) {
          crearFichero();
          escribirFichero();
          procesarFichero();          
        } else {
          BitLog.error("BitUploader: No se ha indicado ningun fichero de subida");
          gestionarFicheroNoEnviado();
        }
        // After a missing file this line is reached only if gestionarFicheroNoEnviado is
        // overridden so that it does not throw.
        redireccionarAccion();
      } else {
        BitLog.error("BitUploader: Es necesario indicar los campos method=\"post\" enctype=\"multipart/form-data\" en el formulario");
        gestionarFormularioMalConstruido();
      }
    }catch (Exception e) {
      e.printStackTrace();
      Throwable be;
      // BitException and RemoteException reach the error page unchanged. Anything else is wrapped
      // as BIT-CON001.
      if (e instanceof BitException) {
        BitLog.fatal("BitUploader: Se produce una BitException: "+e.toString());
        be = e;
      } else if (e instanceof RemoteException ) {
          BitLog.fatal("BitUploader: Se produce una RemoteException: "
                       + e.toString());
        be = e;        
      } else {
          BitLog.fatal("BitUploader: Se produce un error general: "+e.toString());
        be =  new BitException("BIT-CON001",e,e.toString());
      }
      try {
        sendErrorRedirect(request,response, "/error/error.jsp", be);
      } catch (Exception e2) {e2.printStackTrace();}
    }
  }
  
}
