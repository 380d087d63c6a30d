package es.bralera.signatura.compiler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import sun.security.tools.jarsigner.Main;

/**
 * Signador automático de JAR mediante una clave de un token PKCS11.
 */
public class MyJarSigner implements Runnable {
	/**
	 * Contraseña de la clave privada
	 */
	private String password = "";
	
	/**
	 * Archivo a firmar
	 */
	private String file = "";
	
	/**
	 * Directorio donde se genera el fichero de configuración PKCS11
	 */
	private String output = "";
	
	/**
	 * Constructor
	 * @param password Contraseña de la clave privada
	 * @param file Archivo a firmar
	 * @param output Directorio donde se genera el fichero de configuración PKCS11
	 */
	public MyJarSigner(String password, String file, String output) {
		super();
		this.password = password;
		this.file = file;
		// Ensures a trailing separator, because the config file name is appended to this directory
		// directly.
		if ( !output.endsWith("/") && !output.endsWith("\\") ) output += File.separator;
		this.output = output;
	}
	
	/**
	 * Returns the name itself if readable, else the first readable match in java.library.path,
	 * else null.
	 */
	private String findLibrary(String libraryName) {
		File f = new File(libraryName);
		if (f.canRead()) {
			System.out.println("Using PKCS11 library: " + libraryName);
			return libraryName;
		}
		// Búsqueda en los directorios de java.library.path
		String path = System.getProperty("java.library.path");
		StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			File next = new File(tokenizer.nextToken());
			f = new File(next, libraryName);
			if (f.canRead()) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}
	
	/**
	 * Order: the PKCS11LIB variable, then fixed paths; IOException if none is readable.
	 */
	private String findLibrary() throws IOException {
		String result = null;
		String library = System.getenv("PKCS11LIB");
		if (library != null) {
			result = findLibrary(library);
		}
		if (result == null) {
			result = findLibrary("/usr/lib/bit4id/libbit4ipki.so");
		}
		if (result == null) {
			result = findLibrary("C:/Archivos de programa/Bit4id/Card Manager Admin/incryptoki2.dll");
		}
		if (result == null) {
			result = findLibrary("incryptoki2.dll");
		}
		if (result == null) {
			throw new IOException("Unable to find PKCS11 library.");
		}
		return result;
	}
	
	/**
	 * Firma un jar desde la línea de órdenes
	 * @param args Contraseña de la clave privada, archivo a firmar y directorio del fichero de configuración PKCS11
	 */
	public static void main(String[] args) {
		new MyJarSigner(args[0], args[1], args[2]).run();
	}
	
	public void run() {
		try {
			// Fichero de configuración
			File pkcs11Config = new File(output + "CAMERFIRMA.cfg");
			{
				FileWriter fileWriter = new FileWriter(pkcs11Config);
				fileWriter.write("library=" + findLibrary());
				// The provider created from this config is named "SunPKCS11-" plus this name, so
				// it must stay in step with -providerName below.
				fileWriter.write("\nname=CAMERFIRMA" + "\n");
				fileWriter.close();
			}
			System.out.println("Sign: " + file + ".jar");
			new File(file).getName();
			String cert;
			// Without the CERT environment variable, this fixed key alias is used.
			if  (System.getenv("CERT") == null) {
				cert = "cert_01000000";
			} else {
				cert = System.getenv("CERT");
			}
			// Keystore "NONE" is required for PKCS11, as keys live on the token and not in a file.
			Main.main(new String[]{
					"-verbose",
					"-storetype", "PKCS11",
					"-providerName", "SunPKCS11-CAMERFIRMA",
					"-storepass", password,
					"-keystore", "NONE",
					"-providerClass", "sun.security.pkcs11.SunPKCS11",
					"-providerArg", pkcs11Config.getAbsolutePath(),
					file,
					cert
				});

			// Exit code is 0 on success and 1 on any Throwable.
			System.exit(0);
		} catch (Throwable exception) {
			exception.printStackTrace();
			System.exit(1);
		}
	}
}
