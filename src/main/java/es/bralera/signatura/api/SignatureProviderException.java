package es.bralera.signatura.api;

/**
 * Error del proveedor de firma (almacén de claves, dispositivo).
 */
public class SignatureProviderException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    /**
     * Message-only form, for errors found without an underlying exception.
     */
    public SignatureProviderException(String message)
    {
        super(message);
    }

    public SignatureProviderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
