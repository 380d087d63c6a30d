package es.bralera.signatura.api;

/**
 * No se puede acceder a la clave privada (PIN o contraseña incorrectos).
 */
public class SignaturePrivKeyException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    /**
     * There is no message form; the exception type itself states the error.
     */
    public SignaturePrivKeyException()
    {
        super();
    }

    public SignaturePrivKeyException(Throwable cause)
    {
        super(cause);
    }
}
