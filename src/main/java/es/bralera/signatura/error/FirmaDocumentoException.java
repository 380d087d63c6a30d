/*
 * Error with code ERROR_FIRMA_DOCUMENTO. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class FirmaDocumentoException extends CustodiaException {
    private static String ERROR_FIRMA_DOCUMENTO = "ERROR_FIRMA_DOCUMENTO";

    public FirmaDocumentoException() {
        super(ERROR_FIRMA_DOCUMENTO, true);
    }

    public FirmaDocumentoException(Exception e) {
        super(ERROR_FIRMA_DOCUMENTO, e, true);
    }

    public FirmaDocumentoException(String msg) {
        super(ERROR_FIRMA_DOCUMENTO, msg, true);
    }
}
