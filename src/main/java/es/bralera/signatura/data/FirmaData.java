package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Value Object que encapsula la información relacionada con la tabla SGC_FIRMAS.
 * <p><b>Relación con tablas BBDD</b></p>
 * <li><b>SGC_FIRMAS</b> - FirmaData.id -> SGC_FIRMAS.SGCFIR_ID</li>
 * <li><b>SGC_FIRMAS</b> - FirmaData.versionJerarquiaFirmas -> SGC_FIRMAS.SGCVJF_ID</li>
 * <li><b>SGC_FIRMAS</b> - FirmaData.idPoliticaCustodia -> SGC_FIRMAS.SGCPOL_ID</li>
 * <li><b>SGC_FIRMAS</b> - FirmaData.nivel -> SGC_FIRMAS.SGCFIR_NIVEL</li>
 * <li><b>SGC_FIRMAS</b> - FirmaData.orden -> SGC_FIRMAS.SGCFIR_ORDEN</li>
 * @see es.bralera.signatura.data.DataAdapter
 * @see es.bralera.signatura.daos.FirmaDAO
 */
public final class FirmaData extends DataAdapter {
	/**
	 * id, versionJerarquiaFirmas, idPoliticaCustodia, nivel and orden are compared by value in
	 * equals. These ints stay 0 until set.
	 */
	private int id; // Identificador de la firma.
	private int versionJerarquiaFirmas; // Criterios para la generación de la jerarquía en el momento de la firma/sellado.
	private int idPoliticaCustodia; // Criterios contra los que comprobar la validez de la firma/sello.
	private int nivel; // Nivel de firma en el que aplica esta información.
	private int orden; // Orden entre las firmas del mismo nivel.
	/**
	 * The certificate fields from here through selloObligatorio, apart from reglas, are left out
	 * of equals.
	 */
	private String numeroSerieCertificado; // Número de serie del certificado que puede realizar la firma o sello.
	private String subjectNameCertificado; // SubjectName del certificado que puede realizar la firma o sello.
	/**
	 * Held by reference with no copy, both here and through setDigest and getDigest.
	 */
	private byte[] digest; // Digest binario del certificado que puede realizar la firma o sello.
	private SelloListadoData sellos; // Sellos que el firmante puede realizar.
	private boolean selloObligatorio; // Si ha de ser un sello obligatorio.
	private ReglaListadoData reglas; // Collection de Identificadores de las reglas relacionados con la política de firma.

	/**
	 * Identificador de la firma.
	 * @param newId Identificador de la firma.
	 */
	public final void setId(int newId) {
		this.id = newId;
	}
	/**
	 * Obtiene el identificador de la firma.	 * @return Identificador de la firma.
	 */
	public final int getId() {
		return this.id;
	}
	
	/**
	 * Identificador de la versión de los criterios que han regido para determinar la jerarquía de firmas.
	 * @param newVersionJerarquiaFirmas Identificador de la versión de los criterios que han regido para determinar la jerarquía de firmas.
	 */
	public final void setVersionJerarquiaFirmas(int newVersionJerarquiaFirmas) {
		this.versionJerarquiaFirmas = newVersionJerarquiaFirmas;
	}
	/**
	 * Obtiene Identificador de la versión de los criterios que han regido para determinar la jerarquía de firmas.	 * @return Identificador de la versión de los criterios que han regido para determinar la jerarquía de firmas.
	 */
	public final int getVersionJerarquiaFirmas() {
		return this.versionJerarquiaFirmas;
	}

	/**
	 * Identificador de la política contra la que se comprueba la validez de la firma o sello.
	 * @param newIdPoliticaCustodia Identificador de la política contra la que se comprueba la validez de la firma o sello.
	 */
	public final void setIdPoliticaCustodia(int newIdPoliticaCustodia) {
		this.idPoliticaCustodia = newIdPoliticaCustodia;
	}
	/**
	 * Obtiene el identificador de la política contra la que se comprueba la validez de la firma o sello.	 * @return Identificador de la política contra la que se comprueba la validez de la firma o sello.
	 */
	public final int getIdPoliticaCustodia() {
		return this.idPoliticaCustodia;
	}

	/**
	 * Nivel de firma en el que aplica esta información.
	 * @param newNivel Nivel de firma en el que aplica esta información.
	 */
	public final void setNivel(int newNivel) {
		this.nivel = newNivel;
	}
	/**
	 * Obtiene el nivel de firma en el que aplica esta información.	 * @return Nivel de firma en el que aplica esta información.
	 */
	public final int getNivel() {
		return this.nivel;
	}
	
	/**
	 * Orden entre las firmas del mismo nivel.
	 * @param newOrden Orden entre las firmas del mismo nivel.
	 */
	public final void setOrden(int newOrden) {
		this.orden = newOrden;
	}
	/**
	 * Obtiene Orden entre las firmas del mismo nivel.	 * @return Orden entre las firmas del mismo nivel.
	 */
	public final int getOrden() {
		return this.orden;
	}

	/**
	 * Collection de Identificadores de las reglas relacionados con la política de firma.
	 * @param newReglas Collection de Identificadores de las reglas relacionados con la política de firma.
	 */
	public final void setReglas(ReglaListadoData newReglas) {
		// Stored as given. equals compares it with ReglaListadoData.equals, a null matching only
		// another null.
		this.reglas = newReglas;
	}
	/**
	 * Obtiene Collection de Identificadores de las reglas relacionados con la política de firma.	 * @return Collection de Identificadores de las reglas relacionados con la política de firma.
	 */
	public final ReglaListadoData getReglas() {
		return this.reglas;
	}
	public void setNumeroSerieCertificado(String numeroSerieCertificado) {
		this.numeroSerieCertificado = numeroSerieCertificado;
	}
	public String getNumeroSerieCertificado() {
		return numeroSerieCertificado;
	}
	public void setSubjectNameCertificado(String subjectNameCertificado) {
		this.subjectNameCertificado = subjectNameCertificado;
	}
	public String getSubjectNameCertificado() {
		return subjectNameCertificado;
	}
	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
	public byte[] getDigest() {
		return digest;
	}
	public void setSellos(SelloListadoData sellos) {
		this.sellos = sellos;
	}
	public SelloListadoData getSellos() {
		return sellos;
	}
	public void setSelloObligatorio(boolean selloObligatorio) {
		this.selloObligatorio = selloObligatorio;
	}
	public boolean isSelloObligatorio() {
		return selloObligatorio;
	}
	/**
	 * Obtiene el Código o identificador del dato.
	 * Es un método que se utiliza en la presentación de listas desplegables.
	 * @return String con valor del código.
	 */
	public final String getCodigoLOV() {
		// The code is the id in decimal. For example, id 5 gives "5".
		return Integer.toString(this.getId());
	}
	/**
	 * Obtiene el Valor o etiqueta del dato. 
	 * Es un método que se utiliza en la presentación de listas desplegables.
	 * @return String con valor de la etiqueta.
	 */
	public final String getValorLOV() {
		// This list entry carries no label, only the code from getCodigoLOV.
		return BitCadena.CADENA_VACIA;
	}
	
	/**
	 * Comparador de objetos. Utiliza el operador .equals en cada una de las propiedades.
	 * @param obj FirmaData a comparar.
	 * @return <code>true</code> si el objeto pasado y el propio son iguales.
	 */
	public final boolean equals(Object obj) {
    	boolean esIgual = false;
        FirmaData fir = null;
		// A null argument or an object of another class gives false.
		if ((obj != null) && (obj instanceof FirmaData)) {
        	fir = (FirmaData) obj;
        	// reglas may be null on either object; a null matches only another null. The
        	// comparison of non-null reglas relies on ReglaListadoData.equals. Signatures that differ only
        	// in serial number, subject name, digest, sellos or selloObligatorio compare equal.
        	esIgual = ((this.getId() == fir.getId()) &&
						(this.getVersionJerarquiaFirmas() == fir.getVersionJerarquiaFirmas()) &&
						(this.getIdPoliticaCustodia() == fir.getIdPoliticaCustodia()) &&
	    	            (this.getNivel() == fir.getNivel()) &&
						(this.getOrden() == fir.getOrden()) &&
						((this.getReglas() == null) ? (fir.getReglas() == null)
								: (this.getReglas()).equals(fir.getReglas())));
        }
        return esIgual;
	}

	/**
	 * Método toString.
	 * @return Representación en formato cadena de todas las propiedades del objeto.
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		try {
			// Any exception from BitCadena.doToString is caught, so toString never throws and the
			// caller gets the fixed text instead.
			return BitCadena.doToString(this);
		} catch (Exception e) {
			return "(FirmaData) Error en toString()";
		}
	}	
}
