/*
 * Works on raw PDF bytes to find signature dictionaries and rewrite their embedded PKCS#7 in
 * place. The constructor scans the bytes once for every "/Type/Sig" object. For each, it records
 * offsets, object and generation numbers, and the decoded Contents value in a PDFSigner.
 * addTimestampToPKCS7 rebuilds a PKCS#7 with a timestamp token as unsigned attribute, and
 * isTimestamp checks for one. replacePKCS7 writes whatever the signer's getPkcs7 returns back into
 * that signer's Contents gap. The caller therefore stores the new PKCS#7 in the signer first.
 */
package es.bralera.signatura.custodia;

import com.lowagie.text.pdf.ByteBuffer;
import com.lowagie.text.pdf.PRTokeniser;

import es.bralera.signatura.error.PDFException;
import es.bralera.signatura.utils.KPM;
import es.bralera.signatura.utils.PDFSigner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class PDFTimestamper {
    /**
     * El OID para los timestamps.
     */
    public static DERObjectIdentifier OID_TIMESTAMP_SIGNER = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    /**
     * ASCII byte patterns used as search keys in the raw PDF; the static block below fills them.
     */
    private static byte[] CONTENTS_START_SEQUENCE = null;
    private static byte[] CONTENTS_END_SEQUENCE = null;
    private static byte[] STARTOBJ_SEQUENCE = null;
    private static byte[] ENDOBJ_SEQUENCE = null;
    private static byte[] PPKMS_SEQUENCE = null;
    private static byte[] PDF_NEWLINE_SQEUENCE = null;
    private static byte[] OBJ_SEQUENCE = null;
    static {
        try {
            PPKMS_SEQUENCE = "/Type/Sig".getBytes("ASCII");
            STARTOBJ_SEQUENCE = "<<".getBytes("ASCII");
            ENDOBJ_SEQUENCE = "endobj".getBytes("ASCII");
            CONTENTS_START_SEQUENCE = "Contents <".getBytes("ASCII");
            CONTENTS_END_SEQUENCE = ">".getBytes("ASCII");
            PDF_NEWLINE_SQEUENCE = "\n".getBytes("ASCII");
            OBJ_SEQUENCE = "obj".getBytes("ASCII");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Held by reference: replacePKCS7 edits this array in place, so the array passed to the
     * constructor changes as well.
     */
    private byte[] pdf;
    private PDFSigner[] signers;

    public PDFTimestamper(byte[] pdf) throws PDFException {
        this.setPdf(pdf);
        // Signatures are located once, at construction, and the offsets in each PDFSigner point
        // into this same array.
        this.setSigners(getSigners(pdf));
    }

    public void replacePKCS7(PDFSigner signer) throws PDFException{
        try {
            byte[] timestampedPKCS7 = signer.getPkcs7();
            // appendHex emits two hex characters per byte, so the encoded form is twice the PKCS#7
            // length.
            ByteBuffer hexBuf = new ByteBuffer();
            for (int i = 0; i < timestampedPKCS7.length; i++) {
                hexBuf.appendHex(timestampedPKCS7[i]);
            }
            byte[] hexEncodedTimestampedPKCS7 = hexBuf.toByteArray();
            // The new value must fit in the existing gap. Example: a 3000-byte PKCS#7 encodes to
            // 6000 characters; with a gap of 8192 it fits, and the remaining 2192 positions are
            // padded.
            if (hexEncodedTimestampedPKCS7.length > signer.getHex_encoded_pkcs7_endOffset() - signer.getHex_encoded_pkcs7_startOffset()) {
                throw new IllegalArgumentException("PKCS#7 does not fit in the Contents gap");
            }
            for (int i = 0; i < hexEncodedTimestampedPKCS7.length; i++) {
                pdf[signer.getHex_encoded_pkcs7_startOffset() + i] = hexEncodedTimestampedPKCS7[i];
            }
            // Padding with '0' up to, but not including, the end offset keeps the closing '>' and
            // the file length unchanged. Byte offsets elsewhere in the PDF thus stay valid.
            Arrays.fill(pdf,
                    signer.getHex_encoded_pkcs7_startOffset() + hexEncodedTimestampedPKCS7.length,
                    signer.getHex_encoded_pkcs7_endOffset(),
                    "0".getBytes("ASCII")[0]);
        }
        catch (UnsupportedEncodingException ex) {
            throw new PDFException(ex);
        }
    }

    public static PDFSigner[] getSigners(byte[] pdf) throws PDFException {
        Vector vSigners = new Vector();
        int filterPos = 0;
        int endPos = 0;
        int startPos = 0;

        try {
            // Buscamos el siguiente PKMS
            while (true) {
                PDFSigner signer = new PDFSigner();
                // Each pass searches on from the previous "endobj", so each signature object is
                // handled once. The loop ends when no "<<" is found before the match.
                filterPos = KPM.indexOf(pdf, PPKMS_SEQUENCE, endPos); // Encontramos "/Type/Sig"
                filterPos = KPM.indexOfBackwards(pdf, STARTOBJ_SEQUENCE, filterPos); //Verificamos que nos encontramos antes de un "<<"
                if (filterPos == -1) {
                    break;
                }
                endPos = KPM.indexOf(pdf, ENDOBJ_SEQUENCE, filterPos); // Obtenemos la posición del "endobj" más cercano a la firma.
                int objdefpos = KPM.indexOfBackwards(pdf, OBJ_SEQUENCE, filterPos); //Obtenemos la posición del "obj" más cercano a la firma (hacia atras)
                // startPos is the byte after the newline preceding "obj", i.e. the start of a
                // header line such as "12 0 obj".
                startPos = KPM.indexOfBackwards(pdf, PDF_NEWLINE_SQEUENCE, objdefpos) + PDF_NEWLINE_SQEUENCE.length; //Obtenemos la posición del salto de linea anterior al "obj" y movemos el puntero al siguiente caracter
                signer.setObjectStartOffset(startPos);
                signer.setObjectEndOffset(endPos);
                int objectNumber = readNumber(pdf, startPos);
                signer.setObjectNumber(objectNumber);
                // The generation number starts one space after the object number. For "12 0 obj",
                // objectNumber is 12 and the second read begins 1 + 2 bytes later, at "0".
                signer.setObjectSubnumber(readNumber(pdf, startPos + 1 + ("" + objectNumber).length()));

                // The hex string runs from just after the first "Contents <" following the object
                // header up to the next ">", which is excluded.
                int hexStartPos = KPM.indexOf(pdf, CONTENTS_START_SEQUENCE, startPos) + CONTENTS_START_SEQUENCE.length;
                int hexEndPos = KPM.indexOf(pdf, CONTENTS_END_SEQUENCE, hexStartPos);
                signer.setHex_encoded_pkcs7_startOffset(hexStartPos);
                signer.setHex_encoded_pkcs7_endOffset(hexEndPos);
                signer.setPkcs7(ASCIIHexDecode(KPM.copyOfRange(pdf, hexStartPos, hexEndPos)));
                vSigners.add(signer);
            }
        }
        catch (UnsupportedEncodingException ex) {
            throw new PDFException(ex);
        }

        return (PDFSigner[]) vSigners.toArray(new PDFSigner[vSigners.size()]);
    }

    /**
     * Collects single bytes from startPos up to the first space and parses them as a decimal int;
     * the space itself is not included.
     */
    private static int readNumber(byte[] pdf, int startPos) throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer();
        String digit = "";
        int i = 0;
        while (true) {
            digit = new String(new byte[]{pdf[startPos + i]}, "ASCII");
            if (" ".equals(digit)) {
                return Integer.parseInt(buf.toString());
            }
            i++;
            buf.append(digit);
        }
    }

    public boolean isTimestamp(byte[] pkcs7) throws PDFException {
        try {
            //Creamos el CMSSingedData
            CMSSignedData signedData = new CMSSignedData(pkcs7);
            // Only the first signer of the signed data is examined.
            Collection ss = signedData.getSignerInfos().getSigners();
            SignerInformation signer = (SignerInformation) ss.iterator().next();
            //Buscamos los atributos no firmados
            if (signer.getUnsignedAttributes() == null) {
                return false;
            }
            //Buscamos el tipo de firma
            Attribute att = signer.getUnsignedAttributes().get(OID_TIMESTAMP_SIGNER);
            if (att == null) {
                return false;
            }
            return true;
        }
        catch (CMSException ex) {
            throw new PDFException(ex);
        }
    }

    public byte[] addTimestampToPKCS7(byte[] pkcs7, byte[] timestampToken) throws PDFException {
        try {
            CMSSignedData signedData = null;
            signedData = new CMSSignedData(pkcs7);
            Collection ss = signedData.getSignerInfos().getSigners();
            SignerInformation si = (SignerInformation) ss.iterator().next();

            ASN1InputStream asn1InputStream = new ASN1InputStream(timestampToken);
            DERObject tstDER = null;
            // Reads one DER object from the token bytes; it becomes the sole value in the
            // attribute's SET.
            tstDER = asn1InputStream.readObject();

            //Escribe el sellado de tiempo
            DERSet ds = new DERSet(tstDER);
            Attribute timestampAttr = new Attribute(OID_TIMESTAMP_SIGNER, ds);
            DEREncodableVector dv = new DEREncodableVector();
            dv.add(timestampAttr);

            AttributeTable at = new AttributeTable(dv);
            // replaceUnsignedAttributes installs the whole table, so the resulting signer carries
            // the timestamp as its only unsigned attribute.
            si = SignerInformation.replaceUnsignedAttributes(si, at);
            
            // The store is rebuilt with just the updated signer before replaceSigners produces the
            // new encoding.
            ss.clear();
            ss.add(si);
            SignerInformationStore sis = new SignerInformationStore(ss);
            signedData = CMSSignedData.replaceSigners(signedData, sis);
            return signedData.getEncoded();
        }
        catch (IOException ex) {
            throw new PDFException(ex);
        }
        catch (CMSException ex) {
            throw new PDFException(ex);
        }
    }

    /**
     * Descodifica el contenido hexadecimal de la pkcs7.
     * @param in
     * @return
     */
    public static byte[] ASCIIHexDecode(byte in[]) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean first = true;
        int n1 = 0;
        // Stops at '>', skips PDF whitespace, and pairs hex digits high nibble first. Example: "4A
        // 6>" yields 0x4A, and the lone 6 becomes 0x60 after the loop. The '0' padding written by
        // replacePKCS7 decodes to trailing zero bytes.
        for (int k = 0; k < in.length; ++k) {
            int ch = in[k] & 0xff;
            if (ch == '>') {
                break;
            }
            if (PRTokeniser.isWhitespace(ch)) {
                continue;
            }
            int n = PRTokeniser.getHex(ch);
            // Any character that is neither whitespace, a hex digit nor '>' aborts the decode with
            // a RuntimeException.
            if (n == -1) {
                throw new RuntimeException("Illegal character in ASCIIHexDecode.");
            }
            if (first) {
                n1 = n;
            }
            else {
                out.write((byte) ((n1 << 4) + n));
            }
            first = !first;
        }
        if (!first) {
            out.write((byte) (n1 << 4));
        }
        return out.toByteArray();
    }

    public PDFSigner[] getSigners() {
        return signers;
    }

    public void setSigners(PDFSigner[] signers) {
        this.signers = signers;
    }

    public byte[] getPdf() {
        return pdf;
    }

    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

}
