/*
 * Selects certificates that could have issued a given certificate: match accepts a candidate whose
 * subject DN equals the stored certificate's issuer DN, and clone shares that stored certificate.
 */
package es.bralera.signatura.custodia;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CertificateSelector
implements CertSelector
{
  private X509Certificate certificadoHijo;

  public CertificateSelector(X509Certificate certificadoHijo)
  {
    this.certificadoHijo = certificadoHijo;
  }

  public Object clone()
  {
    return (new CertificateSelector(this.certificadoHijo));
  }

  public boolean match(Certificate cert)
  {
    X509Certificate certificadoPadre = (X509Certificate) cert;

    return (this.certificadoHijo.getIssuerDN()
                .equals(certificadoPadre.getSubjectDN()));
  } // match
} // class CertificateSelector
