package es.bralera.signatura.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuración del firmador: proveedores de firma, sellado de tiempo y análisis de
 * certificados. Se lee de signatura.properties (junto a esta clase); una propiedad de sistema
 * "es.bralera.signatura." + nombre tiene prioridad sobre el valor del fichero, y los valores
 * pueden citar otras propiedades (del fichero o del sistema) como ${nombre}.
 */
public class SignaturaProperties
{
    public static final String SYSTEM_PREFIX = "es.bralera.signatura.";

    /**
     * Matches ${name}; a referenced name cannot contain a closing brace.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private Properties properties = new Properties();

    public SignaturaProperties() throws IOException
    {
        InputStream is = SignaturaProperties.class.getResourceAsStream("signatura.properties");
        if (is == null)
        {
            throw new IOException("signatura.properties not found");
        }
        try
        {
            // Read as UTF-8, not the ISO-8859-1 that Properties.load(InputStream) assumes.
            properties.load(new InputStreamReader(is, "UTF-8"));
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Valor de una propiedad, con sus referencias ${nombre} resueltas; null si no está.
     */
    public String getProperty(String name)
    {
        // The system property wins over the file: es.bralera.signatura.timestamp.url replaces
        // timestamp.url.
        String value = System.getProperty(SYSTEM_PREFIX + name, properties.getProperty(name));
        if (value == null)
        {
            return null;
        }
        Matcher m = REFERENCE.matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            // References resolve through this same method, so a referenced name also honours the
            // system prefix and its own references.
            String reference = getProperty(m.group(1));
            if (reference == null)
            {
                // A name in neither place is looked up as a plain system property, else replaced
                // by the empty string, so an unknown ${x} disappears.
                reference = System.getProperty(m.group(1), "");
            }
            // quoteReplacement keeps any $ or \ in the resolved value literal instead of reading
            // it as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(reference));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Nombres de los proveedores de firma (propiedad providers, separados por comas). */
    public String[] getProviders()
    {
        return getList("providers");
    }

    /** Clase del proveedor: una subclase de AbstractSigner con constructor (configuración, descripción, ServiceProviderInterface). */
    public String getProviderClass(String provider)
    {
        return getProperty("provider." + provider + ".class");
    }

    public String getProviderDescription(String provider)
    {
        return getProperty("provider." + provider + ".description");
    }

    /** Texto de configuración del proveedor (para FirefoxSigner, la configuración de SunPKCS11). */
    public String getProviderConfig(String provider)
    {
        return getProperty("provider." + provider + ".config");
    }

    /** Si las firmas de este tipo de documento llevan sello de tiempo. */
    public boolean isTimestamp(String contentType)
    {
        return isListed("timestamp.contentTypes", contentType);
    }

    /** Si las firmas de este tipo de documento son raw (sin atributos firmados). */
    public boolean isRaw(String contentType)
    {
        return isListed("raw.contentTypes", contentType);
    }

    /** Si las firmas de este tipo de documento son CAdES-BES (con el atributo signingCertificate). */
    public boolean isBes(String contentType)
    {
        return isListed("bes.contentTypes", contentType);
    }

    /** URL del servicio de sellado de tiempo (RFC 3161 sobre HTTP). */
    public String getTimestampURL()
    {
        return getProperty("timestamp.url");
    }

    /**
     * Clase del gestor de sellos de tiempo para los certificados de un emisor (su DN), o la de
     * "default"; null si no hay ninguna.
     */
    public String getTimestampServiceManager(String issuer)
    {
        String manager = getProperty("timestamp.manager." + issuer);
        return manager != null ? manager : getProperty("timestamp.manager.default");
    }

    /** URL del servicio remoto de análisis de certificados; vacía o null: se analizan aquí. */
    public String getCertificateParserURL()
    {
        return getProperty("certificateParser.url");
    }

    private String[] getList(String name)
    {
        String value = getProperty(name);
        if (value == null || value.trim().length() == 0)
        {
            // Missing or blank gives an empty array, never null.
            return new String[0];
        }
        // Trimmed first so outer spaces don't stick to the first or last item: " a , b " gives [a,
        // b].
        return value.trim().split("\\s*,\\s*");
    }

    /** Si la lista contiene el valor o "*". */
    private boolean isListed(String name, String value)
    {
        List list = Arrays.asList(getList(name));
        // A "*" entry matches every content type.
        return list.contains("*") || list.contains(value);
    }
}
