/*
 * Builds, once per class, a throwaway NSS profile with two signer keys issued by a newly generated
 * CA, plus an in-process HTTP timestamp server built on Bouncy Castle's TSP generators. It then
 * points CAIBSigner at both through system properties and drives it as the client windows do.
 * Tests list certificates, sign, serialize, write S/MIME, verify, and parse holder certificates
 * locally or through a remote service. The content type picks the signing mode through the
 * properties: STAMPED signatures carry a TSA date, RAW ones have no signed attributes, and PLAIN
 * ones get neither. Every S/MIME output is checked both by SMIMESigned and by the openssl command
 * line.
 */
package es.bralera.signatura.impl;

import static es.bralera.signatura.SigningProfile.certificate;
import static es.bralera.signatura.SigningProfile.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import certificateparser.CertificateParserService;
import es.bralera.signatura.ChildProcess;
import es.bralera.signatura.api.FuncionariParsedCertificate;
import es.bralera.signatura.api.ParsedCertificate;
import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureDataException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignaturePrivKeyException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.client.swing.ClientSignerFactory;
import es.bralera.signatura.impl.cert.ParsedCertificateImpl;
import es.bralera.signatura.provider.impl.common.remote.CertificateParserRemoteClient;
import es.bralera.signatura.provider.tradise.TradiseSignature;
import es.bralera.signatura.provider.tradise.TradiseSignatureRaw;
import es.bralera.signatura.test.privileged.utils.SignatureTestUtils;

/**
 * The signing jobs through CAIBSigner and its FirefoxSigner provider, on a browser profile's NSS
 * store (made with certutil and pk12util, PIN 1234) holding two signers issued by a test CA, with
 * a TSA of the test. One JVM can open one NSS store only, and a token stays logged in once a PIN
 * has been accepted: the whole class shares one store and one signer, and the wrong PIN is tried
 * first (methods run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CAIBSignerTest {

    /**
     * Written to the PIN file for certutil and pk12util, and fed on standard input before each
     * test.
     */
    private static final String PIN = "1234";
    /**
     * Both subject and issuer of the CA certificate, and the issuer of every signer; getCertCaName
     * returns its CN.
     */
    private static final String CA = "CN=CA de prueba,O=Prueba,C=ES";
    /**
     * The CN under which each signer is listed and selected.
     */
    private static final String FIRMANTE = "Firmante de prueba";
    private static final String FUNCIONARIO = "Jefe de servicio";
    /**
     * Content types: the stamped and raw ones are named in properties below, and the plain one is
     * in neither list.
     */
    private static final String PLAIN = "urn:prueba";
    private static final String STAMPED = "urn:prueba:sellado";
    private static final String RAW = "urn:prueba:raw";

    /**
     * A class rule, so the folder holding the profile lasts for all tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static HttpServer tsa;
    private static CAIBSigner signer;
    private static File document;

    @BeforeClass
    public static void createProfileAndTsa() throws Exception {
        // Registers Bouncy Castle for the "BC" lookups used by the cert store, timestamp
        // generation and signer verification.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair caKeys = keys();
        // Self-signed: the CA's own key signs a certificate whose subject and issuer are both CA.
        X509Certificate ca = certificate(CA, caKeys, CA, caKeys.getPrivate(), false);
        File profile = folder.newFolder("perfil");
        File pinFile = folder.newFile("pin");
        Files.write(pinFile.toPath(), PIN.getBytes(StandardCharsets.UTF_8));
        // Creates an empty sql: database protected by the PIN file; check fails on a non-zero
        // exit.
        check(ChildProcess.run(new HashMap<String, String>(), "", "certutil", "-N", "-d", "sql:" + profile, "-f", pinFile.getPath()));
        // The subject carries the data the parsing test reads back, such as the number after
        // "IDCES-" as the NIF.
        importSigner(profile, pinFile, ca, caKeys.getPrivate(), "CN=" + FIRMANTE + ",GIVENNAME=Ana,SURNAME=García López,SERIALNUMBER=IDCES-12345678Z,C=ES");
        importSigner(profile, pinFile, ca, caKeys.getPrivate(), "CN=" + FUNCIONARIO + ",T=Jefe de servicio,OU=Dirección General,O=Consejería de Hacienda,L=Palma,GIVENNAME=Joan,SURNAME=Serra,SERIALNUMBER=IDCES-87654321X,C=ES");

        KeyPair tsaKeys = keys();
        X509Certificate tsaCert = certificate("CN=TSA de prueba,C=ES", tsaKeys, "CN=TSA de prueba,C=ES", tsaKeys.getPrivate(), true);
        // Signs tokens with the TSA key, a SHA-1 digest and the policy given as "1.2".
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert, TSPAlgorithms.SHA1, "1.2");
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(tsaCert)), "BC"));
        // ALLOWED accepts any digest algorithm Bouncy Castle permits in a request.
        final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        // Port 0 lets the system choose a free port, which is read back for the URL.
        tsa = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tsa.createContext("/tsa", exchange -> {
            try {
                // The serial number is the current time in milliseconds, and the token is dated
                // now.
                byte[] response = responses.generate(new TimeStampRequest(exchange.getRequestBody()),
                        BigInteger.valueOf(System.currentTimeMillis()), new Date(), "BC").getEncoded();
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            } catch (Exception e) {
                // Any failure answers 500 with no body (length -1).
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        tsa.start();

        // Set before the signer is built. The unreachable-TSA test changes the URL afterwards and
        // expects signing to fail, so the URL is read at each signing.
        System.setProperty("es.bralera.signatura.provider.firefox.profile", profile.getPath());
        System.setProperty("es.bralera.signatura.timestamp.url", "http://localhost:" + tsa.getAddress().getPort() + "/tsa");
        System.setProperty("es.bralera.signatura.timestamp.contentTypes", STAMPED);
        System.setProperty("es.bralera.signatura.raw.contentTypes", RAW);
        signer = new CAIBSigner();
        document = folder.newFile("documento.txt");
        Files.write(document.toPath(), "Documento de prueba\n".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopTsa() {
        // stop(0) closes at once, without waiting for exchanges.
        tsa.stop(0);
    }

    /** The PIN dialog reads standard input when there is no display. */
    @Before
    public void typePin() {
        // Each test gets a fresh stream because the PIN prompt consumes what it reads.
        System.setIn(new ByteArrayInputStream((PIN + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aWrongPinIsAPrivateKeyErrorThenTheRightOneListsTheCertificatesWithAKey() throws Exception {
        // This method sorts first by name, so the wrong PIN is tried before any right one can log
        // the token in.
        System.setIn(new ByteArrayInputStream("9999\n".getBytes(StandardCharsets.UTF_8)));
        try {
            signer.getCertList(PLAIN);
            fail("wrong PIN accepted");
        } catch (SignaturePrivKeyException expected) {
        }
        // Calling it directly re-arms standard input with the right PIN within the same test.
        typePin();
        List<String> names = Arrays.asList(signer.getCertList(PLAIN));
        // Exactly two names: the CA certificate imported with each key has no private key of its
        // own and is left out.
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains(FIRMANTE) && names.contains(FUNCIONARIO));
    }

    /** What the sign window writes, and what the verify window does with it. */
    @Test
    public void signsAFileIntoASerializedSignatureAndItsSmimeThatVerifyAgainstTheFile() throws Exception {
        File output = new File(folder.getRoot(), "documento.firma");
        Signature written = signer.sign(document.getPath(), FIRMANTE, "", PLAIN);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(output))) {
            // Java serialization of the signature object, which is what the sign window writes to
            // the file.
            out.writeObject(written);
        }
        try (FileInputStream in = new FileInputStream(document); FileOutputStream smime = new FileOutputStream(output + ".slc")) {
            // Reads the document from the stream and writes a multipart/signed message to the
            // ".slc" file.
            signer.generateSMIME(in, written, smime);
        }

        Signature read;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(output))) {
            // The filter is set before readObject so that it governs every object in the stream.
            in.setObjectInputFilter(TradiseSignature.FILTRO_LECTURA);
            read = (Signature) in.readObject();
        }
        assertTrue(read.verify());
        assertTrue(signer.verify(document.getPath(), read));
        assertEquals(PLAIN, read.getContentType());
        File changed = folder.newFile("cambiado.txt");
        Files.write(changed.toPath(), "Documento de prueba cambiado\n".getBytes(StandardCharsets.UTF_8));
        // The same signature fails against content that differs by one word.
        assertFalse(signer.verify(changed.getPath(), read));

        CMSSignedData inSmime = smimeSignature(new File(output + ".slc"), Files.readAllBytes(document.toPath()));
        assertEquals(1, inSmime.getSignerInfos().size());
        // The signature from the S/MIME, wrapped again as a TradiseSignature, still verifies over
        // the original file.
        assertTrue(new TradiseSignature(null, inSmime.getEncoded(), PLAIN).verify(new FileInputStream(document)));
    }

    @Test
    public void joinsTwoSignaturesOfADocumentInOneSmime() throws Exception {
        // Two signers sign the same document and are joined into one message.
        Signature[] signatures = {signer.sign(document.getPath(), FIRMANTE, "", PLAIN), signer.sign(document.getPath(), FUNCIONARIO, "", PLAIN)};
        ByteArrayOutputStream smime = new ByteArrayOutputStream();
        signer.generateSMIMEParalell(new FileInputStream(document), signatures, smime);

        File file = folder.newFile("paralelas.slc");
        Files.write(file.toPath(), smime.toByteArray());
        CMSSignedData joined = smimeSignature(file, Files.readAllBytes(document.toPath()));
        assertEquals(2, joined.getSignerInfos().size());
        assertTrue(new TradiseSignature(null, joined.getEncoded(), PLAIN).verify(new FileInputStream(document)));
    }

    /** The "?" of the verify window: CA, holder and the TSA's date, checked against the signature. */
    @Test
    public void readsTheCaTheHolderAndTheTimestampOfASignature() throws Exception {
        // Start of the window that the TSA date must fall inside, one second before signing, to
        // allow for clock granularity.
        Date before = new Date(System.currentTimeMillis() - 1000);
        Signature stamped = signer.sign(document.getPath(), FIRMANTE, "", STAMPED);
        assertEquals("CA de prueba", stamped.getCertCaName());
        assertEquals(FIRMANTE, stamped.getCertSubjectCommonName());
        Date date = stamped.getDate();
        assertTrue(date + " after " + before, !date.before(before) && !date.after(new Date()));
        assertTrue(signer.verify(document.getPath(), stamped));
        // A plain signature carries no timestamp, so its date is null.
        assertNull(signer.sign(document.getPath(), FIRMANTE, "", PLAIN).getDate());

        ParsedCertificate holder = stamped.getParsedCertificate();
        // The NIF comes from SERIALNUMBER without its "IDCES-" prefix, and the name joins the
        // given name and the surname.
        assertEquals("12345678Z", holder.getNif());
        assertEquals("Ana García López", holder.getName());
        assertTrue(holder.isPersonaFisica());
        // The chain is the signer certificate plus the CA certificate, as stored in the PKCS #12
        // entry.
        assertEquals(2, stamped.getCertificateChain().length);

        // The stamp of another signature does not date this one.
        CMSSignedData other = new CMSSignedData(signer.sign(document.getPath(), FUNCIONARIO, "", STAMPED).getPkcs7());
        CMSSignedData mine = new CMSSignedData(stamped.getPkcs7());
        // Copies the other signature's unsigned attributes, which hold its timestamp token, onto
        // this signer. The token's imprint covers the other signer's signature value, so getDate
        // has to reject it.
        SignerInformation moved = SignerInformation.replaceUnsignedAttributes(first(mine), first(other).getUnsignedAttributes());
        byte[] forged = CMSSignedData.replaceSigners(mine, new SignerInformationStore(Collections.singletonList(moved))).getEncoded();
        try {
            new TradiseSignature(null, forged, STAMPED).getDate();
            fail("a stamp of another signature accepted");
        } catch (SignatureTimestampException expected) {
        }
    }

    @Test
    public void rawSignaturesHaveNoSignedAttributesAndAreCheckedAgainstTheDocument() throws Exception {
        Signature raw = signer.sign(document.getPath(), FIRMANTE, "", RAW);
        assertTrue(raw instanceof TradiseSignatureRaw);
        // A raw signature has a null set of signed attributes.
        assertNull(first(new CMSSignedData(raw.getPkcs7())).getSignedAttributes());
        assertTrue(raw.verify());
        assertTrue(signer.verify(document.getPath(), raw));
        // Verification against different bytes returns false instead of throwing.
        assertFalse(raw.verify(new ByteArrayInputStream("otro".getBytes(StandardCharsets.UTF_8))));
        try {
            // A PLAIN signature carries signed attributes, so building a raw signature from it
            // throws.
            new TradiseSignatureRaw(null, signer.sign(document.getPath(), FIRMANTE, "", PLAIN).getPkcs7(), RAW);
            fail("a signature with signed attributes taken as raw");
        } catch (SignatureDataException expected) {
        }
    }

    /** The errors the sign window reports: an unknown certificate, a TSA that does not answer. */
    @Test
    public void anUnknownCertificateOrAnUnreachableTsaFailTheSigning() throws Exception {
        try {
            // No certificate in the store has the CN "Nadie".
            signer.sign(document.getPath(), "Nadie", "", PLAIN);
            fail("unknown certificate used");
        } catch (SignatureCertNotFoundException expected) {
        }
        String url = System.getProperty("es.bralera.signatura.timestamp.url");
        // Nothing listens on port 1, so the timestamp request cannot connect; the finally block
        // restores the URL for later tests.
        System.setProperty("es.bralera.signatura.timestamp.url", "http://localhost:1/tsa");
        try {
            signer.sign(document.getPath(), FIRMANTE, "", STAMPED);
            fail("signed without its timestamp");
        } catch (SignatureException expected) {
        } finally {
            System.setProperty("es.bralera.signatura.timestamp.url", url);
        }
    }

    @Test
    public void unactiveProvidersAreLeftOutAndWithoutProvidersTheWindowsGetNoSigner() throws Exception {
        // With its only provider disabled, the constructor throws instead of building a signer
        // with no providers.
        SignatureTestUtils.setUnactiveProviders("firefox");
        try {
            new CAIBSigner();
            fail("a signer without providers");
        } catch (SignatureProviderException expected) {
        } finally {
            SignatureTestUtils.setUnactiveProviders("");
        }
        // The list written with a comma and a space still disables firefox, and the factory
        // returns null instead of throwing.
        SignatureTestUtils.setUnactiveProviders("otro, firefox");
        try {
            assertNull(ClientSignerFactory.getSigner());
        } finally {
            SignatureTestUtils.setUnactiveProviders("");
        }
    }

    /** With a parsing service configured, the holder's data come from it (here its stand-in). */
    @Test
    public void certificatesParsedByTheRemoteService() throws Exception {
        // The service listens on a free port and answers at "/parse".
        HttpServer service = CertificateParserService.start(0);
        String url = "http://localhost:" + service.getAddress().getPort() + "/parse";
        // Cleared in the finally block, with the service stopped, so later signers parse locally
        // again.
        System.setProperty("es.bralera.signatura.certificateParser.url", url);
        try {
            List<String> names = Arrays.asList(signer.getCertList(PLAIN));
            assertTrue(names.toString(), names.contains(FIRMANTE));
            assertTrue(signer.sign(document.getPath(), FIRMANTE, "", PLAIN).verify());

            Signature signature = signer.sign(document.getPath(), FUNCIONARIO, "", PLAIN);
            FuncionariParsedCertificate funcionario = (FuncionariParsedCertificate) new CertificateParserRemoteClient(signer)
                    .parseCertificateRemote(url, signature.getCert().getEncoded(), false, FUNCIONARIO);
            assertEquals("Jefe de servicio", funcionario.getCargo());
            assertEquals("Palma", funcionario.getLocalidad());
            assertEquals("Consejería de Hacienda", funcionario.getConsejeria());
            assertEquals("87654321X", funcionario.getNif());
            // Compared in whole seconds, so a validity date carried without milliseconds still
            // matches.
            assertEquals(signature.getCert().getNotAfter().getTime() / 1000, funcionario.getValidUntil().getTime() / 1000);
        } finally {
            System.clearProperty("es.bralera.signatura.certificateParser.url");
            service.stop(0);
        }
    }

    /** A legal person's certificate: its NIF is the organizationIdentifier, the SERIALNUMBER its representative's. */
    @Test
    public void aLegalPersonsCertificateIsParsedWithTheNifOfTheEntity() throws Exception {
        KeyPair keys = keys();
        // Subject and issuer differ, but the certificate is signed with its own key; the entity's
        // NIF follows the "VATES-" prefix.
        X509Certificate cert = certificate("CN=Empresa de prueba,2.5.4.97=VATES-B12345678,SERIALNUMBER=IDCES-11111111H,O=Empresa,C=ES",
                keys, "CN=Empresa de prueba,C=ES", keys.getPrivate(), false);
        // Parsed straight from the certificate, with no store or signing involved.
        ParsedCertificate parsed = new ParsedCertificateImpl(signer, new X509Certificate[] {cert}, false, "empresa");
        assertTrue(parsed.isPersonaJuridica());
        assertEquals("B12345678", parsed.getNif());
        assertEquals("11111111H", parsed.getNifResponsable());
    }

    /**
     * Multipart/signed read as the server reads it (SMIMESigned): every signer verifies over the
     * first part as written, whose body is the document; openssl verifies the content too.
     */
    private static CMSSignedData smimeSignature(File smime, byte[] content) throws Exception {
        // Parses the file as a MIME message using a session with default properties.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(smime));
        assertTrue(message.getContentType(), message.isMimeType("multipart/signed"));
        SMIMESigned signed = new SMIMESigned((MimeMultipart) message.getContent());
        // The first part's body must equal the document byte for byte.
        assertArrayEquals(content, signed.getContent().getInputStream().readAllBytes());
        CertStore certificates = signed.getCertificatesAndCRLs("Collection", "BC");
        for (Object signer : signed.getSignerInfos().getSigners()) {
            SignerInformation si = (SignerInformation) signer;
            // Each signer is checked against the certificate that its SID selects from the
            // certificates embedded in the message.
            assertTrue(si.verify((X509Certificate) certificates.getCertificates(si.getSID()).iterator().next(), "BC"));
        }
        // -noverify skips the chain check against the test CA, which openssl does not know, while
        // still checking the content; the output is thrown away.
        check(ChildProcess.run(new HashMap<String, String>(), "", "openssl", "cms", "-verify", "-noverify", "-in", smime.getPath(),
                "-out", "/dev/null"));
        // SMIMESigned is a CMSSignedData, so callers can count and re-encode its signers.
        return signed;
    }

    private static SignerInformation first(CMSSignedData signedData) {
        // Takes the first signer in the store's iteration order.
        Iterator<?> it = signedData.getSignerInfos().getSigners().iterator();
        return (SignerInformation) it.next();
    }

    /** A signer key and certificate issued by the CA, imported into the profile from a PKCS #12 file. */
    private static void importSigner(File profile, File pinFile, X509Certificate ca, PrivateKey caKey, String subject) throws Exception {
        KeyPair keys = keys();
        X509Certificate cert = certificate(subject, keys, CA, caKey, false);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The entry holds the signer's key, protected by the password "p12", with the chain of
        // signer and CA.
        p12.setKeyEntry("firmante", keys.getPrivate(), "p12".toCharArray(), new X509Certificate[] {cert, ca});
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, "p12".toCharArray());
        }
        // -k gives the NSS database PIN file, and -W the PKCS #12 password.
        check(ChildProcess.run(new HashMap<String, String>(), "", "pk12util", "-i", file.getPath(), "-d", "sql:" + profile,
                "-k", pinFile.getPath(), "-W", "p12"));
    }

    private static void check(ChildProcess process) {
        // The tool's output is the assertion message, so a failed command shows why it failed.
        assertEquals(process.output, 0, process.exitCode);
    }
}
