/*
 * Listing holder for document log rows whose column headings sit in one static array shared by
 * every instance; it starts empty, so the column count is zero until setTextoColumnas is called.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

public final class LogDocumentoListadoData
    extends ListadoData {

    private static String[] textoColumnas = new String[] {};

    public LogDocumentoListadoData() { }

    public static final void setTextoColumnas(String[] newTextoColumnas) { textoColumnas = newTextoColumnas; }

    public static final String[] getTextoColumnas() { return textoColumnas; }

    /**
     * Returns 0 both for a null array and for the default empty one.
     */
    public static final int getNumeroColumnas() { return (textoColumnas != null) ? textoColumnas.length : 0; }

    /**
     * Obtiene una cadena representativa del objeto
     */
    public final String toString() {
        String asDev;
        try { asDev = "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\n" + "Collection: " + getCollection().toString();
        } catch (Exception e) { asDev = "(LogDocumentoListadoData) Error en toString()"; }
        return asDev;
    }
}
