package es.bralera.signatura.custodia;

import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.XMLParserException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
* Error handler de un parser XML que en caso de error salva la información de error en un
* objeto de la clase <tt>XMLParserException</tt>
* @see XMLParserException
*
*/
public class CustodiaErrorHandler
implements ErrorHandler
{
  /**
   * Only the last reported problem is kept. Each callback overwrites it and nothing clears it, so
   * once it is set every later veriry on this handler throws.
   */
  private XMLParserException xmlException = null;

 /**
  * Constructor
  *
  */
  public CustodiaErrorHandler(){}

 /**
  * Llamado por parseador cuando existe un error fatal durante el parseo.
  * @param saxe <tt>SAXParseException</tt> que contiene la información del error
  */
 public void fatalError(SAXParseException saxe)
 {
   xmlException = new XMLParserException(saxe, true);
 } // fatalError

 /**
  * Llamado por parseador cuando existe un error durante el parseo. Un error es una violación
  * de las restricciones sobre el XML.
  * @param saxe <tt>SAXParseException</tt> que contiene la información del error
  */
  public void error(SAXParseException saxe)
  {
    xmlException = new XMLParserException(saxe, true);
  } // error

 /**
  * Llamado por parseador cuando existe un aviso durante el parseo.
  * @param saxe <tt>SAXParseException</tt> que contiene la información del error
  */
  public void warning(SAXParseException saxe)
  {
    // Warnings are stored like errors, so a document that only raised warnings is also rejected by
    // veriry.
    xmlException = new XMLParserException(saxe, true);
  } // warning

 /**
  * Comprueba si se ha generado algún tipo de error o aviso
  * @throws CustodiaException en caso afirmativo, lanza una <tt>XMLParserException</tt> con la
  *                           información del error
  * @see XMLParserException
  */
  public void veriry()
  throws CustodiaException
  {
    if (xmlException != null)
    {
      throw (xmlException);
    } // if
  } // veriry
} // Clase CustodiaErrorHandler
