/*
 * Exercises ParseHTML on a fixed page holding a comment and two meta tags, loaded from a temporary
 * file, a stream or a string. It also tests the quote Controller servlet against a loopback HTTP
 * server. Servlet objects are JDK dynamic proxies whose handlers answer only the one method each
 * test needs and return null for everything else. get() drives doGet and collects the bytes
 * written to the response.
 */
package com.pelravex.utils.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quote.Controller;

/** HTML meta tags (ParseHTML over webscraper) and the quote servlet over a page served here. */
public class HtmlScrapingTest {

    private static final String OID = "1.3.6.1.4.1.18332.39.1";
    /**
     * The first meta is named by OID and carries base64 content; the second is a plain name and
     * content pair.
     */
    private static final String PAGE = "<html><head><!-- factura --><meta name=\"" + OID + "\" content=\"aG9sYQ==\">"
            + "<meta name=\"autor\" content=\"Ana\"></head><body>Factura</body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsAndDecodesMetaTags() throws Exception {
        File file = folder.newFile("factura.html");
        Files.write(file.toPath(), PAGE.getBytes(StandardCharsets.US_ASCII));
        ParseHTML parser = new ParseHTML();
        parser.loadFromFile(file.getPath());
        // searchMeta gives an element whose attribute map holds content; an absent name gives
        // null.
        assertEquals("Ana", parser.searchMeta("autor").getAttributes().get("content"));
        assertNull(parser.searchMeta("fecha"));

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // The decoded content of the named meta is written into the stream and true is returned;
        // the test expects the decoded bytes to read hola.
        assertTrue(new ParseHTML(new ByteArrayInputStream(PAGE.getBytes())).searchMetaContentBase64(OID, decoded));
        assertEquals("hola", decoded.toString("US-ASCII"));
        // A name that is not in the page returns false and writes nothing the test checks.
        assertFalse(parser.searchMetaContentBase64("fecha", new ByteArrayOutputStream()));
    }

    @Test
    public void addsAndRemovesMetaTags() {
        String added = new ParseHTML(PAGE).addmetasearchMeta(OID, "sello", "c2VsbG8=");
        // The new tag goes directly after the meta named by the first argument, so it lands before
        // the autor meta and the rest of the page is unchanged.
        assertEquals(PAGE.replace("<meta name=\"autor\"", "<meta name=\"sello\" content=\"c2VsbG8=\"><meta name=\"autor\""), added);
        // Removing a tag by name restores the original text exactly; removing a list of names
        // drops all three metas and keeps the comment.
        assertEquals(PAGE, new ParseHTML(added).extractmetasearchMeta("sello"));
        assertEquals("<html><head><!-- factura --></head><body>Factura</body></html>",
                new ParseHTML(added).extractmetasearchMeta(Arrays.asList(OID, "autor", "sello")));
    }

    @Test
    public void quoteServletAnswersFromLocalPage() throws Exception {
        // Port 0 on loopback lets the system pick a free port, which is read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/q", exchange -> {
            // Only the query s=PLX gets the page with a value; any other query gets a page showing
            // N/D.
            boolean known = "s=PLX".equals(exchange.getRequestURI().getQuery());
            byte[] page = (known ? "<html><font color=red>Cambio</font><font face=arial><b>12.75</b></font></html>"
                    : "<html><font><b>N/D</b></font></html>").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Controller controller = new Controller();
            // The base ends in s=, so appending the tag gives the query the handler recognises.
            String baseUrl = "http://localhost:" + server.getAddress().getPort() + "/q?s=";
            controller.init(proxy(ServletConfig.class, (p, m, a) -> "getInitParameter".equals(m.getName()) && "baseUrl".equals(a[0]) ? baseUrl : null));
            assertEquals("12.75", get(controller, "PLX"));
            // An unknown tag and a missing tag both produce the body error.
            assertEquals("error", get(controller, "XYZ"));
            assertEquals("error", get(controller, null));
        } finally {
            server.stop(0);
        }
    }

    private static String get(Controller controller, String tag) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects the servlet's output byte by byte into body.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        controller.doGet(proxy(HttpServletRequest.class, (p, m, a) -> "getParameter".equals(m.getName()) && "tag".equals(a[0]) ? tag : null),
                proxy(HttpServletResponse.class, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null));
        return body.toString("US-ASCII");
    }

    /**
     * Wraps a handler as an instance of the interface, using the interface's own class loader.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
    }
}
