package es.bralera.signatura.error;

/**
 * Failure while building a XAdES structure. The message is the fixed code plus a space and the
 * tipo, for example "ERROR_CONSTRUYENDO_XADES XAdES-T"; without a tipo it is the fixed code alone.
 */
public class XAdESException extends CustodiaException
{
    private static String ERROR_CONSTRUYENDO_XADES = "ERROR_CONSTRUYENDO_XADES";
    /**
     * Public constants meant to be passed as tipo. They are not final, so they can be reassigned.
     */
    public static String XADES_T="XAdES-T";
    public static String XADES_C="XAdES-C";
    public static String XADES_X="XAdES-X";
    public static String XADES_X_L="XAdES-X-L";
    public static String XADES_A="XAdES-A";
    
    /**
     * Without a tipo the message is the bare code, with no trailing space.
     */
    public XAdESException (Exception e)
    {
        super(ERROR_CONSTRUYENDO_XADES, e, false);
    }
    
    /**
     * A null tipo still adds the space and gives "ERROR_CONSTRUYENDO_XADES null"; the same holds
     * for the message form below.
     */
    public XAdESException (String tipo, Exception e)
    {
        super(ERROR_CONSTRUYENDO_XADES+" "+tipo, e, false);
    }
    
    public XAdESException (String tipo, String msg)
    {
        super(ERROR_CONSTRUYENDO_XADES+" "+tipo, msg, false);
    }
}
