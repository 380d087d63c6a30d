package es.bralera.signatura.test.privileged.utils;

import es.bralera.signatura.impl.CAIBSigner;
import es.bralera.signatura.impl.SignaturaProperties;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * This is an utility class to set some security properties using security policy
 */
public class SignatureTestUtils {

	/**
	 * Sets the list of providers names that must be unactive. 
	 * Setting this property allows to test the provider 
	 * selection constraints at the generating phase. 
	 * @param unactiveList The names of the providers separated by commas 
	 */
	public static void setUnactiveProviders(final String unactiveList){
		// Runs with this class's own policy permissions, so test code whose protection domain
		// lacks PropertyPermission can still set the property. A null list makes
		// System.setProperty throw NullPointerException.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				System.setProperty("es.bralera.provider.unactive",unactiveList);
				return null;
			}
		});
	}
	
	/**
	 * Replacing System.out needs RuntimePermission setIO, which is granted to this class through
	 * the policy rather than to the caller.
	 */
	public static void setOut(final PrintStream out){
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				System.setOut(out);
				return null;
			}
		});
	}
	
	public static void setErr(final PrintStream err){
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				System.setErr(err);
				return null;
			}
		});
	}
	
	/**
	 * Get signatura properties from the signer using reflection. It's for test.
	 * @param s The signer to read the properties from
	 * @return The signatura properties
	 * @throws Exception
	 */
	public static SignaturaProperties getProperties(final CAIBSigner s) throws Exception{
		try{
			SignaturaProperties props = (SignaturaProperties)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception{
					try{
						// Reads the private field by name, so renaming it in CAIBSigner breaks
						// this at run time with NoSuchFieldException.
						Field f = CAIBSigner.class.getDeclaredField("properties");
						boolean lastAccessible = f.isAccessible();
						f.setAccessible(true);
						SignaturaProperties props = (SignaturaProperties)f.get(s);
						// Puts back the previous accessibility flag so the field is left as it was
						// found.
						f.setAccessible(lastAccessible);
						return props;
					}
					catch(Exception e){
						e.printStackTrace();
						throw e;
					}
				}
			});
			
			return props;
		}
		catch(PrivilegedActionException e){
			// Unwraps the checked exception from run so callers see the original reflection error,
			// not PrivilegedActionException.
			throw e.getException();
		}
	}
	
	public static void setSignatureWebserviceParams(final String user, final String password, final String endpoint){
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// A null argument leaves that property's current value untouched instead of
				// clearing it.
				if(user!=null){
					System.setProperty("es.bralera.signatura.provider.impl.webServiceSigner.username", user);
				}
				
				if(password!=null){
					System.setProperty("es.bralera.signatura.provider.impl.webServiceSigner.password", password);
				}
				
				if(endpoint!=null){
					System.setProperty("es.bralera.signatura.provider.impl.webServiceSigner.urlWS", endpoint);
				}
				
				return null;
			}
		});
	}
	
}
