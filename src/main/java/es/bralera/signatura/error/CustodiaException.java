/*
 * Abstract base for the package's error types: an unchecked EJBException carrying a code string,
 * tipoError, and a requestError flag, both set once by the constructor. The three constructors
 * differ only in what they hand to EJBException: nothing, a cause, or a message.
 */
package es.bralera.signatura.error;

import javax.ejb.EJBException;

public abstract class CustodiaException extends EJBException 
{
    protected String tipoError = null;
    protected boolean requestError = false;
    
    public CustodiaException (String tipoError, boolean requesterError)
    {
        super();
        this.tipoError = tipoError;
        this.requestError = requesterError;
    }
    
    public CustodiaException (String tipoError, Exception ex, boolean requesterError)
    {
        super(ex);
        this.tipoError = tipoError;
        this.requestError = requesterError;
    }
    
    public CustodiaException (String tipoError, String msg, boolean requesterError)
    {
        super(msg);
        this.tipoError = tipoError;
        this.requestError = requesterError;
    }
    
    public String getTipoError()
    {
        return tipoError;
    }
    
    public boolean isRequestError()
    {
        return requestError;
    }
}
