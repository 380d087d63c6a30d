package es.bralera.signatura.impl.tsp;

import es.bralera.signatura.api.ServiceProviderException;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Gestor de sellos de tiempo. Las implementaciones tienen un constructor público
 * (ServiceProviderInterface).
 */
public interface TimeStampManagerInterface {

	/**
	 * Pide un sello de tiempo (RFC 3161) de unos datos, normalmente el valor de una firma.
	 * @param data los datos que se sellan
	 * @return el sello
	 */
	public TimeStampToken getTimeStamp(byte[] data) throws ServiceProviderException;
}
