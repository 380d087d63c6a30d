package es.bralera.signatura.provider.impl.common;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;
import es.bralera.signatura.impl.tsp.TimeStampManagerInterface;
import es.bralera.signatura.impl.tsp.TimeStampManagerService;
import es.bralera.signatura.impl.util.SigDebug;
import es.bralera.signatura.provider.impl.common.remote.CertificateParserRemoteClient;
import es.bralera.signatura.provider.tradise.TradiseSignature;
import es.bralera.signatura.provider.tradise.TradiseSignatureRaw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Base de los proveedores de firma: da sus certificados al firmador y genera las firmas CMS con
 * las claves que el proveedor obtiene de su almacén.
 */
public abstract class AbstractSigner {

	protected ServiceProviderInterface serviceProvider = null;
	protected String providerName = null;
	private boolean initialized = false;

	public AbstractSigner(ServiceProviderInterface serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	protected void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public abstract Signature sign(InputStream contentStream, InternalParsedCertificateInterface parsed, String password,
			String contentType, boolean recognized, boolean timeStamp, boolean rawSign, boolean besSignature)
			throws IOException, SignatureException;

	protected abstract String[] getAliases() throws SignatureProviderException;

	/**
	 * Cadena del certificado de un alias con clave privada; null si el alias no tiene clave.
	 */
	protected abstract X509Certificate[] getCertChainFromAlias(String alias) throws SignatureProviderException;

	protected abstract void initialize() throws SignatureProviderException;

	protected abstract boolean isInSecureDevice(String alias);

	public SSLSocketFactory getSSLSocketFactory() throws ServiceProviderException {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * Los certificados con clave privada del proveedor. Se analizan aquí o, si la configuración da
	 * la URL de un servicio de análisis (certificateParser.url), en ese servicio.
	 */
	public InternalParsedCertificateInterface[] getParsedCertificates() throws SignatureException {
		if (!initialized) {
			initialize();
			initialized = true;
		}
		String parserURL = serviceProvider.getSignaturaProperties().getCertificateParserURL();
		String[] aliases = getAliases();
		Vector out = new Vector();
		for (int i = 0; i < aliases.length; i++) {
			X509Certificate[] chain = getCertChainFromAlias(aliases[i]);
			if (chain == null || chain.length == 0) {
				continue;
			}
			try {
				if (parserURL == null || parserURL.length() == 0) {
					out.add(new ParsedCertificateImpl(serviceProvider, chain, isInSecureDevice(aliases[i]), aliases[i]));
				} else {
					out.add(new CertificateParserRemoteClient(serviceProvider).parseCertificateRemote(parserURL,
							chain[0].getEncoded(), isInSecureDevice(aliases[i]), aliases[i]));
				}
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureCertNotFoundException(aliases[i] + ": " + e.getMessage(), e);
			}
		}
		return (InternalParsedCertificateInterface[]) out.toArray(new InternalParsedCertificateInterface[out.size()]);
	}

	/**
	 * Firma CMS separada (SHA-256) del contenido.
	 * @param pk la clave privada
	 * @param chain la cadena del certificado firmante, que va en la firma
	 * @param contentType el tipo de documento de la firma
	 * @param contentStream el contenido
	 * @param timeStamp añade a cada firmante el sello de tiempo de su firma (atributo no firmado
	 * id-aa-signatureTimeStampToken)
	 * @param raw firma sin atributos firmados (una TradiseSignatureRaw)
	 * @param bes añade el atributo firmado signingCertificate (CAdES-BES)
	 * @param certProvider el proveedor del almacén de certificados
	 * @param signatureProvider el proveedor de la clave, que firma
	 */
	protected Signature generateCMSSignature(PrivateKey pk, X509Certificate[] chain, String contentType,
			InputStream contentStream, boolean timeStamp, boolean raw, boolean bes, String certProvider,
			String signatureProvider) throws IOException, SignatureException {
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int read;
			while ((read = contentStream.read(b)) != -1) {
				content.write(b, 0, read);
			}
			DefaultSignedAttributeTableGenerator signedAttributes = null;
			if (!raw) {
				ASN1EncodableVector attributes = new ASN1EncodableVector();
				if (bes) {
					byte[] certHash = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
					attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
							new DERSet(new SigningCertificate(new ESSCertID(certHash)))));
				}
				signedAttributes = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
			}
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSigner(pk, chain[0], CMSSignedDataGenerator.DIGEST_SHA256, signedAttributes, null);
			generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(chain)), certProvider));
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content.toByteArray()), false,
					Security.getProvider(signatureProvider));
			if (timeStamp) {
				signedData = addTimeStamps(signedData, chain[0]);
			}
			if (raw) {
				return new TradiseSignatureRaw(serviceProvider, signedData.getEncoded(), contentType);
			}
			return new TradiseSignature(serviceProvider, signedData.getEncoded(), contentType);
		} catch (IOException e) {
			throw e;
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			SigDebug.error(e);
			throw new SignatureException("Error generando firma", e);
		}
	}

	/**
	 * Sella la firma de cada firmante con el gestor de sellos del emisor del certificado.
	 */
	private CMSSignedData addTimeStamps(CMSSignedData signedData, X509Certificate cert) throws Exception {
		TimeStampManagerInterface manager = new TimeStampManagerService(serviceProvider).getTimestampManager(cert);
		Vector signers = new Vector();
		Iterator it = signedData.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			TimeStampToken token = manager.getTimeStamp(signer.getSignature());
			ASN1EncodableVector unsigned = new ASN1EncodableVector();
			unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ASN1Object.fromByteArray(token.getEncoded()))));
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned)));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	private SignatureException pdfNotAvailable() {
		return new SignatureException("La firma de documentos PDF aún no está disponible en este proveedor");
	}

	protected void signPDFInternal(InputStream contentStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, String url, int position, boolean allowMultipleSignature, boolean timestamp,
			boolean besSignature, String signatureProvider) throws SignatureException {
		throw pdfNotAvailable();
	}

	protected void signPDFInternal(InputStream pdfInputStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, String textoAdicional, int stampOptions, float top, float left, float height,
			float width, float rotation, boolean allowMultipleSignature, boolean timestamp, boolean besSignature,
			String signatureProvider) throws SignatureException {
		throw pdfNotAvailable();
	}

	protected void certifyDigitalCopyInternal(InputStream contentStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, InternalParsedCertificateInterface parsed, String url, String localidad, float x,
			float y, float rotation, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		throw pdfNotAvailable();
	}

	protected void signPDFWithAppearanceGeneratorDelegateInternal(InputStream contentStream, OutputStream signedStream,
			PrivateKey pk, X509Certificate[] chain, String pdfSignerDelegate, Map additionalParameters,
			boolean allowMultipleSignature, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		throw pdfNotAvailable();
	}

	protected void certifyDigitalCopyWithAppearanceGeneratorDelegateInternal(InputStream contentStream,
			OutputStream signedStream, PrivateKey pk, X509Certificate[] chain, String pdfSignerDelegate,
			Map pdfSignerDelegateParams, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		throw pdfNotAvailable();
	}
}
