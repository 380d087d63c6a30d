/*
 * Signs a JAR with a key held on a PKCS#11 token by running the JDK's internal jarsigner tool as a
 * Runnable. The constructor fixes the output directory. run() writes a provider config file into
 * that directory, naming the native library it finds. It then passes that config, the password and
 * a fixed signer alias to JarSigner.main.
 */
package es.bralera.signatura.compiler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import sun.security.tools.JarSigner;

public class MyJarSigner implements java.lang.Runnable {

    private String password = "";
    private String file = "";
    private String output = "";

    public MyJarSigner(String password, String file, String output) {
        this.password = password;
        this.file = file;
        // Makes the output end in a separator so that appending "temd.cfg" gives a path inside the
        // directory; for example, "build" becomes "build/" on Unix.
        if (output.endsWith("/") || output.endsWith("\\")) {
        } else {
            output = output + File.separator;
        }
        this.output = output;
    }

    /**
     * Find the specified library. Search the library path
     */
    private String findLibrary(final String library) {
        // A directly readable name is returned unchanged. Otherwise each java.library.path entry
        // is tried in order, the first readable match wins, and null means none matched.
        File f = new File(library);
        if (f.canRead()) {
            return library;
        }
        String path = System.getProperty("java.library.path");
        StringTokenizer tokenizer = new StringTokenizer(path,
                File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            File file = new File(tokenizer.nextToken());
            f = new File(file, library);
            if (f.canRead()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Find a PKCS11 library.
     */
    private String findLibrary() throws IOException {
        // The Unix path is tried before the Windows DLL name, and IOException is thrown only when
        // both fail.
        String library = findLibrary("/usr/lib/opensc-pkcs11.so");
        if (library == null) {
            library = findLibrary("PKCS11_TEMD.DLL");
        }
        if (library == null) {
            throw new IOException("Unable to find PKCS11 library.");
        }
        return library;
    }

    public void run() {
        try {
            File pkcs11cfg = new File(this.output + "temd.cfg");
            FileWriter fitxer = new FileWriter(pkcs11cfg);
            fitxer.write("library=" + findLibrary());
            // SunPKCS11 prefixes this name with "SunPKCS11-", which gives the provider name passed
            // below.
            fitxer.write("\nname=TEMD\n");
            fitxer.close();

            System.out.println("Sign: " + this.file + ".jar");

            String s = new File(this.file).getName();
            // Keystore NONE makes jarsigner use the token itself as the keystore, and the final
            // argument is the alias of the signing entry.
            sun.security.tools.JarSigner.main((new String[]{"-verbose", "-storetype", "PKCS11", "-providerName", "SunPKCS11-TEMD", "-storepass", this.password, "-keystore", "NONE", "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", pkcs11cfg.getAbsolutePath(), this.file, "CN=EXAMPLE SIGNING UNIT - ENTITY EXAMPLE ORGANIZATION - CIF X0000000X, OU=000000000, OU=Publicos, OU=FNMT Clase 2 CA, O=FNMT, C=ES"}));
        } catch (Throwable e) {
            e.printStackTrace();
            // Wrapping is needed because Runnable.run cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
