package es.bralera.signatura.data;

import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.utils.BitCadena;

import java.sql.Timestamp;

/**
 * Value Object que encapsula la información relacionada con la tabla SGC_CUSTOD.
 * <p><b>Relación con tablas BBDD</b></p>
 * <li><b>SGC_CUSTOD</b> - CustodiaData.id -> SGC_CUSTOD.SGCCUS_ID</li>
 * <li><b>SGC_CUSTOD</b> - CustodiaData.idDocumento -> SGC_CUSTOD.SGCDOC_ID</li>
 * <li><b>SGC_CUSTOD</b> - CustodiaData.fechaCustodia -> SGC_CUSTOD.SGCCUS_FCUSTO</li>
 * <li><b>SGC_CUSTOD</b> - CustodiaData.idPoliticaCustodia -> SGC_CUSTOD.SGCPOL_ID</li>
 * <li><b>SGC_CUSTOD</b> - CustodiaData.versionJerarquiaFirmas -> SGC_CUSTOD.SGCVJF_ID</li>
 * @see es.bralera.signatura.data.DataAdapter
 * @see es.bralera.signatura.daos.CustodiaDAO
 */
public final class CustodiaData extends DataAdapter {
	/**
	 * id is the key compared first in equals and rendered by getCodigoLOV. It stays 0 until it is
	 * set.
	 */
	private int id;
	private int idDocumento;
	private Timestamp fechaCustodia;
	private int idPoliticaCustodia;
	private int versionJerarquiaFirmas;
	/**
	 * resultadoCustodia takes no part in equals, so two objects that differ only here compare as
	 * equal.
	 */
	private ResultadoCustodia resultadoCustodia;

	/**
	 * Identificador de la custodia.
	 * @param newId Identificador de la custodia.
	 */
	public final void setId(int newId) {
		this.id = newId;
	}
	/**
	 * Obtiene el identificador de la custodia.	 * @return Identificador de la custodia.
	 */
	public final int getId() {
		return this.id;
	}
	
	/**
	 * Identificador del documento a custodiar.
	 * @param newIdDocumento Identificador del documento a custodiar.
	 */
	public final void setIdDocumento(int newIdDocumento) {
		this.idDocumento = newIdDocumento;
	}
	/**
	 * Obtiene Identificador del documento a custodiar.	 * @return Identificador del documento a custodiar.
	 */
	public final int getIdDocumento() {
		return this.idDocumento;
	}

	/**
	 * Fecha en la que se ha realizado la custodia del documento.
	 * @param newFechaCustodia Fecha en la que se ha realizado la custodia del documento.
	 */
	public final void setFechaCustodia(Timestamp newFechaCustodia) {
		this.fechaCustodia = newFechaCustodia;
	}
	/**
	 * Obtiene la fecha en la que se ha realizado la custodia del documento.	 * @return Fecha en la que se ha realizado la custodia del documento.
	 */
	public final Timestamp getFechaCustodia() {
		return this.fechaCustodia;
	}
	
	/**
	 * Identificador de la política bajo la que se ha custodiado el documento.
	 * @param newIdPoliticaCustodia Identificador de la política bajo la que se ha custodiado el documento.
	 */
	public final void setIdPoliticaCustodia(int newIdPoliticaCustodia) {
		this.idPoliticaCustodia = newIdPoliticaCustodia;
	}
	/**
	 * Obtiene el identificador de la política bajo la que se ha custodiado el documento.	 * @return Identificador de la política bajo la que se ha custodiado el documento.
	 */
	public final int getIdPoliticaCustodia() {
		return this.idPoliticaCustodia;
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
     * Establece el resultado de la custodia.
     * @param resultadoCustodia Resultado de la custodia.
     */
    public void setResultadoCustodia(ResultadoCustodia resultadoCustodia) {
        this.resultadoCustodia = resultadoCustodia;
    }

    /**
     * Obtiene el resultado de la custodia.
     * @return Objeto con el resultado de la custodia.
     */
    public ResultadoCustodia getResultadoCustodia() {
        return resultadoCustodia;
    }

    /**
	 * Obtiene el Código o identificador del dato.
	 * Es un método que se utiliza en la presentación de listas desplegables.
	 * @return String con valor del código.
	 */
	public final String getCodigoLOV() {
		// The code is the id in decimal. For example, id 42 gives "42".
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
	 * @param obj CustodiaData a comparar.
	 * @return <code>true</code> si el objeto pasado y el propio son iguales.
	 */
	public final boolean equals(Object obj) {
    	boolean esIgual = false;
		CustodiaData cus = null;
		// A null argument or an object of another class makes equals return false without
		// throwing.
		if ((obj != null) && (obj instanceof CustodiaData)) {
        	cus = (CustodiaData) obj;
        	// fechaCustodia may be null on either side. Two null dates compare as equal, while a
        	// null against a set date just yields false. Timestamp equality also
        	// compares nanoseconds.
        	esIgual = ((this.getId() == cus.getId()) &&
						(this.getIdDocumento() == cus.getIdDocumento()) &&
     					(this.getFechaCustodia() == null ? cus.getFechaCustodia() == null
     							: this.getFechaCustodia().equals(cus.getFechaCustodia())) &&
						(this.getIdPoliticaCustodia() == cus.getIdPoliticaCustodia()) &&
						(this.getVersionJerarquiaFirmas() == cus.getVersionJerarquiaFirmas()));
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
			return "(CustodiaData) Error en toString()";
		}
	}	
}
