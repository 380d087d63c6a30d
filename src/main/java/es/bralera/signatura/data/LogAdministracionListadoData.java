/*
 * Listing of administration log rows whose column headings live in a static array shared by every
 * instance. Calling setTextoColumnas replaces the headings for all listings of this type at once.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

/**
 * LogAdministracionListadoData.
 */
public final class LogAdministracionListadoData extends ListadoData {
    private static String[] textoColumnas = new String[0];

    public static final void setTextoColumnas(final String[] newTextoColumnas) {
        textoColumnas = newTextoColumnas;
    }

    /**
     * Obtiene la definicion de las columnas del listado
     */
    public static final String[] getTextoColumnas() {
        return textoColumnas;
    }

    /**
     * Obtiene el numero de columnas del listado
     */
    public static final int getNumeroColumnas() {
        // The null check makes setTextoColumnas(null) report 0 columns instead of throwing.
        return (textoColumnas != null ? textoColumnas.length : 0);
    }

    @Override
    public final String toString() {
        
        try {
            // Any exception is caught and fixed text is returned instead, for example when the
            // headings are null and Arrays.asList throws.
            return "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\n" +
                   "Collection: " + getCollection().toString();
        } catch (Exception e) {
            return "(LogAdministracionListadoData) Error en toString()";
        }
    }
}
