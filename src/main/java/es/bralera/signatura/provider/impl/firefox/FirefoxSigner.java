/*
 * Signs content and PDFs with keys held in a PKCS#11 token reached through one SunPKCS11 provider
 * that all instances share through static fields. Each public signing method loads the token key
 * store, looks up the private key under the parsed certificate's alias and hands it, with the
 * certificate chain, to the matching AbstractSigner routine, turning failures into the signature
 * API's exceptions. Loading the key store first tries without a PIN and falls back to a PIN dialog
 * when the token reports a login failure, caching the PIN per instance. The most recently
 * constructed instance owns the shared session: only it logs out and resets the shared state,
 * after which the next load builds a fresh provider.
 */
package es.bralera.signatura.provider.impl.firefox;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.SignaturePrivKeyException;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.util.SigDebug;
import es.bralera.signatura.provider.impl.common.AbstractSigner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

import sun.security.pkcs11.SunPKCS11;

/**
 * Instances differ only in their own config text, cached PIN and ignore flag; the provider, its
 * config, the owner and the login flag are static.
 */
public class FirefoxSigner extends AbstractSigner {
	
	//ATRIBUTOS ---------------------------------------------------------------------------------------------------
	
	private static String configFile = null;
	/**
	 * Owner of the shared session; each constructor claims it, so the newest instance wins, and
	 * only the owner's closeSession logs out and clears the shared state.
	 */
	private static FirefoxSigner actuallyUsedBy = null;
	/**
	 * Created lazily by getProvider and registered with Security; null until the first load and
	 * again after the owner closes the session.
	 */
	private static SunPKCS11 provider = null;
	/**
	 * PIN entered in this instance's dialog; reused for later loads and as the key password in
	 * getSSLSocketFactory, and cleared by disposeProvider.
	 */
	private char[] pin;
	/**
	 * Static, so one successful dialog login by any instance makes isInSecureDevice true for every
	 * instance until closeSession resets it.
	 */
	private static boolean passwordInitialized = false;
	/**
	 * Set when the PIN dialog returns null; from then on getKeyStore returns null for this
	 * instance, and nothing here sets it back.
	 */
	private boolean ignoreProvider = false;
	/**
	 * Config text given to this instance, used by getProvider when the shared configFile has been
	 * cleared.
	 */
	private String ownConfigFile = null;

	//CONSTRUCTORES -----------------------------------------------------------------------------------------------

	public FirefoxSigner(String cfgFile, String providerDesc, ServiceProviderInterface serviceProvider) throws SignatureException {
		super(serviceProvider);
		// The first constructor's config wins for the shared provider; later instances only keep
		// theirs in ownConfigFile.
		if (configFile==null) {
			configFile = cfgFile;
		}
		ownConfigFile = cfgFile;
		
		setProviderName("FIREFOX " + providerDesc);
		// Claiming ownership here means the latest instance is the one whose disposal or
		// finalization logs the token out.
		setActuallyUsedBy(this);
	}
	
	
	//	METODOS -----------------------------------------------------------------------------------------------------

	public void certifyDigitalCopy (InputStream contentStream, OutputStream signedStream, InternalParsedCertificateInterface parsed, String password, String contentType, boolean recognized, boolean timestamp, boolean besSignature, String url, String localidad, float x, float y, float rotation) throws IOException, SignatureException {
		// The outer catches see only what getKeyStore throws; everything in the inner try,
		// including the null-key SignatureException, is rewrapped as "Error generando firma"
		// unless it is an UnrecoverableKeyException.
		try {
			KeyStore ks = this.getKeyStore();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				// Unlike sign and signPDF, the caller's password is passed as the key password, so
				// it must be non-null.
				pk = (PrivateKey) ks.getKey(privateKeyAlias, password.toCharArray());
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				// The static provider is set here because the store was just loaded through
				// getProvider.
				certifyDigitalCopyInternal(contentStream, signedStream, pk, parsed.getCertificateChain(), parsed, url, localidad, x, y, rotation, timestamp, besSignature, provider.getName());
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}

		// El error es de key store ?
		} catch (IOException ioe) {		
			SigDebug.error(ioe);
			throw ioe;
		
		// El error es del certificado ?
		} catch (CertificateEncodingException cee) {
			// CertificateEncodingException is a CertificateException subclass, so it must be
			// caught first; parsed is null-checked because getKeyStore runs before parsed is used.
			SigDebug.error(cee);
			throw new SignatureCertNotFoundException( (parsed != null) ? parsed.getCommonName() + ":" + "[FIREFOXSIGNER]: " + cee.getMessage() : cee.getMessage(), cee);
		} catch (CertificateException ce) {
			SigDebug.error(ce);
			throw new SignatureCertNotFoundException( ce);
		} catch (KeyStoreException ex) {
			SigDebug.error(ex);
			throw new SignatureCertNotFoundException(ex);
		} catch (NoSuchAlgorithmException ue) {
			SigDebug.error(ue);
			throw new SignatureCertNotFoundException( ue );
		}
	}
	public String getVersion() {
		return "1.0";
	}


	public Signature sign(InputStream contentStream, InternalParsedCertificateInterface parsed, String password, String contentType, boolean recognized, boolean timeStamp, boolean rawSign, boolean besSignature) throws IOException, SignatureException  {
		try {
			KeyStore ks = this.getKeyStore();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				// The password argument is not used; the key is requested with a null key password
				// from the store loaded by getKeyStore.
				pk = (PrivateKey) ks.getKey(privateKeyAlias, null);
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				// Two provider names are passed: the literal "BC" and the token provider's name,
				// here read through getProvider rather than the static field.
				return generateCMSSignature(pk, parsed.getCertificateChain(), contentType, contentStream, timeStamp, rawSign, besSignature, "BC", this.getProvider().getName());
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}

			// El error es de key store ?
		} catch (IOException ioe) {		
			SigDebug.error(ioe);
			throw ioe;

			// El error es del certificado ?
		} catch (CertificateEncodingException cee) {
			SigDebug.error(cee);
			throw new SignatureCertNotFoundException( (parsed != null) ? parsed.getCommonName() + ":" + "[FIREFOXSIGNER]: " + cee.getMessage() : cee.getMessage(), cee);
		} catch (CertificateException ce) {
			SigDebug.error(ce);
			throw new SignatureCertNotFoundException( ce);
		} catch (KeyStoreException ex) {
			SigDebug.error(ex);
			throw new SignatureCertNotFoundException(ex);
		} catch (NoSuchAlgorithmException ue) {
			SigDebug.error(ue);
			throw new SignatureCertNotFoundException( ue );
		}
	}
	
	
	public void signPDF(InputStream contentStream, OutputStream signedStream, InternalParsedCertificateInterface parsed, String password, String contentType, boolean recognized, boolean timestamp, boolean besSignature, String url, int position, boolean allowMultipleSignature) throws IOException, SignatureException {
		try {
			KeyStore ks = this.getKeyStore();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				pk = (PrivateKey) ks.getKey(privateKeyAlias, null);
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				// position and allowMultipleSignature go straight to the shared PDF routine;
				// password, contentType and recognized are not used.
				signPDFInternal(contentStream, signedStream, pk, parsed.getCertificateChain(), url, position, allowMultipleSignature, timestamp, besSignature, provider.getName());
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}

		// El error es de key store ?
		} catch (IOException ioe) {		
			SigDebug.error(ioe);
			throw ioe;
		
		// El error es del certificado ?
		} catch (CertificateEncodingException cee) {
			SigDebug.error(cee);
			throw new SignatureCertNotFoundException( (parsed != null) ? parsed.getCommonName() + ":" + "[FIREFOXSIGNER]: " + cee.getMessage() : cee.getMessage(), cee);
		} catch (CertificateException ce) {
			SigDebug.error(ce);
			throw new SignatureCertNotFoundException( ce);
		} catch (KeyStoreException ex) {
			SigDebug.error(ex);
			throw new SignatureCertNotFoundException(ex);
		} catch (NoSuchAlgorithmException ue) {
			SigDebug.error(ue);
			throw new SignatureCertNotFoundException( ue );
		}
	}

	
	public void signPDF(InputStream pdfInputStream, OutputStream signedStream, InternalParsedCertificateInterface parsed, String password, String contentType, boolean recognized, boolean timestamp, boolean besSignature, String textoAdicional, int stampOptions, float top, float left, float height, float width, float rotation, boolean allowMultipleSignature) throws IOException, SignatureException {
		try {
			KeyStore ks = this.getKeyStore();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				pk = (PrivateKey) ks.getKey(privateKeyAlias, null);
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				// This overload differs from the one above only in passing stamp options and
				// explicit placement (top, left, height, width, rotation) instead of a position.
				signPDFInternal(pdfInputStream, signedStream, pk, parsed.getCertificateChain(), textoAdicional, stampOptions, top, left, height, width, rotation, allowMultipleSignature, timestamp, besSignature, provider.getName());
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}

		// El error es de key store ?
		} catch (IOException ioe) {		
			SigDebug.error(ioe);
			throw ioe;
		
		// El error es del certificado ?
		} catch (CertificateEncodingException cee) {
			SigDebug.error(cee);
			throw new SignatureCertNotFoundException( (parsed != null) ? parsed.getCommonName() + ":" + "[FIREFOXSIGNER]: " + cee.getMessage() : cee.getMessage(), cee);
		} catch (CertificateException ce) {
			SigDebug.error(ce);
			throw new SignatureCertNotFoundException( ce);
		} catch (KeyStoreException ex) {
			SigDebug.error(ex);
			throw new SignatureCertNotFoundException(ex);
		} catch (NoSuchAlgorithmException ue) {
			SigDebug.error(ue);
			throw new SignatureCertNotFoundException( ue );
		}
	}
	
	
	
	public void signPDFWithAppearanceGeneratorDelegate(InputStream contentStream, OutputStream signedStream, InternalParsedCertificateInterface parsed, String password, String pdfSignerDelegate, Map additionalParameters, String contentType, boolean allowMultipleSignature, boolean recognized, boolean timestamp, boolean besSignature) throws IOException, SignatureException {
		try {
			// password must be non-null even though the key is still requested with a null key
			// password; this exception is thrown outside the inner try, so it is not rewrapped.
			if (password == null) throw new SignaturePrivKeyException();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				// getKeyStore sits inside the inner try here, so its checked failures become
				// "Error generando firma" rather than SignatureCertNotFoundException as in the
				// other methods.
				pk = (PrivateKey) this.getKeyStore().getKey(privateKeyAlias, null);
				
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				
				this.signPDFWithAppearanceGeneratorDelegateInternal(contentStream, signedStream, pk, parsed.getCertificateChain(), pdfSignerDelegate, additionalParameters, allowMultipleSignature, timestamp, besSignature, provider.getName());
					
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}
		} catch (ProviderException e) {
			SigDebug.error(e);
			throw new SignatureCertNotFoundException(e);
		}
	}


	protected String[] getAliases() throws SignatureProviderException {
		return getAliases(null);
	}

	/**
	 * The password argument is ignored; when the store is unavailable because ignoreProvider is
	 * set, the result is an empty array rather than null.
	 */
	protected String[] getAliases(char[] password) throws SignatureProviderException {
		Enumeration<String> aliasEnumeration = null; 
		try {
			KeyStore ks = this.getKeyStore();
			
			if (ks != null) aliasEnumeration = ks.aliases();
				
		} catch (KeyStoreException e) {
			SigDebug.error(e);
			// Only the original exception's cause is chained, not the exception itself.
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (NoSuchAlgorithmException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (CertificateException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (IOException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		}
			
		Vector<String> out = new Vector<String>();
		
		while (aliasEnumeration!=null && aliasEnumeration.hasMoreElements()) {
			out.add(aliasEnumeration.nextElement());
		}
		
		return out.toArray(new String[out.size()]);
	}


	protected X509Certificate[] getCertChainFromAlias(String alias) throws SignatureProviderException {
		X509Certificate[] assocPath = null;
		try {
			KeyStore ks = this.getKeyStore();
			// Null is returned when the store is unavailable or, per the KeyStore contract, when
			// the alias has no chain.
			if (ks != null) assocPath = (X509Certificate[]) ks.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (NoSuchAlgorithmException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (CertificateException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		} catch (IOException e) {
			SigDebug.error(e);
			throw new SignatureProviderException(e.getMessage(), e.getCause());
		}	
		
		return assocPath;
	}


	protected void initialize() throws SignatureProviderException {
	}


	/**
	 * alias is ignored; the answer is the static flag, true only after some instance's dialog PIN
	 * opened the store.
	 */
	protected boolean isInSecureDevice(String alias) {
		return passwordInitialized;
	}

	
	
	private SunPKCS11 getProvider() {
		if (provider == null) {
			if (configFile == null) configFile = ownConfigFile;
			// configFile holds the SunPKCS11 configuration text itself ("--" marks inline text). The
			// provider is built once and registered globally with Security.
			provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + configFile);
			// Registering makes the configured provider visible to lookups through Security by its
			// name.
			Security.addProvider(provider);
		}
		return provider;
	}
	
	/**
	 * Returns null when this instance has given up on the provider; otherwise uses the cached PIN
	 * or, without one, an unauthenticated load that falls back to the PIN dialog.
	 */
	private KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		
		if (!ignoreProvider) {
			if (pin == null) {
				try {
					
					// A load with no PIN can succeed without a login; then passwordInitialized
					// keeps its value, which the info log reports.
					ks = getKeyStore(null);
					if (!passwordInitialized) SigDebug.info("No password provided to load keystore " + providerName);
					
				} catch (IOException e) {
					// A login failure can arrive wrapped in either IOException or
					// KeyStoreException, so both branches test the cause before prompting.
					if (e.getCause() instanceof LoginException) {
						ks= askForPin();
						
					} else throw e;
					
					
				} catch (KeyStoreException e) {
					if (e.getCause() instanceof LoginException) {
						ks= askForPin();
						
					} else {
						// Other key store failures, including a ProviderException wrapped by
						// getKeyStore(char[]), drop this instance's PIN and, for the owner, log
						// out before rethrowing.
						this.disposeProvider();
						throw e;
						
					}
				}
					
				
				
			} else {
				// With a cached PIN, any KeyStoreException disposes the provider, waits five
				// seconds and retries through this same method. disposeProvider clears pin, so
				// the retry takes the no-PIN path and may show the PIN dialog again.
				try {
					ks = getKeyStore(pin);
				} catch (KeyStoreException e) {
					// Reset the provider and retry after a short pause
					this.disposeProvider();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
					}
					// A second failure propagates to the caller, since the no-PIN branch has no
					// retry of its own.
					ks = getKeyStore();
				}
			}
		}
		
		
		return ks;
	}
	
	private KeyStore getKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS11", this.getProvider());
			
			// For a PKCS11 store the stream is null and the password is the token PIN; null means
			// no login is attempted.
			ks.load(null, password);
		} catch (ProviderException e) {
			// ProviderException is unchecked, so it is turned into KeyStoreException to reach the
			// callers' checked handlers.
			throw new KeyStoreException("Unable to get KeyStore: " + this.providerName, e);
		}
		
		return ks;
	}
	
	private KeyStore askForPin() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		// The dialog label is the text after the last dot of providerName, e.g. "a.b" gives "b";
		// with no dot, lastIndexOf returns -1 and the whole name is used.
		char[] pass = PinDialog.getPIN(providerName.substring(providerName.lastIndexOf(".")+1));
		
		// A null PIN marks this instance to be skipped on later loads, but this call still tries
		// to open the store with it.
		if (pass == null) ignoreProvider = true;
		try {
			ks = getKeyStore(pass);
			// pin and the static flag are set only after a successful load, so a failed login
			// leaves pin null and the next call prompts again.
			pin = pass;
			passwordInitialized = true;
		} catch (IOException e1) {
			if (e1.getCause() instanceof LoginException) {
				// Only login failures get the warning; every IOException is rethrown, and
				// KeyStoreException passes through with no dialog.
				JOptionPane.showMessageDialog(null, "PIN incorrecto para el perfil de FIREFOX", "Perfil de Firefox " + providerName, JOptionPane.WARNING_MESSAGE);
			}
			
			throw e1;
			
		}
		
		return ks;
	}

	protected void finalize()
    {
		// Garbage collection of the owning instance logs the token out; for any other instance
		// closeSession does nothing.
		this.closeSession();
    }

	private void disposeProvider() {
		// Every instance drops its PIN. Only the owner closes the session.
		pin = null;
		if (this.getActuallyUsedBy()==this) {
			
			this.closeSession();
		}
	}
	
	private void closeSession() {
		if (this.getActuallyUsedBy()==this) {
			try {
				if (provider!=null) {
					// If logout throws, the resets below are skipped, so the provider, the login
					// flag and the owner all stay set.
					provider.logout();
					passwordInitialized = false;
					// With configFile cleared, getProvider falls back to the calling instance's
					// own config unless a constructor sets the config again first.
					configFile = null;
					provider = null;
					setActuallyUsedBy(null);
				}
			} catch (LoginException ex) {
				SigDebug.error(ex);
			} catch (Throwable ex) {
				SigDebug.error(ex);
			}
		}
	}
	
    /**
     * Synchronized on the class so owner checks see the value last written by any constructor or
     * closeSession.
     */
    protected static synchronized FirefoxSigner getActuallyUsedBy() {
    	return FirefoxSigner.actuallyUsedBy;
    }
    
    protected static synchronized void setActuallyUsedBy(FirefoxSigner actuallyUsedBy) {
    	FirefoxSigner.actuallyUsedBy = actuallyUsedBy;
    }

	public void certifyDigitalCopyWithAppearanceGeneratorDelegate(InputStream contentStream, OutputStream signedStream, InternalParsedCertificateInterface parsed, String password, String pdfSignerDelegate, Map pdfSignerDelegateParams, String contentType, boolean recognized, boolean timestamp, boolean besSignature) throws IOException, SignatureException {
		try {
			KeyStore ks = this.getKeyStore();
			String privateKeyAlias = parsed.getAlias();
			PrivateKey pk;
			try {
				// As in certifyDigitalCopy, the caller's password is the key password here and
				// must be non-null.
				pk = (PrivateKey) ks.getKey(privateKeyAlias, password.toCharArray());
				if (pk == null) throw new SignatureException("Private key not found for alias " + privateKeyAlias);
				
				this.certifyDigitalCopyWithAppearanceGeneratorDelegateInternal(contentStream, signedStream, pk, parsed.getCertificateChain(), pdfSignerDelegate, pdfSignerDelegateParams, timestamp, besSignature, provider.getName());
				
			} catch (UnrecoverableKeyException e) {
				SigDebug.error(e);
				throw new SignatureException("Clave incorrecta", e);
			} catch (Exception e) {
				SigDebug.error(e);
				throw new SignatureException("Error generando firma", e);
			}

		// El error es de key store ?
		} catch (IOException ioe) {		
			SigDebug.error(ioe);
			throw ioe;
		
		// El error es del certificado ?
		} catch (CertificateEncodingException cee) {
			SigDebug.error(cee);
			throw new SignatureCertNotFoundException( (parsed != null) ? parsed.getCommonName() + ":" + "[FIREFOXSIGNER]: " + cee.getMessage() : cee.getMessage(), cee);
		} catch (CertificateException ce) {
			SigDebug.error(ce);
			throw new SignatureCertNotFoundException( ce);
		} catch (KeyStoreException ex) {
			SigDebug.error(ex);
			throw new SignatureCertNotFoundException(ex);
		} catch (NoSuchAlgorithmException ue) {
			SigDebug.error(ue);
			throw new SignatureCertNotFoundException( ue );
		}
	}


	@Override
	public SSLSocketFactory getSSLSocketFactory() throws ServiceProviderException {
		try {
			KeyManagerFactory keymanagerfactory = KeyManagerFactory.getInstance("SunX509");
			// getKeyStore() is evaluated before pin is read, so a PIN entered during that call is
			// already stored and becomes the key password; with no prompt, pin is null.
			keymanagerfactory.init(getKeyStore(), pin);
			TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null store makes the trust manager use the JVM's default trust material.
			trustmanagerfactory.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keymanagerfactory.getKeyManagers(), trustmanagerfactory.getTrustManagers(), new SecureRandom());
			return context.getSocketFactory();
			
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes a ServiceProviderException that keeps
			// the original as its cause.
			SigDebug.error(e);
			throw new ServiceProviderException(e.getMessage(), e);
		}
		
	}

}
