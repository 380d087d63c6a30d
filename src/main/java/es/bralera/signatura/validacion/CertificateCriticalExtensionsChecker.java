/*
 * A PKIX certification path checker that marks listed critical extensions as handled, so path
 * validation does not fail only because the standard validator cannot process them. Each
 * certificate is decoded again with Bouncy Castle, then every unresolved critical OID found in the
 * configured list is logged and removed from the collection the validator passes in. It keeps no
 * per-path state, so init does nothing and forward checking is reported as supported.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.utils.BitLog;

import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathChecker;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;

public class CertificateCriticalExtensionsChecker extends PKIXCertPathChecker {
  
  /**
   * Dotted OID strings compared directly with the strings in the validator's unresolved set; when
   * null, no extension is removed.
   */
  private ArrayList criticalExtensions = null;

  public CertificateCriticalExtensionsChecker(ArrayList criticalExtensions) {
    this.criticalExtensions = criticalExtensions;
  }
  
  public void init(boolean forward) throws CertPathValidatorException {}

  public Set getSupportedExtensions() {
    // Returns a new HashSet copy, so changes to the returned set do not reach the configured list;
    // null claims no extensions.
    return criticalExtensions == null ? null : new HashSet(criticalExtensions);
  }

  public boolean isForwardCheckingSupported() {
    return true;
  }
  
  public void check(java.security.cert.Certificate certificate, java.util.Collection unresolvedCritExts) throws CertPathValidatorException {
      try {
            byte[] cert = certificate.getEncoded();
            ASN1InputStream inStream = new ASN1InputStream(cert);
            DERObject node = inStream.readObject();
            X509CertificateStructure structure = new X509CertificateStructure((ASN1Sequence) node);
            X509Extensions extensiones = structure.getTBSCertificate().getExtensions();
            //Damos por resueltas las extensiones criticas pendientes que figuran en la lista de extensiones admitidas
            if (unresolvedCritExts != null && criticalExtensions != null){
                Iterator it = unresolvedCritExts.iterator();
                while (it.hasNext()){
                    String oidUnresolved = (String)it.next();
                    if (criticalExtensions.contains(oidUnresolved)){
                        if (extensiones != null){
                            extensiones.getExtension(new DERObjectIdentifier(oidUnresolved));
                        }
                        BitLog.debug("El certPath validador no es capaz de resolver al extension critica de OID, la damos como válida " + oidUnresolved);
                        // Removing through the iterator changes the validator's own collection,
                        // which is how the extension counts as processed.
                        it.remove();
                    }
                }
            }
     } 
     catch (java.security.cert.CertificateEncodingException cex) {
         throw  new CertPathValidatorException(cex);
     }
     catch (java.io.IOException iox){
         throw new CertPathValidatorException(iox);
     }
    
  }
}
