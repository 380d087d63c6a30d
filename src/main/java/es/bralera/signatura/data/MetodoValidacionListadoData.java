/*
 * Holds the column headings for validation-method listings in one static array shared by every
 * instance. toString prints those headings followed by the inherited collection's text.
 */
package es.bralera.signatura.data;

import java.util.Arrays;

public final class MetodoValidacionListadoData extends ListadoData {
	
	private static String[] textoColumnas = {"MeotodoValidacion"};
	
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
        // If the headings were set to null, Arrays.asList throws. The catch then returns this
        // fixed error text instead of propagating.
        try { return "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\nCollection: " + super.getCollection().toString(); 
		} catch (Exception e) {return "(MetodoValidacionListadoData) Error en toString()";}
    }    
}
