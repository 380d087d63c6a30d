/*
 * Runs integration checks against the single shared TestServer. They cover its start output, the
 * scheduler lines it logs for three configured tasks, and the quote servlet fetching a page served
 * from this JVM. Task hours are read through the CustodiaInterna EJB and must then appear in the
 * server log.
 */
package es.bralera.signatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.ejb.CustodiaInterna;
import es.bralera.signatura.ejb.CustodiaInternaHome;
import es.bralera.signatura.ejb.LogHome;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The server starts: TomEE embedded runs the web application with its EJBs, and
 * CustodiaContextListener schedules the sealing, pending sealing and expiry tasks at the hours of
 * SIG_CONFIG.
 */
public class ServerStartIT {

    @Test
    public void startsWithoutErrors() throws Exception {
        TestServer server = TestServer.get();
        String serverLog = server.startServerLog;
        assertTrue(serverLog, serverLog.contains("Deployed Application"));
        // MULTILINE makes ^ match at every line start, so any server log line beginning with
        // SEVERE or ERROR fails the test.
        assertFalse(serverLog, Pattern.compile("^(SEVERE|ERROR)", Pattern.MULTILINE).matcher(serverLog).find());
        assertFalse(server.startLog, Pattern.compile("\\] (ERROR|FATAL): ").matcher(server.startLog).find());
        // Creating and removing a Log bean shows that remote EJB lookup and creation work after
        // start.
        server.home("Log", LogHome.class).create().remove();
    }

    @Test
    public void listenerSchedulesTheTasksAtTheConfiguredHours() throws Exception {
        TestServer server = TestServer.get();
        CustodiaInterna custodiaInterna = server.home("CustodiaInterna", CustodiaInternaHome.class).create();
        String horaSellado = custodiaInterna.getValorParametroConfiguracion(ConfigDAO.HORA_SELLADO);
        String horaEliminacion = custodiaInterna.getValorParametroConfiguracion(ConfigDAO.HORA_ELIMINACION_CADUCADOS);
        String horaSelladoPendiente = custodiaInterna.getValorParametroConfiguracion("HORA_SELLADO_PENDIENTE");
        // The configured sealing hour is expected to be 02:00.
        assertEquals("02:00", horaSellado);

        String log = server.log();
        assertScheduled(log, "sellado", horaSellado);
        assertScheduled(log, "eliminacion caducados", horaEliminacion);
        assertScheduled(log, "sellado pendiente", horaSelladoPendiente);
    }

    /** The quote servlet at /quote scrapes the page of its baseUrl (web.xml: this machine, port 8001). */
    @Test
    public void quoteServletAnswersTheValueOfItsPage() throws Exception {
        TestServer server = TestServer.get();
        // Binds fixed port 8001 on localhost, the address the servlet's baseUrl names; the test
        // cannot bind it if that port is already taken.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 8001), 0);
        page.createContext("/quote.html", exchange -> {
            byte[] html = "<html><font face=arial><b>12.75</b></font></html>".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        // Both requests are answered from the same stub page, which ignores the query string, so
        // the tag value does not matter.
        try (InputStream quote = new URL(server.url("/quote?tag=X")).openStream(); InputStream none = new URL(server.url("/quote")).openStream()) {
            assertEquals("12.75", new String(quote.readAllBytes(), StandardCharsets.US_ASCII));
            // Without a tag parameter the servlet answers error.
            assertEquals("error", new String(none.readAllBytes(), StandardCharsets.US_ASCII));
        } finally {
            page.stop(0);
        }
    }

    private static void assertScheduled(String log, String tarea, String hora) {
        // tarea and hora go into the pattern unescaped, and the hour must be followed by :00 at a
        // word boundary; hora 02:00 therefore matches a line containing 02:00:00.
        Pattern linea = Pattern.compile("Scheduler: Primera ejecucion de la tarea de " + tarea + " a las .*\\b" + hora + ":00\\b");
        assertTrue(tarea + " at " + hora + " in\n" + log, linea.matcher(log).find());
    }
}
