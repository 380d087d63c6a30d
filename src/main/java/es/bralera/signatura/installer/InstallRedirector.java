package es.bralera.signatura.installer;

import java.io.IOException;

/**
 * Ejecuta el proceso de instalación redirigiendo sus flujos a la consola:
 * la entrada estándar pasa al proceso, y su salida y sus errores se muestran.
 */
public class InstallRedirector {

	/**
	 * Ejecuta el comando con el entorno actual y espera a que termine.
	 * @param comando Comando y argumentos
	 * @return Código de salida del proceso
	 */
	public int runAndWait( String[] comando) throws IOException, InterruptedException {
		return runAndWait( comando, null);
	}

	/**
	 * Ejecuta el comando con el entorno indicado y espera a que termine.
	 * @param comando Comando y argumentos
	 * @param entorno Variables de entorno (nombre=valor), o null para heredar las actuales
	 * @return Código de salida del proceso
	 */
	public int runAndWait( String[] comando, String[] entorno) throws IOException, InterruptedException {
		Process proceso = Runtime.getRuntime().exec( comando, entorno);

		// Los errores se muestran por líneas y la entrada estándar pasa al proceso.
		Install.StreamGobbler errores = new Install.StreamGobbler( proceso.getErrorStream(), "ERROR");
		Install.StreamPasser entrada = new Install.StreamPasser( proceso.getOutputStream());
		// Both threads start before the output is copied on this thread, so a process writing many
		// errors cannot block on a full error pipe.
		errores.start();
		entrada.start();

		// La salida se copia carácter a carácter, para que las preguntas del instalador
		// se vean antes de acabar la línea; vuelve cuando el proceso cierra su salida.
		new InstallEcho( "OUTPUT", proceso.getInputStream(), System.out);

		int resultado = proceso.waitFor();
		entrada.finalitza();
		// Waiting for the error thread means every error line is printed before the exit code is
		// returned.
		errores.join();
		return resultado;
	}
}
