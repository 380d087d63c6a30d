package es.bralera.signatura.validacion;

import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Valida un certificado contra la CRL publicada en un directorio LDAP.
 * <p>
 * La URL es una URL LDAP (RFC 2255) que nombra la entrada del directorio que publica la CRL y,
 * opcionalmente, el atributo que la guarda, por ejemplo
 * <code>ldap://localhost:389/cn=CA,o=Empresa,c=ES?certificateRevocationList;binary</code>. Sin
 * atributo se lee <code>certificateRevocationList;binary</code>. La CRL le&iacute;da se comprueba
 * como en {@link CRL}.
 *
 * @see CertificateValidator
 */
public class ServidorLDAP implements CertificateValidator {

    /** Atributo de la entrada que guarda la CRL si la URL no lo indica */
    private static final String ATRIBUTO_CRL = "certificateRevocationList;binary";

    /** URL LDAP de la entrada que publica la CRL */
    private String url;

    /** Usuario (DN) para el acceso autenticado al directorio */
    private String usuario;

    /** Contraseña del usuario */
    private String password;

    /** Indica si el acceso al directorio es autenticado (autenticación simple) */
    private boolean autentificado = false;

    /** CRL leída del directorio */
    private CRL crl;

    /** Resultado de la validación una vez se ha ejecutado el método validate */
    private ResultadoValidacionCertificado resultado;

    public ServidorLDAP() {
    }

    public void setAutentificado(boolean autentificado) {
        this.autentificado = autentificado;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Devuelve el resultado una vez se ha llamado al método validate
     *
     * @return El resultado de la validación
     */
    public ResultadoValidacionCertificado getResultadoValidacion() {
        return resultado;
    }

    /**
     * Devuelve la CRL leída del directorio en la validación
     *
     * @return la CRL, o <code>null</code> si aún no se ha leído
     */
    public CRL getCRL() {
        return crl;
    }

    /**
     * Lee la CRL del directorio y valida el certificado contra ella.
     *
     * @param cerX509 certificado a validar
     * @param certificadoRaiz certificado raíz que emite el certificado y la CRL
     * @throws BitException si no se puede leer la CRL o validar el certificado
     */
    public void validate(CertificadoX509 cerX509, CertificadoX509 certificadoRaiz) throws BitException {
        // Each call replaces crl and resultado. If leerCRL throws, crl is left as a fresh CRL with
        // no X509CRL and resultado keeps the previous call's value.
        BitLog.debug("ServidorLDAP: Inicio de la validacion del certificado utilizando la CRL del directorio " + url);
        crl = new CRL();
        crl.setX509CRL(leerCRL());
        crl.validate(cerX509, certificadoRaiz);
        resultado = crl.getResultadoValidacion();
        // Replaces the URL set by CRL so the result names the directory entry that was read.
        resultado.setUrl(url);
    }

    /**
     * Lee la CRL del atributo de la entrada del directorio que nombra la URL.
     */
    private X509CRL leerCRL() throws BitException {
        DirContext ctx = null;
        try {
            URI uri = new URI(url);
            // An LDAP URL query has the form attributes?scope?filter?extensions, and only the
            // first part is kept. For example, "certificateRevocationList;binary?base" gives
            // "certificateRevocationList;binary".
            String atributo = BitCadena.esCadenaVacia(uri.getQuery()) ? ATRIBUTO_CRL : uri.getQuery().split("\\?")[0];
            // The URI path holds the DN after a leading slash, e.g. "/cn=CA,o=Empresa,c=ES"
            // becomes "cn=CA,o=Empresa,c=ES". getPath returns it with percent-escapes decoded.
            String entrada = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();

            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, uri.getScheme() + "://" + uri.getAuthority());
            if (autentificado) {
                BitLog.debug("ServidorLDAP: Acceso autenticado al directorio como " + usuario);
                // Simple bind sends the DN and password as given. Without the flag the bind is
                // anonymous, and usuario and password are ignored.
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, usuario);
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
            ctx = new InitialDirContext(env);
            Attributes atributos = ctx.getAttributes(entrada, new String[] {atributo});
            Attribute atributoCRL = atributos.get(atributo);
            // A missing or empty attribute is reported as an invalid CRL, not as a connection
            // failure.
            if (atributoCRL == null || atributoCRL.size() == 0) {
                throw new BitException(
                        "BIT-CRL002",
                        null,
                        "La entrada " + entrada + " no tiene el atributo " + atributo,
                        ResultadoValidacionCertificado.CRL_INVALIDA);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            BitLog.debug("ServidorLDAP: CRL leida de la entrada " + entrada);
            // Only the first value is read, and it must be a byte[]. The JNDI LDAP provider
            // returns byte[] for attribute names ending in ";binary", as the default name does.
            return (X509CRL) cf.generateCRL(new ByteArrayInputStream((byte[]) atributoCRL.get()));
        } catch (BitException bex) {
            throw bex;
        } catch (URISyntaxException use) {
            throw new BitException(
                    "BIT-URL001",
                    use,
                    use.getMessage(),
                    ResultadoValidacionCertificado.URL_INVALIDA);
        } catch (NamingException ne) {
            // This covers bind failures, unreachable servers and missing entries alike, and all of
            // them are reported as URL_INVALIDA.
            throw new BitException(
                    "BIT-URL002",
                    ne,
                    ne.toString(),
                    ResultadoValidacionCertificado.URL_INVALIDA);
        } catch (CRLException crlex) {
            throw new BitException(
                    "BIT-CRL002",
                    crlex,
                    crlex.getMessage(),
                    ResultadoValidacionCertificado.CRL_INVALIDA);
        } catch (CertificateException cex) {
            throw new BitException(
                    "BIT-UNK001",
                    cex,
                    cex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } finally {
            // Runs on success and on failure. A failed close is only logged, so it never replaces
            // the returned CRL or the exception in flight.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ne) {
                    BitLog.warn("ServidorLDAP: No se ha cerrado la conexion con el directorio " + ne.getMessage());
                }
            }
        }
    }
}
