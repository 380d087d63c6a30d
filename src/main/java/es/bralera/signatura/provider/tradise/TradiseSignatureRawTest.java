/*
 * Raw-signature variant of the test signature: it keeps the parent's class loader name and the
 * RawSignature marker, and swaps in the raw implementation class, which the inherited byte-array
 * constructor loads by reflection and then feeds the content type and PKCS #7 bytes.
 */
package es.bralera.signatura.provider.tradise;

import es.bralera.signatura.api.SignatureDataException;
import es.bralera.signatura.impl.InternalSignatureInterface;
import es.bralera.signatura.impl.RawSignature;
import es.bralera.signatura.impl.ServiceProviderInterface;

public class TradiseSignatureRawTest extends TradiseSignatureTest 
	implements RawSignature
{
	
	  public TradiseSignatureRawTest(ServiceProviderInterface serviceProvider, InternalSignatureInterface impl)
	    {
	        super(serviceProvider, impl);
	    }

	 public TradiseSignatureRawTest(ServiceProviderInterface serviceProvider, byte [] pkcs7, String contentType)
	            throws SignatureDataException
	    {
	        super(serviceProvider, pkcs7, contentType);
	    }
	    
   
    /**
     * Called from the superclass constructor before this object's fields are set, so it must
     * return a constant rather than read instance state.
     */
    protected String getImplClassName()
    {
    	return "es.bralera.signatura.provider.impl.tradise.TradiseSignatureRawImpl";
    }
		
}
