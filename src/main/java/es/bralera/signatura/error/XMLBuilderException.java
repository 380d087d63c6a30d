package es.bralera.signatura.error;

/**
 * The response XML could not be built; whether it is blamed on the request is chosen by the caller.
 */
public class XMLBuilderException extends CustodiaException
{
    private static String ERROR_CONSTRUYENDO_XML = "ERROR_CONSTRUYENDO_XML";

    /**
     * Only a cause form exists here, so every build failure carries the underlying exception.
     */
    public XMLBuilderException (Exception e, boolean requestError)
    {
        super(ERROR_CONSTRUYENDO_XML, e, requestError);
    }
}
