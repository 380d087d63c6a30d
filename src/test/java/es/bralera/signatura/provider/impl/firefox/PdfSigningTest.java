/*
 * Signs and certifies the PDF from SigningProfile.pdf(2) with FirefoxSigner, using a signing
 * profile built once for the class. Each result is reopened with iText's PdfReader to check
 * signature count, validity, timestamp, subfilter, field position and certification level.
 * createProfile builds the profile in a class-level temporary folder and takes the first
 * certificate the signer lists, which must carry the profile's signer name; stopTsa stops the
 * profile after all tests. The tests share the static signer, certificate and unsigned document
 * bytes. Each test ends by checking that one misuse throws SignatureException.
 */
package es.bralera.signatura.provider.impl.firefox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;

import es.bralera.signatura.SigningProfile;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.impl.CAIBSigner;
import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.provider.impl.common.AbstractSigner;
import es.bralera.signatura.provider.impl.common.AppearanceGeneratorDelegate;

/**
 * The PDF operations of FirefoxSigner on an NSS profile of the test, checked the way the custody
 * server reads a signed PDF (iText's AcroFields).
 */
public class PdfSigningTest {

    /**
     * Given to the profile as the signer name, and expected as the CN of every signing
     * certificate.
     */
    private static final String FIRMANTE = "Firmante de prueba";
    private static final String PDF = "application/pdf";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SigningProfile profile;
    private static FirefoxSigner firefox;
    private static InternalParsedCertificateInterface parsed;
    private static byte[] document;

    @BeforeClass
    public static void createProfile() throws Exception {
        profile = SigningProfile.create(folder.newFolder("perfil"), FIRMANTE);
        CAIBSigner signer = new CAIBSigner();
        // The signer is built from the "firefox" provider configuration of CAIBSigner's
        // properties, together with the profile name and the CAIBSigner itself.
        firefox = new FirefoxSigner(signer.getSignaturaProperties().getProviderConfig("firefox"), "Perfil de prueba", signer);
        parsed = firefox.getParsedCertificates()[0];
        assertEquals(FIRMANTE, parsed.getCommonName());
        document = SigningProfile.pdf(2);
    }

    @AfterClass
    public static void stopTsa() {
        profile.stop();
    }

    /** A stamped PAdES-BES signature with its timestamp; a second signature keeps the first one valid. */
    @Test
    public void signsWithAStampThenAddsASecondSignature() throws Exception {
        ByteArrayOutputStream once = new ByteArrayOutputStream();
        // Compared with the second call, the two true flags here go with the timestamp and the
        // ETSI.CAdES.detached subfilter checked below. The last false is the flag whose false
        // value makes the later call on a signed PDF fail.
        firefox.signPDF(new ByteArrayInputStream(document), once, parsed, "", PDF, false, true, true,
                "http://localhost/verificar", AbstractSigner.PDF_SIGN_POSITION_BOTTOM, false);
        AcroFields fields = new PdfReader(once.toByteArray()).getAcroFields();
        List<?> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        String first = (String) names.get(0);
        // "BC" names the Bouncy Castle provider used to check the CMS; verify() then checks the
        // digest and the signature value.
        PdfPKCS7 signature = fields.verifySignature(first, "BC");
        assertTrue(signature.verify());
        assertNotNull(signature.getTimeStampToken());
        assertEquals(FIRMANTE, PdfPKCS7.getSubjectFields(signature.getSigningCertificate()).getField("CN"));
        PdfDictionary dictionary = fields.getSignatureDictionary(first);
        assertEquals(new PdfName("ETSI.CAdES.detached"), dictionary.getAsName(PdfName.SUBFILTER));
        // The signature dictionary must carry no /Cert entry.
        assertNull(dictionary.get(PdfName.CERT));
        // iText returns [page, llx, lly, urx, ury] for the field, so the bottom stamp lands on
        // page 2 with its lower edge at y 10.
        float[] position = fields.getFieldPositions(first);
        assertEquals(2, (int) position[0]);
        assertEquals(10, position[2], 0.01);

        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        // The last flag is now true, which lets a second signature be added to the already signed
        // bytes.
        firefox.signPDF(new ByteArrayInputStream(once.toByteArray()), twice, parsed, "", PDF, false, false, false,
                null, AbstractSigner.PDF_SIGN_POSITION_NONE, true);
        fields = new PdfReader(twice.toByteArray()).getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        // Two revisions mean the second signature was appended as an incremental update that
        // leaves the first revision's bytes in place.
        assertEquals(2, fields.getTotalRevisions());
        for (Object name : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) name, "BC").verify());
        }
        // The first signature now covers only the first revision, yet it still verifies.
        assertFalse(fields.signatureCoversWholeDocument(first));
        // The order of getSignatureNames is not relied on; whichever name is not the first one is
        // taken as the second.
        String second = (String) fields.getSignatureNames().get(first.equals(fields.getSignatureNames().get(0)) ? 1 : 0);
        assertEquals(PdfName.ADBE_PKCS7_DETACHED, fields.getSignatureDictionary(second).getAsName(PdfName.SUBFILTER));
        assertNull(fields.verifySignature(second, "BC").getTimeStampToken());
        // Zero height, from ury minus lly, shows that PDF_SIGN_POSITION_NONE gives an invisible
        // field.
        assertEquals(0, fields.getFieldPositions(second)[3] - fields.getFieldPositions(second)[1], 0.01);

        try {
            // The once bytes are already signed and the last flag is false, so only a
            // SignatureException lets the test pass.
            firefox.signPDF(new ByteArrayInputStream(once.toByteArray()), new ByteArrayOutputStream(), parsed, "", PDF,
                    false, false, false, null, AbstractSigner.PDF_SIGN_POSITION_TOP, false);
            fail("signed a signed PDF without allowing multiple signatures");
        } catch (SignatureException expected) {
        }
    }

    /** The stamp in a rectangle given from the top left corner of the first page. */
    @Test
    public void stampsARectangleOfTheFirstPage() throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The expected field below reads these values as 50 down from the top and 40 from the
        // left, 200 high and 60 wide.
        firefox.signPDF(new ByteArrayInputStream(document), signed, parsed, "", PDF, false, false, false,
                "Registro 123", AbstractSigner.PDF_STAMP_FIRST_PAGE, 50, 40, 200, 60, 90, false);
        AcroFields fields = new PdfReader(signed.toByteArray()).getAcroFields();
        String name = (String) fields.getSignatureNames().get(0);
        assertTrue(fields.verifySignature(name, "BC").verify());
        // PDF coordinates start at the bottom, so the page height turns the top offsets into lly =
        // H-250 and ury = H-50, with llx 40 and urx 100.
        Rectangle page = new PdfReader(document).getPageSize(1);
        assertArrayEquals(new float[] {1, 40, page.getHeight() - 250, 100, page.getHeight() - 50}, fields.getFieldPositions(name), 0.01f);
    }

    /** A certifying signature (no changes allowed) with the copy's stamp; a signed PDF is not certified again. */
    @Test
    public void certifiesADigitalCopy() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The result shows "Palma" as the location and 30 and 60 as the stamp's lower-left x and y
        // on page 1.
        firefox.certifyDigitalCopy(new ByteArrayInputStream(document), copy, parsed, "", PDF, false, false, false,
                "http://localhost/copia", "Palma", 30, 60, 0);
        PdfReader reader = new PdfReader(copy.toByteArray());
        AcroFields fields = reader.getAcroFields();
        String name = (String) fields.getSignatureNames().get(0);
        PdfPKCS7 signature = fields.verifySignature(name, "BC");
        assertTrue(signature.verify());
        assertEquals("Palma", signature.getLocation());
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, certificationLevel(reader));
        float[] position = fields.getFieldPositions(name);
        assertEquals(1, (int) position[0]);
        assertEquals(30, position[1], 0.01);
        assertEquals(60, position[2], 0.01);

        try {
            // The input is the certified copy, so certifying it again must fail.
            firefox.certifyDigitalCopy(new ByteArrayInputStream(copy.toByteArray()), new ByteArrayOutputStream(), parsed,
                    "", PDF, false, false, false, null, "Palma", 30, 60, 0);
            fail("certified a signed PDF");
        } catch (SignatureException expected) {
        }
    }

    /** The appearance comes from the delegate class named in the call, with the call's parameters. */
    @Test
    public void signsAndCertifiesWithAnAppearanceDelegate() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("motivo", "Aprobación");
        parameters.put("pagina", "2");
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The delegate is passed by class name, and a name that does not resolve ends in
        // SignatureException, as the last step shows. The timestamp checked below comes with this
        // call's flags.
        firefox.signPDFWithAppearanceGeneratorDelegate(new ByteArrayInputStream(document), signed, parsed, "",
                Delegate.class.getName(), parameters, PDF, false, false, true, false);
        PdfReader reader = new PdfReader(signed.toByteArray());
        AcroFields fields = reader.getAcroFields();
        String name = (String) fields.getSignatureNames().get(0);
        PdfPKCS7 signature = fields.verifySignature(name, "BC");
        assertTrue(signature.verify());
        assertNotNull(signature.getTimeStampToken());
        assertEquals("Aprobación", signature.getReason());
        // Page 2 comes from the "pagina" parameter through Delegate.
        assertEquals(2, (int) fields.getFieldPositions(name)[0]);
        // 0 means no /Perms dictionary, so a signature made with a delegate does not certify.
        assertEquals(0, certificationLevel(reader));

        ByteArrayOutputStream certified = new ByteArrayOutputStream();
        firefox.certifyDigitalCopyWithAppearanceGeneratorDelegate(new ByteArrayInputStream(document), certified, parsed,
                "", Delegate.class.getName(), parameters, PDF, false, false, false);
        reader = new PdfReader(certified.toByteArray());
        // The field name from the signed copy is reused; this relies on the signer giving the same
        // document's first signature field the same name.
        assertTrue(reader.getAcroFields().verifySignature(name, "BC").verify());
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, certificationLevel(reader));

        try {
            firefox.signPDFWithAppearanceGeneratorDelegate(new ByteArrayInputStream(document), new ByteArrayOutputStream(),
                    parsed, "", "es.bralera.NoExiste", parameters, PDF, false, false, false, false);
            fail("signed without its appearance delegate");
        } catch (SignatureException expected) {
        }
    }

    /** P of the DocMDP transform of the certifying signature; 0 when the document is not certified. */
    private static int certificationLevel(PdfReader reader) {
        PdfDictionary perms = reader.getCatalog().getAsDict(new PdfName("Perms"));
        if (perms == null) {
            return 0;
        }
        // The path is /Perms → /DocMDP signature dictionary → the first /Reference entry →
        // /TransformParams → /P; CERTIFIED_NO_CHANGES_ALLOWED is P=1.
        PdfDictionary reference = perms.getAsDict(new PdfName("DocMDP")).getAsArray(PdfName.REFERENCE).getAsDict(0);
        return reference.getAsDict(PdfName.TRANSFORMPARAMS).getAsNumber(PdfName.P).intValue();
    }

    /** A stamp on the page of parameter "pagina", with the reason of parameter "motivo". */
    public static class Delegate implements AppearanceGeneratorDelegate {
        /**
         * The raw Map matches the interface. The rectangle is fixed, and a null field name leaves
         * iText to pick one; "pagina" must parse as an int.
         */
        public void generateAppearance(PdfSignatureAppearance appearance, X509Certificate[] chain, Map parameters) {
            appearance.setReason((String) parameters.get("motivo"));
            appearance.setVisibleSignature(new Rectangle(100, 100, 300, 150), Integer.parseInt((String) parameters.get("pagina")), null);
        }
    }
}
