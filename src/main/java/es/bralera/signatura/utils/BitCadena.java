package es.bralera.signatura.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Utilidades de tratamiento de cadenas.
 */
public class BitCadena {
	/** Cadena vacia. */
	public static final String CADENA_VACIA = "";

	/**
	 * Devuelve el valor, o el valor alternativo si el valor es null.
	 */
	public static String NVL(String valor, String valorSiNulo) {
		return (valor == null) ? valorSiNulo : valor;
	}

	/**
	 * Indica si la cadena es null o solo contiene espacios.
	 */
	public static boolean esCadenaVacia(String cadena) {
		// trim removes every character up to a space, so a string of tabs or line breaks also
		// counts as empty.
		return (cadena == null) || (cadena.trim().length() == 0);
	}

	/**
	 * Convierte la cadena en entero; si es vacia o no es un numero devuelve el valor por defecto.
	 */
	public static int getInt(String cadena, int valorDefecto) {
		if (esCadenaVacia(cadena)) {
			return valorDefecto;
		}
		try {
			// The text is trimmed before parsing, so " 12 " gives 12. A value outside the int
			// range, such as "2147483648", fails to parse and gives valorDefecto.
			return Integer.parseInt(cadena.trim());
		} catch (NumberFormatException nfe) {
			return valorDefecto;
		}
	}

	/**
	 * Vuelca en una cadena el nombre de la clase del objeto y el valor de cada uno de sus
	 * atributos no estaticos, incluidos los heredados: Clase[atributo=valor, ...].
	 *
	 * @param objeto objeto a volcar
	 * @return cadena con el contenido del objeto
	 * @throws IllegalAccessException si no se puede leer algun atributo
	 */
	public static String doToString(Object objeto) throws IllegalAccessException {
		if (objeto == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(objeto.getClass().getName()).append("[");
		boolean primero = true;
		// Fields are listed from the object's own class upward, stopping before Object. A
		// subclass's fields come before those it inherits.
		for (Class clase = objeto.getClass(); clase != null && clase != Object.class; clase = clase.getSuperclass()) {
			Field[] atributos = clase.getDeclaredFields();
			for (int i = 0; i < atributos.length; i++) {
				if (Modifier.isStatic(atributos[i].getModifiers())) {
					continue;
				}
				// This is needed to read private fields; without it get throws
				// IllegalAccessException.
				atributos[i].setAccessible(true);
				if (!primero) {
					sb.append(", ");
				}
				// A null field value is written as "null".
				sb.append(atributos[i].getName()).append("=").append(atributos[i].get(objeto));
				primero = false;
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
