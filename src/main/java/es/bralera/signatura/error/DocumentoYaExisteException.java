/*
 * Error with code DOCUMENTO_YA_EXISTE. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class DocumentoYaExisteException extends CustodiaException
{
    private static String DOCUMENTO_YA_EXISTE = "DOCUMENTO_YA_EXISTE";
    
    public DocumentoYaExisteException()
    {
        super(DOCUMENTO_YA_EXISTE, true);
    }
    
    public DocumentoYaExisteException (Exception e)
    {
        super(DOCUMENTO_YA_EXISTE, e, true);
    }
    
    public DocumentoYaExisteException (String msg)
    {
        super(DOCUMENTO_YA_EXISTE, msg, true);
    }
}
