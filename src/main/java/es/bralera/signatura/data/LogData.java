/*
 * Holds a general log row with a boxed id, timestamp, operation text, user and description. Each
 * string getter returns BitCadena.CADENA_VACIA in place of null. The static buildDescripcion turns
 * a root certificate or validation method object into description text. A single shared empty
 * instance is handed out by getInstanciaVacia.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * LogData.
 */
public final class LogData extends DataAdapter {

    /**
     * Boxed id that stays null until set; getCodigoLOV calls toString on it, so it must be set
     * before that call.
     */
    private Integer id;
    private Timestamp fecha;
    private String operacion;
    private String usuario;
    private String descripcion;

    /**
     * Created once at class load and shared by every caller of getInstanciaVacia; setters called
     * on it change it for all of them.
     */
    public static final LogData instanciaVacia;

    static {
        instanciaVacia = new LogData();
    }

    /**
     * Devuelve una instancia vacia.
     */
    public static final LogData getInstanciaVacia() {
        return LogData.instanciaVacia;
    }
    
    /**
     * Crea una nueva instancia de LogData.
     */
    public LogData() {

        super();
    }

    public final void setId(final Integer newId) {
        id = newId;
    }

    public final Integer getId() {
        return id;
    } 

    public final void setFecha(final Timestamp newFecha) {
        fecha = newFecha;
    }

    public final Timestamp getFecha() {
        return fecha;
    }

    public final void setOperacion(final String newOperacion) {
        operacion = newOperacion;
    }

    public final String getOperacion() {
        if (operacion == null) {
            return BitCadena.CADENA_VACIA;
        }
        return operacion;
    }

    public final void setUsuario(final String newUsuario) {
        usuario = newUsuario;
    }

    public final String getUsuario() {
        if (usuario == null) {
            return BitCadena.CADENA_VACIA;
        }
        return usuario;
    }   

    public final void setDescripcion(final String newDescripcion) {
        descripcion = newDescripcion;
    }

    public final String getDescripcion() {
        if (descripcion == null) {
            return BitCadena.CADENA_VACIA;
        }
        return descripcion;
    }

    /**
     * Checks CertificadoRaizData first, then MetodoValidacionData, and otherwise reports the
     * runtime class name. A null argument fails both instanceof tests and throws
     * NullPointerException at ob.getClass().
     */
    public static String buildDescripcion(Object ob) {
        if (ob instanceof CertificadoRaizData) {
            CertificadoRaizData certificado = (CertificadoRaizData) ob;
            // For example, a certificate whose CA name is X and id is 5 gives "CertificadoRaiz:  X
            // id 5", with two spaces after the colon.
            return "CertificadoRaiz: " + " " + certificado.getNombreCa() + " id " + certificado.getId();
        }
        if (ob instanceof MetodoValidacionData) {
            MetodoValidacionData metodo = (MetodoValidacionData) ob;
            return "MetodoValidacion: " + metodo.getIdTipoMetodo() + " url: " + metodo.getUrl();
        }

        return "Objeto desconocido: " + ob.getClass().getName();
    }

    /*********************************************************************/
    /** LOV **/
    
    public final String getCodigoLOV() {
        // Throws NullPointerException if the id was never set.
        return getId().toString();
    }    

    public final String getValorLOV() {
        // Rows have no display value; it is always BitCadena.CADENA_VACIA.
        return BitCadena.CADENA_VACIA;
    }
    
    /**
     * Método toString()
     */
    @Override
    public final String toString() {
        
        try {
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(LogData) Error en toString()";
        }
    }
}
