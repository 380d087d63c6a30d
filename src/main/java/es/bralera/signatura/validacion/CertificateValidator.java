/*
 * Validates a certificate against its issuer's certificate, then exposes the validation result and
 * a URL.
 */
package es.bralera.signatura.validacion;

import java.rmi.RemoteException;

public interface CertificateValidator {
    public void validate(CertificadoX509 certificado,CertificadoX509 certificadoEmisor) throws RemoteException;
    public ResultadoValidacionCertificado getResultadoValidacion();
    public String getUrl();
}
