package es.bralera.signatura.impl;

import es.bralera.signatura.api.ParsedCertificate;

import java.security.cert.X509Certificate;

/**
 * Certificado de un proveedor con su alias en el almacén y su cadena.
 */
public interface InternalParsedCertificateInterface extends ParsedCertificate
{
    /**
     * Alias under which the provider's store holds this certificate.
     */
    public String getAlias();

    public X509Certificate[] getCertificateChain();
}
