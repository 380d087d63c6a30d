/*
 * Holds one shared copy of the latest properties record and reloads it from the remote bean when
 * none is held or the held copy has aged past REFRESH_TIME. getProperties runs that check, then
 * returns the static value. A reload does a JNDI lookup, creates the bean, reads the record,
 * stamps the time and removes the bean. Each checked failure is logged and rethrown wrapped in a
 * plain Exception.
 */
package es.bralera.signatura.web.ejb;

import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

public class SignaturaAPIPropertiesCache {

    private static SignaturaAPIPropertiesVO properties;
    private static Logger log = Logger.getLogger(SignaturaAPIPropertiesCache.class);
    private static final long REFRESH_TIME = 3600000;    //1hora(ms)
    private static Date lastUpdate = null;

    /**
     * The class-level lock lets one thread at a time check and reload; others wait, then see the
     * new value.
     */
    public static synchronized SignaturaAPIPropertiesVO getProperties() throws Exception {
        checkRefreshTime();
        return properties;
    }

    private static void checkRefreshTime() throws Exception {
        // The short-circuit stops a null lastUpdate from being read; a copy 1,800,000 ms old is
        // reused, and one 3,600,001 ms old is reloaded.
        if (properties == null
                || new Date().getTime() - lastUpdate.getTime() > REFRESH_TIME) {
            try {
                Context ctx = new InitialContext();
                Object obj = ctx.lookup("java:comp/env/ejb/SignaturaAPIPropertiesEJB");
                SignaturaAPIPropertiesEJBHome home = (SignaturaAPIPropertiesEJBHome) PortableRemoteObject.narrow(obj, SignaturaAPIPropertiesEJBHome.class);
                SignaturaAPIPropertiesEJB sapEjb = home.create();
                properties = sapEjb.obtenerUltimoRegistro();
                lastUpdate = new Date();
                sapEjb.remove();
            } catch (NamingException e) {
                log.error(e.getMessage(), e);
                throw new Exception(e);
            } catch (RemoteException e) {
                log.error(e.getMessage(), e);
                throw new Exception(e);
            } catch (CreateException e) {
                log.error(e.getMessage(), e);
                throw new Exception(e);
            } catch (RemoveException e) {
                log.error(e.getMessage(), e);
                throw new Exception(e);
            }
        }
    }
}
