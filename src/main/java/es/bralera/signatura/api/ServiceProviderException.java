package es.bralera.signatura.api;

/**
 * Error de un servicio del API (sellado de tiempo, carga de clases, conexiones).
 */
public class ServiceProviderException extends SignatureException
{
    private static final long serialVersionUID = 1L;

    /**
     * Always carries both a message and the underlying cause.
     */
    public ServiceProviderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
