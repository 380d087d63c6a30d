package es.bralera.signatura.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilidades de entrada/salida.
 */
public class BitIO {
	private static final int TAMANYO_BUFFER = 8192;

	/**
	 * Escribe los bytes en el stream de salida.
	 */
	public static void writeBytes(OutputStream out, byte[] datos) throws IOException {
		// The data is flushed at once. The stream stays open for the caller.
		out.write(datos);
		out.flush();
	}

	/**
	 * Añade al stream de salida todo el contenido del stream de entrada.
	 */
	public static void appendStream(OutputStream out, InputStream in) throws IOException {
		streamCopy(in, out);
	}

	/**
	 * Copia el stream de entrada en el de salida hasta el final de la entrada. No cierra ninguno.
	 */
	public static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[TAMANYO_BUFFER];
		int leidos;
		// Copies in 8192-byte chunks, so memory use does not grow with the input size. It stops
		// only when read returns -1.
		while ((leidos = in.read(buffer)) != -1) {
			out.write(buffer, 0, leidos);
		}
		out.flush();
	}
}
