/*
 * Holds the parse result for an official's certificate, with attributes taken from the remote
 * parser response rather than read from the certificate. The constructor hands the chain,
 * secure-device flag and alias to ParsedCertificateImpl and then stores the response values. The
 * getters return those values unchanged, including null for any element the response omitted.
 * toString extends the base description with the job-related fields that are present.
 */
package es.bralera.signatura.provider.impl.common.remote;

import es.bralera.signatura.api.FuncionariParsedCertificate;
import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Remote supplied InternalParsedCertificate (Funcionaris binding)
 *
 */
public class RemoteParserFuncionariInternalParsedCertificte extends ParsedCertificateImpl 
	implements FuncionariParsedCertificate{
	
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
	String cargo = null;
	String localidad = null;
	String centroDirectivo = null;
	String consejeria = null;
	String apellidos = null;
	String subjectName = null;
	
	public RemoteParserFuncionariInternalParsedCertificte(ServiceProviderInterface serviceProvider, X509Certificate[] cert,
			boolean securedevice, boolean isPersonaJuridica, boolean isPersonaFisica, Date validUntilDate,
			Date validSinceDate, String nifResponsable, String nif, String name, String fullName, String commonName,
			String alias, String cargo, String localidad, String centroDirectivo, String consejeria, 
			String apellidos, String subjectName)
			throws CertificateEncodingException, IOException, ServiceProviderException {
		// The superclass gets the chain, device flag and alias; the response values are assigned
		// only after it returns.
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
		// The alias is kept here as well as being passed to the superclass.
		this.alias = alias;
		// These six values exist only in this class; CertificateParserRemoteClient chooses this
		// class only when cargo is non-null, so getCargo is non-null for instances it creates.
		this.cargo = cargo;
		this.localidad = localidad;
		this.centroDirectivo = centroDirectivo;
		this.consejeria = consejeria;
		this.apellidos = apellidos;
		this.subjectName = subjectName;
	}
	
	/**
	 * Empty override, so nothing is derived from the chain in this class; every value the getters
	 * return comes from the constructor arguments.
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
	public String getApellidos() {
		return apellidos;
	}

	@Override
	public String getCargo() {
		return cargo;
	}

	@Override
	public String getCentroDirectivo() {
		return centroDirectivo;
	}

	@Override
	public String getConsejeria() {
		return consejeria;
	}

	@Override
	public String getLocalidad() {
		return localidad;
	}

	@Override
	public String getSubjectName() {
		return subjectName;
	}

	@Override
	public String getCommonName() {
		// Returns the common name supplied by the remote response.
		return commonName;
	}

	/**
	 * Adds localidad, cargo, centroDirectivo and consejeria, in that order, each on its own line
	 * and only when non-null; apellidos and subjectName are never added. With only cargo set, the
	 * output is the base text plus "\n cargo:" and its value.
	 */
	public String toString() {
		String out = super.toString();
		if(getLocalidad() != null) {
			out = new StringBuffer().append(out).append("\n localidad:").
					append(getLocalidad()).toString();
		}
		if(getCargo() != null) {
			out = new StringBuffer().append(out).append("\n cargo:").
				append(getCargo()).toString();
		}
		if(getCentroDirectivo() != null) {
			out = new StringBuffer().append(out).append("\n centroDirectivo:").
				append(getCentroDirectivo()).toString();
		}
		if(getConsejeria() != null) {
			out = new StringBuffer().append(out).append("\n consejeria:").
				append(getConsejeria()).toString();
		}
		return out;
	}

}
