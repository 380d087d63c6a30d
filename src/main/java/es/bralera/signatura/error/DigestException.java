/*
 * Error whose code is ERROR_OBTENIENDO_DIGEST, not the constant's name. requestError is always
 * false.
 */
package es.bralera.signatura.error;

public class DigestException extends CustodiaException
{
    private static String ERROR_DIGEST = "ERROR_OBTENIENDO_DIGEST";

    public DigestException()
    {
        super(ERROR_DIGEST, false);
    }
    
    public DigestException (Exception e)
    {
        super(ERROR_DIGEST, e, false);
    }
    
    public DigestException (String msg)
    {
        super(ERROR_DIGEST, msg, false);
    }
}
