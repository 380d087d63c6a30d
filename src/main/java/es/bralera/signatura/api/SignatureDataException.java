package es.bralera.signatura.api;

/**
 * Los datos no son una firma PKCS #7 válida.
 */
public class SignatureDataException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    /**
     * Built only from a cause, the error raised while reading the data.
     */
    public SignatureDataException(Throwable cause)
    {
        super(cause);
    }
}
