package es.bralera.signatura.data;

import java.io.Serializable;

/**
 * Capa Data de las custodias para su visualizaci&oacute;n.
 */
public final class ViewCustodiaData implements Serializable
{
  // propiedades de una custodia

  /** Serial ID. */
  private static final long serialVersionUID = 1L;

  /** Reserva. */
  private ReservaData reserva = null;

  /**
   * Hace accesible la reserva.
   *
   * @param newReserva
   *          el valor deseado para reserva.
   */
  public final void setReserva(final ReservaData newReserva)
  {
    // Serialization writes every non-null field, so each object set here must itself be
    // serializable. Setters keep references and make no copies.
    reserva = newReserva;
  }

  /**
   * Devuelve la reserva.
   *
   * @return Valor para reserva.
   */
  public final ReservaData getReserva()
  {
    return reserva;
  }

  /** Documento. */
  private DocumentoData documento = null;

  /**
   * Hace accesible el documento.
   *
   * @param newDocumento
   *          el valor deseado para documento.
   */
  public final void setDocumento(final DocumentoData newDocumento)
  {
    documento = newDocumento;
  }

  /**
   * Devuelve el documento.
   *
   * @return Valor para documento.
   */
  public final DocumentoData getDocumento()
  {
    return documento;
  }

  /** Pol&iacute;tica de custodia. */
  private PoliticaCustodiaData politica = null;

  /**
   * Hace accesible la pol&iacute;tica de custodia.
   *
   * @param newPolitica
   *          el valor deseado para pol&iacute;tica.
   */
  public final void setPolitica(final PoliticaCustodiaData newPolitica)
  {
    politica = newPolitica;
  }

  /**
   * Devuelve la pol&iacute;tica de custodia.
   *
   * @return Valor para pol&iacute;tica de custodia.
   */
  public final PoliticaCustodiaData getPolitica()
  {
    return politica;
  }

  /** Versi&oacute;n. */
  private int version = -1;

  /**
   * Hace accesible la versi&oacute;n.
   *
   * @param newVersion
   *          el valor deseado para versi&oacute;n.
   */
  public final void setVersion(final int newVersion)
  {
    // Reads -1 until set, which keeps an unset version distinct from version 0.
    version = newVersion;
  }

  /**
   * Devuelve la versi&oacute;n.
   *
   * @return Valor para versi&oacute;n.
   */
  public final int getVersion()
  {
    return version;
  }

  /** Firmantes. */
  private FirmanteListadoData[] firmantes = null;

  /**
   * Hace accesible el array de firmantes.
   *
   * @param newFirmantes
   *          el valor deseado para firmantes.
   */
  public final void setFirmantes(final FirmanteListadoData[] newFirmantes)
  {
    // The array is stored by reference, so later changes to the caller's array show through.
    firmantes = newFirmantes;
  }

  /**
   * Devuelve la agrupaci&oacute;n de firmantes.
   *
   * @return Valor para el array de firmantes.
   */
  public final FirmanteListadoData[] getFirmantes()
  {
    // Returns the internal array itself, which may be null if never set.
    return firmantes;
  }

  /** Sellos. */
  private SelloListadoData sellos = null;

  /**
   * Hace accesible el listado de sellos.
   *
   * @param newSellos
   *          el valor deseado para sellos.
   */
  public final void setSellos(final SelloListadoData newSellos)
  {
    sellos = newSellos;
  }

  /**
   * Devuelve el listado de sellos.
   *
   * @return Valor para el listado de sellos.
   */
  public final SelloListadoData getSellos()
  {
    return sellos;
  }

  /** Indica si la custodia es v&aacute;lida. */
  private boolean custodiaOK = false;

  /**
   * Hace accesible el indicador de validez de la custodia.
   *
   * @param newCustodiaOK
   *          el valor deseado para custodiaOK.
   */
  public final void setCustodiaOK(final boolean newCustodiaOK)
  {
    // Defaults to false until set.
    custodiaOK = newCustodiaOK;
  }

  /**
   * Comprueba si la custodia es v&aacute;lida.
   *
   * @return <code>true</code> si la custodia es v&aacute;lida,
   *         <code>false</code> en caso contrario.
   */
  public final boolean getCustodiaOK()
  {
    return custodiaOK;
  }

  /** Indica si la jerarqu&iacute;a ha sido verificada. */
  private boolean jerarquiaVerificada = false;

  /**
   * Hace accesible el indicador de verificaci&oacute;n de la
   * jerarqu&iacute;a de firmas.
   *
   * @param newJerarquiaVerificada
   *          el valor deseado para jerarquiaVerificada.
   */
  public final void setJerarquiaVerificada(final boolean newJerarquiaVerificada)
  {
    // This flag and jerarquiaValida are independent: setting one never changes the other, and both
    // start false.
    jerarquiaVerificada = newJerarquiaVerificada;
  }

  /**
   * Comprueba si la jerarqu&iacute;a ha sido verificada.
   *
   * @return <code>true</code> si la jerarqu&iacute;a ha sido
   *         verificada y <code>false</code> en caso contrario.
   */
  public final boolean getJerarquiaVerificada()
  {
    return jerarquiaVerificada;
  }

  /** Indica si la jerarqu&iacute;a es v&aacute;lida. */
  private boolean jerarquiaValida = false;

  /**
   * Hace accesible el indicador de validación de la jerarqu&iacute;a
   * de firmas.
   *
   * @param newJerarquiaValida
   *          el valor deseado para jerarquiaValida.
   */
  public final void setJerarquiaValida(final boolean newJerarquiaValida)
  {
    // Defaults to false. It is not tied to jerarquiaVerificada here, so callers must keep the two
    // consistent.
    jerarquiaValida = newJerarquiaValida;
  }

  /**
   * Comprueba si la jerarqu&iacute;a es v&aacute;lida.
   *
   * @return <code>true</code> si la jerarqu&iacute;a es v&aacute;lida
   *         y <code>false</code> en caso contrario.
   */
  public final boolean getJerarquiaValida()
  {
    return jerarquiaValida;
  }
}
