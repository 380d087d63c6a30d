/*
 * Filter values for searching signature hierarchies: custody policy, version, state text, a date
 * range and a flag for whether signatures are to be loaded. The numeric criteria are boxed so they
 * can be left null, and getEstado never returns null. A single shared empty instance is handed out
 * by getInstanciaVacia.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * JerarquiaFirmasFiltroData.
 */
public final class JerarquiaFirmasFiltroData extends FiltroData {
    /**
     * Boxed Integer, unlike the int fields in JerarquiaFirmasData, so null can stand for a
     * criterion that is not set.
     */
    private Integer idPoliticaCustodia;
    private Integer versionJerarquia;
    private String estado;
    private Timestamp fechaDesde;
    private Timestamp fechaHasta;
    /**
     * Defaults to false until setRecuperarFirmas is called.
     */
    private boolean recuperarFirmas;  

    /**
     * Created once at class load and shared by every caller of getInstanciaVacia; setters called
     * on it change it for all of them.
     */
    public static final JerarquiaFirmasFiltroData instanciaVacia;

    static {
        instanciaVacia = new JerarquiaFirmasFiltroData();
    }

    /**
     * Devuelve una instancia vacia.
     */
    public static final JerarquiaFirmasFiltroData getInstanciaVacia() {
        return JerarquiaFirmasFiltroData.instanciaVacia;
    }

    public final void setIdPoliticaCustodia(final Integer newIdPoliticaCustodia) {
        idPoliticaCustodia = newIdPoliticaCustodia;
    }

    public final Integer getIdPoliticaCustodia() {
        return idPoliticaCustodia;
    } 

    public final void setVersionJerarquia(final Integer newVersionJerarquia) {
        versionJerarquia = newVersionJerarquia;
    }

    public final Integer getVersionJerarquia() {
        return versionJerarquia;
    } 
    
    public final void setEstado(final String newEstado) {
        estado = newEstado;
    }

    public final String getEstado() {
        // An unset state is returned as BitCadena.CADENA_VACIA, so callers can test the result
        // without a null check.
        if (estado == null) {
            return BitCadena.CADENA_VACIA;
        }
        return estado;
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
    
    public final void setRecuperarFirmas(final boolean newRecuperarFirmas) {
        recuperarFirmas = newRecuperarFirmas;
    }

    public final boolean isRecuperarFirmas() {
        return recuperarFirmas;
    }

    /**
     * Método toString()
     */
    @Override
    public final String toString() {
        
        try {
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(JerarquiaFirmasFiltroData) Error en toString()";
        }
    }
}
