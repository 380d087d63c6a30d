/*
 * Error with code ERROR_VERIFICACION_FIRMA. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class FirmaVerifyException extends CustodiaException {
    private static String ERROR_VERIFICACION_FIRMA = "ERROR_VERIFICACION_FIRMA";

    public FirmaVerifyException() {
        super(ERROR_VERIFICACION_FIRMA, true);
    }

    public FirmaVerifyException(Exception e) {
        super(ERROR_VERIFICACION_FIRMA, e, true);
    }

    public FirmaVerifyException(String msg) {
        super(ERROR_VERIFICACION_FIRMA, msg, true);
    }
}
