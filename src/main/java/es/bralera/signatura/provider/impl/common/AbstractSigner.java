package es.bralera.signatura.provider.impl.common;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;
import es.bralera.signatura.impl.security.ClassLoaderFactory;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;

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

	/** Posición del sello de signPDF(..., url, position, ...): firma invisible. */
	public static final int PDF_SIGN_POSITION_NONE = 0;
	/** Sello en la parte superior de la última página. */
	public static final int PDF_SIGN_POSITION_TOP = 1;
	/** Sello en la parte inferior de la última página. */
	public static final int PDF_SIGN_POSITION_BOTTOM = 2;
	/** Sello en el margen izquierdo de la última página, con el texto girado. */
	public static final int PDF_SIGN_POSITION_LEFT = 3;
	/** Sello en el margen derecho de la última página, con el texto girado. */
	public static final int PDF_SIGN_POSITION_RIGHT = 4;

	/** Opciones de sello de signPDF(..., textoAdicional, stampOptions, ...): firma invisible. */
	public static final int PDF_STAMP_NONE = 0;
	/** Sello en la primera página. */
	public static final int PDF_STAMP_FIRST_PAGE = 1;
	/** Sello en la última página. */
	public static final int PDF_STAMP_LAST_PAGE = 2;

	/**
	 * Stamp metrics in PDF points: font size, distance between baselines, inner padding of the
	 * stamp box and its distance from the page edge.
	 */
	private static final float STAMP_FONT_SIZE = 7;
	private static final float STAMP_LEADING = 9;
	private static final float STAMP_PADDING = 3;
	private static final float STAMP_MARGIN = 10;

	public AbstractSigner(ServiceProviderInterface serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	protected void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public abstract Signature sign(InputStream contentStream, InternalParsedCertificateInterface parsed, String password,
			String contentType, boolean recognized, boolean timeStamp, boolean rawSign, boolean besSignature)
			throws IOException, SignatureException;

	/**
	 * Firma un documento PDF (ver signPDFInternal).
	 */
	public abstract void signPDF(InputStream contentStream, OutputStream signedStream,
			InternalParsedCertificateInterface parsed, String password, String contentType, boolean recognized,
			boolean timestamp, boolean besSignature, String url, int position, boolean allowMultipleSignature)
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
			// The flag is set only after initialize() returns, so a failed initialization is
			// attempted again on the next call.
			initialized = true;
		}
		String parserURL = serviceProvider.getSignaturaProperties().getCertificateParserURL();
		String[] aliases = getAliases();
		Vector out = new Vector();
		for (int i = 0; i < aliases.length; i++) {
			X509Certificate[] chain = getCertChainFromAlias(aliases[i]);
			// Aliases without a private key or with an empty chain are skipped, so the result may
			// be empty.
			if (chain == null || chain.length == 0) {
				continue;
			}
			try {
				// A null or empty parser URL means local parsing. The remote service gets only the
				// end-entity certificate, while local parsing gets the whole chain.
				if (parserURL == null || parserURL.length() == 0) {
					out.add(new ParsedCertificateImpl(serviceProvider, chain, isInSecureDevice(aliases[i]), aliases[i]));
				} else {
					out.add(new CertificateParserRemoteClient(serviceProvider).parseCertificateRemote(parserURL,
							chain[0].getEncoded(), isInSecureDevice(aliases[i]), aliases[i]));
				}
			} catch (Exception e) {
				SigDebug.error(e);
				// One failing alias aborts the whole list; no partial result is returned.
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
			// The whole content is buffered in memory. The stream is read to its end but not
			// closed here.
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
					// signingCertificate identifies the certificate by the SHA-1 hash of its full
					// encoding, whatever digest the signature itself uses.
					byte[] certHash = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
					attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
							new DERSet(new SigningCertificate(new ESSCertID(certHash)))));
				}
				// Even with an empty table this generator adds content type, signing time and
				// message digest; only raw signatures carry no signed attributes.
				signedAttributes = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
			}
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// Only chain[0] signs; the rest of the chain goes into the certificate set below.
			generator.addSigner(pk, chain[0], CMSSignedDataGenerator.DIGEST_SHA256, signedAttributes, null);
			generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(chain)), certProvider));
			// false keeps the content out of the CMS structure, which is what makes the signature
			// detached.
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content.toByteArray()), false,
					Security.getProvider(signatureProvider));
			// Time stamps are added after generation because they cover the finished signature
			// value.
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
			// One time-stamp request is made per signer, over that signer's signature value.
			TimeStampToken token = manager.getTimeStamp(signer.getSignature());
			ASN1EncodableVector unsigned = new ASN1EncodableVector();
			unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ASN1Object.fromByteArray(token.getEncoded()))));
			// This replaces the signer's whole unsigned attribute table, so any unsigned
			// attributes it already had are dropped.
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned)));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	/**
	 * Firma PDF: la firma (CMS separada del rango de bytes, adbe.pkcs7.detached, o ETSI.CAdES.detached
	 * si es PAdES-BES) se añade como una revisión del documento, sin invalidar las anteriores.
	 * @param url la dirección donde se puede verificar el documento, escrita en el sello (puede ser null)
	 * @param position dónde va el sello en la última página: PDF_SIGN_POSITION_NONE (firma invisible),
	 * _TOP, _BOTTOM (bandas horizontales), _LEFT o _RIGHT (bandas verticales, texto girado)
	 * @param allowMultipleSignature si se puede firmar un documento ya firmado
	 * @param timestamp sella el valor de la firma (el sello va en la firma CMS)
	 * @param besSignature firma PAdES-BES
	 * @param signatureProvider el proveedor de la clave
	 */
	protected void signPDFInternal(InputStream contentStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, String url, int position, boolean allowMultipleSignature, boolean timestamp,
			boolean besSignature, String signatureProvider) throws SignatureException {
		try {
			PdfSignatureAppearance appearance = createSignatureAppearance(contentStream, signedStream, chain,
					allowMultipleSignature);
			if (position != PDF_SIGN_POSITION_NONE) {
				String[] lines = stampLines("Firmado electrónicamente por " + getCommonName(chain[0]),
						appearance.getSignDate(), null, verifiableAt(url));
				int page = appearance.getStamper().getReader().getNumberOfPages();
				Rectangle size = appearance.getStamper().getReader().getPageSizeWithRotation(page);
				float rotation = (position == PDF_SIGN_POSITION_LEFT || position == PDF_SIGN_POSITION_RIGHT) ? 90 : 0;
				float[] block = stampSize(lines, rotation);
				// Both axes start centred and each position then fixes one. On a 595 x 842 page
				// with a 200 x 30 block, TOP gives x = 197.5 and y = 842 - 10 - 30 = 802.
				float x = (size.getWidth() - block[0]) / 2;
				float y = (size.getHeight() - block[1]) / 2;
				if (position == PDF_SIGN_POSITION_TOP) {
					y = size.getHeight() - STAMP_MARGIN - block[1];
				} else if (position == PDF_SIGN_POSITION_BOTTOM) {
					y = STAMP_MARGIN;
				} else if (position == PDF_SIGN_POSITION_LEFT) {
					x = STAMP_MARGIN;
				} else if (position == PDF_SIGN_POSITION_RIGHT) {
					x = size.getWidth() - STAMP_MARGIN - block[0];
				} else {
					// Any other non-zero position is rejected; only PDF_SIGN_POSITION_NONE skips
					// the stamp.
					throw new SignatureException("Posición de la firma desconocida: " + position);
				}
				drawStamp(appearance, new Rectangle(x, y, x + block[0], y + block[1]), page, lines, rotation);
			}
			closeSignedPDF(appearance, pk, chain, timestamp, besSignature, signatureProvider);
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			SigDebug.error(e);
			throw new SignatureException("Error generando firma PDF", e);
		}
	}

	/**
	 * Firma PDF con el sello en un rectángulo de la primera o la última página.
	 * @param textoAdicional un texto que se añade al sello (puede ser null)
	 * @param stampOptions PDF_STAMP_NONE (firma invisible), PDF_STAMP_FIRST_PAGE o PDF_STAMP_LAST_PAGE
	 * @param top distancia (en puntos) del borde superior de la página al rectángulo
	 * @param left distancia del borde izquierdo de la página al rectángulo
	 * @param height alto del rectángulo
	 * @param width ancho del rectángulo
	 * @param rotation giro del texto del sello, en grados (sentido antihorario)
	 */
	protected void signPDFInternal(InputStream pdfInputStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, String textoAdicional, int stampOptions, float top, float left, float height,
			float width, float rotation, boolean allowMultipleSignature, boolean timestamp, boolean besSignature,
			String signatureProvider) throws SignatureException {
		try {
			PdfSignatureAppearance appearance = createSignatureAppearance(pdfInputStream, signedStream, chain,
					allowMultipleSignature);
			if (stampOptions != PDF_STAMP_NONE) {
				// Page 1 is used unless the last page is asked for; page numbers start at 1.
				int page = 1;
				if (stampOptions == PDF_STAMP_LAST_PAGE) {
					page = appearance.getStamper().getReader().getNumberOfPages();
				} else if (stampOptions != PDF_STAMP_FIRST_PAGE) {
					throw new SignatureException("Opción de sello desconocida: " + stampOptions);
				}
				float pageHeight = appearance.getStamper().getReader().getPageSizeWithRotation(page).getHeight();
				String[] lines = stampLines("Firmado electrónicamente por " + getCommonName(chain[0]),
						appearance.getSignDate(), null, textoAdicional);
				// top and left count from the upper-left corner, PDF coordinates from the
				// lower-left. With a page height of 842, top 50 and height 40, the box spans y =
				// 752 to 792.
				drawStamp(appearance, new Rectangle(left, pageHeight - top - height, left + width, pageHeight - top),
						page, lines, rotation);
			}
			closeSignedPDF(appearance, pk, chain, timestamp, besSignature, signatureProvider);
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			SigDebug.error(e);
			throw new SignatureException("Error generando firma PDF", e);
		}
	}

	/**
	 * Copia auténtica de un documento PDF: una firma de certificación (no se admiten cambios
	 * posteriores) con el sello de la copia en la primera página.
	 * @param parsed el certificado firmante, cuyo titular y NIF van en el sello
	 * @param url la dirección donde se puede verificar la copia
	 * @param localidad el lugar de la firma
	 * @param x posición horizontal (en puntos) de la esquina inferior izquierda del sello
	 * @param y posición vertical de la esquina inferior izquierda del sello
	 * @param rotation giro del sello, en grados (sentido antihorario)
	 */
	protected void certifyDigitalCopyInternal(InputStream contentStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, InternalParsedCertificateInterface parsed, String url, String localidad, float x,
			float y, float rotation, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		try {
			// Multiple signatures are never allowed here, so a document already signed is
			// rejected.
			PdfSignatureAppearance appearance = createSignatureAppearance(contentStream, signedStream, chain, false);
			appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			appearance.setLocation(localidad);
			// The name falls back to the certificate's common name when the parsed certificate has
			// none.
			String holder = (parsed.getName() != null) ? parsed.getName() : parsed.getCommonName();
			if (parsed.getNif() != null) {
				holder += " (NIF " + parsed.getNif() + ")";
			}
			String[] lines = stampLines("Copia auténtica firmada electrónicamente por " + holder,
					appearance.getSignDate(), localidad, verifiableAt(url));
			float[] block = stampSize(lines, rotation);
			// The stamp always goes on page 1, with its box sized to the rotated text and its
			// lower-left corner at (x, y).
			drawStamp(appearance, new Rectangle(x, y, x + block[0], y + block[1]), 1, lines, rotation);
			closeSignedPDF(appearance, pk, chain, timestamp, besSignature, signatureProvider);
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			SigDebug.error(e);
			throw new SignatureException("Error generando firma PDF", e);
		}
	}

	/**
	 * Firma PDF con el aspecto que da un AppearanceGeneratorDelegate.
	 * @param pdfSignerDelegate el nombre de la clase del AppearanceGeneratorDelegate
	 * @param additionalParameters los parámetros que recibe el delegado
	 */
	protected void signPDFWithAppearanceGeneratorDelegateInternal(InputStream contentStream, OutputStream signedStream,
			PrivateKey pk, X509Certificate[] chain, String pdfSignerDelegate, Map additionalParameters,
			boolean allowMultipleSignature, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		signPDFWithDelegate(contentStream, signedStream, pk, chain, pdfSignerDelegate, additionalParameters,
				PdfSignatureAppearance.NOT_CERTIFIED, allowMultipleSignature, timestamp, besSignature, signatureProvider);
	}

	/**
	 * Copia auténtica (firma de certificación, no se admiten cambios posteriores) con el aspecto que da
	 * un AppearanceGeneratorDelegate.
	 */
	protected void certifyDigitalCopyWithAppearanceGeneratorDelegateInternal(InputStream contentStream,
			OutputStream signedStream, PrivateKey pk, X509Certificate[] chain, String pdfSignerDelegate,
			Map pdfSignerDelegateParams, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		signPDFWithDelegate(contentStream, signedStream, pk, chain, pdfSignerDelegate, pdfSignerDelegateParams,
				PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, false, timestamp, besSignature, signatureProvider);
	}

	private void signPDFWithDelegate(InputStream contentStream, OutputStream signedStream, PrivateKey pk,
			X509Certificate[] chain, String pdfSignerDelegate, Map parameters, int certificationLevel,
			boolean allowMultipleSignature, boolean timestamp, boolean besSignature, String signatureProvider)
			throws SignatureException {
		try {
			// The delegate class must be an AppearanceGeneratorDelegate with a public no-argument
			// constructor. A missing or wrong class ends as SignatureException.
			AppearanceGeneratorDelegate delegate = (AppearanceGeneratorDelegate) ClassLoaderFactory.getFactory()
					.getMasterClassLoader().loadClass(pdfSignerDelegate).newInstance();
			PdfSignatureAppearance appearance = createSignatureAppearance(contentStream, signedStream, chain,
					allowMultipleSignature);
			appearance.setCertificationLevel(certificationLevel);
			delegate.generateAppearance(appearance, chain, parameters);
			closeSignedPDF(appearance, pk, chain, timestamp, besSignature, signatureProvider);
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			SigDebug.error(e);
			throw new SignatureException("Error generando firma PDF", e);
		}
	}

	/**
	 * Abre el documento para añadirle una firma (en modo incremental); la firma es invisible mientras
	 * no se le dé un rectángulo.
	 */
	private PdfSignatureAppearance createSignatureAppearance(InputStream pdfInputStream, OutputStream signedStream,
			X509Certificate[] chain, boolean allowMultipleSignature) throws Exception {
		PdfReader reader = new PdfReader(pdfInputStream);
		// Existing signatures are counted by their signature field names.
		if (!allowMultipleSignature && reader.getAcroFields().getSignatureNames().size() > 0) {
			throw new SignatureException("El documento PDF ya está firmado");
		}
		// '\0' keeps the document's PDF version, null keeps the output in memory, and true appends
		// an incremental revision, so earlier signatures remain valid.
		PdfStamper stamper = PdfStamper.createSignature(reader, signedStream, '\0', null, true);
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		// Only the chain is given here. The signature bytes are computed in closeSignedPDF and
		// written afterwards.
		appearance.setCrypto(null, chain, null, null);
		// With Acrobat 6 layering the status layers 1 and 3 are left out; the stamp text goes on
		// layer 2.
		appearance.setAcro6Layers(true);
		return appearance;
	}

	/**
	 * Firma el rango de bytes del documento (firma CMS separada, con sello de tiempo si se pide) y la
	 * escribe en el diccionario de la firma.
	 */
	private void closeSignedPDF(PdfSignatureAppearance appearance, PrivateKey pk, X509Certificate[] chain,
			boolean timestamp, boolean besSignature, String signatureProvider) throws Exception {
		PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE,
				besSignature ? new PdfName("ETSI.CAdES.detached") : PdfName.ADBE_PKCS7_DETACHED);
		dictionary.setDate(new PdfDate(appearance.getSignDate()));
		dictionary.setName(getCommonName(chain[0]));
		if (appearance.getReason() != null) {
			dictionary.setReason(appearance.getReason());
		}
		if (appearance.getLocation() != null) {
			dictionary.setLocation(appearance.getLocation());
		}
		appearance.setCryptoDictionary(dictionary);
		// Espacio para la firma: la firma y sus atributos, la cadena y, si lo hay, el sello de tiempo.
		int size = 8192 + (timestamp ? 16384 : 0);
		for (int i = 0; i < chain.length; i++) {
			size += chain[i].getEncoded().length;
		}
		HashMap exclusions = new HashMap();
		// Contents is written in hex, two characters per byte plus the enclosing angle brackets,
		// so 27576 bytes take 55154 characters.
		exclusions.put(PdfName.CONTENTS, new Integer(size * 2 + 2));
		// After preClose the document layout is fixed; only the reserved Contents can still be
		// filled.
		appearance.preClose(exclusions);
		// The range stream is every byte of the output except the reserved Contents value, so it
		// can only be read after preClose.
		byte[] pkcs7 = generateCMSSignature(pk, chain, "application/pdf", appearance.getRangeStream(), timestamp, false,
				besSignature, "BC", signatureProvider).getPkcs7();
		// The reserved space cannot grow after preClose, so a larger signature is refused.
		if (pkcs7.length > size) {
			throw new SignatureException("La firma no cabe en el espacio reservado del documento PDF");
		}
		// Zero padding makes the value exactly the reserved size.
		byte[] contents = new byte[size];
		System.arraycopy(pkcs7, 0, contents, 0, pkcs7.length);
		PdfDictionary update = new PdfDictionary();
		update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
		appearance.close(update);
	}

	/**
	 * Líneas del sello: el firmante, la fecha (con el lugar, si lo hay) y, si lo hay, un texto más.
	 */
	private static String[] stampLines(String signedBy, Calendar date, String place, String text) {
		Vector lines = new Vector();
		lines.add(signedBy);
		// The date is formatted in the JVM's default time zone.
		String when = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date.getTime());
		// An empty place or text counts as absent.
		lines.add((place != null && place.length() > 0) ? place + ", " + when : when);
		if (text != null && text.length() > 0) {
			lines.add(text);
		}
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	private static String verifiableAt(String url) {
		return (url != null && url.length() > 0) ? "Verificable en " + url : null;
	}

	/**
	 * Ancho y alto del sello con esas líneas, girado rotation grados.
	 */
	private static float[] stampSize(String[] lines, float rotation) throws Exception {
		float[] text = textSize(lines);
		double angle = Math.toRadians(rotation);
		float cos = (float) Math.abs(Math.cos(angle));
		float sin = (float) Math.abs(Math.sin(angle));
		// This is the bounding box of the rotated block: at 90 degrees a 120 x 33 block becomes 33
		// x 120.
		return new float[] {text[0] * cos + text[1] * sin, text[0] * sin + text[1] * cos};
	}

	/**
	 * Ancho y alto del texto del sello sin girar.
	 */
	private static float[] textSize(String[] lines) throws Exception {
		float width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, stampFont().getWidthPoint(lines[i], STAMP_FONT_SIZE));
		}
		// Each line adds one leading and the padding goes on both sides, so three lines give 3 * 9
		// + 2 * 3 = 33 points of height.
		return new float[] {width + 2 * STAMP_PADDING, lines.length * STAMP_LEADING + 2 * STAMP_PADDING};
	}

	/**
	 * Hace visible la firma en ese rectángulo de la página, con las líneas del sello giradas rotation
	 * grados y colocadas desde la esquina inferior izquierda del rectángulo.
	 */
	private static void drawStamp(PdfSignatureAppearance appearance, Rectangle rect, int page, String[] lines,
			float rotation) throws Exception {
		// The rectangle makes the signature visible on that page; the field name is left to iText.
		appearance.setVisibleSignature(rect, page, null);
		PdfTemplate layer = appearance.getLayer(2);
		float[] text = textSize(lines);
		double angle = Math.toRadians(rotation);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		// El texto girado se desplaza para que su caja empiece en la esquina del rectángulo.
		float[] xs = {0, text[0] * cos, -text[1] * sin, text[0] * cos - text[1] * sin};
		float[] ys = {0, text[0] * sin, text[1] * cos, text[0] * sin + text[1] * cos};
		float minX = 0;
		float minY = 0;
		for (int i = 0; i < 4; i++) {
			minX = Math.min(minX, xs[i]);
			minY = Math.min(minY, ys[i]);
		}
		// Rotation plus that shift: at 90 degrees the lowest x is -h, so the text moves h points
		// right and starts at the box corner.
		layer.concatCTM(cos, sin, -sin, cos, -minX, -minY);
		layer.beginText();
		layer.setFontAndSize(stampFont(), STAMP_FONT_SIZE);
		for (int i = 0; i < lines.length; i++) {
			layer.setTextMatrix(STAMP_PADDING, text[1] - STAMP_PADDING - (i + 1) * STAMP_LEADING + STAMP_FONT_SIZE / 4);
			layer.showText(lines[i]);
		}
		layer.endText();
	}

	private static BaseFont stampFont() throws Exception {
		// Helvetica is a standard PDF font, so it is not embedded; text is encoded as WinAnsi.
		return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
	}

	private static String getCommonName(X509Certificate cert) {
		return PdfPKCS7.getSubjectFields(cert).getField("CN");
	}
}
