package es.bralera.signatura.impl.cert;

import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * Datos del titular leídos del certificado (el primero de la cadena).
 * <ul>
 * <li>commonName: el CN (lo lee siempre el constructor); name: nombre y apellidos (GIVENNAME, SURNAME) o, sin ellos, el CN.</li>
 * <li>Persona jurídica: el titular lleva organizationIdentifier (2.5.4.97), que es su NIF, y el
 * SERIALNUMBER es el NIF del responsable. Persona física: el SERIALNUMBER es su NIF.</li>
 * <li>Los NIF se dan sin el prefijo de tipo y país de ETSI EN 319 412-1 ("IDCES-", "VATES-").</li>
 * </ul>
 */
public class ParsedCertificateImpl implements InternalParsedCertificateInterface {

	/**
	 * The presence of this attribute alone makes the holder a legal person.
	 */
	private static final DERObjectIdentifier ORGANIZATION_IDENTIFIER = new DERObjectIdentifier("2.5.4.97");

	protected ServiceProviderInterface serviceProvider = null;
	private X509Certificate[] certificateChain = null;
	private boolean secureDevice = false;
	private String alias = null;

	private String commonName = null;
	private String name = null;
	private String nif = null;
	private String nifResponsable = null;
	private boolean personaFisica = false;
	private boolean personaJuridica = false;
	private Date validSince = null;
	private Date validUntil = null;

	public ParsedCertificateImpl(ServiceProviderInterface serviceProvider, X509Certificate[] certificateChain,
			boolean secureDevice, String alias) throws CertificateEncodingException, IOException {
		this.serviceProvider = serviceProvider;
		this.certificateChain = certificateChain;
		this.secureDevice = secureDevice;
		this.alias = alias;
		// The common name names the certificate in the lists of the signer, so it is read here
		// even when a subclass takes the other data from elsewhere.
		commonName = getValue(PrincipalUtil.getSubjectX509Principal(certificateChain[0]), X509Name.CN);
		// Called from the constructor, so an override runs before the subclass's own field
		// initialisers.
		processCertificateChain(certificateChain);
	}

	/**
	 * Lee los datos del titular del primer certificado de la cadena.
	 */
	protected void processCertificateChain(X509Certificate[] chain) throws CertificateEncodingException, IOException {
		// Only chain[0], the holder's certificate, is read; the rest of the chain is kept but not
		// parsed.
		X509Principal subject = PrincipalUtil.getSubjectX509Principal(chain[0]);
		String givenName = getValue(subject, X509Name.GIVENNAME);
		String surname = getValue(subject, X509Name.SURNAME);
		// Both parts are needed; with only one, the CN is used. GIVENNAME A and SURNAME B give "A
		// B".
		name = (givenName != null && surname != null) ? givenName + " " + surname : commonName;
		String organizationIdentifier = getValue(subject, ORGANIZATION_IDENTIFIER);
		personaJuridica = organizationIdentifier != null;
		// Exactly one of the two flags is always true.
		personaFisica = !personaJuridica;
		if (personaJuridica) {
			nif = stripSemantics(organizationIdentifier);
			nifResponsable = stripSemantics(getValue(subject, X509Name.SERIALNUMBER));
		} else {
			nif = stripSemantics(getValue(subject, X509Name.SERIALNUMBER));
		}
		validSince = chain[0].getNotBefore();
		validUntil = chain[0].getNotAfter();
	}

	private static String getValue(X509Principal principal, DERObjectIdentifier oid) {
		Vector values = principal.getValues(oid);
		// A repeated attribute gives only its first value; an absent one gives null.
		return values.isEmpty() ? null : (String) values.get(0);
	}

	private static String stripSemantics(String value) {
		// Removes one leading prefix of five capital letters and a hyphen: "IDCES-123" gives
		// "123". Any such prefix goes, not only IDCES or VATES; other values are unchanged.
		return value == null ? null : value.replaceFirst("^[A-Z]{5}-", "");
	}

	public String getAlias() {
		return alias;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getName() {
		return name;
	}

	public String getNif() {
		return nif;
	}

	public String getNifResponsable() {
		return nifResponsable;
	}

	public Date getValidSince() {
		return validSince;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public boolean isPersonaFisica() {
		return personaFisica;
	}

	public boolean isPersonaJuridica() {
		return personaJuridica;
	}

	public String toString() {
		// One field per line; absent values print as "null".
		return new StringBuffer().append("commonName:").append(getCommonName())
				.append("\n name:").append(getName())
				.append("\n nif:").append(getNif())
				.append("\n nifResponsable:").append(getNifResponsable())
				.append("\n personaFisica:").append(isPersonaFisica())
				.append("\n personaJuridica:").append(isPersonaJuridica())
				.append("\n validSince:").append(getValidSince())
				.append("\n validUntil:").append(getValidUntil())
				.append("\n alias:").append(getAlias()).toString();
	}
}
