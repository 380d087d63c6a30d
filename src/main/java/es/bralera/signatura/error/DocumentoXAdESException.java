/*
 * Error whose code is ERROR_DOCUMENTO_XADES. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class DocumentoXAdESException extends CustodiaException {
    private static String ERROR_DOCUMENTO_XADES = "ERROR_DOCUMENTO_XADES";

    public DocumentoXAdESException() {
        super(ERROR_DOCUMENTO_XADES, true);
    }

    public DocumentoXAdESException(Exception e) {
        super(ERROR_DOCUMENTO_XADES, e, true);
    }

    public DocumentoXAdESException(String msg) {
        super(ERROR_DOCUMENTO_XADES, msg, true);
    }
}
