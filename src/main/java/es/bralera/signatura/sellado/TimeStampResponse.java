package es.bralera.signatura.sellado;

import es.bralera.signatura.error.CustodiaException;

/**
 * Resultado de enviar una peticion de sello a las URL de sellado (UnidadSellado): la respuesta
 * concedida por el TSA y su URL, o el error de la ultima URL que fallo. Ambos son null si no hay
 * ninguna URL de sellado activa.
 */
public class TimeStampResponse
{
	/**
	 * Fully qualified because this class has the same simple name as the Bouncy Castle response it
	 * wraps.
	 */
	private org.bouncycastle.tsp.TimeStampResponse tspRsp;
	private CustodiaException cux;
	private String url;

	/**
	 * No argument is checked, so each of the three may be null as passed.
	 */
	public TimeStampResponse(org.bouncycastle.tsp.TimeStampResponse tspRsp, CustodiaException cux, String url)
	{
		this.tspRsp = tspRsp;
		this.cux = cux;
		this.url = url;
	}

	/**
	 * @return la respuesta concedida por el TSA, o null
	 */
	public org.bouncycastle.tsp.TimeStampResponse getTspRsp()
	{
		return tspRsp;
	}

	/**
	 * @return el error de la ultima URL que fallo, o null
	 */
	public CustodiaException getCux()
	{
		return cux;
	}

	/**
	 * @return la URL de sellado que concedio la respuesta
	 */
	public String getUrl()
	{
		return url;
	}
}
