/*
 * Runs MyJarSigner in a child JVM the way a user runs it, signing a jar with a key held on a
 * SoftHSM2 token, and then checks the result with the JDK's jarsigner. Before each test,
 * softhsm2-util and keytool create a fresh token directory, config file, token and RSA key pair.
 * All of these steps are driven by the shared env map that every child process receives. The
 * signer takes its PKCS#11 library and key alias from that environment, so each test adds its own
 * entries before it calls the signer.
 */
package es.bralera.signatura.compiler;

import static es.bralera.signatura.ChildProcess.classpathOf;
import static es.bralera.signatura.ChildProcess.jdkTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.bralera.signatura.ChildProcess;

/** MyJarSigner run as a user runs it, with a SoftHSM2 token standing in for the smart card. */
public class MyJarSignerTest {

    /**
     * This is the fixed path of the SoftHSM2 module. Both the keytool provider config and
     * PKCS11LIB point at it, so the tests need the module installed there.
     */
    private static final String SOFTHSM2_LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String PIN = "1234";
    private static final String ALIAS = "firmante";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same map is passed to every child process. SOFTHSM2_CONF, set in createToken, points
     * each of them at this test's token directory.
     */
    private final Map<String, String> env = new HashMap<>();
    private File jar;

    /** A token holding a test key and its certificate, in a token folder of the test. */
    @Before
    public void createToken() throws Exception {
        File tokens = folder.newFolder("tokens");
        File softhsmConfig = folder.newFile("softhsm2.conf");
        // softhsm2-util and the PKCS#11 module both read the token directory from this config, so
        // tokens stay inside the temporary folder and are removed with it.
        Files.write(softhsmConfig.toPath(), ("directories.tokendir = " + tokens + "\n").getBytes(StandardCharsets.UTF_8));
        env.put("SOFTHSM2_CONF", softhsmConfig.getPath());
        // --free puts the token in the first free slot. The user PIN given here is the one that
        // keytool and the signer log in with.
        check(ChildProcess.run(env, "", "softhsm2-util", "--init-token", "--free", "--label", "prueba",
                "--pin", PIN, "--so-pin", "5678"));
        File p11Config = folder.newFile("p11.cfg");
        Files.write(p11Config.toPath(), ("name=Prueba\nlibrary=" + SOFTHSM2_LIBRARY + "\n").getBytes(StandardCharsets.UTF_8));
        // A keystore of NONE with the PKCS11 store type makes keytool generate the key pair on the
        // token itself, together with a self-signed certificate under the alias the signer is
        // later given.
        check(ChildProcess.run(env, "", jdkTool("keytool"), "-genkeypair", "-keystore", "NONE", "-storetype", "PKCS11",
                "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", p11Config.getPath(),
                "-storepass", PIN, "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Firmante de prueba", "-validity", "30"));

        // The jar has one plain entry and no manifest, so signing must create the manifest as well
        // as the signature files.
        jar = folder.newFile("prueba.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("hola.txt"));
            out.write("hola".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test(timeout = 120000)
    public void signsAJarWithTheKeyOnTheToken() throws Exception {
        env.put("PKCS11LIB", SOFTHSM2_LIBRARY);
        env.put("CERT", ALIAS);

        ChildProcess signer = myJarSigner();

        // Exit code 0 alone is not enough, so jarsigner -verify must also print "jar verified.";
        // the child's output is the failure message.
        assertEquals(signer.output, 0, signer.exitCode);
        ChildProcess verify = ChildProcess.run(env, "", jdkTool("jarsigner"), "-verify", jar.getPath());
        assertEquals(verify.output, 0, verify.exitCode);
        assertTrue(verify.output, verify.output.contains("jar verified."));
    }

    @Test(timeout = 120000)
    public void withoutAPkcs11LibraryItExitsWithOneAndTheJarStaysUnsigned() throws Exception {
        // The path lies inside the temporary folder, but no file is ever created there.
        env.put("PKCS11LIB", new File(folder.getRoot(), "missing.so").getPath());

        ChildProcess signer = myJarSigner();

        // The signer must exit with 1 and its message, and jarsigner must still call the jar
        // unsigned, so a failed run leaves the file untouched.
        assertEquals(signer.output, 1, signer.exitCode);
        assertTrue(signer.output, signer.output.contains("Unable to find PKCS11 library."));
        assertTrue(ChildProcess.run(env, "", jdkTool("jarsigner"), "-verify", jar.getPath()).output.contains("jar is unsigned."));
    }

    private ChildProcess myJarSigner() throws Exception {
        // The export opens the JDK's internal jarsigner package to MyJarSigner at run time. The
        // arguments are the PIN, the jar, and the temporary folder.
        return ChildProcess.run(env, "", jdkTool("java"),
                "--add-exports", "jdk.jartool/sun.security.tools.jarsigner=ALL-UNNAMED",
                "-cp", classpathOf(MyJarSigner.class), MyJarSigner.class.getName(),
                PIN, jar.getPath(), folder.getRoot().getPath());
    }

    private static void check(ChildProcess process) {
        assertEquals(process.output, 0, process.exitCode);
    }
}
