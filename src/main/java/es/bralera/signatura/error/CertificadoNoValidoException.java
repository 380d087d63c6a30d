/*
 * Invalid-certificate error with code CERTIFICADO_NO_VALIDO. Every constructor sets requestError
 * to true, with an optional cause or message.
 */
package es.bralera.signatura.error;

public class CertificadoNoValidoException extends CustodiaException
{
    private static String CERTIFICADO_NO_VALIDO = "CERTIFICADO_NO_VALIDO";

    public CertificadoNoValidoException()
    {
        super(CERTIFICADO_NO_VALIDO, true);
    }
    
    public CertificadoNoValidoException (Exception e)
    {
        super(CERTIFICADO_NO_VALIDO, e, true);
    }
    
    public CertificadoNoValidoException (String msg)
    {
        super(CERTIFICADO_NO_VALIDO, msg, true);
    }
}
