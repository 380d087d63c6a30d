package es.bralera.signatura;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * The server for the server tests (*IT, run by failsafe after package): target/signatura.war in
 * TomEE embedded, started once per test JVM with the README's command and the server classpath
 * that the build writes to target/container.classpath, in its own fresh folder under target/it
 * (its database in data/, the application log signatura.log, the container's output server.log)
 * on free ports, and stopped (SIGTERM) when the JVM ends.
 */
public final class TestServer {

    private static TestServer server;
    private static Exception failure;

    public final File folder;
    public final int port;
    /** The application's log and the container's output as they were when the server had started. */
    public String startLog, startServerLog;
    /** The port of the server's mail session (-Dmail.smtp.port): a test starts its SMTP server there. */
    public final int smtpPort;
    private final Process process;

    private TestServer(File folder, int port, int smtpPort, Process process) {
        this.folder = folder;
        this.port = port;
        this.smtpPort = smtpPort;
        this.process = process;
    }

    /** The started server of this test JVM. */
    public static synchronized TestServer get() throws Exception {
        // Only the first call starts a server. A failed start is kept in failure, so every later
        // call rethrows that exception instead of starting again.
        if (server == null && failure == null) {
            try {
                server = start();
                // The hook is registered only after start() returned, so it never sees a
                // half-built server.
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            } catch (Exception e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
        return server;
    }

    private static TestServer start() throws Exception {
        File target = new File("target").getAbsoluteFile();
        File folder = Files.createTempDirectory(Files.createDirectories(new File(target, "it").toPath()), "server").toFile();
        File war = new File(folder, "signatura.war");
        Files.copy(new File(target, "signatura.war").toPath(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // trim() drops the trailing newline the classpath file ends with.
        String classpath = new String(Files.readAllBytes(new File(target, "container.classpath").toPath()), StandardCharsets.UTF_8).trim();
        int port = freePort();
        int smtpPort = freePort();
        List<String> command = Arrays.asList(ChildProcess.jdkTool("java"),
                "-Djdk.attach.allowAttachSelf=true", "-Dmail.smtp.port=" + smtpPort,
                "--add-exports", "java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED",
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
                "-cp", classpath, "org.apache.tomee.embedded.Main",
                "--path", war.getPath(), "--context", "signatura",
                "--port", String.valueOf(port), "--shutdown", String.valueOf(freePort()),
                "--configuration-location", new File("src/main/tomee/embedded.properties").getAbsolutePath());
        // The working directory is the fresh folder, so relative paths such as data/ and
        // signatura.log land there. stderr is merged into server.log.
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
                .redirectOutput(new File(folder, "server.log")).start();
        TestServer started = new TestServer(folder, port, smtpPort, process);
        started.awaitApplication();
        // These snapshots let tests compare later log content with what was written during
        // startup.
        started.startLog = started.log();
        started.startServerLog = started.serverLog();
        return started;
    }

    /**
     * Waits until the web application answers: the context redirects /signatura to /signatura/
     * once started. A SEVERE line (a failed deployment) ends the wait.
     */
    private void awaitApplication() throws Exception {
        // The server gets 180 seconds, checked every 250 ms, to deploy.
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("the server ended (" + process.exitValue() + "): " + serverLog());
            }
            // Matching "\nSEVERE" finds a line that begins with SEVERE anywhere in server.log.
            if (serverLog().contains("\nSEVERE")) {
                // No shutdown hook exists yet while start() is still running, so a failed start
                // has to end the process itself before throwing.
                stop();
                throw new IllegalStateException("the server failed: " + serverLog());
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/signatura").openConnection();
                // The 302 itself is the signal, so it must not be followed to /signatura/.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(250);
        }
        // The same applies on timeout: without this stop() the process would outlive the test JVM.
        stop();
        throw new IllegalStateException("the web application did not start: " + serverLog());
    }

    private void stop() {
        // destroy() sends SIGTERM. The process gets 60 seconds to shut down before it is killed.
        process.destroy();
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting, the process is killed at once rather than left
            // running.
            process.destroyForcibly();
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose an unused port. The socket is closed before the port is handed
        // to the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The URL of a path of the web application ("/BitController?..."). */
    public String url(String path) {
        return "http://localhost:" + port + "/signatura" + path;
    }

    /** JNDI context of the server's remote EJBs (OpenEJB's client over http://localhost:port/tomee/ejb). */
    public Context remoteContext() throws Exception {
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
        properties.put(Context.PROVIDER_URL, "http://localhost:" + port + "/tomee/ejb");
        return new InitialContext(properties);
    }

    /** The remote home of a bean of ejb-jar.xml, by its ejb-name ("CustodiaInterna"). */
    public <T> T home(String ejbName, Class<T> homeClass) throws Exception {
        // The JNDI name is the ejb-name plus "RemoteHome", so "CustodiaInterna" becomes
        // "CustodiaInternaRemoteHome".
        return homeClass.cast(PortableRemoteObject.narrow(remoteContext().lookup(ejbName + "RemoteHome"), homeClass));
    }

    /** The application's log (BitLog, context parameter outLog). */
    public String log() throws IOException {
        File log = new File(folder, "signatura.log");
        // Before the application writes its log this returns "". ISO-8859-1 maps every byte to one
        // char, so no byte sequence fails to decode.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    /** The container's output. */
    public String serverLog() throws IOException {
        return new String(Files.readAllBytes(new File(folder, "server.log").toPath()), StandardCharsets.UTF_8);
    }
}
