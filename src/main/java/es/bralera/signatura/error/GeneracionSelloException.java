/*
 * Error with code ERROR_GENERANDO_SELLO. The caller chooses requestError in each constructor,
 * optionally adding a cause or message.
 */
package es.bralera.signatura.error;

public class GeneracionSelloException extends CustodiaException
{

    private static String ERROR_GENERANDO_SELLO = "ERROR_GENERANDO_SELLO";

    public GeneracionSelloException(boolean requestError)
    {
        super(ERROR_GENERANDO_SELLO, requestError);
    }

    public GeneracionSelloException(Exception e, boolean requestError)
    {
        super(ERROR_GENERANDO_SELLO, e, requestError);
    }

    public GeneracionSelloException(String msg, boolean requestError)
    {
        super(ERROR_GENERANDO_SELLO, msg, requestError);
    }
}
