/*
 * Describes a policy binding a document type to an application. It holds expiry and purge periods,
 * whether unsigned documents may be kept, whether CAdES-BES checking applies, display names, and
 * signature hierarchies. equals compares the ids, periods, flags, names and the hierarchy listing.
 * It leaves out ultimaVersionJerarquiaFirmas and jerarquiaFirmasCustodia, so two policies
 * differing only in those compare equal.
 */
package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

public final class PoliticaCustodiaData extends DataAdapter {



    private int id;
    
    private int idTipoDocumento;
    
    private int idAplicacion;
    
	private int periodoCaducidad;
	
	private int periodoPurgado;
    
	private boolean custodiarSinFirma;
	
	private boolean comprobarCAdESBES;
	
    private String nombreTipoDocumento;

	private String nombreAplicacion;
	
	/**
	 * Not compared by equals.
	 */
	private int ultimaVersionJerarquiaFirmas;
    
	/**
	 * Listing of hierarchies compared by equals, where null matches only null.
	 */
	private JerarquiaFirmasListadoData jerarquiaFirmas;
	
	/**
	 * Single hierarchy kept apart from the listing and ignored by equals.
	 */
	private JerarquiaFirmasData jerarquiaFirmasCustodia;
	
	
    

    public final void setId(int newId) {
        id = newId;
    }
    public final int getId() {
        return id;
    }
    
    public final void setIdTipoDocumento(int newIdTipoDocumento) {
        idTipoDocumento = newIdTipoDocumento;
    }
    public final int getIdTipoDocumento() {
        return idTipoDocumento;
    }

    public final void setIdAplicacion(int newIdAplicacion) {
        idAplicacion = newIdAplicacion;
    }
    public final int getIdAplicacion() {
        return idAplicacion;
    }
    
    
    public final void setPeriodoCaducidad(int newPeriodoCaducidad) {
        periodoCaducidad = newPeriodoCaducidad;
    }
    public final int getPeriodoCaducidad() {
        return periodoCaducidad;
    }
    
    public final void setPeriodoPurgado(int newPeriodoPurgado) {
        periodoPurgado = newPeriodoPurgado;
    }
    public final int getPeriodoPurgado() {
        return periodoPurgado;
    }
    
    public final void setCustodiarSinFirma(boolean newCustodiarSinFirma) {
        this.custodiarSinFirma = newCustodiarSinFirma;
    }
    public final void setComprobarCAdESBES(boolean newComprobarCAdESBES) {
        this.comprobarCAdESBES = newComprobarCAdESBES;
    }
    public final boolean isCustodiarSinFirma() {
        return custodiarSinFirma;
    }
    public final boolean isComprobarCAdESBES() {
        return comprobarCAdESBES;
    }
    
    
    public final void setNombreTipoDocumento(String newNombreTipoDocumento) {
        nombreTipoDocumento = newNombreTipoDocumento;
    }
    public final String getNombreTipoDocumento() {
        // BitCadena.NVL falls back to the empty string for a null name. equals can therefore call
        // equals on names without null checks, and an unset name matches an empty one.
        return BitCadena.NVL(nombreTipoDocumento, BitCadena.CADENA_VACIA);
    }
    
    public final void setNombreAplicacion(String newNombreAplicacion) {
        nombreAplicacion = newNombreAplicacion;
    }
    public final String getNombreAplicacion() {
        return BitCadena.NVL(nombreAplicacion, BitCadena.CADENA_VACIA);
    }
    
    
    public void setUltimaVersionJerarquiaFirmas(int ultimaVersionJerarquiaFirmas) {
        this.ultimaVersionJerarquiaFirmas = ultimaVersionJerarquiaFirmas;
    }
    public int getUltimaVersionJerarquiaFirmas() {
        return ultimaVersionJerarquiaFirmas;
    }
    
    
    public final void setJerarquiaFirmas(JerarquiaFirmasListadoData newJerarquiaFirmas) {
        jerarquiaFirmas = newJerarquiaFirmas;
    }
    public final JerarquiaFirmasListadoData getJerarquiaFirmas() {
        return jerarquiaFirmas;
    }
    
    public void setJerarquiaFirmasCustodia(JerarquiaFirmasData jerarquiaFirmasCustodia) {
        this.jerarquiaFirmasCustodia = jerarquiaFirmasCustodia;
    }
    public JerarquiaFirmasData getJerarquiaFirmasCustodia() {
        return jerarquiaFirmasCustodia;
    }
    
    	
    /**
     * Policy id as decimal text; for example, id 42 gives "42".
     */
    public final String getCodigoLOV() {
		return Integer.toString( getId() );
    }
    
    
    public final String getValorLOV() {
		return BitCadena.CADENA_VACIA;
    }    
    
    
 
    /**
     * Equal only when obj is a PoliticaCustodiaData and every compared field matches. The
     * hierarchy listings are compared with equals when this side has one; otherwise both sides
     * must be null. Any other type or null gives false.
     */
    public final boolean equals(Object obj) {
    	boolean esIgual = false;
    	PoliticaCustodiaData pcu = null;
    	if (obj != null && obj instanceof PoliticaCustodiaData) {
    		pcu = (PoliticaCustodiaData)obj;
			esIgual = this.getId()  == pcu.getId() && 
			 this.getIdTipoDocumento() == pcu.getIdTipoDocumento() && 
			 this.getIdAplicacion() == pcu.getIdAplicacion() && 
			 this.getPeriodoCaducidad() == pcu.getPeriodoCaducidad() &&
			 this.getPeriodoPurgado()   == pcu.getPeriodoPurgado() &&
			 this.isCustodiarSinFirma()  == pcu.isCustodiarSinFirma() &&
			 this.isComprobarCAdESBES()  == pcu.isComprobarCAdESBES() && 
			 this.getNombreTipoDocumento().equals(pcu.getNombreTipoDocumento()) &&
			 this.getNombreAplicacion().equals(pcu.getNombreAplicacion()) &&
			 (this.getJerarquiaFirmas() == null ? pcu.getJerarquiaFirmas() == null :
			 ((Object)this.getJerarquiaFirmas()).equals(pcu.getJerarquiaFirmas()));
    	}
        return esIgual;
    }    
    
    
    /**
     * Any exception from BitCadena.doToString becomes this fixed error message.
     */
    public final String toString() {
        try { return BitCadena.doToString( this );
		} catch (Exception e) {return "(PoliticaCustodiaData) Error en toString()";}
    }    
}
