package es.bralera.signatura.data;

/**
 * Validación histórica de un documento.
 *
 */
public class ValidacionHistoricoData
{
  /** Identificador del documento. */
  int idDocumento;

  /**
   * Crea un nuevo objeto {@link ValidacionHistoricoData}.
   * @param newIdDocumento Identificador del documento.
   */
  public ValidacionHistoricoData(int newIdDocumento)
  {
    // Only the document identifier is held; this class stores no validation outcome.
    idDocumento = newIdDocumento;
  }

  /**
   * Establece el identificador del documento.
   * @param newIdDocumento Identificador del documento.
   */
  public void setIdDocumento(int newIdDocumento)
  {
    idDocumento = newIdDocumento;
  }

  /**
   * Obtiene el identificador del documento.
   * @return Identificador del documento.
   */
  public int getIdDocumento()
  {
    return idDocumento;
  }

}
