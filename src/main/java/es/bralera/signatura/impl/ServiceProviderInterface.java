package es.bralera.signatura.impl;

/**
 * Contexto que el firmador pasa a sus proveedores, firmas, certificados y servicios de sellado.
 */
public interface ServiceProviderInterface
{
    /**
     * Gives providers, signatures, certificates and TSA managers access to signatura.properties.
     */
    public SignaturaProperties getSignaturaProperties();
}
