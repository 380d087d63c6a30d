/*
 * Runs Install in a child JVM against an HTTP server on the loopback address that serves files
 * from a temporary site folder. Whatever a test writes there is what Install downloads. @Before
 * gives each test fresh site, config and tmp folders and a version.properties whose updateSite
 * carries the server's port; @After stops the server. One test serves a small shell script under
 * Install.INSTALL_SCRIPT_LINUX and checks its arguments, answer and output. The other serves
 * nothing and checks that the missing file is reported. read is also used by I4jScriptTest.
 */
package es.bralera.signatura.installer;

import static es.bralera.signatura.ChildProcess.classpathOf;
import static es.bralera.signatura.ChildProcess.jdkTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import es.bralera.signatura.ChildProcess;

/** Install run as a user runs it, downloading its installer from an update site on this machine. */
public class InstallTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created per test by startUpdateSite and stopped by stopUpdateSite.
     */
    private HttpServer updateSite;
    private File site;
    private File config;
    private File tmp;

    @Before
    public void startUpdateSite() throws Exception {
        site = folder.newFolder("site");
        config = folder.newFolder("config");
        tmp = folder.newFolder("tmp");
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default; the port is
        // read back only after start.
        updateSite = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        updateSite.createContext("/", exchange -> {
            // The request path is resolved under site, so GET /x.sh serves site/x.sh.
            File resource = new File(site, exchange.getRequestURI().getPath());
            if (resource.isFile()) {
                byte[] data = Files.readAllBytes(resource.toPath());
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                // A length of -1 sends the 404 with no body; any path that is not a file,
                // including a folder, ends here.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response in both branches.
            exchange.close();
        });
        updateSite.start();
        // Install reads updateSite from this resource; this copy comes first on the classpath.
        File api = new File(config, "es/bralera/signatura/api");
        api.mkdirs();
        write(new File(api, "version.properties"), "updateSite=http://localhost:" + updateSite.getAddress().getPort() + "\n");
    }

    @After
    public void stopUpdateSite() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        updateSite.stop(0);
    }

    @Test(timeout = 120000)
    public void consoleInstallRunsTheDownloadedLinuxInstaller() throws Exception {
        // The script prints a prompt, reads one line, writes its first two arguments, that line
        // and JAVA_HOME into instalado.txt beside itself, and prints aviso on standard error.
        write(new File(site, Install.INSTALL_SCRIPT_LINUX), "#!/bin/sh\n"
                + "printf 'Directorio? '\n"
                + "read dir\n"
                + "echo \"$1 $2 $dir $JAVA_HOME\" > \"$(dirname \"$0\")/instalado.txt\"\n"
                + "echo aviso >&2\n");

        // The input line answers the script's read; "install", "-con" and "-q" go to Install as
        // its options.
        ChildProcess install = install("/opt/firma\n", "install", "-con", "-q");

        assertEquals(install.output, 0, install.exitCode);
        // The installer's question and its errors shown; its options, the answer passed from
        // standard input and its JAVA_HOME written by it.
        assertTrue(install.output, install.output.contains("Directorio? "));
        assertTrue(install.output, install.output.contains("ERROR>aviso"));
        String javaHome = System.getProperty("java.home");
        // Install puts the downloaded script in a folder named installx… under tmp, and exactly
        // one is expected.
        File[] scriptDirs = tmp.listFiles((dir, name) -> name.startsWith("installx"));
        assertEquals(1, scriptDirs.length);
        // The traced line shows $1=-c and $2=-q although the options were -con and -q, then
        // /opt/firma from standard input, then JAVA_HOME equal to this JVM's java.home.
        assertEquals("-c -q /opt/firma " + javaHome, read(new File(scriptDirs[0], "instalado.txt")).trim());
        // The option file lists a -jvm: line and then -con and -q, one per line; "install" is not
        // written to it.
        assertEquals("-jvm:" + javaHome + "\n-con\n-q\n", read(new File(tmp, Install.TMP_FILENAME)));
    }

    @Test(timeout = 120000)
    public void installerMissingFromTheUpdateSiteIsReportedAndNothingRuns() throws Exception {
        // No file is written to site, so the server answers 404; there is no "install" option and
        // no input.
        ChildProcess install = install("", "-con", "-q");

        assertTrue(install.output, install.output.contains("java.io.FileNotFoundException: http://localhost:"));
        assertTrue(install.output, install.output.contains("Sortint."));
        // If no installx folder exists, the loop checks nothing; any folder that does exist must
        // not hold the script.
        for (File scriptDir : tmp.listFiles((dir, name) -> name.startsWith("installx"))) {
            assertFalse(new File(scriptDir, Install.INSTALL_SCRIPT_LINUX).exists());
        }
    }

    private ChildProcess install(String input, String... options) throws Exception {
        // Five fixed slots: java, the tmpdir property, -cp, the classpath and the main class; the
        // options follow from index 5.
        String[] command = new String[5 + options.length];
        command[0] = jdkTool("java");
        command[1] = "-Djava.io.tmpdir=" + tmp;
        command[2] = "-cp";
        // config comes before Install's own classpath entries.
        command[3] = config + File.pathSeparator + classpathOf(Install.class);
        command[4] = Install.class.getName();
        System.arraycopy(options, 0, command, 5, options.length);
        // No extra environment entries are passed to the child.
        return ChildProcess.run(Collections.<String, String>emptyMap(), input, command);
    }

    /**
     * Text is written and read as UTF-8 on both sides, so the tests do not depend on the platform
     * charset.
     */
    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
