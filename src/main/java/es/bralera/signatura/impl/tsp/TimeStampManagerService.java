/*
 * Picks the timestamp manager class for a certificate's issuer and builds an instance of it by
 * reflection through a dedicated class loader. The class name is looked up in the provider's
 * properties under the issuer's X.500 name, then under the "default" key, then falls back to a
 * built-in class name. The loaded class must have a public constructor taking a
 * ServiceProviderInterface, and it receives the same provider this service was built with.
 */
package es.bralera.signatura.impl.tsp;

import es.bralera.signatura.api.ServiceProviderException;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.TimeStampManagerServiceInterface;
import es.bralera.signatura.impl.security.ClassLoaderFactory;
import es.bralera.signatura.impl.util.SigDebug;

import java.lang.reflect.Constructor;
import java.security.cert.X509Certificate;

public class TimeStampManagerService implements TimeStampManagerServiceInterface {
	
	ServiceProviderInterface serviceProvider = null;
	
	public TimeStampManagerService (ServiceProviderInterface serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	public TimeStampManagerInterface getTimestampManager (X509Certificate cert) throws ServiceProviderException {
		
		try {
			// retrieve timestamp service class for the issuer of the certificate
			String timestampServiceManager = this.serviceProvider.getSignaturaProperties().
				getTimestampServiceManager(cert.getIssuerX500Principal().getName());
			// if we cannot retrieve class by certificate, use the default timestampservice
			if(timestampServiceManager == null || timestampServiceManager.length()==0) {
				// An empty name for the issuer counts as not configured, so the lookup moves on to
				// the "default" entry.
				timestampServiceManager = this.serviceProvider.getSignaturaProperties().
				getTimestampServiceManager("default");
			}
			// if none is configured, use the class provided by signatura
			if(timestampServiceManager == null) {
				timestampServiceManager = "es.bralera.signatura.extensions.tsp.TimeStampManagerBase";
			}
			ClassLoader ccl = ClassLoaderFactory.getFactory().getClassLoader("timestamp-extensions");
			// Classes are resolved by the "timestamp-extensions" loader, so a configured manager
			// must be visible to that loader.
			Class tspm = ccl.loadClass(timestampServiceManager);										
			Constructor c = tspm.
					getConstructor(new Class[] {ServiceProviderInterface.class});
			TimeStampManagerInterface tspmi = (TimeStampManagerInterface) c.newInstance(new Object[] {serviceProvider});															
			return tspmi;
		}catch(Exception _ex) {
			SigDebug.error(_ex);
			throw new ServiceProviderException (_ex.getMessage(),_ex);			
		}		
	}

}
