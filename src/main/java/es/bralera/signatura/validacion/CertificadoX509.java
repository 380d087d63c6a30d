/*
 * Wraps an X.509 certificate, decoding its DER encoding once with Bouncy Castle to keep the TBS
 * structure, the extension set and the list of policy OIDs for later queries. Validity checks
 * compare the stored notBefore and notAfter times with the current time. The CRL distribution
 * point extension is parsed again on demand to pull URIs or a directory name. verificarReglasFirma
 * runs every rule of a signature through verificarRegla, which checks that a certificate, subject,
 * issuer, extension or alternative-name field exists and, when the rule gives a value, that it
 * matches. The serial-number constructor builds a bare instance whose certificate, dates, TBS
 * structure and extensions stay null.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.data.ReglaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.ResultadoReglaListadoData;
import es.bralera.signatura.data.UbicacionData;
import es.bralera.signatura.error.CertificadoNoValidoException;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitFecha;

import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

public class CertificadoX509 implements java.io.Serializable {

    private java.security.cert.X509Certificate certificate;
    private java.sql.Timestamp fechaDesde;
    private java.sql.Timestamp fechaHasta;
    /**
     * Policy identifiers in dotted OID form, in the order they appear in the certificatePolicies
     * extension; empty when that extension is absent, null for the serial-number constructor.
     */
    private java.util.ArrayList listaPoliticaCertificacion;
    private String serialNumber;
    private String issuer;
    /**
     * Replaced by a new list on each call to getListaUrl or getDirecotorioNombre.
     */
    private java.util.ArrayList listaURL;
    private TBSCertificateStructure tbsCertificate;
    /**
     * Null when the certificate has no extensions or the instance came from the serial-number
     * constructor; getCriticalExtensions, getListaUrl and getDirecotorioNombre test it for null
     * before use.
     */
    private X509Extensions extensiones = null;
    /**
     * Only stored and returned through its accessors; nothing else in this class reads it.
     */
    private boolean buscaCrl = false;
    private String hashAlgOID = null;

    /**
     * Builds a partial instance from only a serial number and a hash algorithm OID; with no
     * certificate or dates, esActivo and esCaducado return false, getSubjectName returns the empty
     * string and getListaUrl returns null.
     */
    public CertificadoX509(java.math.BigInteger serialNumber, String hashAlgOID) {
        // Kept as a decimal string, the same form the certificate constructor stores.
        this.serialNumber = serialNumber.toString();
        this.hashAlgOID = hashAlgOID;
    }

    public CertificadoX509(X509Certificate certificate)
            throws BitException {
        try {
            this.certificate = certificate;
            fechaHasta = new Timestamp(certificate.getNotAfter().getTime());
            fechaDesde = new Timestamp(certificate.getNotBefore().getTime());
            serialNumber = certificate.getSerialNumber().toString();
            issuer = certificate.getIssuerDN().getName();

            // Decodes the DER bytes into Bouncy Castle's certificate structure so the TBS part and
            // its extensions can be queried as ASN.1 objects.
            byte[] cert = certificate.getEncoded();
            ASN1InputStream inStream = new ASN1InputStream(cert);
            DERObject node = inStream.readObject();
            X509CertificateStructure structure = new X509CertificateStructure((ASN1Sequence) node);

            listaPoliticaCertificacion = new java.util.ArrayList();

            tbsCertificate = structure.getTBSCertificate();
            extensiones = tbsCertificate.getExtensions();

            if (extensiones != null) {
                X509Extension certificatePolicies = extensiones.getExtension(X509Extensions.CertificatePolicies);
                if (certificatePolicies != null) {
                    // The extension value is an OCTET STRING that wraps the DER of a SEQUENCE of
                    // PolicyInformation, so it is decoded a second time; each entry's policy
                    // identifier is appended in order.
                    inStream = new ASN1InputStream(
                            certificatePolicies.getValue().getOctets());
                    ASN1Sequence certificatePoliciesSeq = (ASN1Sequence) inStream.readObject();

                    Enumeration enumcertificatePolicies = certificatePoliciesSeq.getObjects();
                    while (enumcertificatePolicies.hasMoreElements()) {
                        ASN1Sequence policyInformationSeq = (ASN1Sequence) enumcertificatePolicies.nextElement();
                        PolicyInformation policyInformation = new PolicyInformation(policyInformationSeq);
                        String policyId = policyInformation.getPolicyIdentifier().getId();
                        listaPoliticaCertificacion.add(policyId);
                    }
                }
            }
        } 
        catch (java.security.cert.CertificateEncodingException cex) {
            // Encoding failures mark the certificate as not valid, while ASN.1 read errors are
            // reported as an unknown error.
            throw new BitException("BIT-CER001",cex,cex.getMessage(), ResultadoValidacionCertificado.CERTIFICADO_NO_VALIDO);
        } catch (java.io.IOException ioex) {
            throw new BitException("BIT-UNK001",ioex,ioex.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
        }
    }

    public X509Certificate getX509Certificado() {
        return certificate;
    }

    public java.util.ArrayList getListaPoliticaCertificacion() {
        return listaPoliticaCertificacion;
    }
    
    /**
     * Extrae una lista de extensiones con valoracion de criticas.
     * @return lista con los OIDs de las extensiones marcadas como criticas
     * @throws es.bralera.signatura.utils.BitException
     */
    public java.util.ArrayList getCriticalExtensions() throws BitException{
        // Walks every extension OID and keeps the dotted string of those flagged critical; with no
        // extensions the list comes back empty.
        ArrayList listCriticalExtensionsOids = new ArrayList();
        if (extensiones != null) {
             Enumeration oids = extensiones.oids();
             while(oids.hasMoreElements()){
                 DERObjectIdentifier oid = (DERObjectIdentifier)oids.nextElement();
                 
                 X509Extension extension = extensiones.getExtension(oid);
                 if (extension.isCritical()){
                     listCriticalExtensionsOids.add(oid.toString());
                 }
             }
        }
        return listCriticalExtensionsOids;
    }

    /**
     * Collects the first URI that getURL finds in each CRL distribution point and skips points
     * that have none; for example, two points holding one URI each give a two-element list in
     * extension order. Returns an empty list when the extension is absent and null when no
     * certificate is held.
     */
    public java.util.ArrayList getListaUrl()
            throws BitException {
        
        if (certificate == null){
            return null;
        }
        ASN1InputStream inStream = null;
        try {
            listaURL = new ArrayList();
            if (extensiones != null) {
                
                X509Extension extCrlDistPoint = extensiones.getExtension(X509Extensions.CRLDistributionPoints);

                if (extCrlDistPoint != null) {				   
                    inStream = new ASN1InputStream(extCrlDistPoint.getValue().getOctets());
                    ASN1Sequence crlDistPointSeq = (ASN1Sequence) inStream.readObject();
                    CRLDistPoint crlDistPoint = new CRLDistPoint(crlDistPointSeq);
                    DistributionPoint[] distPoint = crlDistPoint.getDistributionPoints();

                    for (int i = 0; i < distPoint.length; i++) {
                        String url = getURL(distPoint[i]);
                        if (url != null) {
                            listaURL.add(url);
                        }
                    }

                }
            }
            return listaURL;
        } catch (java.io.IOException ioex) {
            throw new BitException("BIT-UNK001",ioex,ioex.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
        }
    }

    /**
     * Reads the distribution point's name as a GeneralNames sequence and returns the string of the
     * first entry with tag 6; later URIs in the same point are ignored, and null means none was
     * present.
     */
    private String getURL(DistributionPoint distPoint) {
        DistributionPointName distPointName = distPoint.getDistributionPoint();
        GeneralNames genNames = new GeneralNames((ASN1Sequence) distPointName.getName().toASN1Object());
        GeneralName[] genName = genNames.getNames();
        for (int j = 0; j < genName.length; j++) {
            GeneralName generalName = genName[j];
            // 6 = uniformResourceIdentifier
            if (generalName.getTagNo() == 6) {
                DERIA5String derUri = (DERIA5String) generalName.getName();
                return derUri.getString();
            }
        }
        return null;
    }
    
    /**
     * Looks only at the first distribution point and returns its first directoryName (tag 4),
     * rendered by X509Name in reversed order with the default attribute symbols. Returns null when
     * there are no extensions, no CRL distribution point extension or no directoryName in that
     * first point.
     */
    public String getDirecotorioNombre()
            throws es.bralera.signatura.utils.BitException {
        ASN1InputStream inStream = null;
        try {
            // Resets the listaURL field to an empty list as a side effect; this method adds
            // nothing to it.
            listaURL = new ArrayList();
            if (extensiones != null) {
                X509Extension extCrlDistPoint = extensiones.getExtension(X509Extensions.CRLDistributionPoints);
                if (extCrlDistPoint != null) {
                    inStream = new ASN1InputStream(extCrlDistPoint.getValue().getOctets());
                    ASN1Sequence crlDistPointSeq = (ASN1Sequence) inStream.readObject();
                    CRLDistPoint crlDistPoint = new CRLDistPoint(crlDistPointSeq);
                    DistributionPoint[] distPoint = crlDistPoint.getDistributionPoints();
                    DistributionPointName distPointName = distPoint[0].getDistributionPoint();
                    GeneralNames genNames = new GeneralNames((ASN1Sequence) distPointName.getName().toASN1Object());
                    GeneralName[] genName = genNames.getNames();
                    for (int j = 0; j < genName.length; j++) {
                        GeneralName generalName = genName[j];
                        // 4 = directoryName
                        if (generalName.getTagNo() == 4) {
                            X509Name x509Name = new X509Name((ASN1Sequence) generalName.getName());
                            return x509Name.toString(true, X509Name.DefaultSymbols);
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (java.io.IOException ioex) {
            throw new BitException("BIT-UNK001",ioex,ioex.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
        }
    }

    public boolean esActivo() {
        // True only when the current time is strictly after notBefore; false when no dates are
        // stored.
        return fechaDesde != null && BitFecha.getFechaCompletaActual().after(fechaDesde);
    }

    public boolean esCaducado() {
        // True once the current time is strictly after notAfter, so at the exact expiry instant
        // the certificate still counts as not expired.
        return fechaHasta != null && BitFecha.getFechaCompletaActual().after(fechaHasta);
    }

    public boolean esValido() {
        // The non-short-circuit & evaluates both sides; with no dates stored esActivo is false, so
        // the result is false.
        return esActivo() & !esCaducado();
    }

    public boolean cumplePolitica(String policyId) {
        return listaPoliticaCertificacion.contains(policyId);
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubjectName() {
        if (certificate == null){
            return BitCadena.CADENA_VACIA;
        }
        return certificate.getSubjectDN().getName();
    }
    public String getHashAlgOID() {
        return hashAlgOID;
    }

    public String toString() {
        String strCertificado = "";
        strCertificado =
                " Numero Serie: " + serialNumber + "\n" +
                " Desde: " + fechaDesde +
                " Hasta: " + fechaHasta + "\n" +
                " Issuer: " + issuer + "\n" +
                " Activo: " + esActivo() + "\n" +
                " Caducado: " + esCaducado() + "\n";

        if (listaPoliticaCertificacion != null) {
            for (int i = 0; i < listaPoliticaCertificacion.size(); i++) {
                // Policy entries are appended one after another with no separator.
                strCertificado += "PolicyId: " + listaPoliticaCertificacion.get(i);
            }
        }
        return strCertificado;
    }

    public void setBuscaCrl(boolean buscaCrl) {
        this.buscaCrl = buscaCrl;
    }

    public boolean isBuscaCrl() {
        return buscaCrl;
    }

    /**
     * Groups rule results by the rule's campo. The first rule for a field creates its result list
     * and later rules on the same field append to it in rule order, so rules A and B on one field
     * and C on another give two entries, one holding [A, B]. Grouping depends on CampoData
     * equality as a map key.
     */
    public java.util.HashMap verificarReglasFirma(FirmaData firma) throws es.bralera.signatura.error.CustodiaException {

        ResultadoReglaData resultadoRegla = null;
        ReglaListadoData reglas = firma.getReglas();
        HashMap mapaCampos = new HashMap();
        
        for (int ir=0;ir<reglas.getNumeroFilas();ir++){
            ReglaData regla = (ReglaData)reglas.getData(ir);
            if (!mapaCampos.containsKey(regla.getCampo())){
                mapaCampos.put(regla.getCampo(), new ResultadoReglaListadoData());
            }
            resultadoRegla = verificarRegla(regla);
            ResultadoReglaListadoData resultadoReglasCampo = (ResultadoReglaListadoData)mapaCampos.get(regla.getCampo());
            resultadoReglasCampo.pushData(resultadoRegla);
        }
        return mapaCampos;
    }
    
    /**
     * Each branch first decides whether the field exists, then, only if it does and the rule's
     * valor is non-empty, replaces that outcome with an equality test; an empty valor is therefore
     * a pure presence check. A location that matches no branch leaves cumple false, and an
     * IOException while decoding an alternative-name extension becomes
     * CertificadoNoValidoException.
     */
    public ResultadoReglaData verificarRegla(ReglaData regla) throws CustodiaException {
        CampoData campo = null;
        ResultadoReglaData resultadoRegla = null;
        boolean cumple = false;
        String valor = null;

        try{
            resultadoRegla = new ResultadoReglaData();
            resultadoRegla.setRegla(regla);
            valor = regla.getValor();
            campo = regla.getCampo();

            if (UbicacionData.certificate.equals(campo.getUbicacion())){
                // The version field always counts as present; a non-empty valor is parsed as an
                // int and must equal getVersion, for example "3" for a v3 certificate. A
                // non-numeric valor throws NumberFormatException, which is not caught here.
                if (CampoData.version.equals(campo)){ 
                    cumple = true;
                    if (cumple&&(!BitCadena.esCadenaVacia(valor))){
                        cumple = (certificate.getVersion() == Integer.parseInt(valor));
                    }
                }
                else if (CampoData.serialNumber.equals(campo)){
                    cumple  = true;
                    // Compared as the decimal string of the TBS serial number, so a valor of "255"
                    // matches serial 0xFF.
                    String serialNumber = tbsCertificate.getSerialNumber().getValue().toString();
                    if (cumple&&(!BitCadena.esCadenaVacia(valor))){
                        cumple = serialNumber.equals(valor);
                    }
                }
            }
            else if (UbicacionData.subject.equals(campo.getUbicacion())){
                X509Name subjectDN = tbsCertificate.getSubject();
                // Subject attributes are grouped by OID, so for a multi-valued attribute such as
                // two OU entries the rule passes if valor equals either one.
                HashMap mapaOids = getMapaOIDValores(subjectDN.getOIDs(), subjectDN.getValues());
                java.util.ArrayList oids = (java.util.ArrayList)mapaOids.get(new DERObjectIdentifier(campo.getOid()));
                if (oids != null){
                    cumple = true;
                }
                if (cumple && (!BitCadena.esCadenaVacia(valor))){
                    cumple = oids.contains(valor);
                }
            }
            else if (UbicacionData.issuer.equals(campo.getUbicacion())){
                X509Name issuerDN = tbsCertificate.getIssuer();
                HashMap mapaOids = getMapaOIDValores(issuerDN.getOIDs(), issuerDN.getValues());
                java.util.ArrayList oids = (java.util.ArrayList)mapaOids.get(new DERObjectIdentifier(campo.getOid()));
                if (oids != null){
                    cumple = true;
                }
                if (cumple && (!BitCadena.esCadenaVacia(valor))){
                    cumple = oids.contains(valor);
                }
            }
            else if (UbicacionData.certificateExtensions.equals(campo.getUbicacion())){
                if (CampoData.politicaCertificacion.equals(campo)){
                    // The policies field exists when the certificate lists at least one policy; a
                    // non-empty valor must then be one of those OIDs.
                    if (listaPoliticaCertificacion.size()>=1){
                        cumple = true;
                    }
                    if (cumple && (!BitCadena.esCadenaVacia(valor))){
                        cumple = cumplePolitica(valor);
                    }
                }
                else {
                    X509Extension extension = extensiones.getExtension(new DERObjectIdentifier(campo.getOid()));
                    if (extension != null){
                        cumple = true;
                    }
                    if (cumple && (!BitCadena.esCadenaVacia(valor))){
                        // Turns the raw extension octets into a string with the platform default
                        // charset and compares that with valor; no ASN.1 decoding is applied.
                        String valorExtension = new String(extension.getValue().getOctets());
                        cumple = valorExtension.equals(valor);
                    }
                }
            }
            else if (UbicacionData.subjectAlternativeName.equals(campo.getUbicacion())){

                // Only the first GeneralName of the subjectAltName sequence is examined. The
                // field's OID string is parsed as the GeneralName tag to expect, for example "1"
                // for rfc822Name, and on a match its IA5 string is compared with valor.
                X509Extension extension = extensiones.getExtension(new DERObjectIdentifier(UbicacionData.subjectAlternativeName.getOid()));
                if (extension != null) {
                    ASN1InputStream inStream = new ASN1InputStream(extension.getValue().getOctets());
                    ASN1Sequence seq = (ASN1Sequence)inStream.readObject();
                    GeneralName generalName = GeneralName.getInstance(seq.getObjectAt(0));
                    int tagNo = Integer.parseInt(campo.getOid());
                    if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                    else if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                    else if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                }
            }
            else if (UbicacionData.issuerAlternativeName.equals(campo.getUbicacion())){

                // Same first-entry, tag-number comparison as the subject alternative name branch,
                // applied to the issuerAlternativeName extension.
                X509Extension extension = extensiones.getExtension(new DERObjectIdentifier(UbicacionData.issuerAlternativeName.getOid()));
                if (extension != null) {
                    ASN1InputStream inStream = new ASN1InputStream(extension.getValue().getOctets());
                    ASN1Sequence seq = (ASN1Sequence)inStream.readObject();
                    GeneralName generalName = GeneralName.getInstance(seq.getObjectAt(0));
                    int tagNo = Integer.parseInt(campo.getOid());
                    if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                    else if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                    else if (generalName.getTagNo() == tagNo){
                        DERIA5String ia5 = (DERIA5String)generalName.getName();
                        cumple = true;
                        if (cumple && (!BitCadena.esCadenaVacia(valor))){
                             cumple = ia5.getString().equals(valor);
                        }
                    }
                }
            }
            
            resultadoRegla.setCumple(cumple);
            return resultadoRegla;
        } catch (java.io.IOException iox) {
            throw new CertificadoNoValidoException("Error verficando regla " + iox);
        }

    }

    /**
     * Keys are DERObjectIdentifier objects, so lookups must pass a DERObjectIdentifier built from
     * the dotted string; each list keeps values in the order they appear in the name. vOid and
     * vValues are read at the same index and must be parallel.
     */
    private HashMap getMapaOIDValores(Vector vOid,Vector vValues) {
        ArrayList valuesOID = null;
        HashMap mapa = new HashMap();
        //Iramos recogiendo los oids y los valores. Un mismo oid puede tener mas de un valor.
        // guardado asi valorOID -> ArrayList [valor]
        for (int i = 0; i < vOid.size(); i++) {
            DERObjectIdentifier oid = (DERObjectIdentifier) vOid.get(i);
            if (! mapa.containsKey(oid)){
                valuesOID = new ArrayList();
                mapa.put(oid,valuesOID);
                valuesOID.add(vValues.get(i));
            }else{
                valuesOID = (ArrayList)mapa.get(oid);
                valuesOID.add(vValues.get(i));
            }
        }
        return mapa;
    }
}
