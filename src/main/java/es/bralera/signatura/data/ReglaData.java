/*
 * Holds one rule belonging to a signature: its id, the owning signature's id, a text value and the
 * CampoData field it applies to. Equality rests on the id alone.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

public final class ReglaData extends DataAdapter {



    
    private int id;
    
    private int idFirma;

    private String valor;
    
    private CampoData campo;


    

    public final void setId(int newId) {
        id = newId;
    }
    public final int getId() {
        return id;
    }
    
    public final void setIdFirma(int newIdFirma) {
        idFirma = newIdFirma;
    }
    public final int getIdFirma() {
        return idFirma;
    }  
    
    
   	public final void setValor(String newValor) {
   		valor = newValor;
   	}
   	
   	/**
   	 * An unset value reads as the empty string through BitCadena.NVL.
   	 */
   	public final String getValor() {
   		return BitCadena.NVL(valor, BitCadena.CADENA_VACIA);
   	}


   	public void setCampo(CampoData campo) {
        this.campo = campo;
    }

    public CampoData getCampo() {
        return campo;
    }

    /**
     * Rule id as decimal text; for example, id 7 gives "7".
     */
    public final String getCodigoLOV() {
		return Integer.toString(getId());
    }
    
    
    public final String getValorLOV() {
		return BitCadena.CADENA_VACIA;
    }

    
    
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(ReglaData) Error en toString()";}
    } 
    
    /**
     * Only ids are compared, so two rules with different values or fields but the same id count as
     * equal. Null or another type gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof ReglaData) {
            ReglaData r = (ReglaData)o;
            return (r.getId() == this.getId());
        }
        return false;
    }

}
