/*
 * CAdES construction error whose code is ERROR_CONSTRUYENDO_CADES, then a space, then the tipo
 * passed in. For example, new CadESException(CADES_T) gives the code "ERROR_CONSTRUYENDO_CADES
 * CadES-T". requestError is always false.
 */
package es.bralera.signatura.error;

public class CadESException extends CustodiaException
{
    private static String ERROR_CONSTRUYENDO_CADES = "ERROR_CONSTRUYENDO_CADES";
    public static String CADES_T="CadES-T";
    public static String CADES_C="CadES-C";
    public static String CADES_X_LONG_TYPE_1="CadES-X-Long-Type-1";
    public static String CADES_A="CadES-A";
    
    public CadESException (String tipo)
    {
        super(ERROR_CONSTRUYENDO_CADES+" "+tipo, false);
    }
    
    public CadESException (String tipo, Exception e)
    {
        super(ERROR_CONSTRUYENDO_CADES+" "+tipo, e, false);
    }
    
    public CadESException (String tipo, String msg)
    {
        super(ERROR_CONSTRUYENDO_CADES+" "+tipo, msg, false);
    }
}
