/*
 * Error with code ERROR_DOCUMENTO_ELIMINADO. requestError is always true, with an optional cause
 * or message.
 */
package es.bralera.signatura.error;

public class DocumentoEliminadoException extends CustodiaException {
    private static String ERROR_DOCUMENTO = "ERROR_DOCUMENTO_ELIMINADO";

    public DocumentoEliminadoException() {
        super(ERROR_DOCUMENTO, true);
    }

    public DocumentoEliminadoException(Exception e) {
        super(ERROR_DOCUMENTO, e, true);
    }

    public DocumentoEliminadoException(String msg) {
        super(ERROR_DOCUMENTO, msg, true);
    }
}
