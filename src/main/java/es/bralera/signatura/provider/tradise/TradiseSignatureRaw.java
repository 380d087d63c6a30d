package es.bralera.signatura.provider.tradise;

import es.bralera.signatura.api.SignatureDataException;
import es.bralera.signatura.impl.InternalSignatureInterface;
import es.bralera.signatura.impl.RawSignature;
import es.bralera.signatura.impl.ServiceProviderInterface;

/**
 * Signature holding raw PKCS #7 data, backed by the raw internal
 * signature implementation.
 *
 */
public class TradiseSignatureRaw extends TradiseSignature implements
        RawSignature {


    /**
     * Constructor with raw PKCS #7 data 
     * @param pkcs7 the raw PKCS #7 data
     * @throws SignatureDataException
     */
    public TradiseSignatureRaw(ServiceProviderInterface serviceProvider, byte [] pkcs7, String contentType) throws SignatureDataException
    {
        super(serviceProvider, pkcs7, contentType);
    }

 
    /**
     * Constructor
     * @param impl  the implementation of the internal signature
     */ 
    public TradiseSignatureRaw(ServiceProviderInterface serviceProvider, InternalSignatureInterface impl)
    {
        super(serviceProvider, impl);
    }
    
    /**
     * Selects the raw implementation instead of the CMS one. Because init() calls this during the
     * superclass constructor and on deserialization, it returns a constant and reads no fields.
     */
    protected String getImplClassName()
    {
    	return "es.bralera.signatura.provider.impl.tradise.TradiseSignatureRawImpl";
    }
}
