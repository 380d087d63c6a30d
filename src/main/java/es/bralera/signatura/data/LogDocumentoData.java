/*
 * Holds one document log record: timestamp, user, document id, action, document name, external
 * code, error type and text, a request-error flag, custody id and description. Records are built
 * with the empty or the Accion constructor and then filled through setters. The string getters go
 * through BitCadena.NVL. The list-of-values code is the timestamp as formatted by BitFecha. equals
 * compares nine fields but not requestError or idCustodia.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitFecha;

import java.sql.Timestamp;

public final class LogDocumentoData extends DataAdapter {
    private Timestamp fecha;
    private String usuario;
    private int idDocumento;
    private Accion accion;
    private String nombreDocumento;
    private String codigoExterno;
    private String tipoError;
    private String error;
    /**
     * Defaults to false and is not part of equals.
     */
    private boolean requestError;
    /**
     * Defaults to 0 and is not part of equals.
     */
    private int idCustodia;
    private String descripcion;
    
    public LogDocumentoData() {
        super();
    }

    /**
     * Only the action is set; fecha and every string field stay null until their setters are
     * called.
     */
    public LogDocumentoData(Accion accion) {
        super();
        this.accion = accion;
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

    public final void setIdDocumento(final int newIdDocumento) {
        idDocumento = newIdDocumento;
    }

    public final int getIdDocumento() {
        return idDocumento;
    }

    public final void setAccion(final Accion newAccion) {
        accion = newAccion;
    }

    public final Accion getAccion() {
        return accion;
    }

    public final void setNombreDocumento(final String newNombreDocumento) {
        nombreDocumento = newNombreDocumento;
    }

    public final String getNombreDocumento() {
        return BitCadena.NVL(nombreDocumento,BitCadena.CADENA_VACIA);
    }

    /**
     * The argument is stored in codigoExterno, which getCodigoExterno reads back.
     */
    public final void setCodigoExterno(final String newCodigoCustodia) {
        codigoExterno = newCodigoCustodia;
    }

    public final String getCodigoExterno() {
        return BitCadena.NVL(codigoExterno,BitCadena.CADENA_VACIA);
    }

    public final void setTipoError(final String newTipoError) {
        tipoError = newTipoError;
    }

    public final String getTipoError() {
        return BitCadena.NVL(tipoError,BitCadena.CADENA_VACIA);
    }

    public final void setError(final String newError) {
        error = newError;
    }

    public final String getError() {
        return BitCadena.NVL(error,BitCadena.CADENA_VACIA);
    }

    public void setRequestError(boolean requestError) {
        this.requestError = requestError;
    }

    public boolean isRequestError() {
        return requestError;
    }

    public final void setDescripcion(final String newDescripcion) {
        descripcion = newDescripcion;
    }

    public final String getDescripcion() {
        return BitCadena.NVL(descripcion,BitCadena.CADENA_VACIA);
    }

    public void setIdCustodia(int idCustodia) {
        this.idCustodia = idCustodia;
    }

    public int getIdCustodia() {
        return idCustodia;
    }

    /*********************************************************************/
    /** LOV **/
    
    public final String getCodigoLOV() {
        // Formatting is left to BitFecha.getFechaFormateadaEstandar, which receives the raw fecha,
        // including when it is still null.
        return BitFecha.getFechaFormateadaEstandar(getFecha());
    }    

    public final String getValorLOV() {
        // Records have no display value; it is always BitCadena.CADENA_VACIA.
        return BitCadena.CADENA_VACIA;
    }    
    
    @Override
    public final boolean equals(final Object obj) {

        boolean esIgual = false;
        LogDocumentoData ldo = null;

        if (obj != null && obj instanceof LogDocumentoData) {
            ldo = (LogDocumentoData)obj;

            // This object's fecha and accion must be set, since equals is called on them directly.
            // Two records that differ only in requestError or idCustodia compare equal.
            esIgual = (getFecha().equals(ldo.getFecha()) &&
                    getUsuario().equals(ldo.getUsuario()) &&
                    getIdDocumento() == ldo.getIdDocumento() &&
                    getAccion().equals(ldo.getAccion()) &&
                    getNombreDocumento().equals(ldo.getNombreDocumento()) &&
                    getCodigoExterno().equals(ldo.getCodigoExterno()) &&
                    getTipoError().equals(ldo.getTipoError()) &&
                    getError().equals(ldo.getError()) &&
                    getDescripcion().equals(ldo.getDescripcion())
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
            // If BitCadena.doToString throws for any reason, a fixed message naming the class is
            // returned, so toString never propagates an exception.
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(LogDocumentoData) Error en toString()";
        }
    }
}
