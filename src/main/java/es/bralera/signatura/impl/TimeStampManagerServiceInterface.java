package es.bralera.signatura.impl;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.impl.tsp.TimeStampManagerInterface;

import java.security.cert.X509Certificate;

/**
 * Da el gestor de sellos de tiempo que corresponde al emisor de un certificado.
 */
public interface TimeStampManagerServiceInterface
{
    /**
     * Chooses by the certificate's issuer; a manager that cannot be provided is a
     * ServiceProviderException.
     */
    public TimeStampManagerInterface getTimestampManager(X509Certificate cert) throws ServiceProviderException;
}
