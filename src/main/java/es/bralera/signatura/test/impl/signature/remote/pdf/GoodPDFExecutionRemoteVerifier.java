/*
 * Checks that a remote PDF signing execution produced a correctly signed document: verify installs
 * BouncyCastle as provider BC if needed, reads the result as PDF bytes and runs analizar on them
 * with the execution's PDFSingleSignatureExecutionData. It returns 1 on success, 0 on a count
 * mismatch or a null or non-byte[] result, and -1 when analysis throws. The timestamp helpers
 * extract RFC 3161 tokens from signer attributes and match each imprint against a SHA-1 of the
 * signature value.
 */
package es.bralera.signatura.test.impl.signature.remote.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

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
import java.security.SignatureException;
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

public class GoodPDFExecutionRemoteVerifier implements RemoteExecutionVerification{
	private static final long serialVersionUID = 1L;

	/** Identificador OID para los sellos de tiempo (RFC 3161) */
	public static DERObjectIdentifier OID_TIMESTAMP_SIGNER = new DERObjectIdentifier(
			"1.2.840.113549.1.9.16.2.14");

	public int expectedSignersLength = 1;

	public Integer verify (Execution ex, Map globalVariables) {
		// Load BouncyCastle as security provider
		try {
			// BC must exist before analizar, since the iText, digest and timestamp calls name that
			// provider.
			if (java.security.Security.getProvider("BC") == null) {
				java.security.Provider p = new org.bouncycastle.jce.provider.BouncyCastleProvider();
				java.security.Security.addProvider(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ByteArrayInputStream documento = null;
		if (ex.getResult() != null) {
			try {
				// If the result is not a byte[], this cast throws before documento is set, so the
				// catch returns 0 rather than -1.
				documento = new ByteArrayInputStream((byte[]) ex .getResult());
				// An exception is raised (if necessary)
				boolean valid = analizar(ex, globalVariables, (PDFSingleSignatureExecutionData)ex.getData(), (byte[]) ex.getResult(), expectedSignersLength);
				if (valid) {
					// verification by us
					ex.setResult((byte[]) ex.getResult());

					return new Integer(1);
				} else {
					if (documento != null) {
						ex.setResult((byte[]) ex.getResult());
					}
					return new Integer(0);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// documento is set only after the byte[] cast succeeds, so -1 marks a document
				// that was read but failed analysis, e.g. an invalid signature, a broken CMS
				// container or a failed PAdES-BES rule.
				if (documento != null) {
					ex.setResult((byte[]) ex.getResult());
					return new Integer(-1);
				}
				return new Integer(0);
			}
		} else {
			ex.setResult((byte[]) ex.getResult());
			return new Integer(0);
		}
	}



	/**
	 * Returns false only when the signature-field count differs from the expected one, true when
	 * all fields pass; other failures are thrown. The expectedSignersLength parameter shadows the
	 * field.
	 */
	public boolean analizar (Execution ex, Map globalVariables, PDFSingleSignatureExecutionData data, byte[] documento, int expectedSignersLength) throws Exception {
		PdfReader pdfReader = null;
		AcroFields acroFields = null;

		pdfReader = new PdfReader(new ByteArrayInputStream(documento));

		acroFields = pdfReader.getAcroFields();

		ArrayList signatureNames = acroFields.getSignatureNames();

		Collections.sort(signatureNames);


		// Example: expecting 1 with two signature fields returns false before any check; expecting
		// 0 with none returns true.
		if (expectedSignersLength != signatureNames.size()) {
			return false;
		}

		int i = 0;

		for (i = 0; i < signatureNames.size(); ++i) {
			String sigName = (String) signatureNames.get(i);

			// Verificamos la validez de la firma
			try {
				// PdfPKCS7.verify recomputes the digest of the signed byte ranges and checks the
				// signature, so edits after signing fail here.
				if (!acroFields.verifySignature(sigName, "BC").verify()) {
					throw new Exception("La firma '" + sigName
							+ "' no es valida en el documento PDF");
				}
			} catch (SignatureException e) {
				// Only java.security.SignatureException is turned into this message; other
				// failures propagate unchanged.
				throw new Exception("Error verificando firma '" + sigName
						+ "' en el documento PDF");
			}

			// Obtenemos el manifiesto de la firma
			PdfDictionary pdfDictionary = acroFields.getSignatureDictionary(sigName);
			PdfObject ob = pdfDictionary.get(PdfName.CONTENTS);

			// Parsing /Contents as CMS throws on malformed bytes, which verify reports as -1.
			CMSSignedData cmsSignedData = new CMSSignedData(ob.getBytes());

			// Check PAdES BES
			if (Boolean.parseBoolean(DynamicQueryResolver.resolveString(
					data.getCheckPAdESBES(), globalVariables))) {
				// Applied only when checkPAdESBES, resolved against the global variables, reads as
				// true ignoring case; PAdES-BES forbids a /Cert entry and needs /SubFilter
				// /ETSI.CAdES.detached.
				if (pdfDictionary.get(PdfName.CERT) != null) {
					throw new Exception("No puede haber una entrada CERT en el diccionario para cumplir PAdES BES");
				} else {
					// PdfName.toString includes the leading slash; an absent /SubFilter makes get
					// return null and this line throw NullPointerException.
					if (!pdfDictionary.get(PdfName.SUBFILTER).toString().equals("/ETSI.CAdES.detached")) {
						throw new Exception("La entrada SUBFILTER del diccionario debe contener ETSI.CAdES.detached para cumplir PAdES BES");
					}
				}
			}
		}
		return true;
	}

	/**
	 * True only if every timestamp of every signer passes, and true when there are none; once one
	 * fails, && skips validating the rest.
	 */
	protected boolean verificarTimestamps(CMSSignedData cmsSignedData)
			throws Exception {

		CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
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

		if (signer.getUnsignedAttributes() == null) {
			return sellos;
		}

		Attribute att = signer.getUnsignedAttributes().get(OID_TIMESTAMP_SIGNER);

		if (att != null) {
			ASN1Set values = att.getAttrValues ();
			// Each attribute value is one DER-encoded SignedData token; any malformed value throws
			// for the whole list.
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
	 * True only when the first certificate matching the token's signer ID validates it and its
	 * imprint equals the SHA-1 of the signature value; a null token or no matching certificate
	 * gives false, and exceptions become SignatureVerifyException.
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
							// fails on length alone.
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
	 * SHA-1 via BC, giving 20 bytes; throws NoSuchProviderException if verify has not installed
	 * BC.
	 */
	public static byte[] digest(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest digester = MessageDigest.getInstance("SHA-1", "BC");
		digester.update(data);
		return digester.digest();
	}


	/**
	 * Copies in iteration order; a non-X509Certificate element makes toArray throw
	 * ArrayStoreException.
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
	 * Delegates the XML node to a fresh PDFSingleSignatureExecutionData, the type verify expects
	 * from the execution's data.
	 */
	public ExecutionData parseData(ExecutionDirector executionDirector, Node item)
			throws ExecutionDataParseException {
		PDFSingleSignatureExecutionData d = new PDFSingleSignatureExecutionData();
		d.parseData(executionDirector, item);
		return d;
	}

}
