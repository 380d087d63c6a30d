/*
 * Listing holder for log rows with one static heading array, initially the single heading "Log",
 * shared by every instance, so a setTextoColumnas call changes the headings for all of them.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

public final class LogListadoData
    extends ListadoData {
        
    private static String[] textoColumnas = new String[] {"Log"};
    
    public LogListadoData() { }
    
    public static final void setTextoColumnas(String[] newTextoColumnas) { textoColumnas = newTextoColumnas; }
    
    public static final String[] getTextoColumnas() { return textoColumnas; }
    
    public static final int getNumeroColumnas() { return (textoColumnas != null) ? textoColumnas.length : 0; }
    
    /**
     * Obtiene una cadena representativa del objeto
     */
    public final String toString() {
        String asDev;
        // Arrays.asList throws on a null heading array; the catch then returns the fixed error
        // text instead of propagating.
        try { asDev = "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\n" + "Collection: " + getCollection().toString();
        } catch (Exception e) { asDev = "(LogListadoData) Error en toString()"; }
        return asDev;
    }
}
