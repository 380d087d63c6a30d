package es.bralera.signatura.error;

/**
 * A time stamp could not be verified; whether it is blamed on the request is chosen by the caller.
 */
public class VerificacionSelloException extends CustodiaException
{
    private static String ERROR_VERIFICACION_SELLO = "ERROR_VERIFICACION_SELLO";

    /**
     * Use this form when a lower-level exception caused the failure; the text form below carries
     * no cause.
     */
    public VerificacionSelloException (Exception e, boolean requestError)
    {
        super(ERROR_VERIFICACION_SELLO, e, requestError);
    }

    public VerificacionSelloException (String msg, boolean requestError)
    {
        super(ERROR_VERIFICACION_SELLO, msg, requestError);
    }
}
