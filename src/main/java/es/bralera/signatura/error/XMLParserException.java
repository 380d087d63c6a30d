package es.bralera.signatura.error;

/**
 * The request XML could not be parsed. The caller decides through requestError whether it is blamed
 * on the request or on the server.
 */
public class XMLParserException extends CustodiaException
{
    private static String ERROR_PARSEANDO_XML = "ERROR_PARSEANDO_XML";

    /**
     * Use the cause form for parser exceptions and the message form for checks that fail without
     * one.
     */
    public XMLParserException (Exception e, boolean requestError)
    {
        super(ERROR_PARSEANDO_XML, e, requestError);
    }

    public XMLParserException (String msg, boolean requestError)
    {
        super(ERROR_PARSEANDO_XML, msg, requestError);
    }
}
