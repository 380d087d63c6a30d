/*
 * Links one usage (UsoData) to one validation method with an integer value, and exposes the
 * method's id as its list-of-values code.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

public final class MetodoUsoData 
    extends DataAdapter {
    
    public static final MetodoUsoData instanciaVacia = new MetodoUsoData();
    public static int SIN_PRIORIDAD = -1;
    
    private Integer id;
    private UsoData uso;
    private MetodoValidacionData metodo;
    private int valor;
    
    public MetodoUsoData() { }
    
    /**
     * Returns the one shared empty instance rather than a new object, so changes made to it are
     * seen by every caller.
     */
    public static final MetodoUsoData getInstanciaVacia() {
        return instanciaVacia;
    }
    
    public final void setId (Integer newId) { id = newId; }
    public final Integer getId() { return id; }
    
    public final void setUso (UsoData newUso) { uso = newUso; }
    public final UsoData getUso() { return uso; }
    
    public final void setMetodo (MetodoValidacionData newMetodo) { metodo = newMetodo; }
    public final MetodoValidacionData getMetodo() { return metodo; }

    public final void setValor (int newValor) { valor = newValor; }
    public final int getValor() { return valor; }
    
    /**
     * The code is the linked method's id as text and throws NullPointerException if no method or
     * method id has been set; the display value is always empty.
     */
    public final String getCodigoLOV() { return metodo.getId().toString(); }
    public final String getValorLOV() { return BitCadena.CADENA_VACIA; }
    
    public final String toString() {
        String asDev;
        try { asDev = BitCadena.doToString(this);
        } catch (Exception e) { asDev = "(MetodoUsoData) Error en toString()"; }
        return asDev;
    }
}
