/*
 * Error whose code is ERROR_DOCUMENTO_SMIME. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class DocumentoSMIMEException extends CustodiaException {
    private static String ERROR_DOCUMENTO_SMIME = "ERROR_DOCUMENTO_SMIME";

    public DocumentoSMIMEException() {
        super(ERROR_DOCUMENTO_SMIME, true);
    }

    public DocumentoSMIMEException(Exception e) {
        super(ERROR_DOCUMENTO_SMIME, e, true);
    }

    public DocumentoSMIMEException(String msg) {
        super(ERROR_DOCUMENTO_SMIME, msg, true);
    }
}
