package es.bralera.signatura.utils;

/**
 * Codificacion y decodificacion Base64 (RFC 2045).
 */
public class Base64 {
	/** Sin opciones: lineas de 76 caracteres separadas por salto de linea. */
	public static final int NO_OPTIONS = 0;

	/** No insertar saltos de linea en la codificacion. */
	public static final int DONT_BREAK_LINES = 8;

	/** Longitud maxima de una linea codificada. */
	private static final int MAX_LINE_LENGTH = 76;

	private static final byte[] NEW_LINE = { '\n' };

	/**
	 * Codifica los datos en Base64 con saltos de linea cada 76 caracteres.
	 */
	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, NO_OPTIONS);
	}

	/**
	 * Codifica los datos en Base64.
	 *
	 * @param source datos a codificar
	 * @param options DONT_BREAK_LINES para obtener una sola linea
	 */
	public static String encodeBytes(byte[] source, int options) {
		if ((options & DONT_BREAK_LINES) != 0) {
			return java.util.Base64.getEncoder().encodeToString(source);
		}
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, NEW_LINE).encodeToString(source);
	}

	/**
	 * Decodifica un texto Base64. Los saltos de linea y espacios se ignoran.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
