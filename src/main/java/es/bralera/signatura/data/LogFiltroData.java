package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * Filter for general log searches by date range and user.
 */
public final class LogFiltroData
    extends FiltroData {
        
        
    /**
     * Shared mutable instance; setting a field on it affects all users of it.
     */
    public static final LogFiltroData instanciaVacia = new LogFiltroData();
    
    private Timestamp fechaDesde;
    private Timestamp fechaHasta;    
    private String usuario;

    public LogFiltroData() { }

    public static final LogFiltroData getInstanciaVacia() {
        return instanciaVacia;
    }


    /**
     * Asigna la fecha de cración del filtro
     */
    public final void setFechaDesde (Timestamp newFechaDesde) { fechaDesde = newFechaDesde; }

    /**
     * Obtiene la fecha de cración del filtro
     */
    public final Timestamp getFechaDesde() { return fechaDesde; }

    /**
     * Asigna la fecha de cración del filtro
     */
    public final void setFechaHasta (Timestamp newFechaHasta) { fechaHasta = newFechaHasta; }

    /**
     * Obtiene la fecha de cración del filtro
     */
    public final Timestamp getFechaHasta() { return fechaHasta; }

    /**
     * Asigna el usuario del filtro
     */
    public void setUsuario(String newUsuario) {
    	this.usuario = newUsuario;
    }

    /**
     * Obtiene el usuario del filtro
     */
    public String getUsuario() {
        // Null user is returned as the empty string.
        if (usuario == null)
            return BitCadena.CADENA_VACIA;
        return usuario;
    }


    /**
     * Obtiene una cadena representativa del objeto
     */
    public final String toString() {
        String asDev;
        // Errors during the dump yield a fixed text instead of propagating.
        try { asDev = BitCadena.doToString(this);
        } catch (Exception e) { asDev = "(LogFiltroData) Error en toString()"; }
        return asDev;
    }
}
