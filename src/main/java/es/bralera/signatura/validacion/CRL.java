package es.bralera.signatura.validacion;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.utils.HiloConexion;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Esta clase es responsable de validar un certificado contra una Certificate Revocation List (CRL).
 * @see CertificateValidator
 *
 */
public class CRL implements CertificateValidator {

    private X509CRL crl = null;
    private Timestamp fechaEfectiva = null;
    private Timestamp fechaProximaActualizacion = null;
    private long milis;

    /**
     * Este atributo será el nombre del emisor de la CRL
     */
    private String issuer;

    /**
     * URL desde la que descargarse la CRL
     */
    private String url;

    /**
     * Es el identificador para el acceso autenticado a la URL
     */
    private String usuario;

    /**
     * Es la contraseña del usuario para el acceso autenticado a la URL
     */
    private String password;

    /**
     * Es flag que indica si es necesario usar el usuario y password para acceder a la URL
     */
    private boolean autentificado = false;

    /**
     * Resultado de la validación una vez se ha ejecutado el método: validación.
     *
     * @see ResultadoValidacionCertificado
     */
    private ResultadoValidacionCertificado resultado;

    /**
     * Certificado de confianza del servidor SSL cuando la CRL se descarga del atributo url
     */
    private X509Certificate httpsCertificate = null;

    /**
     * This stays 0 if the configuration read fails, because the exception is only logged.
     */
    private static long MAX_CONECTION_TIME;

    static {
        // add BouncyCastle security provider
        Security.addProvider(new BouncyCastleProvider());
        try {
            MAX_CONECTION_TIME =
                    (Long.parseLong(ConfigDAO.getValue(ConfigDAO.TIMEOUT_CRL)));
        } catch (Exception e) {
            BitLog.fatal("Error obteniendo los datos de TIMEOUT_CRL de la base de datos " + e.getMessage());
        }
    }

    /**
     * Establece el manejador de la CRL. Puede estar obtenido por otros medios y entonces con este método se utiliza para
     * crear el resto de datos de la CRL, como es la fecha efectiva, la fecha de próxima actualización y el emisor.
     *
     * @param crl  este es el manejador de la CRL
     */
    public void setX509CRL(X509CRL crl) {
        // This must be called with a non-null CRL, because thisUpdate and the issuer are read from
        // it right away.
        this.crl = crl;
        fechaEfectiva = new Timestamp(crl.getThisUpdate().getTime());
        // nextUpdate is optional in a CRL. When it is absent, esValida derives it from the
        // effective date.
        if (crl.getNextUpdate() != null) {
            fechaProximaActualizacion = new Timestamp(crl.getNextUpdate().getTime());
        }
        issuer = crl.getIssuerDN().getName();
    }

    /**
     * Establece el tiempo entre actualizaciones de la CRL, en milisegundos.
     *
     * @param milis tiempo entre actualizaciones
     */
    public void setMilis(long milis) {
        this.milis = milis;
    }

    /**
     * Establece la URL desde la que se obtendrá la CRL
     *
     * @param url URL de la CRL
     */

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Devuelve la URL desde la que se obtendrá la CRL
     *
     * @return URL de la CRL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Devuelve el manejador de la CRL
     *
     * @return crl
     */
    public X509CRL getX509CRL() {
        return crl;
    }

    /**
     * Este método devuelve el resultado una vez se ha llamado al método validación
     *
     * @return El resultado de la validación
     * @see ResultadoValidacionCertificado
     */
    public ResultadoValidacionCertificado getResultadoValidacion() {
        return resultado;
    }

    /**
     * Establece el usuario para acceso a una url protegida
     *
     * @param usuario usuario de acceso
     */
    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    /**
     * Establece el password del url
     *
     * @param password contraseña de acceso
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Establecer si la URL necesita autenticación
     *
     * @param autentificado true si se usa autenticación básica
     */
    public void setAutentificado(boolean autentificado) {
        this.autentificado = autentificado;
    }

    /**
     * Este método es necesario cuando nos conectamos con una URL https, para estar seguros con que
     * servidor hablamos
     *
     * @param httpsCertificate certificado de confianza del servidor
     */
    public void setHttpsCertificate(X509Certificate httpsCertificate) {
        this.httpsCertificate = httpsCertificate;
    }

    /**
     * Método para comprobar si el acceso a la URL usa autenticación básica
     *
     * @return true si se usa autenticación
     */
    public boolean esAutentificado() {
        return autentificado;
    }

    /**
     * Comprobar si una CRL es válida por fechas
     * Se mira si el momento actual está entre fecha efectiva y la fecha de proxima actualizacion
     * lanzando una excepción BitException si la CRL es incorrecta por fechas.
     *
     * @param timeAux tiempo máximo de actualización (en el caso de que no exista proxima actualización)
     * @throws BitException
     */
    public void esValida(long timeAux) throws BitException {
        BitLog.debug("CRL: Comprobando validez de la CRL (fechaCaducidad/fechaProximaActualizacion) ");
        // Both bounds are strict. A CRL whose thisUpdate equals the current instant is rejected,
        // and so is one whose next update equals it.
        if (BitFecha.getFechaCompletaActual().after(this.fechaEfectiva)) {
            // This writes the derived date into the field, so later calls keep the first timeAux
            // given. For example, an effective date of 10:00 and a timeAux of 3,600,000 ms fix the
            // next update at 11:00 for as long as this object lives.
            if (fechaProximaActualizacion == null)
                fechaProximaActualizacion = new Timestamp(fechaEfectiva.getTime() + timeAux);
            if (BitFecha.getFechaCompletaActual().before(this.fechaProximaActualizacion)) {
                return;
            } else
                throw new BitException(
                        "BIT-CRL002",
                        null,
                        "La fecha actual no es anterior a la fecha de proxima actualizacion: " + fechaProximaActualizacion,
                        ResultadoValidacionCertificado.CRL_INVALIDA);
        } else {
            throw new BitException(
                    "BIT-CRL002",
                    null,
                    "La fecha actual no es posterior a la fecha efectiva: " + fechaEfectiva + " " + BitFecha.getFechaCompletaActual(),
                    ResultadoValidacionCertificado.CRL_INVALIDA);
        }
    }

    /**
     * Se encarga de descargar el crl de la URL que tenemos para el raiz
     *
     * @param cerSSL certificados de confianza para la conexión SSL
     * @throws BitException
     */
    private void descargarCRL(X509Certificate[] cerSSL) throws BitException {

        try {
            BitLog.debug("CRL: Inicio de la descarga de la CRL desde " + url);
            URL mi_url = new URL(url);
            HttpURLConnection con = null;
            // Any other scheme leaves con null, which fails with a NullPointerException at the
            // first use below.
            if (url.toUpperCase().startsWith("HTTPS")) {
                BitLog.debug("CRL: Creacion de una conexion segura con la URL ");
                KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
                keyStore.load(null, null);

                // Crea un keystore con los certificados de confianza
                // alias es el numero de serie
                for (int i = 0; i < cerSSL.length; i++) {
                    if (cerSSL[i] != null) {
                        // Entries are given aliases by serial number, so two certificates with the
                        // same serial overwrite each other and only the last one stays.
                        keyStore.setCertificateEntry(cerSSL[i].getSerialNumber().toString(), cerSSL[i]);
                    }
                }

                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
                trustFactory.init(keyStore);
                KeyManagerFactory keyManagerFactory;
                keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                // The keystore holds no private keys, so the key manager has no client certificate
                // to offer. It is initialised only to meet the SSLContext signature.
                keyManagerFactory.init(keyStore, null);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagerFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
                SSLSocketFactory sslFactory = sslContext.getSocketFactory();
                con = (HttpsURLConnection) mi_url.openConnection();
                HttpsURLConnection cons = (HttpsURLConnection) con;
                cons.setSSLSocketFactory(sslFactory);
            } else if (url.toUpperCase().startsWith("HTTP"))
            {
                con = ((HttpURLConnection) mi_url.openConnection());
            }

            // Descargo el CRL
            if (esAutentificado()) {
                BitLog.debug("CRL: Anyadiendo cabeceras de autentificacion basica con la URL ");
                con.addRequestProperty(
                        "authorization",
                        "Basic " + Base64.encodeBytes((usuario + ":" + password).getBytes()));
            }
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("GET");


            // The GET runs in its own thread so that it can be abandoned after MAX_CONECTION_TIME.
            HiloConexion hiloCon = new HiloConexion(con, HiloConexion.CRL);
            Thread hCon = new Thread(hiloCon);
            BitLog.debug("CRL: Esperamos por la conexion " + MAX_CONECTION_TIME + " milisegundos maximo ");
            hCon.start();
            // If the static block could not read the timeout, MAX_CONECTION_TIME stays 0, and
            // join(0) waits until the thread ends with no limit. A negative value makes join throw
            // IllegalArgumentException, which is not caught here.
            hCon.join(MAX_CONECTION_TIME);
            // Si hay alguna excepcion la lanzo
            hiloCon.chech();

            // After a timeout the download thread is still running; it is not interrupted, and
            // only the caller is released.
            if (!hiloCon.isDone()) {
                throw new BitException(
                        "BIT-UNK001",
                        null,
                        "Espera de conexion agotada",
                        ResultadoValidacionCertificado.URL_INVALIDA);
            }
            BitLog.debug("CRL: Fin de la conexion ");
            // This fills in the dates and the issuer from the downloaded CRL. If the thread
            // returned a null CRL, this throws a NullPointerException.
            setX509CRL(hiloCon.getCRL());
            BitLog.debug("CRL: Fin de la descarga de la CRL ");
        } catch (BitException bex) {
            // BitExceptions are rethrown untouched so that their result code is not replaced by
            // the generic mappings below.
            throw bex;
        } catch (MalformedURLException mfue) {
            throw new BitException(
                    "BIT-URL001",
                    mfue,
                    mfue.getMessage(),
                    ResultadoValidacionCertificado.URL_INVALIDA);
        } catch (IOException ioe) {
            throw new BitException(
                    "BIT-URL002",
                    ioe,
                    ioe.getMessage(),
                    ResultadoValidacionCertificado.URL_INVALIDA);
        } catch (CertificateException cex) {
            throw new BitException(
                    "BIT-CER001",
                    cex,
                    cex.getMessage(),
                    ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
        } catch (
                KeyStoreException
                        keyx) {
            throw new BitException(
                    "BIT-UNK001",
                    keyx,
                    keyx.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (
                NoSuchProviderException
                        sex) {
            throw new BitException(
                    "BIT-UNK001",
                    sex,
                    sex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (
                NoSuchAlgorithmException
                        ax) {
            throw new BitException(
                    "BIT-UNK001",
                    ax,
                    ax.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (
                UnrecoverableKeyException
                        ukx) {
            throw new BitException(
                    "BIT-UNK001",
                    ukx,
                    ukx.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (KeyManagementException keyx) {
            throw new BitException(
                    "BIT-UNK001",
                    keyx,
                    keyx.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (InterruptedException ioex) {
            throw new BitException(
                    "BIT-UNK001",
                    ioex,
                    ioex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
        }
    }

    /*
     * Se encarga de buscar la CRL desde la url si aun no tenemos el manejador de la misma
     * @param certificadoRaiz
     * @throws BitException
    */

    public void buscarCRL(CertificadoX509 certificadoRaiz) throws BitException {
        // The download happens only once. An already loaded CRL, even an expired one, is reused,
        // and an empty URL leaves crl null.
        if (crl == null && !BitCadena.esCadenaVacia(url)) {
            // The array may contain a null httpsCertificate; descargarCRL skips null entries.
            X509Certificate[] cerSSL = new X509Certificate[]{
                    certificadoRaiz.getX509Certificado(),
                    httpsCertificate};
            descargarCRL(cerSSL);
        }
    }

    /**
     * Realiza una valdiación completa contra la CRL de un certificado.
     *
     * @param cerX509
     * @param certificadoRaiz
     * @throws BitException
     * @see CertPathValidator
     */
    public void validate(CertificadoX509 cerX509, CertificadoX509 certificadoRaiz) throws BitException {

        if (url != null) {
            BitLog.debug("CRL: Inicio de la validacion del certificado utilizando la CRL ubicada en " + url);
        } else {
            // When url is null, crl must already be set, or this line throws a
            // NullPointerException.
            BitLog.debug("CRL: Inicio de la validacion del certificado utilizando la CRL emitida por " + crl.getIssuerDN().getName());
        }
        //Si falta buscar el CRL lo buscamos
        buscarCRL(certificadoRaiz);
        // The result is created only after the download, so a download failure leaves the previous
        // result in place.
        resultado = new ResultadoValidacionCertificado();
        resultado.setNumeroSerie(cerX509.getSerialNumber());
        resultado.setSubjectName(cerX509.getSubjectName());

        try {

            ArrayList listCert = new ArrayList();
            // Con certificado X509 se valida el camino de certificación; sin él, se busca el número de serie en la CRL
            if (cerX509.getX509Certificado() != null) {
                listCert.add(cerX509.getX509Certificado());
                BitLog.debug("CRL: certPath con " + cerX509.getX509Certificado().getSubjectDN());
                CertPath certPath = CertificadoFactory.getCertPath(listCert);
                // The chain holds only the end certificate, so it must be issued directly by
                // certificadoRaiz; intermediates are not added.
                TrustAnchor ta = new TrustAnchor(certificadoRaiz.getX509Certificado(), null);
                Set taSet = new HashSet();
                taSet.add(ta);
                BitLog.debug("CRL: TA " + certificadoRaiz.getX509Certificado().getSubjectDN());
                Set certSet = new HashSet();
                if (crl != null) {
                    certSet.add(crl);
                    BitLog.debug("CRL: CRL emitida por " + crl.getIssuerDN());
                }
                CollectionCertStoreParameters storeParams =
                        new CollectionCertStoreParameters(certSet);
                CertStore store = CertStore.getInstance("Collection", storeParams);

                PKIXParameters params = new PKIXParameters(taSet);
                params.addCertStore(store);
                // Critical extensions that the certificate declares are passed to a checker so
                // that PKIX does not reject them as unknown.
                params.addCertPathChecker(new CertificateCriticalExtensionsChecker(
                        cerX509.getCriticalExtensions()));
                // With no CRL available, the path is still built against the root but revocation
                // is not checked. A success then means only that the chain is valid.
                if (crl != null) {
                    BitLog.debug("CRL: setRevocationEnabled a true");
                    params.setRevocationEnabled(true);
                } else {
                    params.setRevocationEnabled(false);
                }
                CertPathValidator certPathValidator =
                        CertPathValidator.getInstance("PKIX", "BC");
                PKIXCertPathValidatorResult certPathValidatorResult =
                        (PKIXCertPathValidatorResult) certPathValidator.
                                validate(certPath, params);

                resultado.setValidado(Boolean.TRUE);
                resultado.setValido(Boolean.TRUE);
            } else {
                // This path is used when only a serial number is known. Trust rests on comparing
                // hashes of issuer names and on the signature check below, not on PKIX. The hash
                // algorithm is the certificate's own OID, so both hashes use the same digest and
                // can be compared.
                byte[] issuerNameHashCRL = getIssuerNameHash(crl.getIssuerX500Principal(), cerX509.getHashAlgOID());
                // This hashes the root's subject, which is the issuer name of a CRL that the root
                // signs.
                byte[] isserNameHashCer = getIssuerNameHash(certificadoRaiz.getX509Certificado().getSubjectX500Principal(), cerX509.getHashAlgOID());
                if (!Arrays.equals(issuerNameHashCRL, isserNameHashCer)) {
                    throw new CertPathValidatorException("La CRL no fue emitida por la CA del certificado raiz ");
                }
                try {
                    // Signature failures become CRL_INVALIDA instead of a revocation, so an
                    // untrusted CRL never marks a certificate as revoked.
                    crl.verify(certificadoRaiz.getX509Certificado().getPublicKey());
                } catch (CRLException crlex) {
                    throw new BitException(
                            "BIT-CRL002",
                            crlex,
                            crlex.getMessage(),
                            ResultadoValidacionCertificado.CRL_INVALIDA);
                } catch (InvalidKeyException ikex) {
                    throw new BitException(
                            "BIT-CRL002",
                            ikex,
                            ikex.getMessage(),
                            ResultadoValidacionCertificado.CRL_INVALIDA);
                } catch (SignatureException sigex) {
                    throw new BitException(
                            "BIT-CRL002",
                            sigex,
                            sigex.getMessage(),
                            ResultadoValidacionCertificado.CRL_INVALIDA);
                }

                // The serial comes from cerX509 as a decimal string, so for example "4096" looks
                // up entry 4096. A non-numeric value throws NumberFormatException, which this
                // method does not catch.
                BigInteger serialNumber = new BigInteger(cerX509.getSerialNumber());
                X509CRLEntry x509CRLEntry = crl.getRevokedCertificate(serialNumber);
                if (x509CRLEntry == null) {
                    resultado.setValidado(Boolean.TRUE);
                    resultado.setValido(Boolean.TRUE);
                } else {
                    Exception causa = null;
                    causa = new BitException(
                            "BIT-XCE001",
                            null,
                            "Revocation Date" + x509CRLEntry.getRevocationDate(),
                            ResultadoValidacionCertificado.CERTIFICADO_REVOCADO);

                    resultado.setValidado(Boolean.TRUE);
                    resultado.setValido(Boolean.FALSE);
                    resultado.setCausaNoValido(causa);
                }
            }

        } catch (CertPathValidatorException e) {
            String mensaje = e.getMessage();
            // The error messages are matched as exact strings from the PKIX validator, so a
            // provider that words them differently falls through to the revoked branch below. The
            // null check comes first so that a missing CRL is reported as an invalid CRL, not as a
            // revocation.
            if (("no valid CRL found".equals(mensaje)) ||
                    ("No CRLs found.".equals(mensaje)))
                throw new BitException(
                        "BIT-CRL002",
                        e,
                        e.getMessage(),
                        ResultadoValidacionCertificado.CRL_INVALIDA);
            if ("TrustAnchor for CertPath not found.".equals(mensaje)) {
                throw new BitException(
                        "BIT-XCE001",
                        e,
                        e.getMessage(),
                        ResultadoValidacionCertificado.NO_CHAIN);
            }
            if ("CA Cert CRL only contains user certificates".equals(mensaje)) {
                throw new BitException(
                        "BIT-XCE001",
                        e,
                        e.getMessage(),
                        ResultadoValidacionCertificado.CRL_INVALIDA);
            }
            // Any other path failure, including a real revocation found by the PKIX checker, is
            // recorded as an invalid certificate instead of being thrown. The caller has to read
            // the result to see it.
            Exception causa = null;
            causa = new BitException(
                    "BIT-XCE001",
                    e,
                    e.getMessage(),
                    ResultadoValidacionCertificado.CERTIFICADO_REVOCADO);

            resultado.setValidado(Boolean.TRUE);
            resultado.setValido(Boolean.FALSE);
            resultado.setCausaNoValido(causa);
        } catch (InvalidAlgorithmParameterException iaex) {
            throw new BitException(
                    "BIT-XCE001",
                    iaex,
                    iaex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new BitException(
                    "BIT-XCE001",
                    nsaex,
                    nsaex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        } catch (NoSuchProviderException nex) {
            throw new BitException(
                    "BIT-XCE001",
                    nex,
                    nex.getMessage(),
                    ResultadoValidacionCertificado.ERROR_CRIPTO);
        }

    }

    //Vamos a validar que la CRL se ha emitido por nuestro raiz
    private byte[] getIssuerNameHash(X500Principal x500principal, String hashAlgOID) throws BitException {

        MessageDigest digest = null;

        try {
            // The OID string is resolved through the BC provider. An unknown OID becomes
            // ERROR_CRIPTO.
            digest = MessageDigest.getInstance(hashAlgOID, "BC");
            // The DER encoding of the name is hashed, so names that are equivalent but encoded
            // differently produce different hashes.
            digest.update(x500principal.getEncoded());
            return digest.digest();
        } catch (NoSuchAlgorithmException nsax) {
            throw new BitException(ResultadoValidacionCertificado.ERROR_CRIPTO.getCode(), nsax, nsax.getMessage());
        } catch (NoSuchProviderException nspx) {
            throw new BitException(ResultadoValidacionCertificado.ERROR_CRIPTO.getCode(), nspx, nspx.getMessage());
        }
    }
}
