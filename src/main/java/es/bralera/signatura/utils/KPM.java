package es.bralera.signatura.utils;

/**
 * Busqueda de secuencias de bytes (algoritmo de Knuth-Morris-Pratt) hacia delante y hacia atras.
 */
public final class KPM {

	private KPM() {
	}

	/**
	 * Busca la primera aparicion del patron que empieza en desde o despues.
	 * @param datos Bytes en que se busca
	 * @param patron Secuencia buscada
	 * @param desde Posicion de inicio de la busqueda
	 * @return Posicion del primer byte del patron, o -1 si no aparece
	 */
	public static int indexOf(byte[] datos, byte[] patron, int desde) {
		// fallo[k] is the length of the longest proper prefix of patron[0..k] that is also its
		// suffix. patron must hold at least one byte, since patron[j] is read with j starting at
		// 0.
		int[] fallo = fallos(patron, false);
		int j = 0;
		for (int i = Math.max(desde, 0); i < datos.length; i++) {
			while (j > 0 && datos[i] != patron[j]) {
				// On a mismatch j falls back to the next shorter border, so i never moves back.
				j = fallo[j - 1];
			}
			if (datos[i] == patron[j]) {
				j++;
			}
			if (j == patron.length) {
				// i is the last byte of the match. For datos "xab" and patron "ab", j reaches 2 at
				// i = 2, giving 1.
				return i - patron.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Busca hacia atras la ultima aparicion del patron que empieza en desde o antes.
	 * @param datos Bytes en que se busca
	 * @param patron Secuencia buscada
	 * @param desde Posicion de inicio de la busqueda (-1: no se busca)
	 * @return Posicion del primer byte del patron, o -1 si no aparece
	 */
	public static int indexOfBackwards(byte[] datos, byte[] patron, int desde) {
		int[] fallo = fallos(patron, true);
		int ultimo = patron.length - 1;
		int j = 0;
		// A match that starts at desde ends at desde + ultimo, so the scan starts there and moves
		// left.
		for (int i = Math.min(desde + ultimo, datos.length - 1); i >= 0; i--) {
			while (j > 0 && datos[i] != patron[ultimo - j]) {
				j = fallo[j - 1];
			}
			if (datos[i] == patron[ultimo - j]) {
				j++;
			}
			if (j == patron.length) {
				// Bytes are matched from the pattern's end, so i is its first byte.
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copia un tramo de los bytes.
	 * @param datos Bytes de origen
	 * @param desde Primera posicion copiada
	 * @param hasta Posicion siguiente a la ultima copiada
	 * @return Los bytes de desde a hasta
	 */
	public static byte[] copyOfRange(byte[] datos, int desde, int hasta) {
		byte[] copia = new byte[hasta - desde];
		System.arraycopy(datos, desde, copia, 0, copia.length);
		return copia;
	}

	/**
	 * Tabla de fallos del patron (leido del final al principio si alReves).
	 */
	private static int[] fallos(byte[] patron, boolean alReves) {
		// For "abab" the table is {0, 0, 1, 2}.
		int n = patron.length;
		int[] fallo = new int[n];
		int k = 0;
		for (int i = 1; i < n; i++) {
			while (k > 0 && byteEn(patron, i, alReves) != byteEn(patron, k, alReves)) {
				k = fallo[k - 1];
			}
			if (byteEn(patron, i, alReves) == byteEn(patron, k, alReves)) {
				k++;
			}
			fallo[i] = k;
		}
		return fallo;
	}

	private static byte byteEn(byte[] patron, int i, boolean alReves) {
		return alReves ? patron[patron.length - 1 - i] : patron[i];
	}
}
