package es.bralera.signatura.impl.cms;

import es.bralera.signatura.api.ParsedCertificate;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.impl.InternalSignatureInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;
import es.bralera.signatura.impl.util.SigDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Firma CMS (PKCS #7 SignedData) separada del documento: lo firmado es la parte MIME del documento
 * ({@link #getSignedContent}), la primera parte del S/MIME multipart/signed. Los datos del
 * certificado y el sello de tiempo son los del primer firmante; las verificaciones comprueban todos
 * los firmantes.
 */
public class CMSSignatureImpl implements InternalSignatureInterface
{
    protected ServiceProviderInterface serviceProvider = null;
    private String contentType = null;
    private byte[] pkcs7 = null;
    protected CMSSignedData signedData = null;
    protected SignerInformation signer = null;
    private X509Certificate cert = null;

    public CMSSignatureImpl(ServiceProviderInterface serviceProvider)
    {
        this.serviceProvider = serviceProvider;
        // Every lookup in this class names the "BC" provider, so it must be registered before any
        // call. The check keeps one registration shared by all instances.
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * Analiza la firma: necesita al menos un firmante y el certificado del primero.
     */
    public void setSignedData(byte[] pkcs7) throws Exception
    {
        // The fields change only after parsing and the certificate lookup succeed, so a failure
        // leaves the previous signature in place. A signature with no signers makes next() throw
        // NoSuchElementException.
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
        cert = getCertificate(signedData, signer);
        this.signedData = signedData;
        this.signer = signer;
        this.pkcs7 = pkcs7;
    }

    public byte[] getPkcs7()
    {
        return pkcs7;
    }

    public X509Certificate getCert()
    {
        return cert;
    }

    public String getCertCaName()
    {
        try
        {
            return getCommonName(PrincipalUtil.getIssuerX509Principal(cert));
        }
        catch (CertificateException e)
        {
            SigDebug.error(e);
            return null;
        }
    }

    public String getCertSubjectCommonName()
    {
        try
        {
            return getCommonName(PrincipalUtil.getSubjectX509Principal(cert));
        }
        catch (CertificateException e)
        {
            SigDebug.error(e);
            return null;
        }
    }

    /**
     * Los nombres alternativos del titular separados por comas, o null si no tiene.
     */
    public String getCertSubjectAlternativeNames()
    {
        try
        {
            Collection names = cert.getSubjectAlternativeNames();
            if (names == null)
            {
                return null;
            }
            StringBuffer out = new StringBuffer();
            for (Iterator it = names.iterator(); it.hasNext();)
            {
                // Each entry is a two-item list of type and value. Values that are not strings add
                // an empty item, e.g. "x, , y".
                Object value = ((List) it.next()).get(1);
                out.append(out.length() > 0 ? ", " : "").append(value instanceof String ? value : "");
            }
            return out.toString();
        }
        catch (CertificateException e)
        {
            SigDebug.error(e);
            return null;
        }
    }

    /**
     * El certificado firmante seguido de los emisores que lleva la firma.
     */
    public X509Certificate[] getCertificateChain() throws Exception
    {
        Collection certificates = signedData.getCertificatesAndCRLs("Collection", "BC").getCertificates(null);
        Vector chain = new Vector();
        X509Certificate current = cert;
        // The loop stops at a self-issued certificate, which finds itself again, or at one whose
        // issuer the signature does not carry. Certificates are compared with equals.
        while (current != null && !chain.contains(current))
        {
            chain.add(current);
            X509Certificate issuer = null;
            for (Iterator it = certificates.iterator(); it.hasNext();)
            {
                X509Certificate candidate = (X509Certificate) it.next();
                // Matched by name only. If several certificates share the issuer name, the last
                // one listed wins.
                if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal()))
                {
                    issuer = candidate;
                }
            }
            current = issuer;
        }
        return (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
    }

    public ParsedCertificate getParsedCertificate()
    {
        try
        {
            return new ParsedCertificateImpl(serviceProvider, getCertificateChain(), false, null);
        }
        catch (Exception e)
        {
            SigDebug.error(e);
            return null;
        }
    }

    /**
     * Fecha del sello de tiempo (id-aa-signatureTimeStampToken) del primer firmante, o null si no
     * lleva. El sello debe estar firmado por el certificado de la TSA que incluye y sellar el valor
     * de la firma.
     */
    public Date getDate() throws SignatureTimestampException
    {
        AttributeTable unsigned = signer.getUnsignedAttributes();
        Attribute attribute = (unsigned == null) ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null)
        {
            return null;
        }
        try
        {
            // Only the first value of the attribute is read.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(
                    attribute.getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
            // The TSA certificate is chosen by the token's signer identifier. A token without it
            // gives no date.
            Collection tsaCertificates = token.getCertificatesAndCRLs("Collection", "BC").getCertificates(token.getSID());
            if (tsaCertificates.isEmpty())
            {
                throw new SignatureTimestampException("El sello de tiempo no lleva el certificado de la TSA");
            }
            // Throws if the token's signature does not verify with that certificate.
            token.validate((X509Certificate) tsaCertificates.iterator().next(), "BC");
            TimeStampTokenInfo info = token.getTimeStampInfo();
            // The token must seal the first signer's signature value, hashed with the token's own
            // imprint algorithm, so a token taken from another signature fails here.
            byte[] digest = MessageDigest.getInstance(info.getMessageImprintAlgOID(), "BC").digest(signer.getSignature());
            if (!Arrays.equals(digest, info.getMessageImprintDigest()))
            {
                throw new SignatureTimestampException("El sello de tiempo no corresponde a la firma");
            }
            return info.getGenTime();
        }
        catch (SignatureTimestampException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            SigDebug.error(e);
            throw new SignatureTimestampException(e);
        }
    }

    /**
     * Verifica sin el documento la firma de los atributos firmados de cada firmante con su
     * certificado. Las firmas sin atributos firmados sólo se verifican con el documento.
     */
    public boolean verify() throws SignatureVerifyException
    {
        try
        {
            for (Iterator it = signedData.getSignerInfos().getSigners().iterator(); it.hasNext();)
            {
                SignerInformation si = (SignerInformation) it.next();
                byte[] attributes = si.getEncodedSignedAttributes();
                if (attributes == null)
                {
                    // Thrown rather than returning false, so callers can tell a signature that
                    // needs the document from one that fails.
                    throw new SignatureVerifyException("La firma no tiene atributos firmados: se verifica con el documento");
                }
                java.security.Signature verifier = java.security.Signature.getInstance(getSignatureAlgorithm(si), "BC");
                verifier.initVerify(getCertificate(signedData, si).getPublicKey());
                // Only the attributes are checked. The message digest inside them is not compared
                // with any document, so true does not mean that a given document matches.
                verifier.update(attributes);
                if (!verifier.verify(si.getSignature()))
                {
                    return false;
                }
            }
            return true;
        }
        catch (SignatureVerifyException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            SigDebug.error(e);
            throw new SignatureVerifyException(e);
        }
    }

    /**
     * La parte MIME de un documento que firman las firmas del API, en forma canónica (CRLF): sus
     * cabeceras (application/octet-stream, base64), una línea en blanco y el documento en base64.
     * Es la primera parte, tal como se escribe, del S/MIME multipart/signed de esas firmas.
     */
    public static byte[] getSignedContent(byte[] document)
    {
        // The bytes must match what was signed exactly, so changing the headers, the CRLFs or the
        // line wrapping invalidates every existing signature. The MIME encoder wraps at 76
        // characters with CRLF and adds none at the end, so 100 bytes give one 76-character line,
        // a CRLF and 60 characters. An empty document gives only the headers and the blank line.
        return ("Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(document)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Verifica la firma de cada firmante sobre la parte MIME del documento. Un documento que no es
     * el firmado da false.
     */
    public boolean verify(InputStream contentStream) throws SignatureProviderException, IOException, SignatureVerifyException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int read;
        // The whole document is held in memory. The stream is read to its end and left open.
        while ((read = contentStream.read(b)) != -1)
        {
            content.write(b, 0, read);
        }
        try
        {
            // Needs setSignedData first. pkcs7 supplies the signers and the document supplies the
            // content.
            CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(getSignedContent(content.toByteArray())), pkcs7);
            for (Iterator it = detached.getSignerInfos().getSigners().iterator(); it.hasNext();)
            {
                SignerInformation si = (SignerInformation) it.next();
                try
                {
                    // A missing signer certificate also reaches the catch below and gives false.
                    if (!si.verify(getCertificate(detached, si), "BC"))
                    {
                        return false;
                    }
                }
                catch (CMSException e)
                {
                    // BouncyCastle reports a digest that does not match the document as an error.
                    SigDebug.error(e);
                    return false;
                }
            }
            return true;
        }
        catch (CertificateException e)
        {
            // The signer certificate was not valid on the signing date.
            throw new SignatureVerifyException(e);
        }
        catch (GeneralSecurityException e)
        {
            // Other provider or algorithm failures are reported as provider errors, not as a
            // failed signature.
            throw new SignatureProviderException(e.getMessage(), e);
        }
        catch (CMSException e)
        {
            throw new SignatureVerifyException(e);
        }
    }

    /**
     * Certificado de un firmante entre los que lleva la firma.
     */
    protected static X509Certificate getCertificate(CMSSignedData signedData, SignerInformation si)
        throws GeneralSecurityException, CMSException
    {
        // Selected by the signer identifier. With several matches the first is used.
        Collection certificates = signedData.getCertificatesAndCRLs("Collection", "BC").getCertificates(si.getSID());
        if (certificates.isEmpty())
        {
            // Thrown as CMSException so each caller treats it as a signature fault:
            // verify(InputStream) returns false, verify() wraps it, and setSignedData passes it
            // on.
            throw new CMSException("La firma no lleva el certificado del firmante");
        }
        return (X509Certificate) certificates.iterator().next();
    }

    private static String getCommonName(X509Principal principal)
    {
        // Only the first CN when the name has several, and null when it has none.
        Vector values = principal.getValues(X509Name.CN);
        return values.isEmpty() ? null : (String) values.get(0);
    }

    /**
     * Nombre JCA del algoritmo de firma de un firmante (resumen SHA y cifrado RSA, DSA o ECDSA).
     */
    private static String getSignatureAlgorithm(SignerInformation si)
    {
        String digest = si.getDigestAlgOID();
        // Any digest other than SHA-1, 224, 384 or 512 is named SHA256, and any encryption other
        // than DSA or ECDSA is named RSA, e.g. "SHA256withRSA".
        String name = CMSSignedDataGenerator.DIGEST_SHA1.equals(digest) ? "SHA1"
            : CMSSignedDataGenerator.DIGEST_SHA224.equals(digest) ? "SHA224"
            : CMSSignedDataGenerator.DIGEST_SHA384.equals(digest) ? "SHA384"
            : CMSSignedDataGenerator.DIGEST_SHA512.equals(digest) ? "SHA512"
            : "SHA256";
        String encryption = si.getEncryptionAlgOID();
        if (CMSSignedDataGenerator.ENCRYPTION_DSA.equals(encryption))
        {
            return name + "withDSA";
        }
        if (CMSSignedDataGenerator.ENCRYPTION_ECDSA.equals(encryption))
        {
            return name + "withECDSA";
        }
        return name + "withRSA";
    }
}
