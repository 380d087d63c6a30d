/*
 * Custody-policy error with code ERROR_POLITICA_CUSTODIA. The caller chooses requestError in each
 * constructor, optionally adding a cause or message.
 */
package es.bralera.signatura.error;

public class PoliticaCustodiaException extends CustodiaException {
    private static String ERROR_POLITICA_CUSTODIA = "ERROR_POLITICA_CUSTODIA";

    public PoliticaCustodiaException(boolean requestError) {
        super(ERROR_POLITICA_CUSTODIA, requestError);
    }

    public PoliticaCustodiaException(Exception e, boolean requestError) {
        super(ERROR_POLITICA_CUSTODIA, e, requestError);
    }

    public PoliticaCustodiaException(String msg, boolean requestError) {
        super(ERROR_POLITICA_CUSTODIA, msg, requestError);
    }
}
