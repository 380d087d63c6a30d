package es.bralera.signatura.error;

/**
 * No reservation exists for the given hash; always marked as a request error (true).
 */
public class ReservaNotFoundException extends CustodiaException
{
    /**
     * Every instance carries this code; only the message varies between throws.
     */
    private static String RESERVA_NO_ENCONTRADA = "RESERVA_NO_ENCONTRADA";

    public ReservaNotFoundException (String msg)
    {
        super(RESERVA_NO_ENCONTRADA, msg, true);
    }
}
