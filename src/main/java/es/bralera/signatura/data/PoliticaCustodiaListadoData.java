/*
 * Keeps the column headings for custody-policy listings in one static array shared by all
 * instances. It starts empty, so getNumeroColumnas returns 0 until setTextoColumnas supplies
 * headings.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

public final class PoliticaCustodiaListadoData extends ListadoData {
	
	private static String[] textoColumnas = new String[0];
	
    public static final void setTextoColumnas(String[] newTextoColumnas) {
        textoColumnas = newTextoColumnas;
    }

    public static final String[] getTextoColumnas() { 
        return textoColumnas;
    }
    
    public static final int getNumeroColumnas() {
    	return (textoColumnas != null ? textoColumnas.length : 0);
    }
    
    public final String toString() {
        // Failures such as a null heading array or a null collection are caught and replaced by
        // the fixed error text.
        try { return "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\nCollection: " + super.getCollection().toString(); 
		} catch (Exception e) {return "(PoliticaCustodiaListadoData) Error en toString()";}
    }
}
