/*
 * Starts an embedded Tomcat that serves src/main/webapp under /signatura with TestServlet, the
 * monitor servlets and a JSP servlet. It then runs the shipped configuration once through
 * TestServlet and checks two things: the table that run exports to ResultsCollectorServlet, and
 * the HTML page it returns. The signing profile, the Tomcat instance and the base URL are static
 * state set up once in startMonitor and released in stop in reverse order of creation. The test
 * reads ResultsCollectorServlet.getResults() directly, which works because the embedded server
 * runs its servlets in the test's own JVM.
 */
package es.bralera.signatura.test.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import es.bralera.signatura.SigningProfile;
import es.bralera.signatura.test.monitor.DownloadServlet;
import es.bralera.signatura.test.monitor.RemoteVerificationServlet;
import es.bralera.signatura.test.monitor.ResultsCollectorServlet;
import es.bralera.signatura.test.monitor.UploadServlet;

/**
 * The test console run from TestServlet on the shipped configuration (ejecuciones.xml beside its
 * documents), with the monitor servlets and results.jsp in an embedded Tomcat of the test and the
 * signer on an NSS profile of the test.
 */
public class TestConsoleTest {

    /**
     * As a class rule, the folder lives for the whole class and is deleted after it. It holds the
     * signing profile, the Tomcat base directory and the copied configuration.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SigningProfile profile;
    private static Tomcat tomcat;
    /**
     * Ends with a slash, so servlet paths are appended without a leading one.
     */
    private static String base;

    @BeforeClass
    public static void startMonitor() throws Exception {
        profile = SigningProfile.create(folder.newFolder("perfil"), "Firmante de prueba");
        tomcat = new Tomcat();
        tomcat.setBaseDir(folder.newFolder("tomcat").getPath());
        tomcat.setPort(0);
        // Creates the default HTTP connector with the port set above; the returned connector is
        // not needed here.
        tomcat.getConnector();
        // The docBase is relative to the working directory, so the JSPs of the webapp, results.jsp
        // among them, are found when the test runs from the project root.
        Context context = tomcat.addContext("/signatura", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // Registers Jasper's container initializer, which JspServlet needs before it can compile
        // the webapp's JSPs.
        context.addServletContainerInitializer(new JasperInitializer(), null);
        map(context, "/TestServlet", new TestServlet());
        map(context, "/ResultsCollectorServlet", new ResultsCollectorServlet());
        map(context, "/UploadServlet", new UploadServlet());
        // A path mapping, so download URLs can carry a value after "/DownloadServlet/".
        map(context, "/DownloadServlet/*", new DownloadServlet());
        map(context, "/RemoteVerificationServlet", new RemoteVerificationServlet());
        // Extension mapping: every .jsp request in the context goes to Jasper.
        map(context, "*.jsp", new JspServlet());
        tomcat.start();
        // Built only after start, because the bound port is unknown until then.
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/signatura/";
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        profile.stop();
    }

    @Test
    public void runsTheShippedConfigurationAndShowsItsResults() throws Exception {
        // The classpath resource is copied into a real directory so that documento.pdf can sit
        // beside it and the configuration can be passed as a file: URL.
        File config = new File(folder.newFolder("pruebas"), "ejecuciones.xml");
        try (InputStream in = TestStandaloneApp.class.getResourceAsStream("/es/bralera/signatura/test/ejecuciones.xml")) {
            Files.copy(in, config.toPath());
        }
        Files.write(new File(config.getParentFile(), "documento.pdf").toPath(), SigningProfile.pdf(1));
        // The test compares the first export field against this same string, so it must be built
        // exactly the same way.
        String configURL = config.toURI().toString();

        // Both values are URL-encoded because they contain ':' and '/'. The export URL points back
        // at the collector in this same Tomcat, and get fails the test unless the status is 200.
        String page = get(base + "TestServlet?config=" + URLEncoder.encode(configURL, "UTF-8")
                + "&export=" + URLEncoder.encode(base + "ResultsCollectorServlet", "UTF-8"));

        List<?> results = ResultsCollectorServlet.getResults();
        assertEquals(1, results.size());
        // Each export is a String[]: index 1 is the configuration URL and index 2 is the
        // pipe-separated table.
        String[] export = (String[]) results.get(0);
        assertEquals(configURL, export[1]);
        String[] lines = export[2].split("\n");
        assertEquals("Arq|SO|JRE|Nom|Descripció|Class|Resultat|Verificació", lines[0]);
        // One header line plus five rows: CMS, PDF, PDF firmado, CMS sin certificado and PDF sin
        // certificado.
        assertEquals(6, lines.length);
        Map<String, String[]> rows = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            // The limit -1 keeps trailing empty cells. For example, "a|b||" splits into four cells
            // instead of two, so an empty Resultat still leaves index 7 present.
            String[] cells = lines[i].split("\\|", -1);
            // Rows are keyed by the Nom column (index 3); the Resultat and Verificació columns are
            // indexes 6 and 7.
            rows.put(cells[3], cells);
        }
        assertEquals("1", rows.get("CMS")[7]);
        // Verified on the server: a PAdES-BES signature.
        assertEquals("", rows.get("PDF")[6]);
        assertEquals("1", rows.get("PDF")[7]);
        // Uploaded to the monitor, where it is downloaded.
        assertEquals("-1", rows.get("PDF firmado")[7]);
        // For the uploaded signed PDF, the Resultat column holds the monitor's download URL
        // instead of an error.
        String download = rows.get("PDF firmado")[6];
        assertTrue(download, download.startsWith(base + "DownloadServlet/"));
        // Fetches the signed PDF over HTTP from DownloadServlet.
        AcroFields fields = new PdfReader(new URL(download)).getAcroFields();
        assertEquals(1, fields.getSignatureNames().size());
        assertTrue(fields.verifySignature((String) fields.getSignatureNames().get(0), "BC").verify());
        // Signings that fail as they must.
        for (String name : new String[] {"CMS sin certificado", "PDF sin certificado"}) {
            // The expected text starts with the exception's class name followed by ": ".
            assertTrue(rows.get(name)[6], rows.get(name)[6].startsWith("es.bralera.signatura.api.SignatureCertNotFoundException: "));
            assertEquals("1", rows.get(name)[7]);
        }

        // The rendered results page must list the failing row and link to the same download URL.
        assertTrue(page, page.contains("<td>PDF sin certificado</td>") && page.contains("<a href=\"" + download + "\">"));
    }

    private static void map(Context context, String pattern, Servlet servlet) {
        String name = pattern.replaceAll("[^A-Za-z]", "");
        Tomcat.addServlet(context, name, servlet);
        context.addServletMappingDecoded(pattern, name);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
