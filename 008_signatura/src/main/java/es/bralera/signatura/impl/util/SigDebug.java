package es.bralera.signatura.impl.util;

import org.apache.log4j.Logger;

/**
 * Trazas del API de firma (log4j, categoría es.bralera.signatura).
 */
public class SigDebug {

	private static final Logger logger = Logger.getLogger("es.bralera.signatura");

	public static void error(Throwable t) {
		logger.error(t.getMessage(), t);
	}

	public static void info(String message) {
		logger.info(message);
	}
}
