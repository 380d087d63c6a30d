/*
 * Data-access error with code ERROR_ACCESO_DATOS. Each constructor lets the caller choose
 * requestError, with or without a cause or message.
 */
package es.bralera.signatura.error;

public class AccesoDatosException extends CustodiaException
{
    private static String ERROR_ACCESO_DATOS = "ERROR_ACCESO_DATOS";

    public AccesoDatosException (boolean requestError)
    {
        super(ERROR_ACCESO_DATOS, requestError);
    }
    
    public AccesoDatosException (Exception e, boolean requestError)
    {
        super(ERROR_ACCESO_DATOS, e, requestError);
    }
    
    public AccesoDatosException (String msg, boolean requestError)
    {
        super(ERROR_ACCESO_DATOS, msg, requestError);
    }
}
