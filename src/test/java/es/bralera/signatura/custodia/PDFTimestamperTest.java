/*
 * Checks PDFTimestamper on a small hand-written PDF that has two signature dictionaries. The
 * parser must find both in file order and decode their hex Contents, and replacing one must
 * rewrite it in place without changing the file's length.
 */
package es.bralera.signatura.custodia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.bralera.signatura.utils.PDFSigner;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * PDFTimestamper finds the signature dictionaries of a PDF by byte search and overwrites their
 * hex-encoded PKCS#7 in place.
 */
public class PDFTimestamperTest {

    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj\n<</Type/Catalog/Pages 2 0 R>>\nendobj\n"
            + "12 0 obj\n<</Type/Sig/Filter/Adobe.PPKLite/Contents <3082AB01>>>\nendobj\n"
            + "13 0 obj\n<</Type/Sig/Contents <0A0B0C000000>>>\nendobj\n"
            + "trailer\n<</Root 1 0 R>>\n%%EOF\n";

    @Test
    public void findsEachSignatureAndReplacesItsContentsInPlace() throws Exception {
        byte[] pdf = PDF.getBytes(StandardCharsets.US_ASCII);
        PDFTimestamper timestamper = new PDFTimestamper(pdf);
        PDFSigner[] signers = timestamper.getSigners();

        assertEquals(2, signers.length);
        // The hex 3082AB01 decodes to four bytes; the trailing zero pairs of the second Contents
        // are kept, giving six bytes.
        assertArrayEquals(new byte[] {0x30, (byte) 0x82, (byte) 0xAB, 0x01}, signers[0].getPkcs7());
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C, 0, 0, 0}, signers[1].getPkcs7());

        signers[1].setPkcs7(new byte[] {(byte) 0xFF, 0x01});
        timestamper.replacePKCS7(signers[1]);
        // The two new bytes are written as lowercase hex "ff01" and padded with zeros to the
        // original 12 hex digits, so every byte after them keeps its offset.
        assertEquals(PDF.replace("<0A0B0C000000>", "<ff0100000000>"), new String(timestamper.getPdf(), StandardCharsets.US_ASCII));
    }
}
