package es.bralera.signatura.api;

/**
 * Error del API de firma. Todas las excepciones de firma la extienden.
 */
public class SignatureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SignatureException()
    {
        super();
    }

    public SignatureException(String message)
    {
        super(message);
    }

    /**
     * The constructors mirror those of Exception, so each subclass exposes only the forms it
     * needs.
     */
    public SignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SignatureException(Throwable cause)
    {
        super(cause);
    }
}
