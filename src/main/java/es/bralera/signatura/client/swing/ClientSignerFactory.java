package es.bralera.signatura.client.swing;

import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.Signer;
import es.bralera.signatura.api.SignerFactory;

/**
 * Da a las ventanas el firmador del API.
 */
public class ClientSignerFactory
{
    /**
     * El firmador, o null si no hay ningún proveedor de firma disponible.
     */
    public static Signer getSigner()
    {
        try
        {
            return new SignerFactory().getSigner();
        }
        catch (SignatureException e)
        {
            // The error is only printed, so callers must check for a null result.
            e.printStackTrace();
            return null;
        }
    }
}
