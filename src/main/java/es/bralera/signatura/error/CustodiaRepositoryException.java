/*
 * Repository error with code ERROR_REPOSITORY. The caller chooses requestError in each
 * constructor, optionally adding a cause or message.
 */
package es.bralera.signatura.error;

public class CustodiaRepositoryException extends CustodiaException
{
    private static String ERROR_REPOSITORY = "ERROR_REPOSITORY";

    public CustodiaRepositoryException (boolean requestError)
    {
        super(ERROR_REPOSITORY, requestError);
    }
    
    public CustodiaRepositoryException (Exception e, boolean requestError)
    {
        super(ERROR_REPOSITORY, e, requestError);
    }
    
    public CustodiaRepositoryException (String msg, boolean requestError)
    {
        super(ERROR_REPOSITORY, msg, requestError);
    }
}
