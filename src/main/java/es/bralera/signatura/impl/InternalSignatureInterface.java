/*
 * Sets the contract a signature implementation fulfils. In CMSSignatureImpl, setSignedData must
 * succeed before the getters and the verify methods are called, since they read the state it
 * stores.
 */
package es.bralera.signatura.impl;

import es.bralera.signatura.api.ParsedCertificate;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.api.SignatureVerifyException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Implementación de una firma: analiza los bytes PKCS #7 y responde por ellos. Las
 * implementaciones tienen un constructor público (ServiceProviderInterface).
 */
public interface InternalSignatureInterface
{
    public void setContentType(String contentType);

    public void setSignedData(byte[] pkcs7) throws Exception;

    public String getContentType();

    public byte[] getPkcs7();

    public String getCertCaName();

    public String getCertSubjectCommonName();

    public String getCertSubjectAlternativeNames();

    public Date getDate() throws SignatureTimestampException;

    /**
     * Checks the signature without the document; CMSSignatureImpl can do this only for signers
     * that carry signed attributes.
     */
    public boolean verify() throws SignatureVerifyException;

    /**
     * Checks the signature against the document read from contentStream, which the implementation
     * consumes fully.
     */
    public boolean verify(InputStream contentStream)
        throws SignatureProviderException, IOException, SignatureVerifyException;

    public X509Certificate getCert();

    public X509Certificate[] getCertificateChain() throws Exception;

    public ParsedCertificate getParsedCertificate();
}
