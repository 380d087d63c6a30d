package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * Value Object que encapsula los criterios de filtrado de la tabla SGC_DOCUME.
 * @see es.bralera.signatura.data.FiltroData
 */
public final class DocumentoFiltroData extends FiltroData {

	/**
	 * Instancia vacía del objeto. Se usa como parte del patrón "Null Object"
	 */
	public static final DocumentoFiltroData instanciaVacia = new DocumentoFiltroData();
	/**
	 * Obtiene la instancia vacía del objeto
	 * @return DocumentoFiltroData instancia vacía
	 */
	public static final DocumentoFiltroData getInstanciaVacia() {
		// A single shared instance. Setters called on it change the filter that every other caller
		// of getInstanciaVacia receives.
		return DocumentoFiltroData.instanciaVacia;
	}

	/**
	 * The int criteria stay 0 until set, and a getter cannot tell an unset value from an explicit
	 * 0.
	 */
	private int idDocumento;
	
	/**
	 * Each Desde/Hasta pair is held independently. Either bound may be null, and nothing here
	 * checks that Desde precedes Hasta.
	 */
	private Timestamp fechaSelladoDesde;
	private Timestamp fechaSelladoHasta;
	private Timestamp fechaCreacionDesde;
	private Timestamp fechaCreacionHasta;
	private Timestamp fechaEliminacionDesde;
	private Timestamp fechaEliminacionHasta;
	
	private String estado;
	
	private Timestamp fechaArchivadoDesde;
	private Timestamp fechaArchivadoHasta;

	private Timestamp fechaPurgadoDesde;
	private Timestamp fechaPurgadoHasta;

	/**
	 * Boolean rather than boolean, so it has three states: null when never set, TRUE and FALSE.
	 */
	private Boolean custodiado;
	private String nombreAplicacion;
	
	private int idTipoDocumento;
	
	private int versionJerarquiaFirmas;

	/**
	 * Identificador de un documento.
	 * @param idDocumento Identificador de un documento.
	 */
	public void setIdDocumento(int idDocumento) {
		this.idDocumento = idDocumento;
	}
	/**
	 * Obtiene el identificador de un documento.	 * @return Identificador de un documento.
	 */
	public int getIdDocumento() {
		return this.idDocumento;
	}

	/**
	 * Fecha inicial del rango de sellado del documento.
	 * @param newFechaSelladoDesde Fecha inicial del rango de sellado del documento.
	 */
	public final void setFechaSelladoDesde(Timestamp newFechaSelladoDesde) {
		this.fechaSelladoDesde = newFechaSelladoDesde;
	}
	/**
	 * Obtiene la fecha inicial del rango de sellado del documento.	 * @return Fecha inicial del rango de sellado del documento.
	 */
	public final Timestamp getFechaSelladoDesde() {
		return this.fechaSelladoDesde;
	}

	public final void setFechaSelladoHasta(Timestamp newFechaSelladoHasta) {
		this.fechaSelladoHasta = newFechaSelladoHasta;
	}
	public final Timestamp getFechaSelladoHasta() {
		return this.fechaSelladoHasta;
	}

	/**
	 * Fecha inicial del rango de creación del documento.
	 * @param newFechaCreacionDesde Fecha inicial del rango de creación del documento.
	 */
	public final void setFechaCreacionDesde(Timestamp newFechaCreacionDesde) {
		this.fechaCreacionDesde = newFechaCreacionDesde;
	}
	public final Timestamp getFechaCreacionDesde() {
		return this.fechaCreacionDesde;
	}

	public final void setFechaCreacionHasta(Timestamp newFechaCreacionHasta) {
		this.fechaCreacionHasta = newFechaCreacionHasta;
	}
	public final Timestamp getFechaCreacionHasta() {
		return this.fechaCreacionHasta;
	}

	/**
	 * Fecha inicial del rango de eliminación del documento.
	 * @param newFechaEliminacionDesde Fecha inicial del rango de eliminación del documento.
	 */
	public final void setFechaEliminacionDesde(Timestamp newFechaEliminacionDesde) {
		this.fechaEliminacionDesde = newFechaEliminacionDesde;
	}
	public final Timestamp getFechaEliminacionDesde() {
		return this.fechaEliminacionDesde;
	}

	public final void setFechaEliminacionHasta(Timestamp newFechaEliminacionHasta) {
		this.fechaEliminacionHasta = newFechaEliminacionHasta;
	}
	public final Timestamp getFechaEliminacionHasta() {
		return this.fechaEliminacionHasta;
	}

	/**
	 * Estado del documento.
	 * @param newEstado Estado del documento.
	 */
	public final void setEstado(String newEstado) {
		this.estado = newEstado;
	}
	public final String getEstado() {
		// Never returns null. An unset estado reads as BitCadena.CADENA_VACIA.
		if (this.estado == null) return BitCadena.CADENA_VACIA;
		else return this.estado;
	}

	public final void setFechaArchivadoDesde(Timestamp newFechaArchivadoDesde) {
		this.fechaArchivadoDesde = newFechaArchivadoDesde;
	}
	public final Timestamp getFechaArchivadoDesde() {
		return this.fechaArchivadoDesde;
	}

	public final void setFechaArchivadoHasta(Timestamp newFechaArchivadoHasta) {
		this.fechaArchivadoHasta = newFechaArchivadoHasta;
	}
	public final Timestamp getFechaArchivadoHasta() {
		return this.fechaArchivadoHasta;
	}

	/**
	 * Fecha inicial del rango de purgado del documento.
	 * @param newFechaPurgadoDesde Fecha inicial del rango de purgado del documento.
	 */
	public final void setFechaPurgadoDesde(Timestamp newFechaPurgadoDesde) {
		this.fechaPurgadoDesde = newFechaPurgadoDesde;
	}
	public final Timestamp getFechaPurgadoDesde() {
		return this.fechaPurgadoDesde;
	}

	public final void setFechaPurgadoHasta(Timestamp newFechaPurgadoHasta) {
		this.fechaPurgadoHasta = newFechaPurgadoHasta;
	}
	public final Timestamp getFechaPurgadoHasta() {
		return this.fechaPurgadoHasta;
	}
	
	
	/**
	 * @param custodiado The custodiado to set.
	 */
	public void setCustodiado(Boolean custodiado) {
		this.custodiado = custodiado;
	}
	/**
	 * @return Returns the custodiado.
	 */
	public Boolean getCustodiado() {
		return custodiado;
	}

	/**
	 * @param nombreAplicacion The nombreAplicacion to set.
	 */
	public void setNombreAplicacion(String nombreAplicacion) {
		this.nombreAplicacion = nombreAplicacion;
	}
	/**
	 * @return Returns the nombreAplicacion.
	 */
	public String getNombreAplicacion() {
		// Same null fallback as getEstado, while the setter stores null as given.
		if (this.nombreAplicacion == null) return BitCadena.CADENA_VACIA;
		else return this.nombreAplicacion;
	}

	/**
	 * Operación para establecer el tipo de documento
	 * @param idTipoDocumento id del Tipo de documento
	 */
	public void setIdTipoDocumento(int idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;		
	}
	/**
	 * Operación para obtener el tipo de Documento
	 * @return id del Tipo de documento
	 */
	public int getIdTipoDocumento() {
		return this.idTipoDocumento;		
	}
	
	/**
	 * Método toString.
	 * @return Representación en formato cadena de todas las propiedades del objeto.
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		try {
			// Any exception from BitCadena.doToString is caught, so toString never throws and the
			// caller gets the fixed text instead.
			return BitCadena.doToString(this);
		} catch (Exception e) {
			return "(DocumentoFiltroData) Error en toString()";
		}
	}

    /**
     * Operación para establecer el valor de la versionJerarquiaFirmas
     * @param versionJerarquiaFirmas nuevo valor del versionJerarquiaFirmas
     */
    public void setVersionJerarquiaFirmas(int versionJerarquiaFirmas) {
        this.versionJerarquiaFirmas = versionJerarquiaFirmas;
    }

    /**
     * Operación para obtener el valor de la versionJerarquiaFirmas
     * @return valor del versionJerarquiaFirmas
     */
    public int getVersionJerarquiaFirmas() {
        return versionJerarquiaFirmas;
    }
}
