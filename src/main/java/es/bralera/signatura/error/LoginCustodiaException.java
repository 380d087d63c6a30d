/*
 * Login error with code ERROR_LOGIN. The caller chooses requestError in each constructor,
 * optionally adding a cause or message.
 */
package es.bralera.signatura.error;

public class LoginCustodiaException extends CustodiaException
{
    private static String ERROR_LOGIN = "ERROR_LOGIN";

    public LoginCustodiaException (boolean requestError)
    {
        super(ERROR_LOGIN, requestError);
    }
    
    public LoginCustodiaException (Exception e, boolean requestError)
    {
        super(ERROR_LOGIN, e, requestError);
    }
    
    public LoginCustodiaException (String msg, boolean requestError)
    {
        super(ERROR_LOGIN, msg, requestError);
    }
}
