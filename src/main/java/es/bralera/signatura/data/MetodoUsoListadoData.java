package es.bralera.signatura.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listing of MetodoUsoData rows with helpers to filter by use and to list distinct uses.
 */
public final class MetodoUsoListadoData
    extends ListadoData {

    private static String[] textoColumnas = new String[] {"MetodoUso"};

    public MetodoUsoListadoData() { }

    public static final void setTextoColumnas(String[] newTextoColumnas) { textoColumnas = newTextoColumnas; }

    public static final String[] getTextoColumnas() { return textoColumnas; }

    public static final int getNumeroColumnas() { return (textoColumnas != null) ? textoColumnas.length : 0; }

    // Devuelve un listado de tipo MetodoUso con todos los metodos que coinciden con el USO pasado por parametro
    public MetodoUsoListadoData getMetodosUso(UsoData uso){
        // Builds a new listing; this one is not modified.
        MetodoUsoListadoData listMetUso = new MetodoUsoListadoData();
        for(int i=0; i<getNumeroFilas(); i++){
            MetodoUsoData metUso = (MetodoUsoData) getData(i);
            // Matches with UsoData.equals; a row whose use is null throws NullPointerException.
            if (metUso.getUso().equals(uso))
                listMetUso.pushData(metUso);
        }
        return listMetUso;
    }
    
    // Devuelve un listado de tipo Uso
    public UsoListadoData getUsos(){
        // Result keeps first-seen order of each distinct use.
        UsoListadoData listUso = new UsoListadoData();
        // array auxiliar para que no se repitan los USOS
        ArrayList aListUso = new ArrayList();
        
        for(int i=0; i<getNumeroFilas(); i++){
            MetodoUsoData metUso = (MetodoUsoData) getData(i);
            // Duplicates are detected with equals through ArrayList.contains, which is linear, so
            // the loop is quadratic in the row count.
            if ( !aListUso.contains(metUso.getUso())){
                aListUso.add(metUso.getUso());
                listUso.pushData(metUso.getUso());
            }
        }
        return listUso;
    }
    
    /**
     * Obtiene una cadena representativa del objeto
     */
    public final String toString() {
        String asDev;
        try { asDev = "textoColumnas: " + Arrays.asList(getTextoColumnas()) + "\n" + "Collection: " + getCollection().toString();
        } catch (Exception e) { asDev = "(MetodoUsoListadoData) Error en toString()"; }
        return asDev;
    }
}
