package es.bralera.signatura.error;

/**
 * No matching document type was found; always marked as a request error (true).
 */
public class TipoDocumentoNotFoundException extends CustodiaException
{
    private static String TIPO_DOCUMENTO_NO_ENCONTRADO = "TIPO_DOCUMENTO_NO_ENCONTRADO";

    /**
     * Both overloads use the same code and request-error flag; this one keeps the cause exception.
     */
    public TipoDocumentoNotFoundException (Exception e)
    {
        super(TIPO_DOCUMENTO_NO_ENCONTRADO, e, true);
    }

    public TipoDocumentoNotFoundException (String msg)
    {
        super(TIPO_DOCUMENTO_NO_ENCONTRADO, msg, true);
    }
}
