/*
 * Holds the parse result for a certificate whose response had no cargo, with identity and validity
 * values taken from the remote parser reply rather than read from the certificate. The base class
 * receives the chain, secure-device flag and alias, while this class keeps the response values.
 * Each getter returns its stored value unchanged: null for a string or date the response omitted,
 * and false for a flag that was missing or not "true".
 */
package es.bralera.signatura.provider.impl.common.remote;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Remote supplied InternalParsedCertificate (Particulars binding)
 *
 */
public class RemoteParserInternalParsedCertificte extends ParsedCertificateImpl {
	
	boolean isPersonaJuridica = false;
	boolean isPersonaFisica = false;
	Date validUntilDate = null;
	Date validSinceDate = null;
	String nifResponsable = null;
	String nif = null;
	String name = null;
	String fullName = null;
	String commonName = null;
	X509Certificate[] cert = null;
	boolean securedevice = false;
	String alias = null;
	
	public RemoteParserInternalParsedCertificte(ServiceProviderInterface serviceProvider, X509Certificate[] cert,
			boolean securedevice, boolean isPersonaJuridica, boolean isPersonaFisica, Date validUntilDate,
			Date validSinceDate, String nifResponsable, String nif, String name, String fullName, String commonName,
			String alias)
			throws CertificateEncodingException, IOException, ServiceProviderException {
		// The alias goes only to the superclass here; the local alias, cert and securedevice
		// fields are not assigned by this constructor.
		super(serviceProvider, cert, securedevice, alias);
		this.isPersonaJuridica = isPersonaJuridica;
		this.isPersonaFisica = isPersonaFisica;
		this.validUntilDate = validUntilDate;
		this.validSinceDate = validSinceDate;
		this.nifResponsable = nifResponsable;
		this.nif = nif;
		this.name = name;
		this.fullName = fullName;
		this.commonName = commonName;		
	}

	/**
	 * Empty override, so no values are derived from the chain; the identity and validity getters
	 * rely only on the constructor arguments.
	 */
	@Override
	protected void processCertificateChain(X509Certificate[] cert) throws CertificateEncodingException, IOException {				
	}
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getNif() {
		return nif;
	}
	@Override
	public String getNifResponsable() {
		return nifResponsable;
	}
	@Override
	public Date getValidSince() {
		return validSinceDate;
	}
	@Override
	public Date getValidUntil() {
		return validUntilDate;
	}
	@Override
	public boolean isPersonaFisica() {
		return isPersonaFisica;
	}
	@Override
	public boolean isPersonaJuridica() {
		return isPersonaJuridica;
	}
	
	@Override
	public String getCommonName() {
		// Returns the common name supplied by the remote response.
		return commonName;
	}

}
