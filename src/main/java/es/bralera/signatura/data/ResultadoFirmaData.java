/*
 * Collects the outcome of checking one signature within a custody: the custody and signer ids, the
 * signature, whether it complies, certificate validation results and per-rule results. Rule
 * results are appended through addResultadoRegla, which creates the listing on first use.
 * getResultadosReglas therefore returns null until a rule result has been added.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

import java.util.ArrayList;

public final class ResultadoFirmaData extends DataAdapter {



    
    private int idCustodia;
    
    private boolean cumple;
    
    private int idFirmante;

    private FirmaData firma;
    
	/**
	 * Untyped list whose element type is whatever the caller stores; nothing here reads its
	 * contents.
	 */
	private ArrayList resultadosValidacion;
    
    private ResultadoReglaListadoData resultadosReglas;

    

    public final void setIdCustodia(int newIdCus) {
        idCustodia = newIdCus;
    }
    public final int getIdCustodia() {
        return idCustodia;
    }
    
    public void setIdFirmante(int idFirmante) {
        this.idFirmante = idFirmante;
    }
    public int getIdFirmante() {
        return idFirmante;
    }
   
    public final void setCumple(boolean newCumple) {
        cumple = newCumple;
    }
    public final boolean isCumple() {
        return cumple;
    }

    
    public final void setFirma(FirmaData newFirma) {
        firma = newFirma;
    }
    public final FirmaData getFirma() {
        return firma;
    }
    
	public void setResultadosValidacion(ArrayList resultadosValidacion) {
	    this.resultadosValidacion = resultadosValidacion;
	}
	public ArrayList getResultadosValidacion() {
	    return resultadosValidacion;
	}
	
    public void addResultadoRegla(ResultadoReglaData resultadoRegla) {
    	if (resultadosReglas == null) 
    		resultadosReglas = new ResultadoReglaListadoData();
        resultadosReglas.pushData(resultadoRegla);
    }
    public ResultadoReglaListadoData getResultadosReglas() {
        return resultadosReglas;
    }
    
	

    /**
     * Uses the custody id, so results for different signatures of the same custody share one code.
     */
    public final String getCodigoLOV() {
		return Integer.toString(getIdCustodia());
    }
    
    public final String getValorLOV() {
		return BitCadena.CADENA_VACIA;
    }    
    
    
 
    /**
     * Equal when the custody ids match and the signatures are equal by FirmaData.equals. If this
     * object's firma is null, the call throws NullPointerException despite the instanceof check.
     */
    public final boolean equals(Object obj) {
    	boolean esIgual = false;
    	ResultadoFirmaData rfi = null;
    	if (obj != null && obj instanceof ResultadoFirmaData) {
    		rfi = (ResultadoFirmaData)obj;
			esIgual = this.getIdCustodia()  == rfi.getIdCustodia() && 
					  this.getFirma().equals(rfi.getFirma());
    	}
        return esIgual;
    }    
    
    
    /**
     * Any exception from BitCadena.doToString is replaced by this fixed error message.
     */
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(ResultadoFirmaData) Error en toString()";}
    }    
}
