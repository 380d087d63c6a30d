/*
 * Holds one administration log entry: timestamp, user, the operation, the element it acted on,
 * error text and a description. The two argument constructors fill in operation and element, and
 * optionally the description; every other field is set afterwards through setters. The string
 * getters go through BitCadena.NVL. equals compares all six fields.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.dominio.Elemento;
import es.bralera.signatura.dominio.Operacion;
import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * LogAdministracionData.
 */
public final class LogAdministracionData extends DataAdapter {
    private Timestamp fecha;
    private String usuario;
    private Operacion operacion;
    private Elemento elemento;
    private String error;
    private String descripcion;
    
    public LogAdministracionData() {
        super();
    }

    /**
     * Permite establecer el tipo de operacion, el elemento sobre el que se realiza y la descripcion.
     */
    public LogAdministracionData(Operacion operacion, Elemento elemento, String desciprion) {
        super();
        this.operacion = operacion;
        this.elemento = elemento;
        this.descripcion = desciprion;
    }

    /**
     * Permite establecer el tipo de operacion y el elemento sobre el que se realiza.
     */
    public LogAdministracionData(Operacion operacion, Elemento elemento) {
        super();
        this.operacion = operacion;
        this.elemento = elemento;
    }

    public final void setFecha(Timestamp newFecha) {
        fecha = newFecha;
    }

    public final Timestamp getFecha() {
        return fecha;
    }

    public final void setUsuario(final String newUsuario) {
        usuario = newUsuario;
    }

    public final String getUsuario() {
        // BitCadena.NVL is given BitCadena.CADENA_VACIA as its second argument, and equals calls
        // equals on this result directly.
        return BitCadena.NVL(usuario,BitCadena.CADENA_VACIA);
    }

    public final void setOperacion(final Operacion newOperacion) {
        operacion = newOperacion;
    }

    public final Operacion getOperacion() {
        return operacion;
    }

    public final void setElemento(final Elemento newElemento) {
        elemento = newElemento;
    }

    public final Elemento getElemento() {
        return elemento;
    }

    public final void setError(final String newError) {
        error = newError;
    }

    public final String getError() {
        return BitCadena.NVL(error,BitCadena.CADENA_VACIA);
    }

    public final void setDescripcion(final String newDescripcion) {
        descripcion = newDescripcion;
    }

    public final String getDescripcion() {
        return BitCadena.NVL(descripcion,BitCadena.CADENA_VACIA);
    }

    /*********************************************************************/
    /** LOV **/
    
    public final String getCodigoLOV() {
        // Uses Timestamp.toString, which gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff;
        // fecha must be set first.
        return getFecha().toString();
    }    

    public final String getValorLOV() {
        // Entries have no display value; it is always BitCadena.CADENA_VACIA.
        return BitCadena.CADENA_VACIA;
    }    
    
    @Override
    public final boolean equals(final Object obj) {

        boolean esIgual = false;
        LogAdministracionData lda = null;

        if (obj != null && obj instanceof LogAdministracionData) {
            lda = (LogAdministracionData)obj;

            // This object's fecha, operacion and elemento must be set, since equals is called on
            // them directly; the string fields are compared through their getters.
            esIgual = (getFecha().equals(lda.getFecha()) &&
                    getUsuario().equals(lda.getUsuario()) &&
                    getOperacion().equals(lda.getOperacion()) &&
                    getElemento().equals(lda.getElemento()) &&
                    getError().equals(lda.getError()) &&
                    getDescripcion().equals(lda.getDescripcion())
            );
        }
        return esIgual;
    }

    /**
     * Método toString()
     */
    @Override
    public final String toString() {
        
        try {
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(LogAdministracionData) Error en toString()";
        }
    }
}
