package es.bralera.signatura.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Firma digital (PKCS #7 / CMS) de un documento, con los datos de su certificado.
 */
public interface Signature extends Serializable
{
    /** CN del emisor del certificado firmante. */
    public String getCertCaName();

    /** CN del titular del certificado firmante. */
    public String getCertSubjectCommonName();

    /** Nombres alternativos del titular del certificado firmante. */
    public String getCertSubjectAlternativeNames();

    /** Tipo de documento (URI) de la firma. */
    public String getContentType();

    /** Bytes de la firma PKCS #7. */
    public byte[] getPkcs7();

    /** Fecha del sello de tiempo de la firma, o null si no lleva. */
    public Date getDate() throws SignatureTimestampException;

    /** Verifica la firma sin el documento. */
    public boolean verify() throws SignatureVerifyException;

    /** Verifica la firma con el documento. */
    public boolean verify(InputStream contentStream)
        throws SignatureProviderException, IOException, SignatureVerifyException;

    /**
     * Takes the document content and throws the same exceptions as verify(InputStream).
     */
    public boolean verifyAPosterioriTimestamp(InputStream contentStream)
        throws SignatureProviderException, IOException, SignatureVerifyException;

    public X509Certificate getCert();

    /**
     * Declared with throws Exception, so callers must handle any checked exception.
     */
    public X509Certificate[] getCertificateChain() throws Exception;

    /**
     * The declared type is ParsedCertificate; FuncionariParsedCertificate extends it with employee
     * fields.
     */
    public ParsedCertificate getParsedCertificate();
}
