/*
 * Holds one version of a signature hierarchy for a custody policy, with its state, start and end
 * timestamps, document type and application names. The signatures are grouped by level in a map
 * from Integer level to FirmaListadoData. getFirmas() flattens every level into one new listing,
 * getFirmas(int) returns a single level, and getNivelMaximo and getOrdenMaximoNivel count the
 * levels and the rows in a level. A single shared empty instance is handed out by
 * getInstanciaVacia.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.dominio.EstadoJerarquia;
import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JerarquiaFirmasData.
 */
public final class JerarquiaFirmasData extends DataAdapter {
    private int idPoliticaCustodia;
    private int versionJerarquia;
    private EstadoJerarquia estado;
    private Timestamp fechaInicio;
    private Timestamp fechaFin;
    private String nombreTipoDocumento;
    private String nombreAplicacion;
    /**
     * Raw map, read back with Integer keys and values cast to FirmaListadoData, so entries of
     * other types fail with ClassCastException when read. setFirmas stores the caller's map
     * itself, not a copy.
     */
    private HashMap firmas;    
    
    /**
     * Created once when the class loads and shared by every caller of getInstanciaVacia; since the
     * class has setters, a change made through it is seen by all of them.
     */
    public static final JerarquiaFirmasData instanciaVacia;

    static {
        instanciaVacia = new JerarquiaFirmasData();
    }

    /**
     * Devuelve una instancia vacia.
     */
    public static final JerarquiaFirmasData getInstanciaVacia() {
        return JerarquiaFirmasData.instanciaVacia;
    }
    
    /**
     * Crea una nueva instancia de JerarquiaFirmasData.
     */
    public JerarquiaFirmasData() {
        super();
    }

    public final void setIdPoliticaCustodia(final int newIdPoliticaCustodia) {
        idPoliticaCustodia = newIdPoliticaCustodia;
    }

    public final int getIdPoliticaCustodia() {
        return idPoliticaCustodia;
    } 

    public final void setVersionJerarquia(final int newVersionJerarquia) {
        versionJerarquia = newVersionJerarquia;
    }

    public final int getVersionJerarquia() {
        return versionJerarquia;
    } 

    public final void setEstado(final EstadoJerarquia newEstado) {
        estado = newEstado;
    }

    public final EstadoJerarquia getEstado() {
        return estado;
    } 
    public final void setFechaInicio(Timestamp newFechaInicio) {
        fechaInicio = newFechaInicio;
    }

    public final Timestamp getFechaInicio() {
        return fechaInicio;
    }

    public final void setFechaFin(final Timestamp newFechaFin) {
        fechaFin = newFechaFin;
    }

    public final Timestamp getFechaFin() {
        return fechaFin;
    }
       
    public final void setNombreTipoDocumento(String newNombreTipoDocumento) {
        nombreTipoDocumento = newNombreTipoDocumento;
    }

    public final String getNombreTipoDocumento() {
        return BitCadena.NVL(nombreTipoDocumento,BitCadena.CADENA_VACIA);
    }
    
    public final void setFirmas(HashMap newFirmas) {
        firmas = newFirmas;
    }

    /**
     * Copies every row of every level into a new listing in HashMap key iteration order, which is
     * not guaranteed to be numeric. For example, {1:[a,b], 2:[c]} yields one listing of three
     * rows. A null map yields an empty listing.
     */
    public final FirmaListadoData getFirmas() {
        
        int i;
        FirmaListadoData listFirNiv;   // Listado de firmas para un nivel
        FirmaListadoData listFirmas = new FirmaListadoData();   // Listado de firmas
        if (firmas == null)
            return listFirmas;
        Iterator itKey = firmas.keySet().iterator();
        Integer key;

        while (itKey.hasNext()) {
            key = (Integer)itKey.next();
            listFirNiv = (FirmaListadoData)firmas.get(key);
            
            for (i = 0; i < listFirNiv.getNumeroFilas(); i++) {
                listFirmas.pushData(listFirNiv.getData(i));
            }
        }

        return listFirmas;
    }

    /**
     * Counts map entries rather than reading key values; levels keyed 1 and 3 give 2, and a null
     * map gives 0.
     */
    public int getNivelMaximo() {
        if (firmas == null)
            return 0;
        return firmas.size();
    }

    public int getOrdenMaximoNivel(int nivel) {
        if (firmas == null)
            return 0;
        // The level is boxed to match the Integer keys; an absent level or a null map gives 0
        // rows.
        FirmaListadoData listFirmas = (FirmaListadoData) firmas.get(new Integer(nivel));
        if (listFirmas == null)
            return 0;
        return listFirmas.getNumeroFilas();
    }

    public final FirmaListadoData getFirmas(final int nivel) {
        // An absent level returns a fresh empty listing that is not put in the map, so rows added
        // to it are not stored here.
        if (firmas != null && firmas.containsKey(new Integer(nivel)))
            return (FirmaListadoData)firmas.get(new Integer(nivel));
        else
            return new FirmaListadoData();
    }

    public void setNombreAplicacion(String nombreAplicacion) {
        this.nombreAplicacion = nombreAplicacion;
    }

    public String getNombreAplicacion() {
        return nombreAplicacion;
    }

    /*********************************************************************/
    /** LOV **/
    
    public final String getCodigoLOV() {
        // The code is the version as text; version 3 gives "3".
        return "" + getVersionJerarquia();
    }    

    public final String getValorLOV() {
        // Builds text such as "Version 3 " followed by the state name; estado must be set first,
        // because getNombre is called on it.
        return "Version " + getVersionJerarquia() + " " + getEstado().getNombre();
    }    
    
    @Override
    public final boolean equals(final Object obj) {

        boolean esIgual = false;
        JerarquiaFirmasData jfi = null;

        if (obj != null && obj instanceof JerarquiaFirmasData) {
            jfi = (JerarquiaFirmasData)obj;

            // This object's estado, fechaInicio and fechaFin must be set, since equals is called
            // on them directly. Signatures are compared as flattened getFirmas() listings, and
            // nombreAplicacion is not compared.
            esIgual = (getIdPoliticaCustodia() == jfi.getIdPoliticaCustodia() &&
                       getVersionJerarquia() == jfi.getVersionJerarquia() &&
                       getEstado().equals(jfi.getEstado()) &&
                       getFechaInicio().equals(jfi.getFechaInicio()) &&
                       getFechaFin().equals(jfi.getFechaFin()) &&
                       getNombreTipoDocumento().equals(jfi.getNombreTipoDocumento()) &&
                       getFirmas().equals(jfi.getFirmas())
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
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(JerarquiaFirmasData) Error en toString()";
        }
    }
}
