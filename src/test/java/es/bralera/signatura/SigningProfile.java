/*
 * Prepares signing fixtures for tests. create() makes a self-signed CA and, through the certutil
 * and pk12util command-line tools, an NSS store in the given folder holding one CA-issued signer
 * per common name. It then starts a time stamping HTTP server backed by BouncyCastle and sets the
 * system properties that point at the store folder and the server URL. addSigner can be called
 * afterwards to import more keys into the same store; stop() shuts the server, and pdf(), keys()
 * and certificate() are standalone helpers.
 */
package es.bralera.signatura;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

/**
 * What the signing API needs on this machine, made by the test: a browser profile's NSS store
 * without a PIN (certutil, pk12util) holding signers issued by a test CA, and a TSA; the API's
 * system properties point at both. One JVM can open one NSS store only.
 */
public final class SigningProfile {

    private static final String CA = "CN=CA de prueba,O=Prueba,C=ES";

    private final HttpServer tsa;

    private SigningProfile(HttpServer tsa) {
        this.tsa = tsa;
    }

    /** A profile in that (empty) folder holding a signer for each common name. */
    public static SigningProfile create(File profile, String... commonNames) throws Exception {
        // Registers BC only when absent; certificate() and the time stamp generator both ask for
        // it by name.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPair caKeys = keys();
        // Self-signed: subject and issuer are the same name, and the CA's own key signs.
        X509Certificate ca = certificate(CA, caKeys, CA, caKeys.getPrivate(), false);
        // Creates the store in the sql: database format with an empty password; check fails the
        // test with the tool's output if the exit code is not zero.
        check(ChildProcess.run(new HashMap<String, String>(), "", "certutil", "-N", "-d", "sql:" + profile, "--empty-password"));
        for (String commonName : commonNames) {
            KeyPair keys = keys();
            // The chain holds the signer then the CA, stored under the common name as alias.
            addSigner(profile, commonName, new KeyStore.PrivateKeyEntry(keys.getPrivate(),
                    new X509Certificate[] {certificate("CN=" + commonName + ",C=ES", keys, CA, caKeys.getPrivate(), false), ca}));
        }

        KeyPair tsaKeys = keys();
        // Self-signed TSA certificate carrying the critical time stamping usage.
        X509Certificate tsaCert = certificate("CN=TSA de prueba,C=ES", tsaKeys, "CN=TSA de prueba,C=ES", tsaKeys.getPrivate(), true);
        // Tokens are signed with the TSA key over SHA-1; the last argument is the policy
        // identifier put in each token.
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert, TSPAlgorithms.SHA1, "1.2");
        // Puts the TSA certificate into every token so a verifier can find the signer.
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(tsaCert)), "BC"));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        HttpServer tsa = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tsa.createContext("/tsa", exchange -> {
            try {
                // Parses the DER request from the body; the serial comes from nanoTime and the
                // time is now.
                byte[] response = responses.generate(new TimeStampRequest(exchange.getRequestBody()),
                        BigInteger.valueOf(System.nanoTime()), new Date(), "BC").getEncoded();
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            } catch (Exception e) {
                // Any failure, including a malformed request, answers 500 with no body (length
                // -1).
                exchange.sendResponseHeaders(500, -1);
            }
            // Closed on both paths, so the exchange ends whether or not generation succeeded.
            exchange.close();
        });
        tsa.start();

        // Both properties are read by the signing API; the URL carries the port the system chose.
        System.setProperty("es.bralera.signatura.provider.firefox.profile", profile.getPath());
        System.setProperty("es.bralera.signatura.timestamp.url", "http://localhost:" + tsa.getAddress().getPort() + "/tsa");
        return new SigningProfile(tsa);
    }

    /** Adds to the profile's NSS store a signer with its chain (pk12util), e.g. one of another test PKI. */
    public static void addSigner(File profile, String alias, KeyStore.PrivateKeyEntry signer) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store to fill.
        p12.load(null, null);
        p12.setKeyEntry(alias, signer.getPrivateKey(), "p12".toCharArray(), signer.getCertificateChain());
        // The temporary PKCS12 file is created inside the profile folder, under a firmante prefix.
        File file = File.createTempFile("firmante", ".p12", profile);
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, "p12".toCharArray());
        }
        // -W gives the file password p12, and -K gives the store's empty password.
        check(ChildProcess.run(new HashMap<String, String>(), "", "pk12util", "-i", file.getPath(), "-d", "sql:" + profile, "-W", "p12", "-K", ""));
    }

    /** An A4 PDF of that many pages, to sign. */
    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        // One page per iteration, numbered from 1; pages 3 gives three pages with one paragraph
        // each.
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Documento de prueba, página " + i));
        }
        document.close();
        return out.toByteArray();
    }

    public void stop() {
        tsa.stop(0);
    }

    /** A 2048-bit RSA key pair. */
    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate valid for 30 days, time stamping only when asked. */
    public static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean timeStamping) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // nanoTime serials keep the certificates made in one run distinct.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(new X509Name(issuer));
        generator.setSubjectDN(new X509Name(subject));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        // 30 days is 86400000L * 30 = 2592000000 ms, beyond the int maximum of 2147483647, so the
        // product needs the long literal.
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 30));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        if (timeStamping) {
            generator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        return generator.generate(issuerKey, "BC");
    }

    private static void check(ChildProcess process) {
        // The tool's output becomes the failure message when the exit code is not 0.
        assertEquals(process.output, 0, process.exitCode);
    }
}
