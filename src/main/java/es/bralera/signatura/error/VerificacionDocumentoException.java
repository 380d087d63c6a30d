package es.bralera.signatura.error;

/**
 * A custodied document does not match its stored custody; whether it is blamed on the request is
 * chosen by the caller.
 */
public class VerificacionDocumentoException extends CustodiaException
{
    private static String ERROR_VERIFICACION_DOCUMENTO = "ERROR_VERIFICACION_DOCUMENTO";

    /**
     * Only a message is given, no cause; requestError true blames the request, false the server.
     */
    public VerificacionDocumentoException (String msg, boolean requestError)
    {
        super(ERROR_VERIFICACION_DOCUMENTO, msg, requestError);
    }
}
