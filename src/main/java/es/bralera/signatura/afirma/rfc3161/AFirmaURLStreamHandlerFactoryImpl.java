package es.bralera.signatura.afirma.rfc3161;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Factoria de manejadores para las URL de sellado que no son http: la conexion de cualquier
 * protocolo que se le pida es una {@link RFC3161Connection}, el transporte RFC 3161 sobre un socket
 * TCP (p.ej. <code>tcp://localhost:318</code>).
 */
public class AFirmaURLStreamHandlerFactoryImpl implements URLStreamHandlerFactory
{
    /**
     * The protocol is not checked, so every protocol this factory is asked for gets an
     * RFC3161Connection.
     */
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        return new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url)
            {
                return new RFC3161Connection(url);
            }

            // URLs with no port fall back to 318, the RFC 3161 TCP port.
            protected int getDefaultPort()
            {
                return RFC3161Connection.PUERTO_TSA;
            }
        };
    }
}
