package es.bralera.signatura.client.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Textos de las ventanas de firma (SignaturaClient.properties, junto a esta clase).
 */
public class SignaturaClientProperties
    extends Properties
{
    private static final long serialVersionUID = 1L;

    public SignaturaClientProperties()
        throws IOException
    {
        // The relative name is resolved against this class's package.
        InputStream is = SignaturaClientProperties.class.getResourceAsStream("SignaturaClient.properties");
        if (is == null)
        {
            throw new IOException("SignaturaClient.properties not found");
        }
        try
        {
            // Read through a UTF-8 Reader, since Properties.load(InputStream) would decode
            // ISO-8859-1 and garble accented texts.
            load(new InputStreamReader(is, "UTF-8"));
        }
        finally
        {
            // The stream is closed even when load() fails.
            is.close();
        }
    }
}
