/*
 * Reads subject name attributes, extensions and extended key usages from X509 certificates by
 * parsing their ASN.1 with Bouncy Castle. Each subject getter passes a fixed attribute OID to
 * findSubjectValue, which re-parses the DER-encoded subject into an X509Name and walks its paired
 * OID and value lists through findValueForOID. getExtensionForOIDAsString uses findExtensionForOID
 * to unwrap the extension bytes returned by the JDK, then decodes the inner value. The isValidFor
 * methods delegate to hasExtendedKeyUsage. The errors these methods catch are logged through
 * ResourceUtils and turned into a null or false result.
 */
package com.pelravex.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;

/**
 * Class with useful methods for X509 Certificates.
 */
public class X509CertificateUtils {
    
    /**
     * It gets the common name of the certificate's subject
     * @return Common name of the certificate subject, null if this name doesn't exists or some error is occurs.
     */
    public static String getSubjectCommonName(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.CN);
    }
    
    /**
     * It gets the email of the certificate's subject
     * @return Email of the certificate subject, null if this name doesn't exists or some error is occurs.
     */
    public static String getSubjectEmail(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.EmailAddress);
    }
    
    /**
     * Like the getters above, returns the first value whose attribute OID matches, or null when
     * the subject lacks it or cannot be parsed.
     */
    public static String getSubjectCountry(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.C);
    }
    
    public static String getSubjectSurname(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.SURNAME);
    }
    
    public static String getSubjectGivenName(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.GIVENNAME);
    }
    
    public static String getSubjectSerialNumber(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.SN);
    }
    
    public static String getSubjectOrganizationalUnit(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.OU);
    }
    
    public static String getSubjectOrganization(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.O);
    }
    
    public static String getSubjectLocality(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.L);
    }
    
    public static String getSubjectProvince(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.ST);
    }
    
    public static String getSubjectTitle(X509Certificate x509Certificate) {
        return findSubjectValue(x509Certificate, X509Name.T);
    }
    
    public static String getSubjectOIDValue(X509Certificate x509Certificate, String oid){
        return findSubjectValue(x509Certificate, new DERObjectIdentifier(oid));
    }
    
    /**
     * It gets the X509CertificateNExtension value for a OID.
     * @param x509Certificate Certificate from you want get the extension value. 
     * @param oid OID of the extension you want get the value. It can be an id of the standard certificate extensions or a own extension id.
     * @return The String representation of the extension value. The encoding value is HexEncode or the
     * string value if the extension is a DERString.
     */
    public static String getExtensionForOIDAsString(X509Certificate x509Certificate, String oid){
        // findExtensionForOID returns the unwrapped extension contents, or null when the
        // certificate lacks the extension, in which case this method returns null.
        ASN1OctetString extValue = X509CertificateUtils.findExtensionForOID(x509Certificate, new DERObjectIdentifier(oid));
        String encodedValue = null;
        if (extValue != null){
            InputStream inputStream=new ByteArrayInputStream(extValue.getOctets());
            ASN1InputStream is = new ASN1InputStream(inputStream);
            DERObject derObj = null;
            try {
                // If reading fails, derObj stays null, the instanceof test below fails and the raw
                // octets are hex-encoded instead.
                derObj = is.readObject();
            } catch (IOException e) {
                ResourceUtils.getLogger().warning("Error getting certificate extension with  OID: " + oid);
            }
            // ASN.1 string types come back as their text, while any other value, such as a
            // SEQUENCE or BOOLEAN, comes back as hex of its whole encoding, e.g. a BOOLEAN TRUE
            // encoded as 01 01 ff gives "0101ff".
            if (derObj instanceof DERString){
                encodedValue = ((DERString)derObj).getString();
            } else {
                encodedValue = new String(Hex.encode(extValue.getOctets()));
            }
        }
        return encodedValue;
    }
    
    /**
     * getOIDs and getValues are parallel lists in subject order, so the value iterator is advanced
     * in step with the OID iterator. The first match wins, so a subject with two OU entries yields
     * only the first, and null means no attribute had the OID.
     */
    public static String findValueForOID(X509Name x509Name, DERObjectIdentifier oidToFind){
        Iterator oidIterator = x509Name.getOIDs().iterator();
        Iterator valueIterator = x509Name.getValues().iterator();
        while (oidIterator.hasNext()){
            DERObjectIdentifier oid = (DERObjectIdentifier)oidIterator.next();
            String value = (String)valueIterator.next();
            if (oid.equals(oidToFind)){
                return value;
            }
        }
        return null;        
    }
    
    /**
     * The check depends only on the extended key usage extension: a certificate without that
     * extension gives false for every isValidFor method.
     */
    public static boolean isValidForTimestamping(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_timeStamping);
    }
    
    public static boolean isValidForClientAuthentication(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_clientAuth);
    }
    
    public static boolean isValidForCodeSigning(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_codeSigning);
    }
    
    public static boolean isValidForEmailProtection(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_emailProtection);
    }
    
    public static boolean isValidForOCSPSigning(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_OCSPSigning);
    }
    
    public static boolean isValidForServerAuthentication(X509Certificate x509Certificate) {
        return hasExtendedKeyUsage(x509Certificate, KeyPurposeId.id_kp_serverAuth);
    }
    
    
    /**
     * The encoded principal is the DER of the subject Name, a SEQUENCE of relative distinguished
     * names, hence the cast to ASN1Sequence. Any exception here, including a failed cast or a null
     * certificate, is caught and logged, and null is returned.
     */
    private static String findSubjectValue(X509Certificate x509Certificate, DERObjectIdentifier oidToFind) {
        String nameValue = null;
        try {
            byte subjectDerData[] = x509Certificate.getSubjectX500Principal().getEncoded();
            ASN1InputStream is= new ASN1InputStream(new ByteArrayInputStream(subjectDerData));
            DERObject object = is.readObject(); 
            X509Name x500Name = new X509Name((ASN1Sequence) object.getDERObject());
            nameValue = X509CertificateUtils.findValueForOID(x500Name, oidToFind);
        }catch (Exception e) {
            ResourceUtils.getLogger().log(Level.WARNING, "The value for the OID "+oidToFind.getId()+" could not be found in the subject of a certificate", e);
        }
        return nameValue;
    }
    
    public static ASN1OctetString findExtensionForOID(X509Certificate x509Certificate, DERObjectIdentifier oidToFind){
        ASN1OctetString octetStrResult = null;
        try {
         // getExtensionValue returns the DER encoding of the extnValue OCTET STRING, so the bytes
         // are wrapped once more; reading them and taking the DEROctetString gives access to the
         // inner encoded value. A null array means the extension is absent and the result stays
         // null.
         byte[] extOctetStringValue = x509Certificate.getExtensionValue(oidToFind.getId());
         if (extOctetStringValue != null){
             ASN1InputStream is = new ASN1InputStream(
                        new ByteArrayInputStream(extOctetStringValue));
                DERObject object=is.readObject();
                octetStrResult = DEROctetString.getInstance(object);
         }
        }catch (IOException ioe) {
               ResourceUtils.getLogger().log(Level.WARNING, "Error reading ASN.1 stream to get extension for OID " + oidToFind,ioe);
        }
        return octetStrResult;
    }
    
    private static boolean hasExtendedKeyUsage(X509Certificate x509Certificate, KeyPurposeId purposeId){
        try {
            // The purposes come back as dotted OID strings, or null when the extension is absent,
            // so they are compared with purposeId.getId() as strings; serverAuth, for example,
            // matches "1.3.6.1.5.5.7.3.1".
            List extendedKeyUsageList = x509Certificate.getExtendedKeyUsage();
            if (extendedKeyUsageList == null){
                return false;
            }else {
                for(Iterator purposesIt = extendedKeyUsageList.iterator(); purposesIt.hasNext();){
                    Object purpose = purposesIt.next();
                    if (purposeId.getId().equals(purpose)){
                        return true;
                    }
                }
                return false;
            }
        }catch (CertificateParsingException e) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error buscando un extendedKeyUsage en un certificado", e);
            return false;
        }
    }

}
