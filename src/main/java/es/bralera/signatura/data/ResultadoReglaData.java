package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Datos de un resultado de regla particular. <br>
 * Regla evaluada para una custodia particular, indicando adem&aacute;s
 * si la custodia cumple o no la regla.
 */
public final class ResultadoReglaData extends DataAdapter
{
  // propiedades de una custodia

  /** Identificador de custodia. */
  private int idCustodia;

  /** Resultado de la comprobación de la regla. */
  private boolean cumple;

  /** Regla evaluada. */
  private ReglaData regla;

  /**
   * Hace accesible el identificador de custodia.
   *
   * @param newIdCus
   *          el valor deseado para idCustodia.
   */
  public final void setIdCustodia(final int newIdCus)
  {
    idCustodia = newIdCus;
  }

  /**
   * Devuelve el identificador de custodia.
   *
   * @return Valor para idCustodia.
   */
  public final int getIdCustodia()
  {
    return idCustodia;
  }

  /**
   * Hace accesible el resultado de la comprobación de la regla.
   *
   * @param newCumple
   *          el valor deseado para cumple.
   */
  public final void setCumple(final boolean newCumple)
  {
    cumple = newCumple;
  }

  /**
   * Resultado de la comprobación de la regla.
   *
   * @return <code>true</code> si se cumple la regla y
   *         <code>false</code> en caso contrario.
   */
  public boolean isCumple()
  {
    return cumple;
  }

  /**
   * Hace accesible la regla.
   *
   * @param newRegla
   *          el valor deseado para regla.
   */
  public final void setRegla(final ReglaData newRegla)
  {
    regla = newRegla;
  }

  /**
   * Devuelve la regla.
   *
   * @return Valor para regla.
   */
  public final ReglaData getRegla()
  {
    return regla;
  }

  /**
   * Devuelve el identificador de la custodia (debe ser distinto para
   * cada instancia de la clase).
   *
   * @return el identificador de la custodia.
   *
   */
  public final String getCodigoLOV()
  {
    // The custody identifier is the list-of-values code, so results for the same custody under
    // different rules share one code.
    return Integer.toString(getIdCustodia());
  }

  /**
   * Devuelve la descripci&oacute;n del resultado.
   *
   * @return CADENA_VACIA.
   */
  public final String getValorLOV()
  {
    // No description is offered: the value is always the empty string.
    return BitCadena.CADENA_VACIA;
  }

  /**
   * Verifica la igualdad entre dos resultados de las regla.
   *
   * @param obj
   *          El otro objeto que participa en la comparaci&oacute;n.
   * @return <code>true</code> si coinciden la custodia y la regla,
   *         <code>false</code> en caso contrario.
   */
  public final boolean equals(Object obj)
  {
    boolean esIgual = false;
    ResultadoReglaData rre = null;

    // Null and objects of any other class are never equal to this one.
    if ((obj != null) && (obj instanceof ResultadoReglaData))
    {
      rre = (ResultadoReglaData) obj;

      // Both the custody identifier and the rule must match. The cumple flag is not compared, so a
      // passing and a failing result for the same custody and rule compare equal.
      esIgual = ((getIdCustodia() == rre.getIdCustodia()) && (getRegla().equals(rre.getRegla())));
    }

    return esIgual;
  }

  /** Vuelca el contenido del objeto en una <code>String</code>. */
  public final String toString()
  {
    // Any exception while dumping the fields gives a fixed message, so logging a result never
    // throws.
    try
    {
      return BitCadena.doToString(this);
    }
    catch (final Exception e)
    {
      return "(ResultadoReglaData) Error en toString()";
    }
  }
}
