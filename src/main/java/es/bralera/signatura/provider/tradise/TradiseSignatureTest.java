package es.bralera.signatura.provider.tradise;

import es.bralera.signatura.api.SignatureDataException;
import es.bralera.signatura.impl.InternalSignatureInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;

/**
 * Extension of TradiseSignature with a different class loader name. Used
 * for testing purposes.
 */
 public class TradiseSignatureTest extends TradiseSignature
 {
     /**
      * Declared separately because serialVersionUID is not inherited by subclasses.
      */
     private static final long serialVersionUID = 1L;
     /**
      * Private constants are not overridden, so the name only takes effect through the
      * getClassLoaderName override below.
      */
     private static final String CLASS_LOADER = "tradise-dev";

     /**
      * Constructor
      * @param impl
      */
     public TradiseSignatureTest(ServiceProviderInterface serviceProvider, InternalSignatureInterface impl)
     {
         super(serviceProvider, impl);
     }

     /**
      * Constructor
      * @param serviceProvider
      * @param pkcs7
      * @param contentType
      * @throws SignatureDataException
      */
     public TradiseSignatureTest(ServiceProviderInterface serviceProvider, byte [] pkcs7, String contentType)
             throws SignatureDataException
     {
         super(serviceProvider, pkcs7, contentType);
     }
     

     /**
     * Returns the name of the class loader of this provider.
     */
     protected String getClassLoaderName()
     {
         // Returns "tradise-dev" instead of the parent's "tradise".
         return CLASS_LOADER;
     }
 }
