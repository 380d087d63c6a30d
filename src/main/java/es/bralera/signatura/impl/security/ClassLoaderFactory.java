package es.bralera.signatura.impl.security;

/**
 * Da los cargadores de clases del API. El API y sus extensiones (proveedores, gestores de sellado)
 * se instalan juntos en un mismo class path, así que todos los cargadores con nombre son el
 * cargador maestro, el que cargó el API.
 */
public class ClassLoaderFactory {

	private static ClassLoaderFactory factory = null;

	/**
	 * Synchronized so that concurrent first calls create a single shared factory.
	 */
	public static synchronized ClassLoaderFactory getFactory() {
		if (factory == null) {
			factory = new ClassLoaderFactory();
		}
		return factory;
	}

	public ClassLoader getMasterClassLoader() {
		return ClassLoaderFactory.class.getClassLoader();
	}

	/**
	 * The name is ignored, and every name gets the master loader.
	 */
	public ClassLoader getClassLoader(String name) {
		return getMasterClassLoader();
	}
}
