package es.bralera.signatura.data;

import java.util.Arrays;

/**
 * Lista de UrlSelladoData.
 */
public final class UrlSelladoListadoData extends ListadoData
{
  /**
   * Headings are static, so every listing of this class shares them and a call to setTextoColumnas
   * changes them for all. The initial empty array gives zero columns.
   */
  private static String[] textoColumnas = new String[] { };

  /**
   * Crea un nuevo objeto {@link UrlSelladoListadoData}.
   */
  public UrlSelladoListadoData()
  {
    super();
  }

  /**
   * Hace accesible el listado de textos para las columnas.
   * 
   * @param newTextoColumnas
   *          el valor deseado para textoColumnas.
   */
  public static final void setTextoColumnas(final String[] newTextoColumnas)
  {
    textoColumnas = newTextoColumnas;
  }

  /**
   * Devuelve el listado de textos para las columnas.
   * 
   * @return Valor para textoColumnas.
   */
  public static final String[] getTextoColumnas()
  {
    return textoColumnas;
  }

  /**
   * Devuelve el n&uacute;mero de columnas.
   * 
   * @return Valor para numeroColumnas.
   */
  public static final int getNumeroColumnas()
  {
    // A null heading array counts as zero columns rather than throwing.
    return (textoColumnas != null) ? textoColumnas.length : 0;
  }

  /**
   * Devuelve el máximo orden de aparición de las URLs existentes.
   * @return Máximo orden de aparición.
   */
  public int getMaximoOrden()
  {
    // An empty listing gives 0.
    if (getNumeroFilas() == 0)
      return 0;
    
    // The rows come ordered by URS_ORDEN, so the last one holds the highest. A null entry there
    // gives 0.
    UrlSelladoData use = (UrlSelladoData) getData(getNumeroFilas()-1);
    if (use == null)
      return 0;
    
    return use.getOrden();
  }
  /** Vuelca el contenido del objeto en una <code>String</code>. */
  public final String toString()
  {
    // Any exception while building the text, such as a null heading array or collection, yields a
    // fixed message.
    try
    {
      return "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\n" + "Collection: "
      + getCollection().toString();
    }
    catch (final Exception e)
    {
      return "(UrlSelladoListadoData) Error en toString()";
    }
  }
}
