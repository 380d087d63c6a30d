/*
 * Holds a reservation identified by a hash, together with an application code and an external
 * code. Equality depends on the hash alone.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

public final class ReservaData extends DataAdapter {
	
    

    
    private String hash;   
    
    private int codApl;

    private String codExt;


    
    public final void setHash(String newHash) {
        hash = newHash;
    }
    public final String getHash() {
        return hash;
    }


    public final void setCodApl(int newCodApl) {
        codApl = newCodApl;
    }
    public final int getCodApl() {
        return codApl;
    }
    
    
    public final void setCodExt(String newCodExt) {
    	codExt = newCodExt;
    }
    public final String getCodExt() {
        return codExt;
    }

   
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(ReservaData) Error en toString()";}
    }

    /**
     * The other object's hash must be non-null, because equals is called on it; otherwise this
     * throws NullPointerException. A null hash on this side simply gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof ReservaData) {
            ReservaData r = (ReservaData)o;
            return (r.getHash().equals(this.getHash()));
        }
        return false;
    }
}
