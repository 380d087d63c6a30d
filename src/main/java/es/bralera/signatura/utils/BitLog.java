package es.bralera.signatura.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Each call reads the system properties again, so creaBitLog takes effect immediately. The log
 * file is opened in append mode and closed for every line.
 */
public class  BitLog {
	public static final String NL = "\n";

	/**
	 * Always true.
	 */
	public static boolean isActive() {
		return true;
	}

	/**
	 * Pinta una traza en el nivel de logger debug.
	 */
	public static void debug(String msg) {
		// Debug lines are written only when logLevel is DEBUG, case ignored; the other methods do
		// not check the level. The line is built even when it is not written.
		StringBuffer us = new StringBuffer();
		us.append("[");
		us.append(new Date().toString());
		us.append("] DEBUG: [");
		us.append(Thread.currentThread().getName());
		us.append("] : ");
		us.append(msg);

		// se valida si hay que escribir el mensaje.
		if ((System.getProperty("es.bralera.signatura.logLevel") != null) && System.getProperty("es.bralera.signatura.logLevel").equalsIgnoreCase("DEBUG")) {
			// Mira si a log file
			if (System.getProperty("es.bralera.signatura.logFile") != null) {
				try {
					Writer log = new PrintWriter(new FileWriter(System.getProperty("es.bralera.signatura.logFile"), true));

					log.write(us.toString() + NL);
					log.flush();
					log.close();
				} catch (Exception e) {
					// A failure writing a debug line goes to error, which tries the same file
					// again and falls back to printing the stack trace.
					error(e);
				}
			} else {
				System.err.println(us.toString());
			}
		}
	}

	public static void info(String msg) {
		StringBuffer us = new StringBuffer();
		us.append("[");
		us.append(new Date().toString());
		us.append("] INFO: [");
		us.append(Thread.currentThread().getName());
		us.append("] : ");
		us.append(msg);

		if (System.getProperty("es.bralera.signatura.logFile") != null) {
			try {
				Writer log = new PrintWriter(new FileWriter(System.getProperty("es.bralera.signatura.logFile"), true));

				log.write(us.toString() + NL);
				log.flush();
				log.close();
			} catch (Exception e) {
				error(e);
			}
		} else {
			System.err.println(us.toString());
		}
	}

	/**
	 * Pinta una traza en el nivel de logger error.
	 */
	public static void error(Throwable ex) {
		// A null message is written as "null". ex must not be null.
		String msg = ex.getMessage();
		StringBuffer us = new StringBuffer();
		us.append("[");
		us.append(new Date().toString());
		us.append("] ERROR: [");
		us.append(Thread.currentThread().getName());
		us.append("] : ");
		us.append(msg);

		if (System.getProperty("es.bralera.signatura.logFile") != null) {
			try {
				PrintWriter log = new PrintWriter(new FileWriter(System.getProperty("es.bralera.signatura.logFile"), true));

				log.write(us.toString() + NL);
				ex.printStackTrace(log);
				log.flush();
				log.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.print(us.toString());
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Gestion de trazas usando el bitlog de forma
	 * transparente. Independientemente de si esta activo o no.
	 * @param message Mensaje personalizado del error
	 * @param ex excepción
	 */
	public static void error(String message, Throwable ex) {
		String msg = ex.getMessage();
		StringBuffer us = new StringBuffer();
		us.append("[");
		us.append(new Date().toString());
		us.append("] ERROR: [");
		us.append(Thread.currentThread().getName());
		us.append("] : ");
		us.append(message);
		us.append(NL);
		us.append(msg);

		if (System.getProperty("es.bralera.signatura.logFile") != null) {
			try {
				PrintWriter log = new PrintWriter(new FileWriter(System.getProperty("es.bralera.signatura.logFile"), true));

				log.write(us.toString() + NL);
				ex.printStackTrace(log);
				log.flush();
				log.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.print(us.toString());
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Pinta una traza en el nivel de logger error.
	 */
	public static void error(String msg) {
		traza("ERROR", msg);
	}

	/**
	 * Pinta una traza en el nivel de logger warn.
	 */
	public static void warn(String msg) {
		traza("WARN", msg);
	}

	/**
	 * Pinta una traza en el nivel de logger fatal.
	 */
	public static void fatal(String msg) {
		traza("FATAL", msg);
	}

	/**
	 * Pinta en el nivel de logger fatal una traza de pila, un elemento por linea.
	 */
	public static void fatal(StackTraceElement[] pila) {
		StringBuffer us = new StringBuffer();
		// A null stack gives an empty message. Each frame goes on its own line prefixed by a tab
		// and "at", as printStackTrace does.
		for (int i = 0; (pila != null) && (i < pila.length); i++) {
			us.append(NL).append("\tat ").append(pila[i]);
		}
		traza("FATAL", us.toString());
	}

	/**
	 * Configura el log de la aplicacion con los parametros de inicio del contexto.
	 * El nivel y la salida pasan a las propiedades de sistema que leen los metodos de traza:
	 * con nivel DEBUG se pintan tambien las trazas debug, y la salida es el fichero al que se
	 * añaden las trazas (sin salida se escriben en System.err). El formato de linea de BitLog es
	 * fijo, y el nombre solo identifica el log en la traza de su creacion.
	 *
	 * @param nombre nombre del log
	 * @param nivel nivel de traza (DEBUG, INFO...)
	 * @param formato formato de linea (no se usa)
	 * @param salida ruta del fichero de log
	 */
	public static void creaBitLog(String nombre, String nivel, String formato, String salida) {
		// Null or blank values leave the current property as it is. These are JVM-wide system
		// properties, so they apply to everything running in the same JVM.
		if ((nivel != null) && (nivel.trim().length() > 0)) {
			System.setProperty("es.bralera.signatura.logLevel", nivel.trim());
		}
		if ((salida != null) && (salida.trim().length() > 0)) {
			System.setProperty("es.bralera.signatura.logFile", salida.trim());
		}
		// info has no level check, so this line is always written.
		info("BitLog: creado el log " + nombre + " con nivel " + nivel);
	}

	/**
	 * Escribe una linea de traza con el nivel indicado, en el fichero de log si esta
	 * configurado o en System.err.
	 */
	private static void traza(String nivel, String msg) {
		StringBuffer us = new StringBuffer();
		us.append("[");
		us.append(new Date().toString());
		us.append("] ").append(nivel).append(": [");
		us.append(Thread.currentThread().getName());
		us.append("] : ");
		us.append(msg);

		if (System.getProperty("es.bralera.signatura.logFile") != null) {
			try {
				Writer log = new PrintWriter(new FileWriter(System.getProperty("es.bralera.signatura.logFile"), true));

				log.write(us.toString() + NL);
				log.flush();
				log.close();
			} catch (Exception e) {
				// A failure to write is printed to System.err and not logged again, so a broken
				// log file cannot start a loop.
				e.printStackTrace();
			}
		} else {
			System.err.println(us.toString());
		}
	}
}
