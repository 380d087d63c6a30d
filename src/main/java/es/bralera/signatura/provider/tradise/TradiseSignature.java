package es.bralera.signatura.provider.tradise;

import es.bralera.signatura.api.ParsedCertificate;
import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureDataException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.impl.InternalSignatureInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.security.ClassLoaderFactory;
import es.bralera.signatura.impl.util.SigDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This class stores digital signature data and provides operations
 * for extracting information from the signature. The input to the
 * constructor is the content type URI and the byte array representing
 * the signature raw data.
 */
public class TradiseSignature implements Signature, Serializable
{
	/**
	 * Kept with contentType as the serialized state, because the parsed implementation is
	 * transient and is rebuilt from these two fields on deserialization.
	 */
	protected byte [] signatureBytes = null;
    private static final long serialVersionUID = 1L;
    private String contentType = null;
    private static final String CLASS_LOADER = "tradise";

    /**
     * Filter for reading a serialized signature: only the classes of this package are admitted.
     */
    public static final ObjectInputFilter FILTRO_LECTURA = ObjectInputFilter.Config.createFilter("es.bralera.signatura.provider.tradise.*;!*");
    
    /**
     * Transient, so it is null after deserialization until readObject calls init().
     */
    private transient InternalSignatureInterface impl = null;
    
    private transient ServiceProviderInterface serviceProvider = null;
    
    /**
    * Constructor receives a byte array with the signature raw data and the
    * signature content type.
    *
    * @param pkcs7 A byte array with the signature raw data.
    * @param contentType The document type URI.
    * @exception es.bralera.signatura.api.SignatureDataException If the data provided is not a
    * valid PKCS #7 signature.
    */
    public TradiseSignature(ServiceProviderInterface serviceProvider, byte [] pkcs7, String contentType) 
        throws SignatureDataException
    {
        // Fields must be set before init(), which reads serviceProvider, signatureBytes and
        // contentType.
        this.serviceProvider = serviceProvider;
        signatureBytes = pkcs7;
        this.contentType = contentType;
        try 
        {
            // Only parse failures arrive here as IOException; reflection failures in init() escape
            // as unchecked RuntimeException.
            init();
        } catch (IOException e) 
        {
            throw new SignatureDataException(e);
        }
    }
    
    /**
     * Constructor with an internal implementation of signature already created.
     * @param impl  the implementation
     */
    public TradiseSignature(ServiceProviderInterface serviceProvider, InternalSignatureInterface impl)
    {
        this.serviceProvider = serviceProvider;
        // No parsing happens here; the bytes and content type are copied out of impl so the object
        // can still be serialized and rebuilt. A null impl throws NullPointerException.
        this.impl = impl;
        this.signatureBytes = impl.getPkcs7();
        this.contentType = impl.getContentType();
    }
    
    /**
     * Returns the name of the class loader of this provider.
     */
    protected String getClassLoaderName()
    {
        return CLASS_LOADER;
    }
    
    /**
     * Called from init() during the superclass constructor, so overrides run before subclass
     * fields are initialised and must not depend on them.
     */
    protected String getImplClassName()
    {
    	return "es.bralera.signatura.impl.cms.CMSSignatureImpl";
    }
    
    private void init() throws IOException
    {
        // A null impl means no implementation was supplied, so one is built from the class name
        // and then fed the stored data.
        if (impl == null)
        {
	        try {
	            // The class is resolved by name through the master class loader, not through
	            // getClassLoaderName().
	            ClassLoader cl = ClassLoaderFactory.getFactory().getMasterClassLoader();
	            Class clazz = cl.loadClass(getImplClassName());
	            Constructor c = clazz.getConstructor(ServiceProviderInterface.class);
	            //Construir l'objecte d'implementació
                impl = (InternalSignatureInterface) c.newInstance(serviceProvider); 
	        } catch (InstantiationException e) {
	            throw new RuntimeException ( e );
	        } catch (IllegalAccessException e) {
	            throw new RuntimeException ( e );
	        } catch (ClassNotFoundException e) {
	            throw new RuntimeException ( e );
	        } catch (SecurityException e) {
	            throw new RuntimeException ( e );
	        } catch (NoSuchMethodException e) {
	            throw new RuntimeException ( e );
	        } catch (IllegalArgumentException e) {
	            throw new RuntimeException ( e );
	        } catch (InvocationTargetException e) {
	            // The wrapper hides the error thrown by the implementation's constructor, so the
	            // real cause is logged first.
	            SigDebug.error(e.getTargetException());
	            throw new RuntimeException ( e );
	        } 
        } 
        try
        {
            // Content type is set before the signed data; any failure in either call becomes the
            // same IOException.
            impl.setContentType(contentType);
            impl.setSignedData(signatureBytes);
        } catch (Exception e) 
        {
            throw new IOException("Unable to parse signature");
        } 
    }
    
    /**
    *
    * Returns the Common Name of the CA field of the X509Principal issuer object
    * of the x509v3 signing certificate.
    *
    */

    public String getCertCaName() {
        return impl.getCertCaName();
    }

    /**
    *
    * Get the subject common name (CN) field of the signing certificate.
    *
    */

    public String getCertSubjectCommonName() {
        return impl.getCertSubjectCommonName();
    }

    /**
    *
    * Get the subject alternative names (altName) field of the signing certificate.
    *
    */

    public String getCertSubjectAlternativeNames() {
        return impl.getCertSubjectAlternativeNames();
    }    
    
    /**
    * Returns the byte array of the PKCS #7 signature associated
    * to this object.
    *
    * @return byte array of the PKCS #7 signature associated
    * to this object.
    */
    public byte[] getPkcs7() 
    {
        // Returns the stored array itself, not a copy.
        return signatureBytes;
    }
    
    /**
     * Used to deserialize the class.
     * @param in  the input stream to read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Rebuilds the transient implementation from the restored bytes and content type; a parse
        // failure fails deserialization with IOException.
        init();
    }
    
    /**
    * Retrieves the time-stamping date provided in the PKCS#7 signature input
    * data. The time stamping date field must have been supplied by a TSA. It
    * is not the standard signed date attribute.
    *
    * @return The date field provided by the TSA.
    * @exception SignatureTimestampException If there is any problem
    * extracting this data. 
    */
    public Date getDate() throws SignatureTimestampException {
        return impl.getDate();
    }

    /**
    *
    * Verify the signature.
    *
    * @return Returns true if the signature is valid and false if the signature
    * is invalid.
    *
    * @exception SignatureVerifyException If there is any problem while
    * verifying the signature.
    */
    public boolean verify() throws SignatureVerifyException {
        return impl.verify();
    }
    
    /**
     * Get the content type (document type URI) of this signature.
     * @return the contentType
     */
    public String getContentType()
    {
        return this.contentType;
    }
    
    public X509Certificate getCert()
    {
        return impl.getCert();
    }
    
    public X509Certificate[] getCertificateChain() throws Exception
    {
        return impl.getCertificateChain();
    }
    
    public ParsedCertificate getParsedCertificate()
    {
    	return impl.getParsedCertificate();
    }
    
    public boolean verifyAPosterioriTimestamp(InputStream contentStream)
    		throws SignatureProviderException, IOException, SignatureVerifyException
    {
    	// Performs the same check as verify(InputStream).
    	return verify(contentStream);
    }

    public boolean verify(InputStream contentStream)
	    throws SignatureProviderException, IOException, SignatureVerifyException
	{
	    return impl.verify(contentStream);
	}

}
