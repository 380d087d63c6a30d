package es.bralera.signatura.utils;

import java.util.HashMap;

/**
 * Tabla hash sincronizada de objetos por clave de texto.
 */
public class BitHash {
	/**
	 * Every access is synchronized on the instance, so the map is only touched under that lock.
	 */
	private HashMap lista;

	/**
	 * Crea la tabla con la capacidad inicial indicada.
	 */
	public BitHash(int capacidad) {
		lista = new HashMap(capacidad);
	}

	public synchronized boolean containsKey(String clave) {
		return lista.containsKey(clave);
	}

	public synchronized Object get(String clave) {
		return lista.get(clave);
	}

	public synchronized void put(String clave, Object valor) {
		lista.put(clave, valor);
	}

	/**
	 * Devuelve una copia de la tabla, que se puede recorrer mientras otros hilos la modifican.
	 */
	public synchronized HashMap getLista() {
		// The copy is shallow: the stored values are the same objects.
		return new HashMap(lista);
	}
}
