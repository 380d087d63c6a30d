/*
 * Error with code DOCUMENTO_NO_ENCONTRADO. Every constructor marks it as a request error, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class DocumentoNotFoundException extends CustodiaException
{
    private static String DOCUMENTO_NO_ENCONTRADO = "DOCUMENTO_NO_ENCONTRADO";

    public DocumentoNotFoundException()
    {
        super(DOCUMENTO_NO_ENCONTRADO, true);
    }
    
    public DocumentoNotFoundException (Exception e)
    {
        super(DOCUMENTO_NO_ENCONTRADO, e, true);
    }
    
    public DocumentoNotFoundException (String msg)
    {
        super(DOCUMENTO_NO_ENCONTRADO, msg, true);
    }
}
