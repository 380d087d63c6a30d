package es.bralera.signatura.custodia;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;

import java.util.ArrayList;

/**
 * manejar las firmas por niveles
 *
 */
public class NivelFirmaXAdES {
	
	public static String separador = "##:-)##";
	public static String root = "ROOT";

	private ArrayList<ResultadoValidacion> firmas;
	private String idFirmaNivel;
	
	/**
	 * Constructor
	 */
	public NivelFirmaXAdES(){
		super();
		firmas = new ArrayList<ResultadoValidacion>();		
	}
	
	/**
	 * Constructor con parametro
	 * @param resultVal
	 */
	public NivelFirmaXAdES (ResultadoValidacion resultVal){

		super();
		firmas = new ArrayList<ResultadoValidacion>();		
		firmas.add(resultVal);
		// The level id starts as the value id of the first signature.
		this.idFirmaNivel = resultVal.getDatosFirma().getSigValueId();
	}
	/**
	 * Añade una firma al grupo
	 * @param resultVal
	 */
	public void addFirma ( ResultadoValidacion resultVal ){
		this.getFirmas().add(resultVal);
		// Example: ids "S1" then "S2" give "S1##:-)##S2". After the no-argument constructor the id
		// starts as null, so the first call gives "null##:-)##S2".
		this.setIdFirmaNivel(this.getIdFirmaNivel()+ separador + resultVal.getDatosFirma().getSigValueId());
	}
	/**
	 * @return the firmas
	 */
	public ArrayList<ResultadoValidacion> getFirmas() {
		return firmas;
	}

	/**
	 * @param firmas the firmas to set
	 */
	public void setFirmas(ArrayList<ResultadoValidacion> firmas) {
		this.firmas = firmas;
	}

	/**
	 * @return the idFirmaNivel
	 */
	public String getIdFirmaNivel() {
		return idFirmaNivel;
	}

	/**
	 * @param idFirmaNivel the idFirmaNivel to set
	 */
	public void setIdFirmaNivel(String idFirmaNivel) {
		this.idFirmaNivel = idFirmaNivel;
	}	
}
