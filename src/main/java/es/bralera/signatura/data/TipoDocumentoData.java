package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Tipos de documentos.
 * 
 */
public final class TipoDocumentoData extends DataAdapter
{
  /** Identificador. */
  private int id;

  /** Nombre. */
  private String nombre;
  
  /** Aplicaci&oacute;n. */
  private int idAplicacion;

  /** Nombre de la aplicación externa. */
  private String nombreAplicacion;

  /** Código del tipo de documento externo a la aplicación. */
  private String codigoExterno;

  /** Descripción del tipo de documento. */
  private String descripcion;

  /**
   * Hace accesible el identificador.
   * 
   * @param newId
   *          el valor deseado para id.
   */
  public final void setId(final int newId)
  {
    id = newId;
  }

  /**
   * Devuelve el identificador.
   * 
   * @return Valor para id.
   */
  public final int getId()
  {
    return id;
  }

  /**
   * Hace accesible el nombre.
   * 
   * @param newNombre
   *          el valor deseado para nombre.
   */
  public final void setNombre(final String newNombre)
  {
    nombre = newNombre;
  }

  /**
   * Devuelve el nombre.
   * 
   * @return Valor para nombre.
   */
  public final String getNombre()
  {
    // An unset name reads as the empty string, so equals and getValorLOV can call methods on it
    // without a null check.
    return BitCadena.NVL(nombre, BitCadena.CADENA_VACIA);
  }

  /**
   * Establece el identificador de la aplicación.
   * @param idAplicacion Identificador.
   */
  public void setIdAplicacion(int idAplicacion) 
  {
    this.idAplicacion = idAplicacion;
  }

  /**
   * Obtiene el identificador de la aplicación.
   * @return Identificador.
   */
  public int getIdAplicacion() 
  {
    return idAplicacion;
  }

  /** 
   * Establece el nombre de la aplicación externa.
   * @param nombreAplicacion Nombre de la aplicación externa.
   */
  public void setNombreAplicacion(String nombreAplicacion)
  {
    this.nombreAplicacion = nombreAplicacion;
  }

  /** 
   * Obtiene el nombre de la aplicación externa.
   * @return Nombre de la aplicación externa. 
   */
  public String getNombreAplicacion()
  {
    // Null reads as the empty string.
    return BitCadena.NVL(nombreAplicacion, BitCadena.CADENA_VACIA);
  }

  /** 
   * Establece el código externo del tipo de documento.
   * @param codigoExterno Código del tipo de documento externo.
   */
  public void setCodigoExterno(String codigoExterno)
  {
    this.codigoExterno = codigoExterno;
  }

  /**
   * Obtiene el código externo del tipo de documento.
   * @return Código del tipo de documento externo.
   */
  public String getCodigoExterno()
  {
    // Null reads as the empty string. equals depends on this to compare codes without a null
    // check.
    if (codigoExterno == null)
      return BitCadena.CADENA_VACIA;
    else
      return codigoExterno;
  }

  /**
   * Establece una descripción para el tipo de documento.
   * @param descripcion Descripción.
   */
  public void setDescripcion(String descripcion) 
  {
    this.descripcion = descripcion;
  }

  /**
   * Obtiene la descripción del tipo de documento.
   * @return Descripción. 
   */
  public String getDescripcion()
  {
    // Null reads as the empty string.
    if (descripcion == null)
      return BitCadena.CADENA_VACIA;
    else
      return descripcion;
  }

  /**
   * Devuelve el identificador del tipo de documento (debe ser distinto para
   * cada instancia de la clase) para
   * {@link es.bralera.signatura.jsf.converters.ListaValoresBean}.
   * 
   * @return Valor para CODIGO_LOV.
   */
  public final String getCodigoLOV()
  {
    // The document type id is the list-of-values code, so it must differ between the types offered
    // in one list.
    return Integer.toString(getId());
  }

  /**
   * Devuelve el nombre del tipo de documento para
   * {@link es.bralera.signatura.jsf.converters.ListaValoresBean}.
   * 
   * @return Valor para VALOR_LOV.
   */
  public final String getValorLOV()
  {
    // The list shows the name, which is the empty string when unset.
    return getNombre();
  }

  /**
   * Verifica la igualdad entre dos tipos de documentos.
   * 
   * @param obj
   *          El otro objeto que participa en la comparaci&oacute;n.
   * @return <code>true</code> si coinciden identificador, nombre y
   *         c&oacute;digo externo, <code>false</code> en caso contrario.
   */
  public final boolean equals(Object obj)
  {
    boolean esIgual = false;
    TipoDocumentoData tdo = null;
    // Null and objects of any other class are never equal to this one.
    if ((obj != null) && (obj instanceof TipoDocumentoData))
    {
      tdo = (TipoDocumentoData) obj;
      // Id, name and external code must all match; application and description are ignored.
      // Because the getters map null to the empty string, an unset name equals an empty one, and
      // these equals calls cannot meet null.
      esIgual = ((getId() == tdo.getId()) && (getNombre().equals(tdo.getNombre())) && 
                 (getCodigoExterno().equals(tdo.getCodigoExterno())));
    }

    return esIgual;
  }

  /** Vuelca el contenido del objeto en una <code>String</code>. */
  public final String toString()
  {
    // Any exception while dumping the fields gives a fixed message instead of propagating.
    try
    {
      return BitCadena.doToString(this);
    }
    catch (final Exception e)
    {
      return "(TipoDocumentoData) Error en toString()";
    }
  }
}
