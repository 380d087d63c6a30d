package es.bralera.signatura.error;

/**
 * The constant name uses a digit zero, but the code value itself is spelled with the letter O.
 */
public class FirmaDocumentoException extends CustodiaException {
    private static String ERROR_FIRMA_D0CUMENTO = "ERROR_FIRMA_DOCUMENTO";

    public FirmaDocumentoException() {
        super(ERROR_FIRMA_D0CUMENTO, true);
    }

    public FirmaDocumentoException(Exception e) {
        super(ERROR_FIRMA_D0CUMENTO, e, true);
    }

    public FirmaDocumentoException(String msg) {
        super(ERROR_FIRMA_D0CUMENTO, msg, true);
    }
}
