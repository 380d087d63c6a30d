package es.bralera.signatura.utils;

import javax.ejb.EJBHome;
import javax.rmi.PortableRemoteObject;

/**
 * Utilidades de las acciones y páginas de la consola.
 */
public class BitJsp {

	/**
	 * Obtiene el home de un EJB (java:comp/env/ejb/nombre), ya estrechado
	 * @param nombre Nombre del EJB
	 * @return Home del EJB, que el llamante convierte a su tipo
	 * @throws BitException BIT-EJB000 si no se encuentra o no es un home
	 */
	public static Object getHome(String nombre) throws BitException {
		// Lookup failures already come back as BIT-EJB000 from BitEjb.getHome.
		Object home = BitEjb.getHome(nombre);
		try {
			// narrow is needed for a remote home over RMI-IIOP, where a plain cast can fail. A
			// cast failure is reported with the same code as a missing name.
			return PortableRemoteObject.narrow(home, EJBHome.class);
		} catch (ClassCastException e) {
			throw new BitException("BIT-EJB000", e, nombre);
		}
	}
}
