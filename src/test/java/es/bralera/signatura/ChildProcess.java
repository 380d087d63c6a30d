package es.bralera.signatura;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a program the way a user does from a shell: its own process, environment and standard input. */
public class ChildProcess {

    public final int exitCode;
    /** Standard output and standard error, merged. */
    public final String output;

    private ChildProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Runs the command with the current environment plus {@code env}, writing {@code input} to its standard input. */
    public static ChildProcess run(Map<String, String> env, String input, String... command) throws Exception {
        // Merging stderr into stdout leaves one pipe to drain, so an unread error pipe cannot fill
        // up and block the child.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // These entries override inherited variables of the same name.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Closing stdin signals end of input; an empty input closes it at once.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to its end before waiting, so a full pipe cannot block the child while
        // the test waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A process still running after 60 s fails the test and is not killed.
        assertTrue("still running: " + String.join(" ", command), process.waitFor(60, TimeUnit.SECONDS));
        return new ChildProcess(process.exitValue(), output);
    }

    /** A tool of the running JDK (java, keytool, jarsigner). */
    public static String jdkTool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    /** The classes folder the given class was loaded from. */
    public static String classpathOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
