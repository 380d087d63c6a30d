package es.bralera.signatura.api;

/**
 * Error al leer o comprobar el sello de tiempo de una firma.
 */
public class SignatureTimestampException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    /**
     * Message form, for checks that fail without an exception to wrap.
     */
    public SignatureTimestampException(String message)
    {
        super(message);
    }

    public SignatureTimestampException(Throwable cause)
    {
        super(cause);
    }
}
