package es.bralera.signatura.error;

/**
 * A signed structure (CMS) could not be read or verified; whether it is blamed on the request is
 * chosen by the caller.
 */
public class SignedDataVerifyException extends CustodiaException
{
    private static String ERROR_VERIFICANDO_FIRMA = "ERROR_VERIFICANDO_FIRMA";

    /**
     * requestError is passed through unchanged, unlike the sibling exceptions, which always pass
     * true.
     */
    public SignedDataVerifyException (Exception e, boolean requestError)
    {
        super(ERROR_VERIFICANDO_FIRMA, e, requestError);
    }
}
