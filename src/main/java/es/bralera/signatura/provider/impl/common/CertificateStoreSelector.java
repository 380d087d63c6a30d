/*
 * Selects certificates by serial number alone: match casts each candidate to X509Certificate and
 * compares its serial with the stored one, and clone builds a new selector holding the same
 * serial.
 */
package es.bralera.signatura.provider.impl.common;

import java.math.BigInteger;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CertificateStoreSelector implements CertSelector {

	BigInteger id = null;
	
	public CertificateStoreSelector(BigInteger serialNumber) {
		id = serialNumber;
	}
	
	@Override
	public Object clone() {
		return new CertificateStoreSelector(id);
	}

	@Override
	public boolean match(Certificate cert) {
		return ((X509Certificate)cert).getSerialNumber().equals(id); 
	}

}
