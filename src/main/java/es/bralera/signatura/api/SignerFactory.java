package es.bralera.signatura.api;

import es.bralera.signatura.impl.CAIBSigner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Punto de entrada del API: da el firmador y la dirección de actualización del API.
 */
public class SignerFactory
{
    public SignerFactory()
    {
    }

    /**
     * Dirección (updateSite de version.properties) desde la que se instala y actualiza el API.
     */
    public String getUpdateSite() throws IOException
    {
        // The absolute path is resolved from the classpath root, not from this class's package.
        InputStream is = SignerFactory.class.getResourceAsStream("/es/bralera/signatura/api/version.properties");
        // getResourceAsStream gives null for a missing resource, so it is reported as
        // FileNotFoundException.
        if (is == null)
        {
            throw new FileNotFoundException("version.properties not found");
        }
        Properties version = new Properties();
        try
        {
            version.load(is);
        }
        finally
        {
            // The stream is closed even when load() fails.
            is.close();
        }
        // Returns null if version.properties has no updateSite key.
        return version.getProperty("updateSite");
    }

    /**
     * Firmador con los proveedores configurados.
     */
    public Signer getSigner() throws SignatureException
    {
        // Each call builds a new CAIBSigner.
        return new CAIBSigner();
    }
}
