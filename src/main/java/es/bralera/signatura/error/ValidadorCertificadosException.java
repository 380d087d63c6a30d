package es.bralera.signatura.error;

/**
 * The certificate validation service could not be reached or answered wrongly; always a server
 * error (false).
 */
public class ValidadorCertificadosException extends CustodiaException
{
    private static String ERROR_VALIDADOR_CERTIFICADOS = "ERROR_VALIDADOR_CERTIFICADOS";

    /**
     * Every failure to reach or understand the validation service shares one code and counts as a
     * server error.
     */
    public ValidadorCertificadosException (Exception e)
    {
        super(ERROR_VALIDADOR_CERTIFICADOS, e, false);
    }
}
