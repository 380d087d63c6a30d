/*
 * Builds throwaway X.509 certificates with BouncyCastle and checks what X509CertificateUtils reads
 * from them: subject attributes, raw extension values and extended key usages. One RSA key pair,
 * made once per class, supplies the public key of every certificate and signs each of them,
 * although the issuer name differs from the subject. The certificate helper always adds basic
 * constraints and a custom UTF-8 extension, and it adds extended key usage only when purposes are
 * passed. The two tests then compare each getter with the values that were put in.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** Subject fields, extensions and extended key usages of certificates made here. */
public class X509CertificateUtilsTest {

    private static final String POLICY_OID = "1.3.6.1.4.1.18332.1";

    private static KeyPair keyPair;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Registers BouncyCastle so that the "BC" provider named in certificate() resolves; this
        // must happen before any certificate is generated.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit RSA pair, reused for every certificate in both tests.
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPurposeId... purposes) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X509Name("CN=Autoridad de pruebas, C=ES"));
        generator.setSubjectDN(new X509Name(subject));
        // Valid from one minute ago until 24 hours ahead (86400000 ms), so the certificates are
        // current while the tests run.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
        // With no purposes the extension is left out entirely, which is the case the plain
        // certificate exercises.
        if (purposes.length > 0) {
            generator.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(new Vector(Arrays.asList(purposes))));
        }
        // Critical basic constraints marking an end entity; its encoded value is what the "3000"
        // assertion below checks.
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        // Non-critical extension under POLICY_OID whose value is a UTF8String, expected back as
        // its text.
        generator.addExtension(new DERObjectIdentifier(POLICY_OID), false, new DERUTF8String("Politica de pruebas"));
        return generator.generate(keyPair.getPrivate(), "BC");
    }

    @Test
    public void readsSubjectFieldsAndExtensions() throws Exception {
        // Each short attribute name gets its own distinct value, so every getter's assertion pins
        // exactly one attribute.
        X509Certificate cert = certificate("CN=Ana Gil, SURNAME=Gil, GIVENNAME=Ana, SERIALNUMBER=12345678Z, "
                + "E=ana@example.org, T=Directora, OU=Custodia, O=Pelravex, L=Getafe, ST=Madrid, C=ES");
        assertEquals("Ana Gil", X509CertificateUtils.getSubjectCommonName(cert));
        assertEquals("Gil", X509CertificateUtils.getSubjectSurname(cert));
        assertEquals("Ana", X509CertificateUtils.getSubjectGivenName(cert));
        assertEquals("12345678Z", X509CertificateUtils.getSubjectSerialNumber(cert));
        assertEquals("ana@example.org", X509CertificateUtils.getSubjectEmail(cert));
        assertEquals("Directora", X509CertificateUtils.getSubjectTitle(cert));
        assertEquals("Custodia", X509CertificateUtils.getSubjectOrganizationalUnit(cert));
        assertEquals("Pelravex", X509CertificateUtils.getSubjectOrganization(cert));
        assertEquals("Getafe", X509CertificateUtils.getSubjectLocality(cert));
        assertEquals("Madrid", X509CertificateUtils.getSubjectProvince(cert));
        assertEquals("ES", X509CertificateUtils.getSubjectCountry(cert));
        // Looking up the organization attribute by its OID must agree with getSubjectOrganization;
        // an OID absent from the subject gives null.
        assertEquals("Pelravex", X509CertificateUtils.getSubjectOIDValue(cert, "2.5.4.10"));
        assertNull(X509CertificateUtils.getSubjectOIDValue(cert, "2.5.4.65"));

        assertEquals("Politica de pruebas", X509CertificateUtils.getExtensionForOIDAsString(cert, POLICY_OID));
        // BasicConstraints(false) encodes in DER as an empty SEQUENCE, the two bytes 30 00, so the
        // expected string is those bytes in hex; an extension the certificate lacks gives null.
        assertEquals("3000", X509CertificateUtils.getExtensionForOIDAsString(cert, X509Extensions.BasicConstraints.getId()));
        assertNull(X509CertificateUtils.getExtensionForOIDAsString(cert, X509Extensions.SubjectAlternativeName.getId()));
    }

    @Test
    public void checksExtendedKeyUsages() throws Exception {
        // Each certificate lists only some purposes, so the assertions check both that listed
        // purposes are reported and that unlisted ones are not.
        X509Certificate personal = certificate("CN=Ana Gil", KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection);
        assertTrue(X509CertificateUtils.isValidForClientAuthentication(personal));
        assertTrue(X509CertificateUtils.isValidForEmailProtection(personal));
        assertFalse(X509CertificateUtils.isValidForServerAuthentication(personal));
        assertFalse(X509CertificateUtils.isValidForTimestamping(personal));

        X509Certificate service = certificate("CN=Servicio", KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_timeStamping,
                KeyPurposeId.id_kp_codeSigning, KeyPurposeId.id_kp_OCSPSigning);
        assertTrue(X509CertificateUtils.isValidForServerAuthentication(service));
        assertTrue(X509CertificateUtils.isValidForTimestamping(service));
        assertTrue(X509CertificateUtils.isValidForCodeSigning(service));
        assertTrue(X509CertificateUtils.isValidForOCSPSigning(service));
        assertFalse(X509CertificateUtils.isValidForClientAuthentication(service));

        // With no extended key usage the check reports false, and with no E attribute the email
        // getter returns null.
        X509Certificate plain = certificate("CN=Sin usos");
        assertFalse(X509CertificateUtils.isValidForClientAuthentication(plain));
        assertNull(X509CertificateUtils.getSubjectEmail(plain));
    }
}
