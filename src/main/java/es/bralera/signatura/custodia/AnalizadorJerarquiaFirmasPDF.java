package es.bralera.signatura.custodia;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.JerarquiaFirmasData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoPDFFirmadoException;
import es.bralera.signatura.error.FirmaVerifyException;
import es.bralera.signatura.error.SignedDataVerifyException;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Analizador de la jerarquía de firmas de un documento PDF firmado. Cada firma del PDF es un
 * nivel: la de la primera revisión es el nivel 1, la de la siguiente el nivel 2, etc. Cada una es
 * un PKCS#7 sobre los bytes de su ByteRange.
 */
public class AnalizadorJerarquiaFirmasPDF extends AnalizadorJerarquiaFirmas {

	/**
	 * Indica si se comprueba que las firmas son CAdES-BES.
	 */
	private boolean comprobarCAdESBES;

	/**
	 * Constructor.
	 * 
	 * @param documento
	 *            Documento PDF a analizar.
	 * @param jerarquiaFirmas
	 *            Jerarquía de firmas que va a ser usada para verificar el documento.
	 * @param comprobarCAdESBES
	 *            true si cada firma debe llevar el atributo firmado signingCertificate (CAdES-BES).
	 * @throws CustodiaException
	 */
	public AnalizadorJerarquiaFirmasPDF(DocumentoData documento, JerarquiaFirmasData jerarquiaFirmas,
			boolean comprobarCAdESBES) throws CustodiaException {
		super(documento, jerarquiaFirmas);
		this.comprobarCAdESBES = comprobarCAdESBES;
	}

	/**
	 * Verifica las firmas del PDF nivel a nivel según la jerarquía.
	 */
	public void analizar() {
		try {
			// The whole document is parsed from memory. getByteRange later reads the signed bytes
			// from this same reader.
			final PdfReader pdfReader = new PdfReader(new ByteArrayInputStream(documento.getBytes()));
			final AcroFields acroFields = pdfReader.getAcroFields();
			// Copied into a list so it can be sorted. An unsigned PDF is rejected rather than
			// treated as level 0.
			ArrayList<String> nombresFirmas = new ArrayList<String>(acroFields.getSignatureNames());
			if (nombresFirmas.size() == 0) {
				throw new DocumentoPDFFirmadoException("El documento PDF no está firmado");
			}
			// Las firmas se ordenan por la revisión del documento que cierran
			Collections.sort(nombresFirmas, new Comparator<String>() {
				// Ascending revision, so the first signature added is level 1 and the last one is
				// the highest level.
				public int compare(String firma1, String firma2) {
					return acroFields.getRevision(firma1) - acroFields.getRevision(firma2);
				}
			});
			boolean completa = true;
			for (int nivel = 1; nivel <= nombresFirmas.size(); nivel++) {
				BitLog.debug("AnalizadorJerarquiaFirmasPDF. Nivel " + nivel + ": firma " + nombresFirmas.get(nivel - 1));
				CMSSignedData cmsSignedData = obtenerFirma(pdfReader, acroFields.getSignatureDictionary(nombresFirmas.get(nivel - 1)), nivel);
				// The verification runs before the &&, so every level is verified even after one
				// has failed.
				completa = verificarFirmasNivel(cmsSignedData, nivel) && completa;
				if (comprobarCAdESBES) {
					comprobarCAdESBES(cmsSignedData, nivel);
				}
			}
			// Complete only if every level verified and there are at least getNivelMaximo
			// signatures. Signatures beyond that maximum do not make it incomplete.
			jerarquiaCompleta = completa && nombresFirmas.size() >= jerarquiaFirmas.getNivelMaximo();
		} catch (IOException iox) {
			throw new DocumentoPDFFirmadoException(iox);
		} catch (CMSException cmx) {
			// CMS parse errors and security-provider errors map to the same exception and differ
			// only in the flag.
			throw new SignedDataVerifyException(cmx, true);
		} catch (GeneralSecurityException gsx) {
			throw new SignedDataVerifyException(gsx, false);
		}
	}

	/**
	 * Obtiene el PKCS#7 de una firma del PDF con los datos que firma: los bytes de su ByteRange
	 * (firmas separadas) o, en las adbe.pkcs7.sha1, el resumen SHA-1 de esos bytes que lleva dentro,
	 * que debe coincidir.
	 */
	private CMSSignedData obtenerFirma(PdfReader pdfReader, PdfDictionary pdfDictionary, int nivel)
			throws IOException, CMSException, GeneralSecurityException {
		byte[] pkcs7 = pdfDictionary.get(PdfName.CONTENTS).getBytes();
		byte[] datosFirmados = getByteRange(pdfReader, pdfDictionary);
		if (datosFirmados == null) {
			throw new DocumentoPDFFirmadoException("La firma del nivel " + nivel + " no tiene ByteRange");
		}
		// adbe.pkcs7.sha1 carries the SHA-1 of the signed bytes as encapsulated content, so that
		// digest is compared here. Other subfilters are detached, and the ByteRange bytes are
		// supplied as the content.
		if (PdfName.ADBE_PKCS7_SHA1.equals(pdfDictionary.get(PdfName.SUBFILTER))) {
			CMSSignedData cmsSignedData = new CMSSignedData(pkcs7);
			byte[] resumen = (byte[]) cmsSignedData.getSignedContent().getContent();
			if (!Arrays.equals(resumen, MessageDigest.getInstance("SHA-1").digest(datosFirmados))) {
				throw new FirmaVerifyException("No se verifica la firma del nivel " + nivel + ": no corresponde al documento");
			}
			return cmsSignedData;
		}
		return new CMSSignedData(new CMSProcessableByteArray(datosFirmados), pkcs7);
	}

	/**
	 * Obtiene los bytes del documento que cubre una firma: los tramos de su ByteRange, seguidos.
	 * 
	 * @param pdfReader
	 *            Lector del PDF.
	 * @param pdfDictionary
	 *            Diccionario de la firma.
	 * @return los bytes firmados, o null si la firma no tiene ByteRange.
	 * @throws IOException
	 */
	public static byte[] getByteRange(PdfReader pdfReader, PdfDictionary pdfDictionary) throws IOException {
		PdfArray byteRange = pdfDictionary.getAsArray(PdfName.BYTERANGE);
		if (byteRange == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RandomAccessFileOrArray fichero = pdfReader.getSafeFile();
		try {
			// The reader's source may be closed after parsing, so it is reopened here and closed
			// again in finally.
			fichero.reOpen();
			// ByteRange holds offset/length pairs. For [0, 840, 960, 1200] this reads bytes 0–839
			// and 960–2159, skipping the gap that holds /Contents. A trailing odd entry is
			// ignored.
			for (int i = 0; i + 1 < byteRange.size(); i += 2) {
				byte[] tramo = new byte[byteRange.getAsNumber(i + 1).intValue()];
				fichero.seek(byteRange.getAsNumber(i).intValue());
				fichero.readFully(tramo);
				bytes.write(tramo);
			}
		} finally {
			fichero.close();
		}
		return bytes.toByteArray();
	}

	/**
	 * Comprueba que cada firmante del CMS es CAdES-BES: lleva el atributo firmado signingCertificate
	 * (v1 o v2) con el resumen de su certificado.
	 * 
	 * @throws FirmaVerifyException
	 *             si algún firmante no lo cumple.
	 */
	static void comprobarCAdESBES(CMSSignedData cmsSignedData, int nivel)
			throws CMSException, GeneralSecurityException {
		// Static so the S/MIME analyzer reuses it. Each signer is checked against the first
		// certificate in the CMS matching its identifier.
		Iterator signers = cmsSignedData.getSignerInfos().getSigners().iterator();
		while (signers.hasNext()) {
			SignerInformation signer = (SignerInformation) signers.next();
			X509Certificate certificado = (X509Certificate) cmsSignedData.getCertificatesAndCRLs("Collection", "BC")
					.getCertificates(signer.getSID()).iterator().next();
			AttributeTable atributos = signer.getSignedAttributes();
			// Without signed attributes both are null, and the signer fails the check.
			Attribute v1 = atributos == null ? null : atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			Attribute v2 = atributos == null ? null : atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			boolean cades = false;
			// v1 is preferred when both are present. Only the first ESSCertID is compared, and v1
			// always uses SHA-1.
			if (v1 != null) {
				byte[] resumen = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0].getCertHash();
				cades = Arrays.equals(resumen, MessageDigest.getInstance("SHA-1").digest(certificado.getEncoded()));
			} else if (v2 != null) {
				// ESSCertIDv2 se lee a mano: el de BouncyCastle 1.45 no admite que se omita el
				// algoritmo de resumen cuando es el de por defecto (SHA-256)
				ASN1Sequence certIds = (ASN1Sequence) ((ASN1Sequence) v2.getAttrValues().getObjectAt(0)).getObjectAt(0);
				// Only the first ESSCertIDv2 is checked.
				ASN1Sequence certId = (ASN1Sequence) certIds.getObjectAt(0);
				String algoritmo = NISTObjectIdentifiers.id_sha256.getId();
				int posicionResumen = 0;
				// The hashAlgorithm field is optional. When absent, the first element is already
				// the hash octet string and SHA-256 applies.
				if (!(certId.getObjectAt(0) instanceof ASN1OctetString)) {
					algoritmo = AlgorithmIdentifier.getInstance(certId.getObjectAt(0)).getObjectId().getId();
					posicionResumen = 1;
				}
				byte[] resumen = ASN1OctetString.getInstance(certId.getObjectAt(posicionResumen)).getOctets();
				// The algorithm is requested by OID from the BC provider.
				cades = Arrays.equals(resumen, MessageDigest.getInstance(algoritmo, "BC").digest(certificado.getEncoded()));
			}
			if (!cades) {
				throw new FirmaVerifyException("La firma del nivel " + nivel
						+ " no es CAdES-BES: no lleva el atributo firmado signingCertificate de su certificado");
			}
		}
	}
}
