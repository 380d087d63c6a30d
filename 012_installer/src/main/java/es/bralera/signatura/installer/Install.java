package es.bralera.signatura.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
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
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Programa principal per la instal.lacio
 *  1. Parseja els parametres i detecta la JVM emprada
 *  2. Detecta el sistema operatiu
 *  3. Extreu l'installable corresponent al directori temporal
 *  4. Executa l'installable
 **/
public class Install{
    public static final String TMP_FILENAME = "00_tmp_dgtic_sign_install.tmp";
    public static final String INSTALL_WINDOWS        = "installw.exe";
    public static final String INSTALL_SCRIPT_LINUX   = "installx.sh";
    public static final String INSTALL_SCRIPT_MAC     = "installm.dmg";

    public static final int INSTALL_DATA_MAX = 12;
    public static final String INSTALL_DATA_LINUX     = "installx.";
    public static final String INSTALL_DATA_MAC       = "installm.";
    public static final String INSTALL_DATA_WIN       = "installw.";

    /** Cadena/s de caracters per identificar una JVM 1.4 **/
    public static String JRE_4_REGEXP = "[-_a-z]+1\\.4";
    /** Constants de nom de SO **/
    public static String OS_UNAVAILABLE = "No disponible";
    public static String OS_UNKNOWN     = "Desconocido";
    public static String OS_WINDOWS     = "windows";
    public static String OS_LINUX       = "Linux";
    public static String OS_MAC         = "Mac";
    /** Expresion regular per detectar el SO **/
    public static String OS_REGEXP_WINDOWS = "\\A(?i:win).*\\z";
    public static String OS_REGEXP_LINUX = "\\A(?i:linux).*\\z";
    public static String OS_REGEXP_MAC = "\\A(?i:mac).*\\z";

    /** Filtro de ficheros para encontrar instalador en Mac **/
    public static String MAC_APP_FILTER = "\\A.*(?i:\\.app)\\z";

    /** Opcions/parametres de la versio de desenvolupament **/
    public static String OPCION_DEV="-dev";
    /** Opcions/parametres de la versio de validacio **/
    public static String OPCION_VAL="-val";
    /** Opcions/parametres per seleccionar la JVM **/
    public static String OPCION_JVM="-jvm";
    /** Opcions/parametres de la versio generica **/
    public static String OPCION_GEN="-gen";
    /** Opcions/parametres per executar en finestra consola **/
    public static String OPCION_CON="-con";
    /** Opcions/parametres instal.lar **/
    public static String OPCION_INSTALL="install";
    /** Opcions/parametres per executar silenciosament **/
    public static String OPCION_QUIET="-q";

    /** URL base d'instal.lacio **/
    private static final String INSTALL_URL = "http://www.installer.example:80/signatura/install.jnlp";

    /** Flag per la versio generica **/
    private boolean parmEjecucionGenerica = false;
    /** ruta de la JVM seleccionada com a parametre **/
    private String parmSelectedJvm = null;
    /** Fa la instalacio de desenvolupament **/
    private int parmDesarrollo = 0;
    /** Fa la instalacio de validacio **/
    private int parmValidacion = 0;
    /** Ejecuta en finestra consola **/
    private int parmConsola = 0;
    /** Ejecuta silenciosament **/
    private int parmQuiet = 0;


    /** Es posa a false en rebre el parametre install **/
    private boolean doExit = true;

    /** Metode per l'execucio de la instal.lacio
     *  @param args - parametres d'instal.lacio **/
    public void run(String args[]){
        System.out.println("paso 0");
        if(isLogEnabled()) log("======================================================");
        if(isLogEnabled()) log("Proceso de instalació API de firma digital");
        if(isLogEnabled()) log(new java.util.Date().toString());
        // Parseja parametres
        parsearParametros(args);
        String currentOs = getCurrentOs();
        try{
            // getCurrentOs returns the constant objects themselves, so == matches here. OS_UNKNOWN
            // and OS_UNAVAILABLE take no branch, and run only logs and exits.
            if(currentOs==OS_WINDOWS){
                installWindows();
            }
            else if(currentOs==OS_LINUX){
                installLinux();
            }
            else if(currentOs==OS_MAC){
                installMac();
            }
        }
        catch(IOException ie){
            if(isLogEnabled()) log("Install: Error executant instalació en '"+currentOs+"': "+ie.toString());
        }
        catch(InterruptedException ee){
            if(isLogEnabled()) log("Install: Error instalació interrompuda en '"+currentOs+"': "+ee.toString());
        }


        // Hem acabat
        log("Sortint.");
    }

    /** Entorn actual amb JAVA_HOME apuntant a la JVM en execucio **/
    private String[] getEnvironment(){
        // Copies the current environment except JAVA_HOME, then adds JAVA_HOME set to the running
        // JVM. The child installer therefore sees this JVM whatever the shell had.
        Map variables = System.getenv();
        Set entrades = variables.keySet();
        Iterator iterador = entrades.iterator();
        String clau;
        String valor;
        Vector v = new Vector();
        for(int i=0;i<entrades.size();i++){
            clau = (String)iterador.next();
            if(!clau.equals("JAVA_HOME")){
                valor = (String)variables.get(clau);
                v.add(clau+"="+valor);
            }
        }
        v.add("JAVA_HOME="+getCurrentJVMPath());

        return (String[])v.toArray(new String[v.size()]);
    }

    private int installLinux() throws IOException, InterruptedException{

        // Extreu fitxer de script
        File tempDir = File.createTempFile("installx", "");
        tempDir.delete();
        if(!tempDir.mkdir()) throw new IOException("No se puede crear "+tempDir.getAbsolutePath());
        File tempInstall = new File(tempDir, INSTALL_SCRIPT_LINUX);
        String[] environment = getEnvironment ();

        // The script goes to a new private temp directory and its data pieces go to installx.dat beside it.
        // Both must exist before the script runs.
        installFile(INSTALL_SCRIPT_LINUX, tempInstall);
        installData(INSTALL_DATA_LINUX, tempInstall.getParentFile());
        // Fa el fitxer executable
        InstallRedirector redir = new InstallRedirector();
        // The script must be executable before it is launched below.
        redir.runAndWait(new String[]{"chmod","u+rx",tempInstall.getAbsolutePath()}, environment);
        // Desa les opcions
        guardaOpciones();


        InstallRedirector redir2 = new InstallRedirector();

        // gksu is used only when it exists and neither -con nor -q was given. In that branch the
        // last two arguments are always empty strings.
        if(new File("/usr/bin/gksu").isFile() && parmConsola != 1 && parmQuiet != 1){
            String[] argumentos = new String[]{"/usr/bin/gksu",tempInstall.getAbsolutePath(),parmConsola!=0?"-c":"",parmQuiet!=0?"-q":""};
            Process p = Runtime.getRuntime ().exec (argumentos, environment);
            new StreamGobbler(p.getInputStream(), "OUT").start();
            new StreamGobbler(p.getErrorStream(), "ERR").start();
            return p.waitFor();
        }
        else{
            String[] argumentos = new String[]{tempInstall.getAbsolutePath(),parmConsola!=0?"-c":"",parmQuiet!=0?"-q":""};
            return redir2.runAndWait(argumentos,environment);
        }


    }

    private int installWindows() throws IOException, InterruptedException{

        // Extreu fitxer exe
        // En una carpeta temporal nueva, que otro usuario no puede preparar.
        File tempInstall = new File(Files.createTempDirectory("installx").toFile(), INSTALL_WINDOWS);

        installFile(INSTALL_WINDOWS, tempInstall);
        installData(INSTALL_DATA_WIN, tempInstall.getParentFile());


        // Desa les opcions
        guardaOpciones();

        LinkedList parametros = new LinkedList();
        parametros.addLast(INSTALL_WINDOWS);
        if(isLogEnabled()) System.out.print("Parametros: ");
        String mensaje = " ";
        String elemento;
        int n = 0;
        for(Iterator it = parametros.iterator(); it.hasNext();){
            elemento = (String)it.next();
            if(isLogEnabled()) System.out.print(elemento+", ");
            mensaje += " "+elemento;
            n++;
        }
        System.out.println();
        InstallRedirector redir = new InstallRedirector();
        // Arguments are the installer path, then "-c" or "" and "-q" or "". An empty string stands
        // in for an unset flag.
        String[] comando = new String[]{tempInstall.getAbsolutePath(),(parmConsola!=0)?"-c":"",(parmQuiet!=0)?"-q":""};
        int r = redir.runAndWait(comando);

        return r;

    }

    private int installMac() throws IOException, InterruptedException{

        //Guarda
        File tempInstall = new File(Files.createTempDirectory("installx").toFile(), INSTALL_SCRIPT_MAC);

        String[] environment = getEnvironment ();

        installFile(INSTALL_SCRIPT_MAC, tempInstall);

        // Graba opciones, para despues lanzarlas por consola
        guardaOpciones();

        //OPEN TO INSTALL
        Process instalador = Runtime.getRuntime().exec(new String[]{"open",tempInstall.getAbsolutePath()},environment);
        instalador.waitFor();

        //Espera el .app del volum muntat i l'obre
        File installFile = getMacAppInstallFile();
        if(installFile!=null){
            instalador = Runtime.getRuntime().exec(new String[]{"open",installFile.getAbsolutePath(),parmConsola!=0?"-c":"",parmQuiet!=0?"-q":""},environment);
            instalador.waitFor();
        }

        // Always 0; the .app's outcome is not reported.
        return 0;

    }


    private File getMacAppInstallFile(){
        File resultat = null;
        int reintents  = 20;
        int timeout = 10000;

        //iteram fins que aparega el .app al directori i llavors el retornam
        while(--reintents>0 && resultat==null){
            File volum = new File("/Volumes/installm");
            // listFiles returns null while /Volumes/installm does not exist yet, and that counts
            // as not found.
            File[] subfiles = volum.listFiles(new FileFilter(){
               public boolean accept(File pathname){
                    System.out.println("[MAC] Filtrant "+pathname.getPath()+".");
                    // The full path is tested, so only entries ending in ".app" in any case are
                    // accepted.
                    return pathname.getPath().matches(MAC_APP_FILTER);
               }
            });
            // Only exactly one .app is taken; none or several keeps waiting.
            if(subfiles!=null && subfiles.length==1){
                resultat = subfiles[0];
            }
            if(resultat==null){
                //Dormim 10 segons
                try{
                    Thread.sleep(timeout);
                }
                catch(Exception e){
                    System.out.println("[MAC] Excepcio "+e.toString());
                }
            }
        }

        return resultat;

    }

    /** Graba en un fitxer les opcions seleccionades
     *  de cara a posteriors execucions
     **/
    public void guardaOpciones() throws IOException{
        File tempInfo = getTempFile(TMP_FILENAME);
        // Overwrites any earlier options file. Each line uses the same syntax parsearParametros
        // accepts, so recuperaOpciones can replay it.
        PrintWriter writer = new PrintWriter(new FileWriter(tempInfo));
        // After parsing this may hold "JRE4" rather than a path, and that is what gets written.
        if(parmSelectedJvm!=null) writer.println(OPCION_JVM+":"+parmSelectedJvm);
        if(parmDesarrollo>0)      writer.println(OPCION_DEV);
        if(parmValidacion>0)      writer.println(OPCION_VAL);
        if(parmEjecucionGenerica) writer.println(OPCION_GEN);
        if(parmConsola!=0)        writer.println(OPCION_CON);
        if(parmQuiet!=0)          writer.println(OPCION_QUIET);
        writer.close();
    }

    /** Recupera les opcions escollides en un fitxer
     **/
    public void recuperaOpciones() throws IOException{
        try{
            File tempInfo = getTempFile(TMP_FILENAME);
            BufferedReader input = new BufferedReader(new FileReader(tempInfo));
            List listaParametros = new LinkedList();
            String linia = input.readLine();
            while(linia!=null){
                listaParametros.add(linia);
                linia = input.readLine();
            }
            // An empty file leaves the current options untouched. A missing or unreadable file is
            // only logged.
            if(listaParametros.size()>0){
                String[] parametros = new String[listaParametros.size()];
                for(int i=0;i<parametros.length;i++) parametros[i] = (String)listaParametros.get(i);
                parsearParametros(parametros);
            }
        }
        catch(Exception e){
            if(isLogEnabled()) log("Error recuperando opciones, "+e.getMessage());
        }
    }

    private static Class installerClass;

    private InputStream searchResource(String fileName)throws IOException{
        // The class is resolved once and cached. Resources are looked up by bare name on its class
        // loader.
        ClassLoader cl = (installerClass==null?(installerClass = classForName("es.bralera.signatura.installer.Install")):installerClass).getClassLoader();
        InputStream is = cl.getResourceAsStream(fileName);
        if(is!=null)    return is;
        else            throw new IOException("File not found "+fileName);
    }

    /** Instal.la el fitxer indicat des del repositori com a recurs del programa
     *  @param recurso -nom del recurs a instal.la
     *  @param destino -nom del fitxer
     */
    private void installFile(String recurso, File destino) throws IOException{

        File dirDestino = destino.getParentFile();
        // Creates the parent directories and removes any old file so the copy starts from an empty
        // target.
        if(!dirDestino.isDirectory()) dirDestino.mkdirs();
        if(destino.exists()) destino.delete();
        InputStream is = searchResource(recurso);
        BufferedInputStream bis = new BufferedInputStream(is);
        OutputStream os = new FileOutputStream(destino);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        byte[] b = new byte[8192];
        int i;
        while ((i = bis.read(b)) != -1) {
            bos.write(b, 0, i);
        }
        bos.close();
        os.close();
        bis.close();
        is.close();
    }

    /** Instal.la la informació del destino
     *  @param dataFile -nom del fitxer base per copiar
     *  @param destino -directori base d'instal.lacio
     */
    private void installData(String dataFile, File destino){
        // For example, "installx." gives the directory "installx.dat".
        File dirDestino = new File(destino, dataFile+"dat");
        if(!dirDestino.isDirectory()) dirDestino.mkdirs();
        boolean termino = false;
        int i = 0;
        String recurso = "";
        // Copies pieces 000 up to 012 (INSTALL_DATA_MAX inclusive), stopping at the first one that
        // cannot be installed.
        while(!termino && i<=INSTALL_DATA_MAX){
            String numRecurso = "000"+Integer.toString(i);
            // Zero-pads to three digits: i=7 gives "0007" then "007", and i=12 gives "00012" then
            // "012".
            numRecurso = numRecurso.substring(numRecurso.length()-3);
            recurso = dataFile + numRecurso;
            termino = !intentaInstallFile(recurso, new File(dirDestino, recurso));
            i++;
        }
    }

    private boolean intentaInstallFile(String recurso, File destino){
        try{
            installFile(recurso, destino);
            return true;
        }
        catch(Throwable t){
            return false;
        }
    }

    /** Modo de instal.lacio, de desarrollo
     * @return 0-no es de desarrollo
     */
    public int getInstalacionDesarrollo(){ return parmDesarrollo; }

    /** Modo de instal.lacio, de validacio
     * @return 0-no es de validacio
     */
    public int getInstalacionValidacion(){ return parmValidacion; }

    /** JVM que se usará para la instal.lación
     * @return ruta de la jvm escollida
     */
    public String getJvmInstalacion(){ return parmSelectedJvm; }


    public File getTempFile(String name){
        try{
            String tempDir = System.getProperty("java.io.tmpdir");
            // An absolute path inside java.io.tmpdir. Callers get null only if building it fails.
            return new File(tempDir, name).getAbsoluteFile();
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("error en get temp file");
        }
        return null;
    }

    /** Parsejador de parametres
     *  @param args array de parametres
     */
    private void parsearParametros(String args[]){
        // Only the dev and validation flags are reset. JVM, generic, console and quiet values
        // survive from earlier calls such as recuperaOpciones.
        parmDesarrollo = 0;
        parmValidacion = 0;

        for(int i = 0; i < args.length; i ++){
            String arg = args[i];

            if(isLogEnabled()) log("Tratando argumento "+arg);
            // "install", -dev, -val, -gen and the -jvm: prefix ignore case, while -con and -q must
            // match exactly.
            if(arg.equalsIgnoreCase(OPCION_INSTALL)){
                this.doExit=false;
                if(isLogEnabled()) log("Recibido parametro "+OPCION_INSTALL+".");
            }
            else if(arg.equalsIgnoreCase(OPCION_DEV)){
                parmDesarrollo = 1;
                if(isLogEnabled()) log("Instalación de desarrollo.");
            }
            else if(arg.equalsIgnoreCase(OPCION_VAL)){
                parmValidacion = 1;
                if(isLogEnabled()) log("Instalación con validación.");
            }
            else if(arg.toLowerCase().startsWith(OPCION_JVM+":")){
                // The value keeps its case: "-JVM:/opt/jre" gives "/opt/jre".
                parmSelectedJvm = arg.substring(OPCION_JVM.length()+1);
                if(isLogEnabled()) log("Seleccionada JVM "+parmSelectedJvm);
            }
            else if(arg.equalsIgnoreCase(OPCION_GEN)){
                parmEjecucionGenerica = true;
                if(isLogEnabled()) log("Instalación generica.");
            }
            else if(arg.equals(OPCION_CON)){
                parmConsola = 1;
            } else if(arg.equals(OPCION_QUIET)){
                parmQuiet = 1;
            } else{
                if(isLogEnabled()) log("Argumento '"+arg+"' incorrecto.");
                throw new Error("Argumento "+arg+" incorrecto.");
            }
        }
        // Si la JVM actual es una 1.4 es marca com a JRE4;
        // si no se n'ha indicat cap s'agafa l'actual
        if(parmSelectedJvm!=null){
            System.out.println("PATTERN MATCHING");
            // The check runs on the running JVM's path, not the one given. For example,
            // ".../jre1.4.2" matches on "jre1.4" and the selection becomes "JRE4".
            String jvmPath = getCurrentJVMPath();
            Pattern pattern = Pattern.compile(JRE_4_REGEXP);
            Matcher matcher = pattern.matcher(jvmPath);
            if(matcher.find()) parmSelectedJvm = "JRE4";
        }
        else{
            // With no -jvm: option the running JVM is the selection.
            parmSelectedJvm = getCurrentJVMPath();
        }

    }

    public static void main(String args[]){
        Install installer = new Install();
        installer.run(args);
    }

    /** Metode per obtenir si cal generar trasa de logs **/
    public static boolean isLogEnabled(){
        return true;
    }

    /** Metode per generar trasa de logs **/
    public static void log(String msg){
        System.out.println("[DBG] "+msg);
    }

    /** Metode per obtenir la URL d'actualitzacio
     *  @return url d'actualització
     */
    public static URL getUpgradeUrl(){
        URL url=null;
        try{
            if(isLogEnabled()) log("Obtenint URL d'actualitzacio ...");

            // Consulta al servlet per URL de actualització
            String surl=INSTALL_URL;
            // For example "...install.jnlp?os=Linux&jvm=%2Fusr%2Flib%2Fjvm". The jvm parameter is
            // left out when the path is null or empty, and any failure returns null.
            surl += "?os="+URLEncoder.encode(getCurrentOs(),"UTF-8");
            String jvm = getCurrentJVMPath();
            if(jvm!=null && jvm.length()>0){
                surl += "&jvm="+URLEncoder.encode(jvm,"UTF-8");
            }
            url = new URL(surl);

            if(isLogEnabled()) log("   URL = "+url.toString());
        }
        catch(java.lang.Exception e){
            e.printStackTrace();
        }
        return url;
    }

    /** Obtenir el sistema operatiu actual del cliente
     *  @return nom del SO en text
     */
    public static String getCurrentOs(){
        if(isLogEnabled()) log("Detección del OS");
        String currentOsName = null;
        try{
            currentOsName = System.getProperty("os.name");
        }
        catch(Throwable t){
            currentOsName = null;
            if(isLogEnabled()) log("    Error obteniendo el sistema operativo: "+t.toString());
            t.printStackTrace();
        }
        // A missing or empty os.name gives OS_UNAVAILABLE rather than OS_UNKNOWN.
        if(currentOsName==null || currentOsName.length()==0){
            if(isLogEnabled()) log("    Incapaz de obtener el sistema operativo.");
            return OS_UNAVAILABLE;
        }
        else{
            if(currentOsName!=null){
                if(isLogEnabled()) log("    Nombre del sistema operativo: "+currentOsName);
                // The patterns are anchored and case-insensitive prefixes: "Windows 10" and
                // "windows xp" both give OS_WINDOWS, and "Mac OS X" gives OS_MAC.
                if(currentOsName.matches(OS_REGEXP_WINDOWS)){
                    if(isLogEnabled()) log("  - Sistema operativo Windows.");
                    return OS_WINDOWS;
                }
                if(currentOsName.matches(OS_REGEXP_LINUX)){
                    if(isLogEnabled()) log("  - Sistema operativo Linux.");
                    return OS_LINUX;
                }
                if(currentOsName.matches(OS_REGEXP_MAC)){
                    if(isLogEnabled()) log("  - Sistema operativo Mac.");
                    return OS_MAC;
                }
            }
            if(isLogEnabled()) log("  - Sistema operativo desconocido.");
            return OS_UNKNOWN;
        }
    }

    public static String getCurrentJVMPath(){
        try{
            String javaHome = System.getProperty("java.home");
            // Everything from the first '?' on is dropped; any failure, such as a missing
            // property, returns null.
            int character = javaHome.indexOf('?');
            if(character>-1) javaHome = javaHome.substring(0,character); // Mac
            return javaHome;
        }
        catch(Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    /** Metode per obtenir la URL d'instal.lacio
     *  @param u esquema base en format HTTP/JNLP
     *  @return url d'instal.lacio (HTML)
     */
    public static URL getHtmlInstallUrl(URL u){
        URL url = u;
        try{
            // Replaces every "install.jnlp" in the URL. If the result cannot be parsed, the input
            // URL is returned unchanged.
            url = new URL(u.toExternalForm().replaceAll("install\\.jnlp","install.jsp"));
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return url;
    }

    static Class classForName(String className){
        try{
            return Class.forName(className);
        }
        catch(ClassNotFoundException  e){
            // Turns the checked exception into an unchecked error and keeps the original as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /** Passa l'entrada estandard cap al flux indicat **/
    static class StreamPasser extends Thread{
        OutputStream os;
        boolean terminar;

        StreamPasser(OutputStream os){
            this.os = os;
            terminar = false;
        }

        public void run(){
            try{
                OutputStreamWriter osw = null;
                BufferedWriter bw = null;
                BufferedReader br = null;
                try{
                    osw = new OutputStreamWriter(os);
                    bw = new BufferedWriter(osw, 100);
                    // Canal interrompible per poder aturar la lectura
                    br = new BufferedReader(new InputStreamReader(Channels.newInputStream(Channels.newChannel(System.in))));
                    while(!terminar){
                        String line = br.readLine();
                        // End of standard input ends the thread.
                        if(line==null){
                            terminar = true;
                            continue;
                        }
                        bw.write(line);
                        bw.newLine();
                        // Flushed per line so the receiver gets each line as soon as it is typed.
                        bw.flush();
                        System.out.println("[["+line+"]]");
                    }
                }
                finally{
                    if(osw!=null) osw.close();
                    if(bw!=null) bw.close();
                    if(br!=null) br.close();
                }
            }
            catch(ClosedByInterruptException e){
            }
            catch(IOException ioe){
                ioe.printStackTrace();
            }
        }

        public void finalitza(){
            // The flag alone cannot stop a blocked readLine, so the interrupt is what releases it.
            terminar = true;
            interrupt();
        }
    }

    /** Mostra per consola les linies del flux indicat **/
    static class StreamGobbler extends Thread{
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type){
            this.is = is;
            this.type = type;
        }

        public void run(){
            try{
                InputStreamReader isr = null;
                BufferedReader br = null;
                try{
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    String line = null;
                    // Reads until end of stream, printing each line with the type as a prefix.
                    while((line = br.readLine())!=null){
                        System.out.println(type+">"+line);
                    }
                }
                finally{
                    if(isr!=null) isr.close();
                    if(br!=null) br.close();
                }
            }
            catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
    }

}
