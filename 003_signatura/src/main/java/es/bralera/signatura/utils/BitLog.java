package es.bralera.signatura.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

public class  BitLog {
	public static final String NL = "\n";

	public static boolean isActive() {
		return true;
	}

	/**
	 * Pinta una traza en el nivel de logger debug.
	 */
	public static void debug(String msg) {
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
}
