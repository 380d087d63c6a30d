package es.bralera.signatura.web.ejb;

import static org.junit.Assert.assertEquals;

import es.bralera.signatura.TestServer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

/**
 * La cach&eacute; de las propiedades de la API de firma devuelve el &uacute;ltimo registro del EJB y
 * lo conserva una hora. Nada del servidor la llama, as&iacute; que corre aqu&iacute; con un contexto
 * JNDI cuyo java:comp/env/ejb/&lt;nombre&gt; es el home remoto del EJB del servidor.
 */
public class SignaturaAPIPropertiesCacheIT {

	/** Contexto inicial de la prueba: java:comp/env/ejb/X es el home remoto XRemoteHome del servidor. */
	public static class ContextoServidor implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
			// The lazy InitialContext does not build a default context; a non-lazy one would call
			// this same factory again, because the system property names it.
			return new InitialContext(true) {
				@Override
				public Object lookup(String name) throws NamingException {
					try {
						// For example, java:comp/env/ejb/SignaturaAPIPropertiesEJB is looked up as
						// SignaturaAPIPropertiesEJBRemoteHome.
						return TestServer.get().remoteContext().lookup(name.replace("java:comp/env/ejb/", "") + "RemoteHome");
					} catch (NamingException ex) {
						throw ex;
					} catch (Exception ex) {
						throw new NamingException(ex.toString());
					}
				}
			};
		}
	}

	@Test
	public void devuelveElUltimoRegistroHastaQuePasaLaHora() throws Exception {
		SignaturaAPIPropertiesEJB ejb = TestServer.get().home("SignaturaAPIPropertiesEJB", SignaturaAPIPropertiesEJBHome.class).create();
		// nanoTime makes the text unique, so rows from earlier runs cannot match.
		String texto = "timeout=" + System.nanoTime();
		ejb.insertarRegistro(new SignaturaAPIPropertiesVO(null, texto + "-1", "cacheIT", null));
		// The property is set only around the cache calls and cleared in finally, so it does not
		// change other lookups in the JVM.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContextoServidor.class.getName());
		try {
			assertEquals(texto + "-1", SignaturaAPIPropertiesCache.getProperties().getSapTexto());
			ejb.insertarRegistro(new SignaturaAPIPropertiesVO(null, texto + "-2", "cacheIT", null));
			assertEquals(texto + "-1", SignaturaAPIPropertiesCache.getProperties().getSapTexto());

			// Una hora despues de la ultima carga se lee de nuevo el ultimo registro
			Field lastUpdate = SignaturaAPIPropertiesCache.class.getDeclaredField("lastUpdate");
			lastUpdate.setAccessible(true);
			// 3600001 ms is one hour and one millisecond ago, just past the cache's hour. This
			// relies on the static field being named lastUpdate.
			lastUpdate.set(null, new Date(System.currentTimeMillis() - 3600001));
			assertEquals(texto + "-2", SignaturaAPIPropertiesCache.getProperties().getSapTexto());
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}
}
