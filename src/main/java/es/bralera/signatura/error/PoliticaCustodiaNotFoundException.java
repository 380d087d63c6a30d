package es.bralera.signatura.error;

/**
 * No custody policy was found for the document; always marked as a request error (true).
 */
public class PoliticaCustodiaNotFoundException extends CustodiaException
{
    /**
     * Code passed to the superclass for every instance; the msg argument carries the detail.
     */
    private static String POLITICA_CUSTODIA_NO_ENCONTRADA = "POLITICA_CUSTODIA_NO_ENCONTRADA";

    public PoliticaCustodiaNotFoundException (String msg)
    {
        super(POLITICA_CUSTODIA_NO_ENCONTRADA, msg, true);
    }
}
