/*
 * Disk error with code ERROR_DISCO. All three constructors set requestError to false.
 */
package es.bralera.signatura.error;

public class DiscoException extends CustodiaException
{
    private static String ERROR_DISCO = "ERROR_DISCO";

    public DiscoException()
    {
        super(ERROR_DISCO, false);
    }
    
    public DiscoException (Exception e)
    {
        super(ERROR_DISCO, e, false);
    }
    
    public DiscoException (String msg)
    {
        super(ERROR_DISCO, msg, false);
    }
}
