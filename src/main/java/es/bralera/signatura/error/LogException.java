/*
 * Logging error with code ERROR_LOG, thrown by LogBean. requestError is always false.
 */
package es.bralera.signatura.error;

public class LogException extends CustodiaException
{
    private static String ERROR_LOG = "ERROR_LOG";

    public LogException()
    {
        super(ERROR_LOG, false);
    }
    
    public LogException (Exception e)
    {
        super(ERROR_LOG, e, false);
    }
    
    public LogException (String msg)
    {
        super(ERROR_LOG, msg, false);
    }
}
