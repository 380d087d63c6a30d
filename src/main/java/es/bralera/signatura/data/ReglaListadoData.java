/*
 * Keeps the column headings for rule listings in one static array shared by all instances. It
 * starts empty, so getNumeroColumnas returns 0 until headings are set.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

public final class ReglaListadoData extends ListadoData {
	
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
        // Any exception while building the text, including a null collection, yields the fixed
        // error message.
        try { return "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\nCollection: " + super.getCollection().toString(); 
		} catch (Exception e) {return "(ReglaListadoData) Error en toString()";}
    }    
}
