package es.bralera.signatura.provider.impl.tradise;

import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.cms.CMSSignatureImpl;
import es.bralera.signatura.impl.util.SigDebug;

import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cms.SignerInformation;

/**
 * Firma CMS raw: sus firmantes no llevan atributos firmados, la firma se calcula directamente
 * sobre la parte MIME del documento.
 */
public class TradiseSignatureRawImpl extends CMSSignatureImpl
{
    public TradiseSignatureRawImpl(ServiceProviderInterface serviceProvider)
    {
        super(serviceProvider);
    }

    /**
     * Analiza la firma y rechaza la que no es raw.
     */
    public void setSignedData(byte[] pkcs7) throws Exception
    {
        super.setSignedData(pkcs7);
        // The parent parses the signature first; one signer with signed attributes is enough to
        // reject the whole signature.
        for (Iterator it = signedData.getSignerInfos().getSigners().iterator(); it.hasNext();)
        {
            if (((SignerInformation) it.next()).getSignedAttributes() != null)
            {
                throw new Exception("La firma lleva atributos firmados: no es una firma raw");
            }
        }
    }

    /**
     * Sin el documento no hay nada firmado que comprobar: verifica que cada firmante lleva su
     * certificado y que éste era válido en la fecha del sello de tiempo o, sin sello, ahora.
     */
    public boolean verify() throws SignatureVerifyException
    {
        try
        {
            // The timestamp date, if any, is the moment the certificates must have been valid;
            // without a timestamp the current time is used.
            Date date = getDate();
            for (Iterator it = signedData.getSignerInfos().getSigners().iterator(); it.hasNext();)
            {
                // An expired or not yet valid certificate throws a CertificateException, which
                // makes the method return false instead of throwing.
                getCertificate(signedData, (SignerInformation) it.next()).checkValidity(date == null ? new Date() : date);
            }
            return true;
        }
        catch (CertificateException e)
        {
            SigDebug.error(e);
            return false;
        }
        catch (SignatureTimestampException e)
        {
            // A timestamp error is not a certificate failure, so it is rethrown instead of
            // answered with false.
            throw new SignatureVerifyException(e);
        }
        catch (Exception e)
        {
            SigDebug.error(e);
            throw new SignatureVerifyException(e);
        }
    }
}
