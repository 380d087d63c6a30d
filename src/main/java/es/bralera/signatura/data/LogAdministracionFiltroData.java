/*
 * Filter values for searching administration log entries: a date range, user, element text and a
 * three-state error flag. The user and element getters never return null, and a single shared
 * empty instance is handed out by getInstanciaVacia.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * LogAdministracionFiltroData.
 */
public final class LogAdministracionFiltroData extends FiltroData {
    private Timestamp fechaDesde;
    private Timestamp fechaHasta;
    private String usuario;
    private String elemento;
    /**
     * A Boolean rather than a boolean, so it has three states: null for no condition, or true or
     * false.
     */
    private Boolean errorOperacion;

    /**
     * Created once at class load and shared by every caller of getInstanciaVacia; setters called
     * on it change it for all of them.
     */
    public static final LogAdministracionFiltroData instanciaVacia;

    static {
        instanciaVacia = new LogAdministracionFiltroData();
    }

    /**
     * Devuelve una instancia vacia.
     */
    public static final LogAdministracionFiltroData getInstanciaVacia() {
        return LogAdministracionFiltroData.instanciaVacia;
    }

    public final void setFechaDesde(final Timestamp newFechaDesde) {
        fechaDesde = newFechaDesde;
    }

    public final Timestamp getFechaDesde() {
        return fechaDesde;
    }

    public final void setFechaHasta(final Timestamp newFechaHasta) {
        fechaHasta = newFechaHasta;
    }

    public final Timestamp getFechaHasta() {
        return fechaHasta;
    }

    public final void setUsuario(final String newUsuario) {
        usuario = newUsuario;
    }

    public final String getUsuario() {
        // An unset user is returned as BitCadena.CADENA_VACIA, never null.
        if (usuario == null) {
            return BitCadena.CADENA_VACIA;
        }
        return usuario;
    }

    public final void setElemento(final String newElemento) {
        elemento = newElemento;
    }

    public final String getElemento() {
        // An unset element is returned as BitCadena.CADENA_VACIA, never null.
        if (elemento == null) {
            return BitCadena.CADENA_VACIA;
        }
        return elemento;
    }

    public final void setErrorOperacion(final Boolean newErrorOperacion) {
        errorOperacion = newErrorOperacion;
    }

    public final Boolean getErrorOperacion() {
        return errorOperacion;
    }

    /**
     * Método toString()
     */
    @Override
    public final String toString() {
        
        try {
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(LogAdministracionFiltroData) Error en toString()";
        }
    }
}
