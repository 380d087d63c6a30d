package es.bralera.signatura.utils.upload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class BitMultipartFormData {

  //Estructuras donde se almacenarán los datos del formulario y los ficheros.
  private HashMap campos = null;
  private HashMap ficheros = null;

  /**
   * Parsing failures are rethrown unchanged to the caller.
   */
  public BitMultipartFormData(ServletFileUpload upload, HttpServletRequest request) throws Exception {  
    try {
      // inicializo resultados
      campos = new HashMap();
      ficheros = new HashMap();
    
      // obtengo datos formulario
      List listaParametrosFormulario = upload.parseRequest(request);
          
      // recupero datos formulario
      Iterator listaParametrosIt = listaParametrosFormulario.iterator();
      FileItem fi = null;
      while (listaParametrosIt.hasNext()) {
        fi = (FileItem)listaParametrosIt.next();
        
        //los campos de formulario almacenarán su valor en el HashMap campos
        if (fi.isFormField()) {
          // A repeated field name keeps only its last value; a null value is stored as an empty
          // string.
          campos.put(
            fi.getFieldName(),
            fi.getString() != null ? fi.getString() : ""
          );
        }
        //los ficheros almacenan su FileItem en el HashMap ficheros
        else {
          //añadimos solo los ficheros con nombre
          if (fi.getName().length()>0) {
            // Parts with an empty file name are skipped; a repeated field name keeps the last
            // file.
            ficheros.put(fi.getFieldName(),fi);
          } 
        }
      }
    } catch (Exception ex) {
        throw ex;
    }
  }

  //Método que devolverá el HashMap campos
  public HashMap getDatosFormulario() {
    // Never returns null, so callers can look up keys without a null check.
    if (campos==null) campos = new HashMap();
    return campos;
  }
  //Método que devolverá el HashMap ficheros
  public HashMap getFicherosFormulario() {
    if (ficheros==null) ficheros = new HashMap();
    return ficheros;
  }

}
