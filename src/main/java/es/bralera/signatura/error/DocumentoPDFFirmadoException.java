/*
 * Error whose code is ERROR_DOCUMENTO_PDF. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class DocumentoPDFFirmadoException extends CustodiaException {
    private static String ERROR_DOCUMENTO_PDF = "ERROR_DOCUMENTO_PDF";

    public DocumentoPDFFirmadoException() {
        super(ERROR_DOCUMENTO_PDF, true);
    }

    public DocumentoPDFFirmadoException(Exception e) {
        super(ERROR_DOCUMENTO_PDF, e, true);
    }

    public DocumentoPDFFirmadoException(String msg) {
        super(ERROR_DOCUMENTO_PDF, msg, true);
    }
}
