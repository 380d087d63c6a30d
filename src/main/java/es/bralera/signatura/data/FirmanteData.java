/*
 * Holds one signer of a document signature: numeric ids, certificate serial number, name, level,
 * order, a digest, validation results and a list of seals. The name and serial getters go through
 * BitCadena.NVL, and equals calls equals on their results directly. getCodigoLOV and getValorLOV
 * expose the id and name as a code/value pair for list-of-values use. equals compares ids,
 * strings, level, order and seals, but not the digest or the validation results.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.util.ArrayList;

/**
 * FirmanteData.
 */
public final class FirmanteData extends DataAdapter {

    private int id;
    private int idDocumento;
    private int idFirma;
    private String numeroSerie;
    private String nombre;
    private int nivel;
    private int orden;
    /**
     * Assigned and returned as the same array reference, so the caller and this object share one
     * array and later writes show through both.
     */
    private byte[] digest;

    /**
     * Raw list whose element type nothing here constrains; equals does not compare it.
     */
    private ArrayList resultadosValidacion;
    /**
     * May be null; equals treats two null seal lists as equal and otherwise calls equals on this
     * object's list.
     */
    private SelloListadoData sellos;
    
    public FirmanteData() {
        super();
    }

    public final void setId(final int newId) {
        id = newId;
    }

    public final int getId() {
        return id;
    } 

    public final void setIdDocumento(final int newIdDoc) {
        idDocumento = newIdDoc;
    }

    public final int getIdDocumento() {
        return idDocumento;
    } 

    public final void setIdFirma(final int newIdFir) {
        idFirma = newIdFir;
    }

    public final int getIdFirma() {
        return idFirma;
    } 

    public final void setNumeroSerie(final String newSernum) {
        numeroSerie = newSernum;
    }

    public final String getNumeroSerie() {
        // BitCadena.NVL is given BitCadena.CADENA_VACIA as its second argument, so an unset serial
        // does not reach equals as the field's raw null.
        return BitCadena.NVL(numeroSerie,BitCadena.CADENA_VACIA);
    } 

    public final void setNombre(final String newNombre) {
        nombre = newNombre;
    }

    public final String getNombre() {
        return BitCadena.NVL(nombre,BitCadena.CADENA_VACIA);
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public byte[] getDigest() {
        return digest;
    }

    public final void setNivel(final int newNivel) {
        nivel = newNivel;
    }

    public final int getNivel() {
        return nivel;
    } 

    public final void setOrden(final int newOrden) {
        orden = newOrden;
    }

    public final int getOrden() {
        return orden;
    } 
       
    public final void setSellos(SelloListadoData newSellos) {
        sellos = newSellos;
    }

    public final SelloListadoData getSellos() {
        return sellos;
    }

    public void setResultadosValidacion(ArrayList resultadosValidacion) {
        this.resultadosValidacion = resultadosValidacion;
    }

    public ArrayList getResultadosValidacion() {
        return resultadosValidacion;
    }

    
    /*********************************************************************/
    /** LOV **/
    
    public final String getCodigoLOV() {
        // The code is the decimal form of the id; for example, id 42 gives "42".
        return Integer.toString(getId());
    }    

    public final String getValorLOV() {
        return getNombre();
    }    
    
    @Override
    public final boolean equals(final Object obj) {

        boolean esIgual = false;
        FirmanteData fim = null;

        if (obj != null && obj instanceof FirmanteData) {
            fim = (FirmanteData)obj;

            // Two signers with the same ids, serial, name, level, order and seals are equal even
            // if their digests or validation results differ.
            esIgual = (getId() == fim.getId() &&
                       getIdDocumento() == fim.getIdDocumento() &&
                       getIdFirma() == fim.getIdFirma() &&
                       getNumeroSerie().equals(fim.getNumeroSerie()) &&
                       getNombre().equals(fim.getNombre()) &&
                       getNivel() == fim.getNivel() &&
                       getOrden() == fim.getOrden() &&
                       (getSellos() == null ? fim.getSellos() == null
                                            : getSellos().equals(fim.getSellos()))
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
            // If BitCadena.doToString throws for any reason, a fixed message naming the class is
            // returned, so toString never propagates an exception.
            return BitCadena.doToString(this);
        } catch (Exception e) {
            return "(FirmanteData) Error en toString()";
        }
    }
}
