/*
 * Adds an application id and a policy OID to the URL data held by UrlSelladoData, with getters and
 * setters for both, and an equals that compares the parent's fields and then these two.
 */
package es.bralera.signatura.data;

/**
 * Datos de una URL de sellado de tipo AfirmaSocketRFC3161
 * 	applicationId
 * 	policyOID
 * 	
 */

public class AfirmaSocketRFC3161UrlSelladoData extends UrlSelladoData {

	private String applicationId;
	private String policyOID;
	
	// Constructor
	public AfirmaSocketRFC3161UrlSelladoData()
	{}
	
	/**
	 * @return applicationId.
	 */
	public String getApplicationId()
	{
		return applicationId;
	}

	/**
	 * @param applicationId
	 */
	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	/**
	 * @return policyOID.
	 */
	public String getPolicyOID()
	{
		return policyOID;
	}

	/**
	 * @param policyOID
	 */
	public void setPolicyOID(String policyOID)
	{
		this.policyOID = policyOID;
	}
	
	/**
	 * Compara dos AfirmaSocketRFC3161UrlSelladoData
	 */
	public boolean equals(Object obj)
	{
		boolean esIgual=false;
		AfirmaSocketRFC3161UrlSelladoData url=null;
		
		// Null or any object that is not of this type leaves esIgual false.
		if ((obj!=null)&&(obj instanceof AfirmaSocketRFC3161UrlSelladoData))
		{
			url = (AfirmaSocketRFC3161UrlSelladoData) obj;
			// Each field matches when both are null or both hold equal strings, so applicationId
			// null against "x" gives false; super.equals must also hold.
			esIgual=super.equals(obj) && 
					(((this.getApplicationId()!=null)&&
							(this.getApplicationId().equals(url.getApplicationId())))||
							((this.getApplicationId()==null)&&
									(url.getApplicationId()==null))) &&
							(((this.getPolicyOID()!=null)&&
									(this.getPolicyOID().equals(url.getPolicyOID())))||
							((this.getPolicyOID()==null)&&
									(url.getPolicyOID()==null)));
					
		}
		return esIgual;
	}	

}
