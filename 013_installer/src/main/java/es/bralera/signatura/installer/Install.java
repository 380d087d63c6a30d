/*
 * Runs a platform-specific native installer for the digital signature API. run first turns the
 * arguments into the option fields through parsearParametros, then uses the os.name-based
 * detection of getCurrentOs to choose the Windows, Linux or Mac path. Each path copies its
 * installer from the jar, or from the update site's download folder, into a new temporary
 * directory through installFile and searchResource. It then writes the options to a fixed-name
 * file in java.io.tmpdir with guardaOpciones and launches the installer. recuperaOpciones reads
 * that file back through parsearParametros, so both sides share one option-per-line format. run
 * exits with status 0 whether the installer finishes or fails with an I/O or interruption error.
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

/** Clase principal del instalador.
 * 
 */
public class Install {

	
	// Constantes
	public static final String TMP_FILENAME = "00_tmp_dgtic_sign_install.tmp";
	/**
	 * Resource names looked up first inside the jar and then under the update site's download
	 * folder; each is copied under the same name into a temporary directory.
	 */
	public static final String INSTALL_WINDOWS = "setup.exe";
	public static final String INSTALL_WINDOWS64 = "setup64.exe";
	public static final String INSTALL_WINDOWS_PRIVILEGES = "rise_privileges.exe";
	public static final String INSTALL_SCRIPT_LINUX = "installx.sh";
	public static final String INSTALL_SCRIPT_MAC = "installm.dmg";
	/**
	 * Highest chunk number installData tries: it counts from 0 up to and including 12, so at most
	 * 13 resources, for example setup.000 to setup.012.
	 */
	public static final int INSTALL_DATA_MAX = 12;
	public static final String INSTALL_DATA_LINUX = "installx.";
	public static final String INSTALL_DATA_MAC = "installm.";
	public static final String INSTALL_DATA_WIN = "setup.";
	
	
	
	/**
	 * Applied with find() to the -jvm path, so a match anywhere counts: "/opt/jre1.4.2" contains
	 * "jre1.4" and becomes "JRE4". The letter class is lowercase only.
	 */
	public static String JRE_4_REGEXP = "[-_a-z]+1\\.4";
	
	/**
	 * run compares getCurrentOs results with ==, so these exact references must be what
	 * getCurrentOs returns; an equal string built elsewhere would not match.
	 */
	public static String OS_UNAVAILABLE = "No disponible";
	public static String OS_UNKNOWN = "Desconocido";
	public static String OS_WINDOWS = "windows";
	public static String OS_LINUX = "Linux";
	public static String OS_MAC = "Mac";

	/**
	 * Anchored and case-insensitive on the prefix only: "Windows 10" matches the first pattern and
	 * "Mac OS X" the third.
	 */
	public static String OS_REGEXP_WINDOWS = "\\A(?i:win).*\\z";
	public static String OS_REGEXP_LINUX = "\\A(?i:linux).*\\z";
	public static String OS_REGEXP_MAC = "\\A(?i:mac).*\\z";

	/**
	 * Tested against the whole path, so only entries whose path ends in ".app", in any case, pass
	 * the filter.
	 */
	public static String MAC_APP_FILTER = "\\A.*(?i:\\.app)\\z";
	
	/**
	 * Accepted by parsearParametros and written back by guardaOpciones; -con and -q must match
	 * exactly, while the others ignore case.
	 */
	public static String OPCION_DEV = "-dev";
	public static String OPCION_VAL = "-val";
	public static String OPCION_JVM = "-jvm";
	public static String OPCION_GEN = "-gen";
	public static String OPCION_CON = "-con";
	public static String OPCION_INSTALL = "install";
	public static String OPCION_QUIET = "-q";
	
	// Control de las opciones
	private boolean parmEjecucionGenerica = false;
	private String  parmSelectedJvm = null;
	/**
	 * parsearParametros only ever stores 0 or 1 in these flags, so the "!=0" and "!=1" tests
	 * elsewhere agree.
	 */
	private int     parmDesarrollo = 0; // 1 sí, cualquier otra cosa no
	private int     parmValidacion = 0; // 1 sí, cualquier otra cosa no
	private int     parmConsola = 0; // 1 sí, cualquier otra cosa no
	private int     parmQuiet = 0; // 1 sí, cualquier otra cosa no
	
	private boolean doExit = true;
	/** Llamada para el proceso de instalación */
	public void run(String[] args) {
		log("paso 0");
		if (isLogEnabled()) {
			log("======================================================");
		}	
		if (isLogEnabled()) {
			log("Proceso de instalaci\u00f3 API de firma digital");
		}
		if (isLogEnabled()) {
			log((new Date()).toString());
		}
		// Parsing comes first because the installers read the option fields. An unknown argument
		// throws an Error that the catches below do not take, so System.exit is then skipped.
		parsearParametros(args);
		String currentOs = Install.getCurrentOs();
		log("Ara executarem el instalador del SO");
		// Ejecutar el instalador.
		try {
			// OS_UNKNOWN and OS_UNAVAILABLE match no branch, so on such systems nothing is
			// installed and the method still exits normally.
			if (currentOs==OS_WINDOWS) {
				installWindows();
			}
			else if (currentOs==OS_LINUX) {
				installLinux();
			}
			else if (currentOs==OS_MAC) {
				installMac();
			}
		} catch (IOException ioe) {
			if (isLogEnabled()) {
				log("Install: Error executant instalaci\u00f3 en '"+currentOs+"': "+ioe.toString());
			}
		} catch (InterruptedException ie) {
			if (isLogEnabled()) {
				log("Install: Error instalaci\u00f3 interrompuda en '"+currentOs+"': "+ie.toString());
			}
		}
		log("Sortint.");
		// The installers' return values are discarded; the process always reports 0 here.
		System.exit(0);
	}
	
	/** Obtiene las variables del entorno, dejando la JVM correcta como JAVA_HOME.
	 */
	private String[] getEnvironment() {
		// Rebuilds the child environment as "name=value" strings. Every variable except JAVA_HOME
		// is copied, then JAVA_HOME is appended from getCurrentJVMPath. Because exec replaces the
		// whole environment with this array, the copy keeps the rest of the variables visible to
		// the child.
		Map variables = System.getenv();
		Set variableNames = variables.keySet();
		Iterator nameIterator = variableNames.iterator();
		Vector v = new Vector();
		// The loop is bounded by the key count and advances the iterator once per pass, so each
		// name is visited once.
		for (int index=0; index<variableNames.size(); index++) {
			String name = (String)(nameIterator.next());
			if (!name.equals("JAVA_HOME")) {
				String value = (String)(variables.get(name));
				v.add(name+"="+value);
			}
		}
		// String concatenation turns a null path into the literal text "JAVA_HOME=null".
		v.add("JAVA_HOME="+getCurrentJVMPath());
		if (getCurrentJVMPath()!=null) {
			log("Afegim variable d'entorn: JAVA_HOME="+getCurrentJVMPath());
		}
		else {
			log("getCurrentJVMPath es null");
		}
		return (String[])(v.toArray(new String[v.size()]));
	}
	
	/** Instalación en Linux.
	 */
	private int installLinux() throws IOException, InterruptedException {
		// Creating and deleting a temp file reserves a unique name to reuse as a directory; if
		// mkdir then fails, installation stops with an IOException.
		File tempDir = File.createTempFile("installx", "");
		tempDir.delete();
		if (!tempDir.mkdir()) throw new IOException("No se puede crear "+tempDir.getAbsolutePath());
		File tempInstall = new File(tempDir, INSTALL_SCRIPT_LINUX);
		String[] environment = getEnvironment();
		// Copiar el script
		installFile(INSTALL_SCRIPT_LINUX, tempInstall);
		// Ponerle permiso de ejecución al script.
		InstallRedirector redir = new InstallRedirector();
		// The copied script has no execute bit, so chmod runs first; waitFor makes sure it
		// finishes before the script is launched, and its exit code is ignored.
		Runtime.getRuntime().exec( new String[] { "chmod", "u+rx", tempInstall.getAbsolutePath() }, environment).waitFor();
		// Guardar opciones.
		guardaOpciones();
		// Ejecutar el instalador
		InstallRedirector redir2 = new InstallRedirector();
		// Primero ver si hay gksu (x window authentication)
		if ((new File("/usr/bin/gksu")).isFile() && parmConsola!=1 && parmQuiet!=1) {
			// Flags that are off are passed as empty strings, so the argument count is fixed:
			// console on and quiet off gives [script, "-c", ""].
			return redir2.runAndWait( new String[] { "/usr/bin/gksu", tempInstall.getAbsolutePath(), (parmConsola!=0?"-c":""), (parmQuiet!=0?"-q":"") }, environment);
		}
		return redir2.runAndWait( new String[] { tempInstall.getAbsolutePath(), (parmConsola!=0?"-c":""), (parmQuiet!=0?"-q":"") }, environment);
	}

	/** Instalación en Windows.
	 */
	private int installWindows() throws IOException, InterruptedException {
		log( "[WINDOWS] Executant instalaci\u00f3 en consola.");
		// Los ejecutables van a una carpeta temporal nueva, que otro usuario no puede preparar.
		File tempDir = Files.createTempDirectory("installx").toFile();
		File tempInstall2 = new File(tempDir, INSTALL_WINDOWS_PRIVILEGES);
		installFile(INSTALL_WINDOWS_PRIVILEGES, tempInstall2);
		// Copiar el script
		String filename = INSTALL_WINDOWS;
		// Any architecture name containing "64", such as "amd64", selects the 64-bit setup.
		if(System.getProperty("os.arch").indexOf("64")!=-1)
			filename = INSTALL_WINDOWS64;
		File tempInstall = new File(tempDir, filename);

		installFile(filename, tempInstall);
		// Guardar opciones.
		guardaOpciones();
		// Ejecutar el instalador
		LinkedList parameterList = new LinkedList();
		parameterList.addLast(filename);
		// Crear comando
		System.out.print("Parametros: ");
		String parameters = " ";
		int i=0;
		for(Iterator it=parameterList.iterator(); it.hasNext(); ) {
			String code = (String)it.next();
			System.out.print(code+", ");
			parameters += " " + code;
			i++;
		}
		log(" ");
		// Ejecutar el instalador con privilegios elevados.
		InstallRedirector redir = new InstallRedirector();
		// The privilege helper receives the installer's absolute path followed by the two flag
		// arguments; r is whatever runAndWait returns.
		int r = redir.runAndWait(new String[] { tempInstall2.getAbsolutePath(), tempInstall.getAbsolutePath(), (parmConsola!=0?"-c":""), (parmQuiet!=0?"-q":"") });
		return r;
	}

	/** Instalación en Mac.
	 */
	private int installMac() throws IOException, InterruptedException {
		// Copiar el script
		File tempInstall = new File(Files.createTempDirectory("installx").toFile(), INSTALL_SCRIPT_MAC);
		// The environment is built before copying so that both `open` calls get the same
		// JAVA_HOME.
		String[] environment = getEnvironment();
		installFile(INSTALL_SCRIPT_MAC, tempInstall);
		// Guardar opciones.
		guardaOpciones();
		// Ejecutar el instalador abriendo el .dmg
		Runtime.getRuntime().exec( new String[] { "open", tempInstall.getAbsolutePath() }, environment).waitFor();
		// A continuación buscar el fichero que se ha montado.
		File installFile = getMacAppInstallFile();
		// If no .app turned up after polling, the method still returns 0 without running anything
		// further.
		if (installFile!=null) {
			// Ejecutar el Macintosh installer .app
			Runtime.getRuntime().exec( new String[] { "open", installFile.getAbsolutePath() }, environment).waitFor();
		}
		return 0;
	}

	/** En un MacOSX toca ejecutar el fichero .app que se "monta" en /Volumes/installm.
	 */
	private File getMacAppInstallFile() {
		File resultat = null;
		// The pre-decrement allows 19 attempts, and each failed one sleeps 10000 ms, so the wait
		// can reach about 190 seconds.
		int reintents = 20;
		int timeout = 10000;
		while ( (--reintents)>0 && resultat==null) {
			File volum = new File("/Volumes/installm");
			File[] subfiles = volum.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					log("[MAC] Filtrant "+pathname.getPath()+".");
					return pathname.getPath().matches(MAC_APP_FILTER);
				}
			});
			// Deberia ser el nostre.
			if (subfiles==null) {
				log("[MAC] Error, no s'ha trobat el fitxer.");
			}
			else if (subfiles.length==1) {
				resultat = subfiles[0];
			}
			if (resultat==null) {
				try {
					Thread.sleep(timeout);
				} catch (Exception ese) {
					log("[MAC] Excepcio "+ese.toString());
				}
			}
		}
		return resultat;
	}
	
	/** Guarda las opciones en un fichero temporal.
	 */
	public void guardaOpciones() throws IOException {
		// Each option goes on its own line in the syntax parsearParametros accepts, and the fixed
		// file name is overwritten on every call. Since parsearParametros defaults the JVM to
		// java.home, a -jvm line is normally present.
		File tempInfo = getTempFile(TMP_FILENAME);
		PrintWriter writer = new PrintWriter(new FileWriter(tempInfo));
		if (parmSelectedJvm!=null) {
			log("-jvm:"+parmSelectedJvm);
			writer.println("-jvm:"+parmSelectedJvm);
		}
		if (parmDesarrollo>0) {
			writer.println(OPCION_DEV);
		}
		if (parmValidacion>0) {
			writer.println(OPCION_VAL);
		}
		if (parmEjecucionGenerica) {
			writer.println(OPCION_GEN);
		}
		if(parmConsola!=0) {
			writer.println(OPCION_CON);
		}
		if(parmQuiet!=0) {
			writer.println(OPCION_QUIET);
		}
		log("Desam fitxer de opcions a "+TMP_FILENAME);
		writer.close();
	}
	
	/** Recupera las opciones en un fichero temporal.
	 */
	public void recuperaOpciones() throws IOException {
		// An empty file leaves the fields unchanged. Exceptions such as a missing file are only
		// logged, but the Error thrown for an unknown option is not an Exception and propagates.
		try {
			File tempInfo = getTempFile(TMP_FILENAME);
			BufferedReader input = new BufferedReader(new FileReader(tempInfo));
			List listaParametros = new LinkedList();
			for (String linia = input.readLine(); linia != null; linia = input.readLine()) {
				listaParametros.add(linia);
			}
			if (listaParametros.size()>0) {
				String[] parametros = new String[listaParametros.size()];
				for (int i=0; i<parametros.length; i++) {
					parametros[i] = (String)listaParametros.get(i);
				}
				// Replaying resets the development and validation flags but leaves the generic,
				// console and quiet flags at any values they already had.
				parsearParametros(parametros);
			}
		}
		catch (Exception e) {
			if (isLogEnabled()) {
				log("Error recuperando opciones, "+e.getMessage());
			}
		}
	}

	/** Returns the update site to use for updates (version.properties).
	 */
	public static URL getUpdateSite() throws FileNotFoundException, IOException {
		// Resolves this class once and caches it in installClass, then reads version.properties
		// from the classpath root. A missing or empty updateSite yields null rather than an error.
		InputStream inputStream = (installClass==null ? 
				(installClass = classForName("es.bralera.signatura.installer.Install")) : 
					installClass).getResourceAsStream("/es/bralera/signatura/api/version.properties");
		if (inputStream == null) {
			throw new FileNotFoundException("version.properties not found");
		}
		Properties tempProperties = new Properties();
		tempProperties.load(inputStream);
		inputStream.close();
		String updateSite = tempProperties.getProperty("updateSite");
		if (updateSite == null || updateSite.equals("")) {
			// This is not an error: this site may have an unfixed updateSite 
			return null;
		}
		return new URL(updateSite); 
	}

	/**
	 * Looks up for a resource: first inside de jar, then at the update site.
	 * @throws IOException 
	 */
	private InputStream searchResource(String fileName) throws IOException {
		// Tries the class loader first and falls back to the Class-relative lookup when that
		// returns null; either stream is returned unread.
		ClassLoader cl = (installClass==null ? (installClass = classForName("es.bralera.signatura.installer.Install")) 
				: installClass).getClassLoader();
		if (cl == null) {
			log("ERROR: Classloader \u00e9s null!");
		}
		InputStream is = cl.getResourceAsStream("/" + fileName);
		InputStream isclass = getClass().getResourceAsStream("/" + fileName);
		if (is == null) {
			is = isclass;
		}
		if (is != null) {
			log("Agafam fitxer "+fileName+" que hi ha dins del jar.");
			return is;
		}
		// Download address is the update site plus "/download/" plus the name. If getUpdateSite
		// returns null, the text starts with "null/", which is not a valid URL, and URL throws a
		// MalformedURLException. A progress bar is requested unless console or quiet mode is set.
		log("Fitxer ("+fileName+") NO trobat dins del jar, el descarregam de la web ("+getUpdateSite()+"/download/"+fileName+")");
		return new URLProgressBarResource(new URL(getUpdateSite() + "/download/" + fileName), parmConsola!=1&&parmQuiet!=1);
	}
	
	/** Instala recursos desde la jar o del website, a un determinado fichero.
	 * @param recurso Nombre del recurso
	 * @param destino Destino donde colocarlo.
	 */
	private void installFile(String recurso, File destino) throws IOException {
		// Creates the parent directories and removes any old target, then copies the resource in 8
		// KB chunks. On an I/O error it shows a dialog and rethrows, and the finally block closes
		// every stream it opened.
		File dirDestino = destino.getParentFile();
		if (!dirDestino.isDirectory()) {
			dirDestino.mkdirs();
		}
		if (destino.exists()) {
			destino.delete();
		}
		InputStream is = searchResource(recurso);
		BufferedInputStream bis=null;
		OutputStream os=null;
		BufferedOutputStream bos=null;
		try {
			bis=new BufferedInputStream(is);
			os=new FileOutputStream(destino);
			bos=new BufferedOutputStream(os);
			byte b[]=new byte[8192];
			int i;
			while((i=bis.read(b))!=-1) {
				bos.write(b,0,i);
			}
		}
		catch(IOException ioe) {
			JOptionPane.showMessageDialog(null,"Error al recuperar el fichero :"+recurso+"\n"+ioe.getMessage());  
			throw ioe;
		}
	    finally
	    {
	    	if(bos!=null) {
	        bos.close();
	    	}
	    	if(os!=null) {
	        os.close();
	    	}
	    	if(bis!=null) {
	        bis.close();
	    	}
	    	if(is!=null) {
	    		is.close();
	    	}
	   }
	}

	/**
	 * Instal.la els fitxers de dades, si hi ha.
	 */
	private void installData(String dataFile, File destino) {
		// Chunks go in a folder named after the prefix plus "dat", for example "setup.dat" under
		// destino, and each file keeps its resource name.
		File dirDestino = new File(destino, dataFile + "dat");
		if (!dirDestino.isDirectory()) {
			dirDestino.mkdirs();
		}
		
		int i=0;
		boolean termino = false;
		// Stops at the first chunk that cannot be installed, so the numbering must have no gaps;
		// the last one tried is 012.
		while ( (!termino) && i<=INSTALL_DATA_MAX ) {
			// Zero-padding to three digits: "000"+"7" is "0007", which keeps "007"; for 12,
			// "00012" keeps "012".
			String numRecurso = "000"+Integer.toString(i);
			numRecurso = numRecurso.substring(numRecurso.length()-3);
			String recurso = dataFile + numRecurso;
			termino = !intentaInstallFile(recurso, new File(dirDestino,recurso));
			i++;
		}
	}

	/**
	 * Turns any failure, including a missing resource, into false; this is what ends installData's
	 * loop.
	 */
	private boolean intentaInstallFile(String recurso, File destino) {
		try {
			installFile(recurso, destino);
		}
		catch (Throwable t) {
			return false;
		}
		return true;
	}
	
	public int getInstalacionDesarrollo() {
		return parmDesarrollo;
	}
	
	public int getInstalacionValidacion() {
		return parmValidacion;
	}
	
	/** Devuelve la JVM seleccionada */
	public String getJvmInstalacion() {
		return parmSelectedJvm;
	}

	
	/** Obtiene el fichero con ese nombre en el directorio temporal. */
	public File getTempFile(String name) {
		try {
			// Resolves the name against java.io.tmpdir, so guardaOpciones and recuperaOpciones
			// reach the same file within one JVM setup.
			String tempDir = System.getProperty("java.io.tmpdir");
			return new File(tempDir, name).getAbsoluteFile();
		}
		catch (Exception e) {
			e.printStackTrace();
			log("error en get temp file");
			return null;
		}
	}
	
	
	/**
	 * Parses the arguments from the command line.
	 */
	private void parsearParametros(String[] args) {
		// Only these two flags are reset; the JVM choice and the other flags keep earlier values,
		// which matters when recuperaOpciones parses a second time.
		parmDesarrollo = 0;
		parmValidacion = 0;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (isLogEnabled()) {
				log("Tratando argumento "+arg);
			}
			if (arg.equalsIgnoreCase(OPCION_INSTALL)) {
				doExit = false;
				if (isLogEnabled()) {
					log("Recibido parametro install.");
				}
			}
			else if (arg.equalsIgnoreCase(OPCION_DEV)) {
				parmDesarrollo = 1;
				if (isLogEnabled()) {
					log("Instalaci\u00f3n de desarrollo.");
				}
			}
			else if(arg.equalsIgnoreCase(OPCION_VAL)) {
				parmValidacion = 1;
				if (isLogEnabled()) {
					log("Instalaci\u00f3n con validaci\u00f3n.");
				}
			}
			else if(arg.toLowerCase().startsWith(OPCION_JVM+":")) {
				// The prefix check ignores case but keeps the value's case: "-JVM:/opt/jre1.4.2"
				// yields "/opt/jre1.4.2".
				parmSelectedJvm = arg.substring(OPCION_JVM.length()+1);
				if (isLogEnabled()) {
					log("Seleccionada JVM "+parmSelectedJvm);
				}
			}
			else if(arg.equalsIgnoreCase(OPCION_GEN)) {
				parmEjecucionGenerica = true;
				if (isLogEnabled()) {
					log("Instalaci\u00f3n generica.");
				}
			}
			else if(arg.equals(OPCION_CON)) {
				parmConsola = 1;
			}
			else if(arg.equals(OPCION_QUIET)) {
				parmQuiet = 1;
			}
			else {
				// Argumento desconocido = ERROR
				if (isLogEnabled()) {
					log("Argumento '"+arg+"' incorrecto.");
				}
				// An unchecked Error, so it passes through run's IOException and
				// InterruptedException catches and through recuperaOpciones' catch of Exception.
				throw new Error("Argumento "+arg+" incorrecto.");
			}
		}
		// then, once we have the filename, we will assign the jvm pattern
		if (parmSelectedJvm!=null) {
			log("PATTERN MATCHING");
			String jvmPath = parmSelectedJvm;
			Pattern pattern = Pattern.compile(JRE_4_REGEXP);
			Matcher matcher = pattern.matcher(jvmPath);
			if (matcher.find()) {
				parmSelectedJvm = "JRE4";
			}
		}
		else {
			parmSelectedJvm = Install.getCurrentJVMPath();
		}
		
		log("Seleccionada JVM despres de parsejar: "+parmSelectedJvm);
	}
	
	
	/** Runs the install */
	public static void main(String[] args) {
		(new Install()).run(args);
	}

	/** Returns true if debugging log is enabled.
	 */
	public static boolean isLogEnabled() {
		// Always true, so every isLogEnabled guard in the class lets its message through.
		return true;
	}

	/** Imprime un mensaje de depuración.
	 */
	public static void log(String msg) {
		System.out.println("[DBG] "+msg);
	}
	
	/** Devuelve la URL del applet según
	 * el site indicado por las propiedades, y el sistema operativo.
	 * (install.jnlp).
	 */
	public static URL getUpgradeUrl() {
		try {
			if (isLogEnabled()) {
				log("Obtenint URL d'actualitzacio ...");
			}
			String surl = getUpdateSite() + "install.jnlp?os=" + URLEncoder.encode(getCurrentOs(),"UTF-8");
			/* Only add the jvm=???? if we know the jvm path */
			String jvm = getCurrentJVMPath();
			if (jvm!=null && jvm.length()>0) {
				surl+="&jvm="+URLEncoder.encode(jvm,"UTF-8");
			}
			URL url = new URL(surl);
			if (isLogEnabled()) {
				log( "   URL = " + url.toString());
			}
			return url;
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

    /** Returns the descriptive name of the current operative system, or
     * OS_UNAVAILABLE if it not possible to access it.
     * Static method. 
     */
    public static String getCurrentOs() {
        // Returns one of the shared constant references: OS_UNAVAILABLE for a null or empty
        // os.name, otherwise the first of the Windows, Linux and Mac patterns that matches, else
        // OS_UNKNOWN.
        String currentOsName = null;
        
		if (isLogEnabled()) {
			log("Deteccion del OS");
		}
        
        try {
            currentOsName=System.getProperty("os.name");
        }
        catch(Throwable e) {
            currentOsName = null;
    		if (isLogEnabled()) {
                log("    Error obteniendo el sistema operativo: "
        					+ e.toString());
    		}
            e.printStackTrace();
        }
        
        if ((currentOsName == null) || (currentOsName.length() == 0)) {
    		if (isLogEnabled()) {
	            log("    Incapaz de obtener el sistema operativo.");
    		}
            return OS_UNAVAILABLE;
        }

        if (currentOsName!=null) {
    		if (isLogEnabled()) {
	            log("    Nombre del sistema operativo: "+currentOsName);
    		}
	        if (currentOsName.matches(OS_REGEXP_WINDOWS)) {
	            if (isLogEnabled()) {
	            	log("      - Sistema operativo Windows.");
	        	}
	            return OS_WINDOWS;
	        }
	        else if (currentOsName.matches(OS_REGEXP_LINUX)) {
	            if (isLogEnabled()) {
	            	log("      - Sistema operativo Linux.");
	        	}
	            return OS_LINUX;
	        }
	        else if (currentOsName.matches(OS_REGEXP_MAC)) {
	            if (isLogEnabled()) {
	            	log("      - Sistema operativo Mac.");
	        	}
	            return OS_MAC;
	        }
        }
		if (isLogEnabled()) {
        	log("  - Sistema operativo desconocido.");
    	}
        return OS_UNKNOWN;
    }


	/** Devuelve la ruta de la JVM (java.home).
	 */
	public static String getCurrentJVMPath() {
		try {
			String javaHome = System.getProperty("java.home");
        	// Drops everything from the first '?': "/usr/lib/jvm/jre?x" becomes
        	// "/usr/lib/jvm/jre". A missing java.home causes a NullPointerException here, which is
        	// caught and turned into null.
        	int character = javaHome.indexOf('?');
        	if (character > -1) {
        		// JVM con algún argumento extra al final separado por '?'
            	javaHome = javaHome.substring(0, character);
            }
            return javaHome;
		} catch (Throwable e) {
			log("Excepcio!");
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Devuelve una URL con la instalación en HTML (puede ser útil para diagnosticar problemas).
     */
    public static URL getHtmlInstallUrl(URL url) {
    	// Replaces every "install.jnlp" with "install.jsp". If building the new URL fails, the
    	// input URL comes back unchanged.
    	URL newUrl = url;
    	try {
    		newUrl = new URL(url.toExternalForm().replaceAll("install\\.jnlp", "install.jsp"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return newUrl;
    }


	/** Carga una clase por nombre.
	 */
	static Class installClass;
	/**
	 * A ClassNotFoundException is wrapped in a NoClassDefFoundError with the original as cause.
	 * rethrow then throws any Throwable without a throws clause, and the RuntimeException return
	 * type lets callers write "throw".
	 */
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} 
			catch (ClassNotFoundException exception) {
				throw new NoClassDefFoundError().initCause(exception);
			}
		} 
		catch (Throwable e) {
			throw Install.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * The cast to T is erased at runtime, so it never fails and the original throwable propagates
	 * unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	/** Pasa la entrada estándar al proceso. */
	static class StreamPasser extends Thread {
	    /**
	     * Each line read from standard input is written here followed by a newline and flushed at
	     * once, so the receiver sees it immediately.
	     */
	    OutputStream os;
	    boolean terminar;
	    
	    StreamPasser(OutputStream os) {
	        this.os = os;
	        this.terminar = false;
	    }
	      
	    /**
	     * Reads standard input through a channel, because an interrupt closes such a channel and
	     * unblocks a pending readLine with ClosedByInterruptException, which is silently accepted.
	     * The loop also ends at end of input.
	     */
	    @Override
	    public void run() {
	    	try {
	    		OutputStreamWriter osw = null;
	    		BufferedWriter bw = null;
	    		BufferedReader br = null;
	    		try {
	            	osw = new OutputStreamWriter(os);
	    			bw = new BufferedWriter(osw, 100);
	    			br = new BufferedReader(new InputStreamReader(Channels.newInputStream(Channels.newChannel(System.in))));
	    			while (!terminar) {
	    				String s = br.readLine();
	    				if (s==null) {
	    					terminar=true;
	    					continue;
	    				}
	    				bw.write(s);
	    				bw.newLine();
	    				bw.flush();
	    				log("[["+s+"]]");
	    			}
	    		}
	    		finally {
	    			if (osw!=null) {
	    				osw.close();
	    			}
	    			if (bw!=null) {
	    				bw.close();
	    			}
	    			if (br!=null) {
	    				br.close();
	    			}
	    		}
			}
	    	catch (ClosedByInterruptException cie) {
	    		// Interrupción esperada al finalizar.
	    	}
	    	catch (IOException ioe) {
	    		ioe.printStackTrace();
	    	}
	      
	    }
	    
	    /**
	     * Setting the flag alone would not wake a thread blocked in readLine, so interrupt is also
	     * needed to close the channel.
	     */
	    public void finalitza() {
	    	terminar=true;
	    	this.interrupt();
	    }
	}
	 
	/**
	 * StreamGobbler inner class. 
	 */
	static class StreamGobbler extends Thread {
	    /**
	     * Lines read from this stream are logged as the type, then '>', then the line.
	     */
	    InputStream is;
	    String type;
	    
	    StreamGobbler(InputStream is, String type) {
	        this.is = is;
	        this.type = type;
	    }
	      
	    /**
	     * Reads until end of stream, which keeps a child process from stalling on a full pipe when
	     * that pipe is attached here. Read errors are printed and end the thread.
	     */
	    @Override
	    public void run() {
	    	try {
	    		InputStreamReader isr = null;
	    		BufferedReader br = null;
	    		try {
	    			isr = new InputStreamReader(is);
	    			br = new BufferedReader(isr);
	    			String line = null;
	    			while ( (line = br.readLine()) != null) {
	        			log(type + ">" + line);
	    			}
	    		}
	    		finally {
	    			if (isr!=null) {
	    				isr.close();
	    			}
	    			if (br!=null) {
	    				br.close();
	    			}
	    		}
			}
	    	catch (IOException ioe) {
	    		ioe.printStackTrace();
	    	}
	      
	    }
	}
	  
	  
	
}
