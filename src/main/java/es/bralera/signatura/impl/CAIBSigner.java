/*
 * Sets up the signer and its providers when constructed, then answers every request by searching
 * those providers. The constructor registers BouncyCastle, reads SignaturaProperties and builds
 * each configured provider by reflection; both the provider list and the properties are fixed from
 * then on. sign, signPDF and getCertList enumerate the same providers in configuration order
 * through getCertificates, which turns provider failures into certificate or PIN errors.
 * generateSMIME and generateSMIMEParalell turn PKCS #7 bytes into CMSSignedData and hand them to
 * writeSMIME, which rebuilds the signed MIME part with CMSSignatureImpl.getSignedContent so that
 * the output carries the bytes that were signed.
 */
package es.bralera.signatura.impl;

import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignaturePrivKeyException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.api.Signer;
import es.bralera.signatura.impl.cms.CMSSignatureImpl;
import es.bralera.signatura.impl.security.ClassLoaderFactory;
import es.bralera.signatura.impl.util.SigDebug;
import es.bralera.signatura.provider.impl.common.AbstractSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Firmador del API: reúne los certificados de los proveedores configurados en
 * signatura.properties, firma ficheros (firma CMS separada de la parte MIME del fichero,
 * CMSSignatureImpl.getSignedContent), los verifica y escribe las firmas como S/MIME. Los
 * proveedores nombrados en la propiedad de sistema es.bralera.provider.unactive (separados por
 * comas) no se cargan.
 */
public class CAIBSigner implements Signer, ServiceProviderInterface
{
    private SignaturaProperties properties = null;

    /**
     * Proveedores cargados (AbstractSigner).
     */
    private Vector providers = new Vector();

    public CAIBSigner() throws SignatureException
    {
        // Later calls name the "BC" provider (CertStore and getCertificatesAndCRLs in
        // generateSMIMEParalell), so it must be registered first; the null check keeps a second
        // copy from being added when another class has already registered it.
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
        try
        {
            // properties is set before any provider is built because each provider receives this
            // and may call getSignaturaProperties from its own constructor.
            properties = new SignaturaProperties();
        }
        catch (IOException e)
        {
            throw new SignatureProviderException("No se puede leer la configuración de firma", e);
        }
        // Names are split on commas, and spaces around each comma are dropped, so "a , b" yields
        // "a" and "b"; a provider is skipped only when its configured name matches one of these
        // exactly.
        List unactive = Arrays.asList(System.getProperty("es.bralera.provider.unactive", "").split("\\s*,\\s*"));
        String[] names = properties.getProviders();
        for (int i = 0; i < names.length; i++)
        {
            if (unactive.contains(names[i]))
            {
                continue;
            }
            try
            {
                // The class named by provider.<name>.class is loaded through the master class
                // loader and must declare a public constructor taking exactly (String, String,
                // ServiceProviderInterface); any other signature makes getConstructor throw, and
                // the provider is then left out.
                Class clazz = ClassLoaderFactory.getFactory().getMasterClassLoader().loadClass(properties.getProviderClass(names[i]));
                Constructor c = clazz.getConstructor(new Class[] {String.class, String.class, ServiceProviderInterface.class});
                providers.add(c.newInstance(new Object[] {properties.getProviderConfig(names[i]), properties.getProviderDescription(names[i]), this}));
            }
            catch (Exception e)
            {
                // A provider that cannot be loaded is left out; the others still sign.
                SigDebug.error(e);
            }
        }
        // Every configured provider may have been skipped or may have failed, so the signer
        // refuses to exist without at least one.
        if (providers.isEmpty())
        {
            throw new SignatureProviderException("No hay ningún proveedor de firma activo");
        }
    }

    public SignaturaProperties getSignaturaProperties()
    {
        return properties;
    }

    /**
     * Returns the common names of every provider's certificates, in provider order, with
     * duplicates kept; a failure from any single provider propagates and no list is returned.
     */
    public String[] getCertList(String contentType) throws SignatureCertNotFoundException, SignaturePrivKeyException
    {
        Vector names = new Vector();
        for (int i = 0; i < providers.size(); i++)
        {
            InternalParsedCertificateInterface[] certs = getCertificates((AbstractSigner) providers.get(i));
            for (int j = 0; j < certs.length; j++)
            {
                names.add(certs[j].getCommonName());
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The first certificate whose common name equals certName wins, searching providers in order
     * and each provider's certificates in order, so a name repeated across providers always
     * resolves to the earliest one.
     */
    public Signature sign(String file, String certName, String password, String contentType) throws IOException, SignatureException
    {
        for (int i = 0; i < providers.size(); i++)
        {
            AbstractSigner provider = (AbstractSigner) providers.get(i);
            InternalParsedCertificateInterface[] certs = getCertificates(provider);
            for (int j = 0; j < certs.length; j++)
            {
                if (certs[j].getCommonName().equals(certName))
                {
                    // Lo firmado es la parte MIME del fichero, la que escribe generateSMIME
                    InputStream in = new ByteArrayInputStream(CMSSignatureImpl.getSignedContent(Files.readAllBytes(Paths.get(file))));
                    // The whole file is read into memory and wrapped as its MIME part before
                    // signing; writeSMIME and CMSSignatureImpl.verify rebuild the same bytes, and
                    // that is why their signatures match.
                    return provider.sign(in, certs[j], password, contentType, false,
                            properties.isTimestamp(contentType), properties.isRaw(contentType), properties.isBes(contentType));
                }
            }
        }
        throw new SignatureCertNotFoundException("No se encuentra el certificado " + certName);
    }

    /**
     * Firma un documento PDF con el certificado de ese nombre; la firma se añade a las que ya tenga.
     * El tipo de documento decide, como en sign, el sello de tiempo y la firma PAdES-BES.
     * @param url dirección de verificación que se escribe en el sello
     * @param position posición del sello (AbstractSigner.PDF_SIGN_POSITION_*)
     */
    public void signPDF(InputStream pdfInputStream, OutputStream signedStream, String certName, String password, String contentType, String url, int position) throws IOException, SignatureException
    {
        // Same certificate lookup as sign, but the PDF stream goes to the provider unwrapped: the
        // signature ends up inside the PDF, not in a MIME part.
        for (int i = 0; i < providers.size(); i++)
        {
            AbstractSigner provider = (AbstractSigner) providers.get(i);
            InternalParsedCertificateInterface[] certs = getCertificates(provider);
            for (int j = 0; j < certs.length; j++)
            {
                if (certs[j].getCommonName().equals(certName))
                {
                    provider.signPDF(pdfInputStream, signedStream, certs[j], password, contentType, false,
                            properties.isTimestamp(contentType), properties.isBes(contentType), url, position, true);
                    return;
                }
            }
        }
        throw new SignatureCertNotFoundException("No se encuentra el certificado " + certName);
    }

    public boolean verify(String file, Signature signatureData) throws IOException, SignatureProviderException, SignatureVerifyException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            return signatureData.verify(in);
        }
        finally
        {
            // The file stream is closed in finally, so it is released even when verify throws.
            in.close();
        }
    }

    public void generateSMIME(InputStream contentStream, Signature signatureData, OutputStream smime) throws IOException
    {
        try
        {
            // A malformed PKCS #7 fails here as a CMSException and is reported to the caller as an
            // IOException carrying that cause.
            writeSMIME(contentStream, new CMSSignedData(signatureData.getPkcs7()), smime);
        }
        catch (CMSException e)
        {
            throw new IOException("Firma no válida: " + e.getMessage(), e);
        }
    }

    /**
     * Reúne en una firma CMS los firmantes y certificados de todas las firmas (paralelas, del
     * mismo documento) y la escribe como S/MIME.
     */
    public void generateSMIMEParalell(InputStream contentStream, Signature[] signatures, OutputStream smime) throws IOException, SignatureException
    {
        try
        {
            Vector signers = new Vector();
            Set certificates = new HashSet();
            CMSSignedData joined = null;
            for (int i = 0; i < signatures.length; i++)
            {
                // The first signature is kept as the base, so its encapsulated content info is
                // what the joined structure keeps; only signers and certificates are replaced
                // below.
                CMSSignedData signedData = new CMSSignedData(signatures[i].getPkcs7());
                if (joined == null)
                {
                    joined = signedData;
                }
                signers.addAll(signedData.getSignerInfos().getSigners());
                CertStore store = signedData.getCertificatesAndCRLs("Collection", "BC");
                // A null selector returns every certificate and CRL; the HashSet drops
                // certificates shared by several signatures (for example a common CA), while all
                // signers are kept, one per signature.
                certificates.addAll(store.getCertificates(null));
                certificates.addAll(store.getCRLs(null));
            }
            joined = CMSSignedData.replaceSigners(joined, new SignerInformationStore(signers));
            joined = CMSSignedData.replaceCertificatesAndCRLs(joined,
                    CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates), "BC"));
            writeSMIME(contentStream, joined, smime);
        }
        catch (IOException e)
        {
            // IOException from writeSMIME passes through unchanged; every other failure while
            // joining is logged and becomes a SignatureException.
            throw e;
        }
        catch (Exception e)
        {
            SigDebug.error(e);
            throw new SignatureException("No se pueden reunir las firmas", e);
        }
    }

    /**
     * Certificados con clave privada de un proveedor. Un PIN incorrecto da
     * SignaturePrivKeyException; cualquier otro error del proveedor, SignatureCertNotFoundException.
     */
    private InternalParsedCertificateInterface[] getCertificates(AbstractSigner provider) throws SignatureCertNotFoundException, SignaturePrivKeyException
    {
        try
        {
            return provider.getParsedCertificates();
        }
        catch (SignatureCertNotFoundException e)
        {
            // A missing certificate is rethrown as it is rather than being rewrapped by the next
            // catch.
            throw e;
        }
        catch (SignatureException e)
        {
            // Only the direct cause is examined: a provider that wraps UnrecoverableKeyException,
            // for example after a wrong PIN, is reported as a private key error, and anything else
            // as a missing certificate.
            if (e.getCause() instanceof UnrecoverableKeyException)
            {
                throw new SignaturePrivKeyException(e);
            }
            throw new SignatureCertNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Escribe un S/MIME multipart/signed: la parte MIME del documento que firma la firma CMS
     * (CMSSignatureImpl.getSignedContent), tal cual, y la firma (application/pkcs7-signature), las
     * dos en base64.
     */
    private void writeSMIME(InputStream contentStream, CMSSignedData signedData, OutputStream smime) throws IOException
    {
        try
        {
            // The whole content is buffered in 4096-byte chunks because getSignedContent needs the
            // complete document to base64-encode it.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int read;
            while ((read = contentStream.read(b)) != -1)
            {
                content.write(b, 0, read);
            }
            // The content part is parsed from the exact bytes that were signed, so its headers and
            // base64 body are written as they were signed.
            MimeBodyPart contentPart = new MimeBodyPart(new ByteArrayInputStream(CMSSignatureImpl.getSignedContent(content.toByteArray())));

            MimeBodyPart signaturePart = new MimeBodyPart();
            signaturePart.setDataHandler(new DataHandler(new ByteArrayDataSource(signedData.getEncoded(), "application/pkcs7-signature; name=smime.p7s")));
            signaturePart.setHeader("Content-Transfer-Encoding", "base64");
            signaturePart.setDisposition("attachment; filename=smime.p7s");

            // micalg must name the digest the signers used; it is taken from the first signer
            // only.
            MimeMultipart multipart = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=" + getMicalg(signedData));
            multipart.addBodyPart(contentPart);
            multipart.addBodyPart(signaturePart);

            // The session, given empty properties, is needed only to build and serialize the
            // message; saveChanges fixes the multipart boundary and the headers before writeTo.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setContent(multipart);
            message.saveChanges();
            message.writeTo(smime);
        }
        catch (MessagingException e)
        {
            throw new IOException("No se puede escribir el S/MIME: " + e.getMessage(), e);
        }
    }

    /**
     * Nombre S/MIME (RFC 5751) del algoritmo de resumen del primer firmante.
     */
    private static String getMicalg(CMSSignedData signedData)
    {
        Iterator it = signedData.getSignerInfos().getSigners().iterator();
        // With no signer, or with a digest OID other than the three checked below, the result
        // falls through to sha-256.
        String oid = it.hasNext() ? ((SignerInformation) it.next()).getDigestAlgOID() : "";
        if (CMSSignedDataGenerator.DIGEST_SHA1.equals(oid))
        {
            return "sha-1";
        }
        if (CMSSignedDataGenerator.DIGEST_SHA384.equals(oid))
        {
            return "sha-384";
        }
        if (CMSSignedDataGenerator.DIGEST_SHA512.equals(oid))
        {
            return "sha-512";
        }
        return "sha-256";
    }
}
