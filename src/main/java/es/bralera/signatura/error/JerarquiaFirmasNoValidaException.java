/*
 * Error with code JERARQUIA_FIRMAS_NO_VALIDA. Every constructor sets requestError to true, with an
 * optional cause or message.
 */
package es.bralera.signatura.error;

public class JerarquiaFirmasNoValidaException extends CustodiaException {
    private static String JERARQUIA_FIRMAS_NO_VALIDA = "JERARQUIA_FIRMAS_NO_VALIDA";

    public JerarquiaFirmasNoValidaException() {
        super(JERARQUIA_FIRMAS_NO_VALIDA, true);
    }

    public JerarquiaFirmasNoValidaException(Exception e) {
        super(JERARQUIA_FIRMAS_NO_VALIDA, e, true);
    }

    public JerarquiaFirmasNoValidaException(String msg) {
        super(JERARQUIA_FIRMAS_NO_VALIDA, msg, true);
    }
}
