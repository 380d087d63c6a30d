package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * Filter for document log searches; every field is optional, and a null date or a zero id leaves
 * that field's default in place for whoever reads the filter.
 */
public final class LogDocumentoFiltroData
    extends FiltroData {

        
    /**
     * Shared instance, and it is mutable: any setter called on it changes the filter seen by every
     * caller of getInstanciaVacia.
     */
    public static final LogDocumentoFiltroData instanciaVacia = new LogDocumentoFiltroData();

    private Timestamp fechaCreacionDesde;
    private Timestamp fechaCreacionHasta;    
    private Timestamp fechaArchivadoDesde;
    private Timestamp fechaArchivadoHasta;
    private String nombreAplicacion;
    private String accionDocumento;
    /**
     * Primitive ints, so an unset id reads as 0 rather than null.
     */
    private int idTipoDocumento;
    private int idDocumento;
    /**
     * Boxed so that null can stand for "no condition on success", apart from true and false.
     */
    private Boolean exito;

    public LogDocumentoFiltroData() { }

    public static final LogDocumentoFiltroData getInstanciaVacia() {
        return instanciaVacia;
    }


    /**
     * Asigna la fecha de cración del filtro
     */
    public final void setFechaCreacionDesde (Timestamp newFechaCreacionDesde) { fechaCreacionDesde = newFechaCreacionDesde; }

    /**
     * Obtiene la fecha de cración del filtro
     */
    public final Timestamp getFechaCreacionDesde() { return fechaCreacionDesde; }

    /**
     * Asigna la fecha de cración del filtro
     */
    public final void setFechaCreacionHasta (Timestamp newFechaCreacionHasta) { fechaCreacionHasta = newFechaCreacionHasta; }

    /**
     * Obtiene la fecha de cración del filtro
     */
    public final Timestamp getFechaCreacionHasta() { return fechaCreacionHasta; }


    /**
     * Asigna la fecha de archivado del filtro
     */
    public final void setFechaArchivadoDesde (Timestamp newFechaArchivadoDesde) { fechaArchivadoDesde = newFechaArchivadoDesde; }

    /**
     * Obtiene la fecha de archivado del filtro
     */
    public final Timestamp getFechaArchivadoDesde() { return fechaArchivadoDesde; }

    /**
     * Asigna la fecha de archivado del filtro
     */
    public final void setFechaArchivadoHasta (Timestamp newFechaArchivadoHasta) { fechaArchivadoHasta = newFechaArchivadoHasta; }

    /**
     * Obtiene la fecha de archivado del filtro
     */
    public final Timestamp getFechaArchivadoHasta() { return fechaArchivadoHasta; }


    /**
     * Asigna el nombre de la aplicación del filtro
     */
    public final void setNombreAplicacion (String newNombreAplicacion) { nombreAplicacion = newNombreAplicacion; }

    /**
     * Obtiene el nombre de la aplicación del filtro
     */
    public final String getNombreAplicacion() {
        // Null is reported as the empty string, so callers can compare without a null check.
        if (nombreAplicacion == null)
            return BitCadena.CADENA_VACIA;
        return nombreAplicacion;
    }

    public void setIdTipoDocumento(int idTipoDocumento) {
        this.idTipoDocumento = idTipoDocumento;
    }

    public int getIdTipoDocumento() {
        return idTipoDocumento;
    }

    public void setIdDocumento(int idDocumento) {
        this.idDocumento = idDocumento;
    }

    public int getIdDocumento() {
        return idDocumento;
    }

    /**
     * Asigna el exito del filtro
     */
    public final void setExito (Boolean newExito) { exito = newExito; }

    /**
     * Obtiene el exito del filtro
     */
    public final Boolean getExito() {
        return exito;
    }


    public void setAccionDocumento(String accion) {
        this.accionDocumento = accion;
    }

    public String getAccionDocumento() {
        // Same null-to-empty rule as getNombreAplicacion.
        if (accionDocumento == null)
            return BitCadena.CADENA_VACIA;
        return accionDocumento;
    }


    /**
     * Obtiene una cadena representativa del objeto
     */
    public final String toString() {
        String asDev;
        // Any failure in the reflective dump becomes a fixed message, so toString never throws.
        try { asDev = BitCadena.doToString(this);
        } catch (Exception e) { asDev = "(LogDocumentoFiltroData) Error en toString()"; }
        return asDev;
    }
}
