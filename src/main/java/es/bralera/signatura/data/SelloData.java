package es.bralera.signatura.data;

import es.bralera.signatura.dominio.TipoSello;
import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Sellado de un documento para una petici&oacute;n de custodia.
 */
public class SelloData extends DataAdapter
{
  /** Firmante. */
  private int idFirmante;

  /** Petición. */
  protected int idPeticion;

  /** Fecha de sellado. */
  protected Timestamp fechaSellado;

  /** Versi&oacute;n de la jerarqu&iacute;a de firmas. */
  protected int versionJerarquiaFirmas;

  /** Ruta al fichero. */
  protected String rutaFichero;

  /**
   * Previous file path. getRutaFicheroAnt returns the empty string while it is unset.
   */
  protected String rutaFicheroAnt;

  /** Identificador &uacute;nico del sello de firmas. */
  protected int id;

  /** ArrayList con los resultados de validaci&oacute;n. */
  protected ArrayList resultadosValidacion;

  /**
   * Stamping algorithm and URL, stored and returned exactly as given, including null.
   */
  protected String algoritmo;
  protected String url;
  
  /** Tipo de sello. */  
  protected String tipo;
  protected String nombreTipo;

  /**
   * Digest arrays are stored and returned by reference, so later changes to the caller's array
   * show through here.
   */
  protected byte[] messageDigest;
  protected byte[] signaturaDigest;
  
  /** Objeto codificado a almacenar en los sellos de tipo FIRMANTE. */
  protected byte[] encoded;

  /** Objeto codificado a almacenar en los sellos de tipo FIRMANTE y CUSTODIA que  
   *  corresponde con el hash del sellado anterior. */
  protected byte[] encodedAnt;
 
  /**
   * Hace accesible el identificador de firmante.
   *
   * @param newIdFirmante
   *          el valor deseado para idFirmante.
   */
  public final void setIdFirmante(final int newIdFirmante)
  {
    idFirmante = newIdFirmante;
  }

  /**
   * Devuelve el identificador de firmante.
   *
   * @return Identificador &uacute;nico de firmante.
   */
  public final int getIdFirmante()
  {
    return idFirmante;
  }

  /**
   * Hace accesible la fecha de sellado.
   *
   * @param newFechaSellado
   *          el valor deseado para fechaSellado.
   */
  public final void setFechaSellado(final Timestamp newFechaSellado)
  {
    fechaSellado = newFechaSellado;
  }

  /**
   * Devuelve la fecha de sellado.
   *
   * @return Fecha de sellado.
   */
  public final Timestamp getFechaSellado()
  {
    return fechaSellado;
  }

  /**
   * Establece el algoritmo de sellado.
   * @param algoritmo Algoritmo de sellado.
   */
  public void setAlgoritmo(String algoritmo)
  {
    this.algoritmo = algoritmo;
  }

  /**
   * Obtiene el algoritmo de sellado.
   * @return Algoritmo de sellado.
   */
  public String getAlgoritmo()
  {
    return algoritmo;
  }

  /**
   * Establece la URL sellado.
   * @param url URL de sellado.
   */
  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Obtiene la URL de sellado.
   * @return URL de sellado.
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * Hace accesible la ruta del fichero.
   *
   * @param newRutaFichero
   *          el valor deseado para rutaFichero.
   */
  public final void setRutaFichero(final String newRutaFichero)
  {
    rutaFichero = newRutaFichero;
  }

  /**
   * Devuelve la ruta al fichero.
   *
   * @return Valor para rutaFichero.
   */
  public final String getRutaFichero()
  {
    // An unset path reads as the empty string, so callers never receive null from this getter.
    return BitCadena.NVL(rutaFichero, BitCadena.CADENA_VACIA);
  }

  /**
   * Establece la ruta anterior al fichero.
   * @param rutaFicheroAnt Ruta anterior al fichero.
   */
  public void setRutaFicheroAnt(String rutaFicheroAnt)
  {
    this.rutaFicheroAnt = rutaFicheroAnt;
  }

  /**
   * Obtiene la ruta anterior al fichero.
   * @return Ruta anterior al fichero.
   */
  public String getRutaFicheroAnt()
  {
    // Same rule as getRutaFichero: null reads as the empty string.
    if (rutaFicheroAnt == null)
      return BitCadena.CADENA_VACIA;
    else
      return rutaFicheroAnt;
  }

  /**
   * Hace accesible el identificador unico del sello de firmas.
   *
   * @param newId
   *          el valor deseado para id.
   */
  public final void setId(final int newId)
  {
    id = newId;
  }

  /**
   * Identificador &uacute;nico del sello de firmas.
   *
   * @return Valor para id.
   */
  public final int getId()
  {
    return id;
  }

  /**
   * Hace accesible el resultado de la validación.
   *
   * @param resultadosValidacion
   *          el valor deseado para resultadosValidacion.
   */
  public void setResultadosValidacion(ArrayList resultadosValidacion)
  {
    // The list is kept by reference, not copied, so callers share it with this stamp.
    this.resultadosValidacion = resultadosValidacion;
  }

  /**
   * Obtiene el resultado de la validación.
   *
   * @return Valor para el resultado de la validación.
   */
  public ArrayList getResultadosValidacion()
  {
    return resultadosValidacion;
  }

  /**
   * Establece el identificador de la petición.
   *
   * @param idPeticion
   *          la nueva petición.
   */
  public void setIdPeticion(int idPeticion)
  {
    this.idPeticion = idPeticion;
  }

  /**
   * Obtiene el identificador de la petición.
   *
   * @return Identificador de la petición.
   */
  public int getIdPeticion()
  {
    return idPeticion;
  }

  /**
   * Establece la versión de la jerarquía de firmas.
   *
   * @param versionJerarquiaFirmas
   *          la nueva versión.
   */
  public void setVersionJerarquiaFirmas(int versionJerarquiaFirmas)
  {
    this.versionJerarquiaFirmas = versionJerarquiaFirmas;
  }

  /**
   * Obtiene la versión de la jerarquía de firmas.
   *
   * @return Versión de la jerarquía de firmas.
   */
  public int getVersionJerarquiaFirmas()
  {
    return versionJerarquiaFirmas;
  }

  /**
   * Establece el objeto codificado consecuencia de la firma.
   *
   * @param encoded
   *          El objeto codificado.
   */
  public final void setEncoded(final byte[] encoded)
  {
    // The array is kept by reference, so changing the caller's bytes afterwards changes what
    // getEncoded returns.
    this.encoded = encoded;
  }

  /**
   * Devuelve el objeto codificado consecuencia de la firma.
   *
   * @return El objeto codificado.
   */
  public final byte[] getEncoded()
  {
    return encoded;
  }

  /**
   * Establece el objeto codificado consecuencia del sellado 
   * anterior.
   *
   * @param encodedAnt
   *          El objeto codificado.
   */
  public void setEncodedAnt(final byte[] encodedAnt)
  {
    // Stored by reference, like encoded.
    this.encodedAnt = encodedAnt;
  }

  /**
   * Devuelve el objeto codificado correspondiente al hash del 
   * sellado anterior.
   *
   * @return El objeto codificado.
   */
  public byte[] getEncodedAnt()
  {
    return encodedAnt;
  }

  /**
   * Establece el tipo de sello.
   * @param tipo Tipo de sellado.
   */
  public void setTipo(String tipo)
  {
    this.tipo = tipo;
  }

  /**
   * Obtiene el tipo de sello.
   * @return Tipo de sellado.
   */
  public String getTipo()
  {
    return tipo;
  }

  /**
   * Obtiene el nombre del tipo de sello.
   * @return Nombre del tipo de sello, o un espacio si el tipo no es conocido.
   */
  public String getNombreTipo()
  {
    // The constant's id is the receiver of equals, so a null tipo falls through without throwing.
    // Any unmatched type, null included, gives a single space rather than the empty string.
    if (TipoSello.FIRMANTE.getId().equals(tipo))
      return "signatura";
    else if (TipoSello.CUSTODIA.getId().equals(tipo))
      return "custodia";
    else if (TipoSello.ARCHIVADO.getId().equals(tipo))
      return "arxivat"; 
    else return " ";
       
  }
  
  /**
   * Establece MessageDigest.
   * @param messageDigest MessageDigest.
   */
  public void setMessageDigest(byte[] messageDigest)
  {
    this.messageDigest = messageDigest;
  }

  /**
   * Obtiene MessageDigest.
   * @return MessageDigest.
   */
  public byte[] getMessageDigest()
  {
    return messageDigest;
  }

  /**
   * Devuelve el identificador del sello (debe ser distinto para cada
   * instancia de la clase).
   *
   * @return Identificador del sello de firmas.
   */
  public final String getCodigoLOV()
  {
    // The stamp id is the list-of-values code. Stamps whose id was never set all share the code
    // "0".
    return Integer.toString(getId());
  }

  /**
   * Devuelve la descripci&oacute;n del sello (debe ser distinto para
   * cada instancia de la clase).
   *
   * @return cad&eacute;na vac&iacute;a
   */
  public final String getValorLOV()
  {
    // No description is offered: the value is always the empty string.
    return BitCadena.CADENA_VACIA;
  }

  /**
   * Verifica la igualdad entre dos sellos.
   *
   * @param obj
   *          El otro objeto que participa en la comparaci&oacute;n.
   * @return <code>true</code> si se trata de identificadores
   *         iguales, <code>false</code> en caso contrario.
   */
  public final boolean equals(Object obj)
  {
    boolean esIgual = false;
    SelloData sel = null;
    // Null and objects that are not SelloData are never equal to this one.
    if ((obj != null) && (obj instanceof SelloData))
    {
      sel = (SelloData) obj;
      // Only the id is compared; dates, paths, type and digests are ignored. Two stamps whose id
      // was never set both hold 0 and compare equal.
      esIgual = getId() == sel.getId();
    }

    return esIgual;
  }

  /** Vuelca el contenido del objeto en una <code>String</code>. */
  public final String toString()
  {
    // Any exception while dumping the fields gives a fixed message, so logging a stamp never
    // throws.
    try
    {
      return BitCadena.doToString(this);
    }
    catch (final Exception e)
    {
      return "(SelloData) Error en toString()";
    }
  }

  /**
   * Establece el digest de la signatura.
   * @param signaturaDigest Digest de la signatura.
   */
  public void setSignaturaDigest(byte[] signaturaDigest)
  {
    // Stored by reference, like the other digest arrays.
    this.signaturaDigest = signaturaDigest;
  }

  /**
   * Obtiene el digest de la signatura.
   * @return Digest de la signatura.
   */
  public byte[] getSignaturaDigest()
  {
    return signaturaDigest;
  }


}
