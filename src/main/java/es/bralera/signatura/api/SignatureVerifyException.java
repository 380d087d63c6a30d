package es.bralera.signatura.api;

/**
 * Error durante la verificación de una firma.
 */
public class SignatureVerifyException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    public SignatureVerifyException(String message)
    {
        super(message);
    }

    /**
     * The cause form wraps the exception raised while verifying.
     */
    public SignatureVerifyException(Throwable cause)
    {
        super(cause);
    }
}
