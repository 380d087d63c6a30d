/*
 * Error with code ERROR_DOCUMENTO_ARCHIVADO. requestError is always true, with an optional cause
 * or message.
 */
package es.bralera.signatura.error;

public class DocumentoArchivadoException extends CustodiaException {
    private static String ERROR_DOCUMENTO = "ERROR_DOCUMENTO_ARCHIVADO";

    public DocumentoArchivadoException() {
        super(ERROR_DOCUMENTO, true);
    }

    public DocumentoArchivadoException(Exception e) {
        super(ERROR_DOCUMENTO, e, true);
    }

    public DocumentoArchivadoException(String msg) {
        super(ERROR_DOCUMENTO, msg, true);
    }
}
