package es.bralera.signatura.error;

/**
 * Unexpected failure wrapped as a custody error; always marked as a server error (false).
 */
public class UnknownException extends CustodiaException
{
    private static String ERROR_DESCONOCIDO = "ERROR_DESCONOCIDO";

    /**
     * Any exception maps to the single code ERROR_DESCONOCIDO and is never reported as a request
     * error.
     */
    public UnknownException (Exception e)
    {
        super(ERROR_DESCONOCIDO, e, false);
    }
}
