/*
 * Runs two install4j scripts in a separate JVM through ScriptHost, with HOME, user.home,
 * java.io.tmpdir and XDG_DATA_DIRS all pointing inside the test's temporary folder. The host gets
 * the installation folder and the two script names as arguments. After the host exits, the test
 * reads back the property file left in the temp folder, the desktop entry, and the MIME cache in
 * the applications folder. It also checks that ibkey_setup_temp_shell.sh is not left in the
 * installation folder.
 */
package es.bralera.signatura.installer;

import static es.bralera.signatura.ChildProcess.classpathOf;
import static es.bralera.signatura.ChildProcess.jdkTool;
import static es.bralera.signatura.installer.InstallTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.installer.helper.ScriptHost;

import es.bralera.signatura.ChildProcess;

/** The install4j scripts of 002 evaluated by the installer host, with home and temp folders of the test. */
public class I4jScriptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 120000)
    public void scriptsWriteThePropFileAndTheDesktopEntryForSlcFiles() throws Exception {
        File home = folder.newFolder("home");
        // The folder is created before the run because the desktop entry and mimeinfo.cache are
        // read from it afterwards.
        File applications = new File(home, ".local/share/applications");
        applications.mkdirs();
        File tmp = folder.newFolder("tmp");
        // This is only a path; the test never creates this folder.
        File installDir = new File(folder.getRoot(), "Signatura");
        Map<String, String> env = new HashMap<>();
        env.put("HOME", home.getPath());
        // update-desktop-database updates the applications folders of XDG_DATA_DIRS.
        env.put("XDG_DATA_DIRS", applications.getParent());

        // The child receives an empty standard input, the JDK's java, the Script class's classpath
        // with ScriptHost as main class, then the install folder and the script names.
        ChildProcess host = ChildProcess.run(env, "", jdkTool("java"), "-Duser.home=" + home,
                "-Djava.io.tmpdir=" + tmp, "-cp", classpathOf(Script.class), ScriptHost.class.getName(),
                installDir.getPath(), "I4jScript_Internal_3", "I4jScript_Internal_4");

        assertEquals(host.output, 0, host.exitCode);
        // The property file must hold exactly one line, with the absolute install path and the
        // platform line separator.
        assertEquals("signaturawizard.installDir=" + installDir.getAbsolutePath() + System.lineSeparator(),
                read(new File(tmp, "signaturawizard.prop")));
        String entry = read(new File(applications, "validar firma electronica-0.desktop"));
        // The launcher path is quoted because its name contains spaces, and %f hands the opened
        // .slc file to it.
        assertTrue(entry, entry.contains("Exec=/bin/sh \"" + installDir.getAbsolutePath() + "/validar firma electronica\" %f"));
        assertTrue(entry, entry.contains("MimeType=multipart/signed\nFilePattern=*.slc\n"));
        assertFalse(new File(installDir, "ibkey_setup_temp_shell.sh").exists());
        // The entry file name ends in -0, and the cache must map multipart/signed to that exact
        // name.
        assertTrue(read(new File(applications, "mimeinfo.cache")).contains("multipart/signed=validar firma electronica-0.desktop"));
    }
}
