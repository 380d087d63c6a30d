package es.bralera.signatura.impl.util;

import es.bralera.signatura.utils.BitLog;

/**
 * Trazas del API de firma: las escribe BitLog (salida de error o el fichero de la propiedad
 * es.bralera.signatura.logFile).
 */
public class SigDebug {

	/**
	 * Only records the throwable and does not rethrow it.
	 */
	public static void error(Throwable t) {
		BitLog.error(t);
	}

	public static void info(String message) {
		BitLog.info(message);
	}
}
