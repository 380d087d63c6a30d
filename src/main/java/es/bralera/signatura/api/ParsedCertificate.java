package es.bralera.signatura.api;

import java.util.Date;

/**
 * Datos del titular de un certificado.
 */
public interface ParsedCertificate
{
    public String getName();

    public String getNif();

    public String getNifResponsable();

    /**
     * Start of the certificate's validity, paired with getValidUntil.
     */
    public Date getValidSince();

    public Date getValidUntil();

    public boolean isPersonaFisica();

    public boolean isPersonaJuridica();

    public String getCommonName();
}
