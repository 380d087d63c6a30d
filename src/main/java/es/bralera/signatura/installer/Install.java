/*
 * Installs the digital-signature component by copying a platform-specific installer into a fresh
 * temporary directory and launching it. The installer comes from the class path, or from the
 * update site when the class path lacks it. main builds an Install and calls run, which parses the
 * arguments into the parm fields, detects Windows, Linux or Mac from the os.name property, and
 * dispatches to the matching install method. Each install method writes the chosen options to a
 * fixed file in the JVM temp directory through guardaOpciones before it launches anything, so
 * recuperaOpciones can later feed them back through parsearParametros. Two nested thread classes
 * copy text lines between process streams and the console.
 */
package es.bralera.signatura.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Parsed options live in instance fields and are read by the install methods, so parsearParametros
 * must run first. OS detection, URL building and update-site lookup are static helpers.
 */
public class Install {

    
	// Nombre del archivo temporal en donde se guardan las opciones de instalación
	// requeridas para el proceso posterior a la actualizacion.
	public static final String TMP_FILENAME = "00_tmp_dgtic_sign_install.tmp";
	
	/**
	 * These are class-path resource names; installFile copies the chosen one into the temporary
	 * directory under the same file name.
	 */
	public static final String INSTALL_WINDOWS = "setup.exe";
	public static final String INSTALL_WINDOWS64 = "setup64.exe";
        public static final String INSTALL_WINDOWS_PRIVILEGES = "rise_privileges.exe";
	public static final String INSTALL_SCRIPT_LINUX = "installx.sh";
	public static final String INSTALL_SCRIPT_MAC = "installm.dmg";
	/**
	 * installData tries numbered pieces 000 through this value inclusive, so at most 13 files.
	 */
	public static final int    INSTALL_DATA_MAX = 12;
	public static final String INSTALL_DATA_LINUX = "installx.";
	public static final String INSTALL_DATA_MAC   = "installm.";
	public static final String INSTALL_DATA_WIN   = "setup.";
	/**
	 * parsearParametros uses find, so the match may sit anywhere in the path and is
	 * case-sensitive. For example "/usr/lib/jre1.4.2" matches on "jre1.4" and becomes "JRE4",
	 * while "/opt/JRE1.4" does not match.
	 */
	public static String JRE_4_REGEXP = "[-_a-z]+1\\.4";


	// Nombre de los sistemas operativos.
	public static String OS_UNAVAILABLE = "No disponible";
	public static String OS_UNKNOWN = "Desconocido";
	public static String OS_WINDOWS = "windows";
	public static String OS_LINUX = "Linux";
	public static String OS_MAC = "Mac";
	
	// Expresiones regulares para identificación de los diferentes
	// sistemas operativos.
	public static String OS_REGEXP_WINDOWS = "\\A(?i:win).*\\z";
	public static String OS_REGEXP_LINUX   = "\\A(?i:linux).*\\z";
	public static String OS_REGEXP_MAC     = "\\A(?i:mac).*\\z";	
	/**
	 * Matches a whole path ending in ".app" in any letter case; getMacAppInstallFile applies it to
	 * the full path of each volume entry.
	 */
	public static String MAC_APP_FILTER    = "\\A.*(?i:\\.app)\\z";	
	

	/**
	   OPCIONES DE INVOCACION
	 */
	// Opcion para instalar en modo desarrollo
	public static String OPCION_DEV = "-dev";

	// Opcion para instalar en modo validacion
	public static String OPCION_VAL = "-val";
	
	// Opcion de seleccion del JVM a utilizar
	public static String OPCION_JVM = "-jvm";
	
	// Opcion de invocacion generica para que ejecute el jvm por defecto del sistema.
	public static String OPCION_GEN = "-gen";
        
        // Instalacion a consola
        public static String OPCION_CON = "-con";
	
	// Opcion para indicar a la aplicacion que se inicie la instalacion tras la actualizacion.
	public static String OPCION_INSTALL = "install";
	
	// Opcion para indicar quiet que no muestre textos
	public static String OPCION_QUIET = "-q";
	
	/**
	   VARIABLES DE CONFIGURACION
	 */
	private boolean parmEjecucionGenerica = false;
	/**
	 * Stays null until parsearParametros finishes. After that it holds the given -jvm path, the
	 * string "JRE4", or the running JVM home.
	 */
	private String  parmSelectedJvm = null;
        /**
         * These flags only ever take the values 0 or 1. Each parse resets parmDesarrollo and
         * parmValidacion, but not parmConsola, parmQuiet or parmEjecucionGenerica, which keep
         * earlier values across calls.
         */
        private int  parmDesarrollo = 0;
	private int  parmValidacion = 0;
	/**
	 * Any non-zero value adds -c to the installer command. The value 1 also disables gksu and
	 * makes searchResource pass false for the progress flag.
	 */
	private int  parmConsola = 0;
	private int  parmQuiet = 0;
	private boolean doExit = true;


	/**
	   CONSTRUCTOR DE LA APLICACION
	 */

	public Install() {
	}

	/**
	   MÉTODO PRINCIPAL DE DESCARGA
	 */
	public void run( String[] args) {
        	System.out.println("paso 0");
		
		if( isLogEnabled())
			log("======================================================");
		
		if( isLogEnabled())
			log("Proceso de instalació API de firma digital");
		
		if( isLogEnabled())
			log( new Date().toString());
		
		// Parseando los argumentos
		parsearParametros(args);

		// Obteniendo el sistema operativo.
		String currentOs = getCurrentOs();

		try {
			// Si es Windows
			if( currentOs == Install.OS_WINDOWS) {
				installWindows();
			} 
			// Si es Linux
			else if( currentOs == Install.OS_LINUX) {
				installLinux();
			}
			// Si es OS X
			else if( currentOs == Install.OS_MAC) {
				installMac();
			}
			
		} catch( IOException e) {
			if( isLogEnabled())
				log( "Install: Error executant instalació en '" + currentOs + "': " + e.toString());
		} catch( InterruptedException e) {
			if( isLogEnabled())
				log( "Install: Error instalació interrompuda en '" + currentOs + "': " + e.toString());
		}
		
		log("Sortint.");
		// The exit status is 0 whether or not the installation succeeded.
		System.exit(0);
		
	}

	/**
	 * Builds NAME=value pairs for every environment variable except JAVA_HOME, then appends
	 * JAVA_HOME pointing at the running JVM's home. Child processes therefore see the JVM that
	 * runs this installer. If getCurrentJVMPath returns null, the entry becomes "JAVA_HOME=null".
	 */
	private String[] getEnvironment() {
		Map         variables = System.getenv();
		Set         variableNames = variables.keySet();
		Iterator    nameIterator = variableNames.iterator();
		Vector      v = new Vector();
		String[]    result;
		
		// The loop is bounded by the key set size and advances the iterator once per pass, so
		// every key is visited exactly once.
		for( int index = 0; index < variableNames.size(); index++) {
			String name = (String) nameIterator.next();
			if( !name.equals( "JAVA_HOME")) {
				String value = (String) variables.get( name);
				v.add( name + "=" + value);
			}
		}
		
		v.add( "JAVA_HOME=" + getCurrentJVMPath());
		
		result = (String[]) v.toArray( new String[ v.size()]);
		return result;
	}

	private int installLinux() throws IOException, InterruptedException {
		int resultat;
		
		// createTempFile reserves a unique name; deleting it and calling mkdir turns that name
		// into a directory. An IOException is raised when mkdir fails.
		File tempDir = File.createTempFile( "installx", "");
		tempDir.delete();
		if( !tempDir.mkdir()) throw new IOException( "No se puede crear " + tempDir.getAbsolutePath());
		File tempInstall = new File( tempDir, Install.INSTALL_SCRIPT_LINUX);
                String[] environment = getEnvironment();
		
		// Instalando el ejecutable
		installFile( Install.INSTALL_SCRIPT_LINUX, tempInstall);
	
		// Creando el proceso de la instalación
		InstallRedirector irRefrescador = new InstallRedirector();
			
		// Asignando permisos de ejecución al instalador
		Runtime.getRuntime().exec( new String[]{"chmod", "u+rx", tempInstall.getAbsolutePath()}, environment).waitFor();
				
                // The options file is written before the installer process starts.
                guardaOpciones();                
                
                InstallRedirector redirector = new InstallRedirector();
                
                /*
                 GKSU    
                */                
                if( new File("/usr/bin/gksu").isFile() && parmConsola != 1 && parmQuiet != 1) {
                    //Utilizando gksu
                    resultat = redirector.runAndWait( 
                            new String[]{ 
                            "/usr/bin/gksu",
                            tempInstall.getAbsolutePath(),
                            ((parmConsola != 0) ? "-c" : ""),
                            ((parmQuiet != 0) ? "-q" : ""),
                            }, environment);
		} else {
                    //No utilizando gksu
                    // Redireccionando los mensajes de instalación
                    resultat = redirector.runAndWait( new String[]{ 
                        tempInstall.getAbsolutePath(),
                        ((parmConsola != 0) ? "-c" : ""),
                        ((parmQuiet != 0) ? "-q" : ""),
                        }, environment);}         
                
		return resultat;
	}
	
	private int installWindows() throws IOException, InterruptedException {
		int     resultat;
                // Los ejecutables van a una carpeta temporal nueva, que otro usuario no puede preparar.
                File tempDir = Files.createTempDirectory( "installx").toFile();
                File privilegesFile = new File( tempDir, Install.INSTALL_WINDOWS_PRIVILEGES);
                File      pathInstalador;
                // Instalando el elevador de privilegios
                installFile( Install.INSTALL_WINDOWS_PRIVILEGES, privilegesFile);

		// Ejecutando el instalador:
		String instalador = Install.INSTALL_WINDOWS;
		// The architecture is that of the running JVM. For example "amd64" selects setup64.exe,
		// while "x86" keeps setup.exe.
		if( System.getProperty("os.arch").indexOf("64") != -1)
			instalador = Install.INSTALL_WINDOWS64;
                
		pathInstalador = new File( tempDir, instalador);
                
		// Instalando el ejecutable
		installFile( instalador, pathInstalador);
		
		// Guardando las opciones en el fichero temporal
                guardaOpciones();
                
		// Agregando los parámetros a la línea de ejecución.
		LinkedList listaParametros = new LinkedList();
		// The list holds only the installer name, so the console shows "Parametros: setup.exe, "
		// or the 64-bit equivalent.
		listaParametros.addLast( instalador);
		
		// imprimiendo la lista de parametros.
		System.out.print( "Parametros: ");
		String parmetre = " ";
		Iterator iterador = listaParametros.iterator();
		for( int i = 0; iterador.hasNext(); i++) {
			String codi = (String) iterador.next();
			System.out.print( codi + ", ");
			parmetre += " " + codi;
		}
		System.out.println( "");
		
		// Creando el proceso de la instalación
		InstallRedirector irRefrescador = new InstallRedirector();
		// Runs the privilege helper with the installer's absolute path as its first argument,
		// followed by -c and -q or empty strings. Unlike the Linux and Mac paths, no environment
		// array is passed.
		resultat = irRefrescador.runAndWait( new String[]{ 
		    privilegesFile.getAbsolutePath(),
                    pathInstalador.getAbsolutePath(),
                    ((parmConsola != 0) ? "-c" : ""),
                    ((parmQuiet != 0) ? "-q" : ""),                    
		});
		
		return resultat;
	}

	
	
	private int installMac() throws IOException, InterruptedException {
		int resultat = 0;
		// createTempDirectory creates a new, uniquely named directory to hold the disk image.
		File tempInstall = new File( Files.createTempDirectory( "installx").toFile(), Install.INSTALL_SCRIPT_MAC);
                String[] environment = getEnvironment();
		// Instalando la imagen de disco
		installFile( Install.INSTALL_SCRIPT_MAC, tempInstall);

		// Guardando las opciones en el fichero temporal
                guardaOpciones();
			
                // waitFor only waits for the open command itself. The volume may not be mounted
                // yet, which is why getMacAppInstallFile polls for it.
                Runtime.getRuntime().exec( new String[]{ 
                        "open",
                        tempInstall.getAbsolutePath(),                            
                        },environment).waitFor();
                
                // Obté el fitxer d'instalacio
                File installFile =  getMacAppInstallFile();
                // Si existeix el fitxer, l'instala
                if( installFile != null) {
                    // This step runs only when polling found exactly one .app entry; otherwise the
                    // method returns 0 without launching anything further.
                    Runtime.getRuntime().exec( new String[]{ 
                        "open",
                        installFile.getAbsolutePath(),                            
                        },environment).waitFor();
                }
                
	
		return resultat;
	}
        
        /**
         * Polls /Volumes/installm for entries whose path ends in .app and returns the entry only
         * when there is exactly one. It returns null once the retries run out.
         */
        private File getMacAppInstallFile() 
        {
            File resultat = null;
            int reintents = 20;
            int timeout = 10000;

            // The pre-decrement starting from 20 allows at most 19 attempts. With a 10-second
            // sleep after each miss, the total wait is about 190 seconds.
            while( --reintents > 0 && resultat == null) {

                File volum = new File("/Volumes/installm");
                File[] subfiles = volum.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        System.out.println("[MAC] Filtrant " + pathname.getPath() + ".");
                        return pathname.getPath().matches(Install.MAC_APP_FILTER);
                    }
                });
                // Si no ha trobat resultats, plega
                if( subfiles == null)
                    System.out.println("[MAC] Error, no s'ha trobat el fitxer.");
                else
                    if( subfiles.length == 1)
                        resultat = subfiles[0];
                // Si no es el resultat esperat, espera
                if( resultat == null) {
                    try {
                        Thread.sleep(timeout);
                    } catch( Exception e) {
                        System.out.println("[MAC] Excepcio " + e.toString());
                    }
                }
            }
            return resultat;
        }
	
	/**
	 * Writes one option per line, in the same syntax parsearParametros accepts, for example
	 * "-jvm:/usr/lib/jvm/jre", then "-dev", then "-q". Each call replaces the file's contents. The
	 * install keyword is never written.
	 */
	public void guardaOpciones() throws IOException {
		File tempInfo = getTempFile( Install.TMP_FILENAME);
		PrintWriter pw = new PrintWriter( new FileWriter( tempInfo));
		
		// After parsearParametros this is normally non-null, so the -jvm line is usually present.
		if( parmSelectedJvm != null) {
			pw.println(OPCION_JVM + ":" + parmSelectedJvm);
		}
		if( parmDesarrollo > 0) 
		{
			pw.println(OPCION_DEV);
		}
		if( parmValidacion > 0) {
			pw.println(OPCION_VAL);
		}
		if( parmEjecucionGenerica != false) {
			pw.println(OPCION_GEN);
		}
                if( parmConsola != 0) {
			pw.println(OPCION_CON);
		}
                if( parmQuiet != 0) {
			pw.println(OPCION_QUIET);
		}
		pw.close();
	}

	
	//recuperando las cadenas guardadas.
	public void recuperaOpciones() throws IOException {
		try {
			File tempInfo = getTempFile( Install.TMP_FILENAME);
			BufferedReader br = new BufferedReader( new FileReader( tempInfo));
			List listaParametros = new LinkedList();

			for( String linia = br.readLine(); linia != null; linia = br.readLine()) {
				listaParametros.add(linia);
			}

			if( listaParametros.size() > 0) {
				String[] parametros = new String[ listaParametros.size()];
				for( int i = 0; i < parametros.length; i++) {
					parametros[i] = (String) listaParametros.get( i);
				}
				parsearParametros( parametros);
			}

		} catch( Exception e) {
			if( isLogEnabled())
				log( "Error recuperando opciones, " + e.getMessage());
		}
	}


	/**
	 * Creates the parent directories, removes any existing target, and streams the resource over
	 * in 8 KB chunks. Failures inside searchResource happen before the try and show no dialog.
	 */
	private void installFile( String recurso, File destino) throws IOException {
		File dirDestino = destino.getParentFile();
		if( !dirDestino.isDirectory()) {
			dirDestino.mkdirs();
		}
		if( destino.exists()) {
			destino.delete();
		}

		InputStream is = searchResource( recurso);

		BufferedInputStream bis = null;
		OutputStream os = null;
		BufferedOutputStream bos = null;
		try{
			bis = new BufferedInputStream( is);
			os = new FileOutputStream( destino);
			bos = new BufferedOutputStream( os);
			byte[] b = new byte[8192];
			int i = 0;
			while( ( i = bis.read( b)) != -1) {
				bos.write( b, 0, i);
			}
		} catch( IOException ioe) {
			JOptionPane.showMessageDialog( null, "Error al recuperar el fichero :" + recurso + "\n" + ioe.getMessage());
			throw ioe;
		} finally {
			// The buffered stream is closed first so its remaining bytes are flushed to the file.
			if( bos != null) bos.close();
			if( os != null) os.close();
			if( bis != null) bis.close();
			if( is != null) is.close();
		}
	}

	
	
	
	/**
	 * Copies numbered pieces into a directory named dataFile plus "dat", for example
	 * "installx.dat". It stops at the first piece that cannot be installed, or after piece 012.
	 */
	private void installData( String dataFile, File destino) {
		File dirDestino = new File( destino, dataFile + "dat");
		if( !dirDestino.isDirectory()) {
			dirDestino.mkdirs();
		}
		boolean termino = false;
		int i = 0;
		while( !termino && i <= INSTALL_DATA_MAX) {
			// Padding then keeping the last three characters gives a fixed width. For example i=7
			// gives "0007", then "007", then the resource "installx.007".
			String numRecurso = "000" + Integer.toString( i);
			numRecurso = numRecurso.substring( numRecurso.length() - 3);
			String recurso = dataFile + numRecurso;
			termino = !intentaInstallFile( recurso, new File( dirDestino, recurso));
			i++;
		}
	}

	/**
	 * Converts any Throwable from installFile into false, so installData can use a failed piece as
	 * its end marker.
	 */
	private boolean intentaInstallFile( String recurso, File destino) {
		boolean resultado = true;
		try {
			installFile( recurso, destino);
		} catch( Throwable t) {
			resultado = false;
		}
		return resultado;
	}


	public int getInstalacionDesarrollo() {
		return parmDesarrollo;
	}


	public int getInstalacionValidacion() {
		return parmValidacion;
	}


	public String getJvmInstalacion() {
		return parmSelectedJvm;
	}

	
	
	

	/**
	 * Resolves the name inside the JVM temp directory given by java.io.tmpdir and returns an
	 * absolute file, or null if that fails.
	 */
	public File getTempFile( String name) {

		
		try {
			String tempDir = System.getProperty("java.io.tmpdir");
		        
		        
		    	return new File( tempDir, name).getAbsoluteFile();
		}catch (Exception e)
	    	{
		    e.printStackTrace();
		    System.out.println("error en get temp file");
		    return null;
		}
	}


	/**
	 * Applies each argument to the option fields in order. Most options match case-insensitively;
	 * -con and -q must match exactly. An unknown argument is logged, then an Error stops parsing,
	 * leaving earlier settings applied.
	 */
	private void parsearParametros( String args[]) {

		// Por ahora, se dejan por defecto
		parmDesarrollo = 0;
		parmValidacion = 0;

		for( int i = 0; i < args.length; i++) {
			String arg = args[ i];
			if( isLogEnabled())
				log( "Tratando argumento " + arg);

			if( arg.equalsIgnoreCase( Install.OPCION_INSTALL)) {

				doExit = false;

				if( isLogEnabled())
					log( "Recibido parametro install.");

			} else if( arg.equalsIgnoreCase( OPCION_DEV)) {
				parmDesarrollo = 1;
				if( isLogEnabled())
					log( "Instalación de desarrollo.");
			} else if( arg.equalsIgnoreCase( OPCION_VAL)) {
				parmValidacion = 1;
				if( isLogEnabled())
					log( "Instalación con validación.");
			} else if( arg.toLowerCase().startsWith( OPCION_JVM + ":")){
				parmSelectedJvm = arg.substring( OPCION_JVM.length() + 1);
				if( isLogEnabled())
					log( "Seleccionada JVM " + parmSelectedJvm);
			} else if( arg.equalsIgnoreCase( OPCION_GEN)) {
				parmEjecucionGenerica = true;
				if( isLogEnabled())
					log( "Instalación generica.");
			} else if( arg.equals( OPCION_CON)) {
				parmConsola = 1;
			} else if( arg.equals( OPCION_QUIET)) {
				parmQuiet = 1;
			} else {
				if( isLogEnabled())
					log( "Argumento '" + arg + "' incorrecto.");
				throw new Error( "Argumento " + arg + " incorrecto.");
			}
		}
		//si tengo una ruta por parametros compruevo si es
		//JRE4 para recortar ruta y dejarlo solo en JRE4
		if (parmSelectedJvm != null) 
		{
			System.out.println("PATTERN MATCHING");
			//accedemos a la ruta del JVM
			String rutaJvm = parmSelectedJvm;
				
			//Creamos el pattern 
			Pattern pattern = Pattern.compile(JRE_4_REGEXP);	
			Matcher matcher = pattern.matcher(rutaJvm);	
			if (matcher.find()) 
			{
				//reconstruimos una cadena con solo el código del  JRE4
				parmSelectedJvm ="JRE4";
				 
			}
				
		}else parmSelectedJvm = getCurrentJVMPath();	
	}
	
	/*
	 * Metodo de entrada al programa instalador
	 * 
	 */
	public static void main(String[] args) {

		Install installer = new Install();
		
		
		installer.run( args);
	
		
	}

	
	/******************************************************************************************
	 * 
	 * METODOS AUXILIARES
	 * 
	 ******************************************************************************************/

	/**
	 * Indica si está habilitado el modo depuración para esta clase.
	 */
	public static boolean isLogEnabled() {
		// Always true, so every log call in this class prints.
		return true;
	}

	
	/**
	 * Escribe un mensaje con formato de depuración.
	 * @param msg Mensaje a escribir en el log.
	 */
	public static void log(String msg) { 
		System.out.println("[DBG]"+ " " + msg);
	}
	
	
	/**
	 * Crea la URL de descarga
	 */
	public static URL getUpgradeUrl() {
		// Builds the site address plus "install.jnlp?os=<name>", adding "&jvm=<path>" when a JVM
		// home is known, with both values URL-encoded. For example, Linux with "/usr/lib/jvm/jre"
		// adds "os=Linux&jvm=%2Fusr%2Flib%2Fjvm%2Fjre". Any failure is printed and null is
		// returned.
		URL urlResultado = null;
		try {
			if( Install.isLogEnabled())
				Install.log("Obtenint URL d'actualitzacio ...");
			String surl = getUpdateSite() + "install.jnlp?os=" + URLEncoder.encode( getCurrentOs(), "UTF-8");
			String jvm = Install.getCurrentJVMPath();
			if( jvm != null && jvm.length() > 0) {
				surl += "&jvm=" + URLEncoder.encode( jvm, "UTF-8");
			}

			urlResultado = new URL( surl);
			if( Install.isLogEnabled())
				Install.log("   URL = " + urlResultado.toString());
		} catch( Exception e) {
			e.printStackTrace();
		}
		return urlResultado;
	}

	
	
	
	/**
	 * Obtiene el nombre del sistema operativo.
	 */
	public static String getCurrentOs() {
		
		// Checks Windows, then Linux, then Mac, and returns the matching constant itself. An empty
		// or unreadable name gives OS_UNAVAILABLE; any other name gives OS_UNKNOWN.
		if( isLogEnabled())
			log("Detección del OS");

		String currentOsName = null;

		try {
			currentOsName = System.getProperty("os.name");
		} catch( Throwable t) {
			currentOsName = null;
			if( isLogEnabled())
				log("    Error obteniendo el sistema operativo: " + t.toString());
			t.printStackTrace();
		}
		if( currentOsName == null || currentOsName.length() == 0) {
			if( isLogEnabled())
				log("    Incapaz de obtener el sistema operativo.");
			return OS_UNAVAILABLE;
		} else {

			if( currentOsName != null) {
				if( isLogEnabled())
					log("    Nombre del sistema operativo: " + currentOsName);
				if( currentOsName.matches( OS_REGEXP_WINDOWS)) {

					if( isLogEnabled())
						log("  - Sistema operativo Windows.");

					return OS_WINDOWS;
				} else if( currentOsName.matches( OS_REGEXP_LINUX)) {

					if( isLogEnabled())
						log("  - Sistema operativo Linux.");

					return OS_LINUX;
				} else if( currentOsName.matches( OS_REGEXP_MAC)) {

					if( isLogEnabled())
						log("  - Sistema operativo Mac.");
					return OS_MAC;
				}
			}
			
			if( isLogEnabled())
				log("  - Sistema operativo desconocido.");

			return OS_UNKNOWN;
		}
	}
	
	
	

	public static String getCurrentJVMPath() {
		try {
			// Cuts the value at the first '?', for example "C:\jre?x" becomes "C:\jre". A missing
			// property makes indexOf throw, which is caught, and null is returned.
			String resultado = System.getProperty( "java.home");
			int caracter = resultado.indexOf( '?');
			if( caracter > -1) {
				resultado = resultado.substring( 0, caracter);
			}
			return resultado;
		} catch( Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Convierte una URL de instalación jnlp en la correspondiente de instalación html.
	 * @param urlJnlp  URL de instalación java.
	 */
	public static URL getHtmlInstallUrl( URL urlJnlp) {
		// Replaces each "install.jnlp" in the full URL text with "install.jsp", keeping the query
		// string. If rebuilding the URL fails, the input URL is returned unchanged.
		URL resultado = urlJnlp;
		try {
			resultado = new URL( urlJnlp.toExternalForm().replaceAll( "install\\.jnlp", "install.jsp")); 
		} catch( Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	
	
	/**
	 * Loads version.properties from the class path and reads its updateSite key. A missing file
	 * raises FileNotFoundException; a missing or empty key returns null.
	 */
	public static URL getUpdateSite() throws FileNotFoundException, IOException {
		// Leyendo el fichero de parámetros.
		InputStream is = Install.class.getResourceAsStream( "/es/bralera/signatura/api/version.properties");
		if( is == null) {
			throw new FileNotFoundException( "version.properties not found");
		}
		Properties tempProperties = new Properties();
		tempProperties.load( is);
		is.close();



		// Obteniendo la dirección del updateSite.
		String updateSite = tempProperties.getProperty( "updateSite");
		if( updateSite == null || updateSite.equals( "")) {
			return null;
		} 

		// Devolviendo la dirección del updateSite.
		return new URL( updateSite);
	}

	
	
	/**
	 * Busca el recurso en el jar y, si no lo encuentra, lo descarga del updateSite.
	 */
	private InputStream searchResource( String recurso) throws IOException {

		// The class loader resolves the name from the class path root, without a leading slash.
		// Only when the resource is absent is it fetched from the update site address followed by
		// "/" and the name. The second argument is true unless console or quiet mode equals 1.
		ClassLoader cl = Install.class.getClassLoader();

		// Buscando el recurso en el jar
		InputStream is = cl.getResourceAsStream( recurso);


		if( is == null) {
			// Buscando en línea.
			return new URLProgressBarResource( new URL( getUpdateSite() + "/" + recurso), parmConsola != 1 && parmQuiet != 1);
		} else {
			return is;
		}
	}

	
	/**
	 * Echoes each line of the given stream to standard output, prefixed with the type label and
	 * ">", until the stream ends. Read errors are printed.
	 */
	static class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type;

	    StreamGobbler(InputStream is, String type)
	    {
	        this.is = is;
	        this.type = type;
	    }

	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = null;
	            BufferedReader br = null;
	            try {
	                isr = new InputStreamReader(is);
	                br = new BufferedReader(isr);
	                String line=null;
	                while ( (line = br.readLine()) != null) {
	                    System.out.println(type + ">" + line);    
                        }
	            } finally {
	                if( isr != null) isr.close();
	                if( br != null) br.close();
	            }
	            } catch (IOException ioe) {
	               ioe.printStackTrace();  
	          }
	    }
	}
        
        /**
         * Forwards standard input line by line to the given stream, flushing after each line and
         * echoing it inside double brackets. Stdin is wrapped through a channel, so interrupting
         * this thread closes a blocked read with ClosedByInterruptException, which ends the copy
         * silently.
         */
        static class StreamPasser extends Thread
	{
	    OutputStream os;
            boolean terminar;

	    StreamPasser(OutputStream os) {
	        this.os = os;
                terminar = false;
	    }

	    public void run() {
	        try
	        {
	            OutputStreamWriter osw = null;
                    BufferedWriter bw = null;
                    BufferedReader br = null;
	            try {
	                osw = new OutputStreamWriter(os);
                        bw = new BufferedWriter(osw, 100);
                        br =new BufferedReader(new InputStreamReader(Channels.newInputStream(Channels.newChannel(System.in))));
	                String line = br.readLine();
                        // terminar is checked only between lines; a read that is already blocked
                        // is ended by the interrupt sent from finalitza.
                        while (!terminar && line != null)
                        {
                            bw.write(line);
                            bw.newLine();
                            bw.flush();
                            System.out.println("[["+line+"]]");
                            line = br.readLine();
                        }
	            } finally {
	                if( osw != null) osw.close();
	                if( bw != null) bw.close();
	                if( br!= null) br.close();
	            }
	        } catch (ClosedByInterruptException cbie) {
                    //Se ejecutará cuando el stream sea cerrado por una interrupción
                } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
	    }
            
            /**
             * Sets the stop flag and interrupts the thread. The interrupt is what releases a read
             * blocked on stdin.
             */
            public void finalitza() {
                terminar = true;
                interrupt();
            }
	}
}
