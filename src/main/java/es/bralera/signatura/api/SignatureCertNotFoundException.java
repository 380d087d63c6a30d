package es.bralera.signatura.api;

/**
 * No se encuentra el certificado pedido, o no se puede leer.
 */
public class SignatureCertNotFoundException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    public SignatureCertNotFoundException(String message)
    {
        super(message);
    }

    /**
     * The cause form keeps the error that prevented finding or reading the certificate.
     */
    public SignatureCertNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SignatureCertNotFoundException(Throwable cause)
    {
        super(cause);
    }
}
