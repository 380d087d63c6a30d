package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Uso asociado a las pol&iacute;ticas de custodia. Se encuadra dentro de
 * la política de custodia, y determina qué documentos y firmantes pueden
 * acudir a la custodia asociada a dicha combinación entorno-propósito.
 */
public final class UsoData extends DataAdapter
{
  /** Instancia vacía de uso. */
  public static final UsoData instanciaVacia = new UsoData();

  /** Identificador del uso. */
  private Integer id;
  
  /** Identificador de entorno. */
  private String idEntorno;

  /** Identificador de propósito. */
  private String idProposito;

  /**
   * Devuelve una instancia vacía de uso.
   *
   * @return Una instancia vacía de uso.
   */
  public static final UsoData getInstanciaVacia()
  {
    // Always the same static instance. Setters called on it change it for every caller that holds
    // it.
    return instanciaVacia;
  }

  /**
   * Hace accesible el identificador del Uso.
   *
   * @param newId
   *          el valor deseado para id.
   */
  public final void setId(final Integer newId)
  {
    id = newId;
  }

  /**
   * Devuelve el identificador del Uso.
   *
   * @return Valor para id.
   */
  public final Integer getId()
  {
    return id;
  }

  /**
   * Hace accesible el identificador de entorno.
   *
   * @param newIdEntorno
   *          el valor deseado para idEntorno.
   */
  public final void setIdEntorno(final String newIdEntorno)
  {
    idEntorno = newIdEntorno;
  }

  /**
   * Devuelve el identificador de entorno.
   *
   * @return Valor para idEntorno.
   */
  public final String getIdEntorno()
  {
    // Null reads as the empty string.
    if (idEntorno == null)
      return BitCadena.CADENA_VACIA;
    else
      return idEntorno;
  }

  /**
   * Hace accesible el identificador de propósito.
   *
   * @param newIdProposito
   *          el valor deseado para idProposito.
   */
  public final void setIdProposito(final String newIdProposito)
  {
    idProposito = newIdProposito;
  }

  /**
   * Devuelve el identificador de propósito.
   *
   * @return Valor para idProposito.
   */
  public final String getIdProposito()
  {
    // Null reads as the empty string.
    if (idProposito == null)
      return BitCadena.CADENA_VACIA;
    else
      return idProposito;
  }
  
  public boolean equals (Object ob)
  {
    // Null and objects that are not UsoData are never equal to this one.
    if (ob instanceof UsoData)
    {
      UsoData uso = (UsoData)ob;
      // Equality is by id alone; entorno and propósito are ignored. The receiver's id must be set,
      // because equals is called on it.
      return id.equals(uso.getId());
    }
    else
      return false;
  }
  /**
   * Devuelve el identificador del uso (debe ser distinto para cada
   * instancia de la clase).
   *
   * @return el identificador del uso.
   */
  public final String getCodigoLOV()
  {
    // Requires id to be set. The Integer is converted to its decimal text.
    return getId().toString();
  }

  /**
   * Devuelve la descripci&oacute;n del uso.
   *
   * @return CADENA_VACIA.
   */
  public final String getValorLOV()
  {
    // No description is offered: the value is always the empty string.
    return BitCadena.CADENA_VACIA;
  }

  /** Vuelca el contenido del objeto en una <code>String</code>. */
  public final String toString()
  {
    try
    {
      // Reads the fields directly, not through the getters, so unset values print as "null" rather
      // than empty.
      return "Entorno:" + idEntorno + " Proposito:" + idProposito;
    }
    catch (final Exception e)
    {
      return "(UsoData) Error en toString()";
    }
  }
}
