/*
 * Judges a remote PDF signing execution by its result: verify makes sure BouncyCastle is installed
 * as provider BC, then returns 1 when the result is a SignatureException and 0 otherwise. analizar
 * opens a PDF with iText and checks its signature-field count, each signature's integrity and
 * optional PAdES-BES rules. The timestamp helpers extract RFC 3161 tokens from a signer's unsigned
 * attributes and match each imprint against a SHA-1 of the signature value.
 */
package es.bralera.signatura.test.impl.signature.remote.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.test.core.DynamicQueryResolver;
import es.bralera.signatura.test.core.Execution;
import es.bralera.signatura.test.core.ExecutionData;
import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;
import es.bralera.signatura.test.core.RemoteExecutionVerification;
import es.bralera.signatura.test.impl.signature.data.PDFSingleSignatureExecutionData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.w3c.dom.Node;

public class BadPDFExecutionRemoteVerifier implements RemoteExecutionVerification{
	private static final long serialVersionUID = 1L;

	/** Identificador OID para los sellos de tiempo (RFC 3161) */
	public static DERObjectIdentifier OID_TIMESTAMP_SIGNER = new DERObjectIdentifier(
			"1.2.840.113549.1.9.16.2.14");

	public int expectedSignersLength = 1;

	public Integer verify (Execution ex, Map globalVariables) {
		// Load BouncyCastle as security provider
		try {
			// Installed once per JVM; the digest, iText and timestamp calls look BC up by name.
			if (java.security.Security.getProvider("BC") == null) {
				java.security.Provider p = new org.bouncycastle.jce.provider.BouncyCastleProvider();
				java.security.Security.addProvider(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		SignatureException exception = null;
		if (ex.getResult() != null) {
			try {
				// A byte[] or any other non-SignatureException result throws ClassCastException,
				// which the catch turns into 0.
				exception = (SignatureException) ex.getResult();
				return new Integer(1);
			} catch (Throwable t) {
				t.printStackTrace();
				return new Integer(0);
			}
		} else {
			ex.setResult(ex.getResult());
			return new Integer(0);
		}
	}


	/**
	 * Returns false only on a signature-field count mismatch; every other failure is thrown. The
	 * parameter shadows the field of the same name.
	 */
	public boolean analizar (Execution ex, Map globalVariables, PDFSingleSignatureExecutionData data, byte[] documento, int expectedSignersLength) throws Exception {
		PdfReader pdfReader = null;
		AcroFields acroFields = null;

		pdfReader = new PdfReader(new ByteArrayInputStream(documento));

		acroFields = pdfReader.getAcroFields();

		ArrayList signatureNames = acroFields.getSignatureNames();
		// Sorting by name fixes the order of checks, e.g. Signature1 before Signature2, so the
		// first failing field reported is predictable.
		Collections.sort(signatureNames);
		// Example: one expected signer and a PDF with two signature fields gives false before any
		// signature is verified.
		if (expectedSignersLength != signatureNames.size()) {
			return false;
		}



		int i = 0;
		for (i = 0; i < signatureNames.size(); ++i) {
			String sigName = (String) signatureNames.get(i);

			// Verificamos la validez de la firma
			try {
				// PdfPKCS7.verify recomputes the digest of the signed byte ranges, so a document
				// altered after signing fails here.
				if (!acroFields.verifySignature(sigName, "BC").verify()) {
					throw new Exception("La firma '" + sigName
							+ "' no es valida en el documento PDF");
				}
			} catch (SignatureException e) {
				throw new Exception("Error verificando firma '" + sigName
						+ "' en el documento PDF");
			}

			// Obtenemos el manifiesto de la firma
			PdfDictionary pdfDictionary = acroFields
					.getSignatureDictionary(sigName);
			// Building CMSSignedData parses the /Contents bytes, so a malformed container throws
			// out of analizar.
			PdfObject ob = pdfDictionary.get(PdfName.CONTENTS);
			CMSSignedData cmsSignedData = new CMSSignedData(ob.getBytes());

			// Check PAdES BES
			if (Boolean.parseBoolean(DynamicQueryResolver.resolveString(
					data.getCheckPAdESBES(), globalVariables))) {
				// Runs only when checkPAdESBES, after DynamicQueryResolver fills in global
				// variables, reads as true ignoring case; PAdES-BES requires no /Cert entry and a
				// /SubFilter of /ETSI.CAdES.detached.
				if (pdfDictionary.get(PdfName.CERT) != null) {
					throw new Exception(
							"No puede haber una entrada CERT en el diccionario para cumplir PAdES BES");
				} else {
					// PdfName.toString keeps the leading slash; a missing /SubFilter makes this
					// call throw NullPointerException.
					if (!pdfDictionary.get(PdfName.SUBFILTER).toString()
							.equals("/ETSI.CAdES.detached")) {
						throw new Exception(
								"La entrada SUBFILTER del diccionario debe contener ETSI.CAdES.detached para cumplir PAdES BES");
					}
				}
			}

		}
		return true;

	}



	/**
	 * Returns true only if every token of every signer passes, and also when there are none; &&
	 * short-circuits, so tokens after a failure are not validated.
	 */
	protected boolean verificarTimestamps(CMSSignedData cmsSignedData)
			throws Exception {

		CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection",
				"BC");
		SignerInformationStore signerInformationStore = cmsSignedData.getSignerInfos();

		ArrayList signers = new ArrayList(signerInformationStore.getSigners());
		Iterator it = signers.iterator();

		boolean verified = true;
		while (it.hasNext()) {

			SignerInformation signer = (SignerInformation) it.next();
			List sellos = recuperarSellosFirmanteSigner(signer);
			byte[] digest = signer.getContentDigest();
			Iterator it2 = sellos.iterator();

			while (it2.hasNext()) {

				TimeStampToken tst = (TimeStampToken) it2.next();
				verified = verified
						&& verifyTimestamp(tst, signer, digest);
			}

		}

		return verified;
	}


	/**
	 * Recupera los sellos de tiempo para la firma electrónica.
	 */
	public static List recuperarSellosFirmanteSigner(SignerInformation signer)
			throws Exception {

		List sellos = new ArrayList();

		//SI: unsignedAtts
		byte[] encoded = null;
		TimeStampToken tst = null;
		CMSSignedData contentInfo = null;

		// No unsigned attributes means no timestamps: an empty list, never null.
		if (signer.getUnsignedAttributes() == null) {
			return sellos;
		}

		Attribute att = signer.getUnsignedAttributes().get(OID_TIMESTAMP_SIGNER);

		if (att != null) {
			ASN1Set values = att.getAttrValues ();
			// Each value is one DER-encoded SignedData token; a malformed value throws and aborts
			// the whole list.
			for (int ia = 0; ia < values.size(); ia++) {
				DEREncodable  token = values.getObjectAt(ia);

				encoded = token.getDERObject ().getDEREncoded();
				contentInfo = new CMSSignedData(encoded);
				tst = new TimeStampToken(contentInfo);
				sellos.add(tst);
			}
		}

		return sellos;
	}


	/**
	 * True only if the first certificate matching the token's signer ID validates it and its
	 * imprint equals the SHA-1 of the signature value; a null token or no matching certificate
	 * gives false, and failures become SignatureVerifyException.
	 */
	protected boolean verifyTimestamp(TimeStampToken tst, SignerInformation si, byte [] documentDigest)
	throws SignatureProviderException, IOException, SignatureVerifyException {

		boolean timeStampVerified = false;
		try {

			byte[] signatureDigest = digest(si.getSignature());

			if (tst != null) {
				CertStore certs = tst.getCertificatesAndCRLs(
						"Collection", "BC");

				if (certs != null) {
					Collection certificates = certs.getCertificates(tst.getSID());
					if (certificates!= null && certificates.size() > 0) {
						java.security.cert.X509Certificate timeStampCertificate = getTimeStampCertificates(certificates)[0];

						try {
							tst.validate(timeStampCertificate, "BC");
							timeStampVerified = true;
							TimeStampTokenInfo tsTokenInfo = tst.getTimeStampInfo();
							byte[]hashTimeStamp = tsTokenInfo.getMessageImprintDigest();

							// Example: a 32-byte SHA-256 imprint against the 20-byte SHA-1 digest
							// gives false without comparing bytes.
							timeStampVerified = timeStampVerified && (hashTimeStamp.length == signatureDigest.length);
							int i = 0;
							while (i < signatureDigest.length && timeStampVerified) {
								timeStampVerified = timeStampVerified && (hashTimeStamp[i] == signatureDigest[i]);
								++i;
							}
						} catch (Exception e) {
							throw new SignatureVerifyException(e);
						}

					}
				}
			}
			return timeStampVerified;
		} catch (Exception e) {
			throw new SignatureVerifyException(e);
		}

	}


	/**
	 * SHA-1 through BC, so 20 bytes out, and NoSuchProviderException if BC is missing.
	 */
	public static byte[] digest(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest digester = MessageDigest.getInstance("SHA-1", "BC");
		digester.update(data);
		return digester.digest();
	}


	/**
	 * An element that is not an X509Certificate makes toArray throw ArrayStoreException.
	 */
	public java.security.cert.X509Certificate[] getTimeStampCertificates(Collection certCollection)
	throws Exception {

		Iterator certIt = certCollection.iterator();
		Vector v = new Vector();
		while (certIt.hasNext()) {
			v.add(certIt.next());
		}
		return (java.security.cert.X509Certificate[]) v.toArray (new java.security.cert.X509Certificate[v.size()]);
	}

	/**
	 * Delegates to a fresh PDFSingleSignatureExecutionData, the data type analizar takes.
	 */
	public ExecutionData parseData(ExecutionDirector executionDirector, Node item)
			throws ExecutionDataParseException {
		PDFSingleSignatureExecutionData d = new PDFSingleSignatureExecutionData();
		d.parseData(executionDirector, item);
		return d;
	}

}
