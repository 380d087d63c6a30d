/*
 * JUnit checks of EmailUtils and the template transformers against an in-process GreenMail SMTP
 * server, started once for the class and emptied before each test. Tests send plain mail with an
 * attachment and HTML mail whose images come from an XSL template, build an HTML body from a tag
 * template without sending, and check address validation, inspecting the MIME structure of what
 * the server received.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelravex.utils.email.EmailException;
import com.pelravex.utils.email.TagMailTransformer;
import com.pelravex.utils.email.XslMailTransformer;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Mail through SMTP to the host "mailhost" (this machine), and HTML bodies from templates. */
public class EmailUtilsTest {

    private static GreenMail smtp;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startSmtp() {
        // Port 0 with dynamicPort lets the server pick a free port on the loopback address.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // Published as mail.smtp.port so the mail sent in the tests reaches this server rather
        // than a fixed port.
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterClass
    public static void stopSmtp() {
        smtp.stop();
    }

    @Before
    public void emptyMailbox() throws Exception {
        // Clearing the mailbox keeps the received-message counts of one test from including mail
        // from another.
        smtp.purgeEmailFromAllMailboxes();
    }

    @Test
    public void sendsMailWithAttachment() throws Exception {
        File invoice = folder.newFile("factura.txt");
        Files.write(invoice.toPath(), "Importe: 10 EUR".getBytes(StandardCharsets.US_ASCII));

        EmailUtils.sendMail("emisor@example.org", new String[] {"destino@example.org"}, "Factura",
                "Le enviamos la factura.", new String[] {invoice.getPath()}, EmailUtils.PLAIN_TEXT);

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Factura", received[0].getSubject());
        assertEquals("destino@example.org", received[0].getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) received[0].getContent();
        // An attachment makes the message multipart/mixed, with the text first and the file, named
        // after it, second.
        assertTrue(parts.getContentType().startsWith("multipart/mixed"));
        assertEquals("Le enviamos la factura.", parts.getBodyPart(0).getContent());
        assertEquals("factura.txt", parts.getBodyPart(1).getFileName());
        assertEquals("Importe: 10 EUR", parts.getBodyPart(1).getContent());
    }

    @Test
    public void sendsHtmlBodyFromXslTemplateWithItsImages() throws Exception {
        File logo = folder.newFile("logo.gif");
        Files.write(logo.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a'});
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><html><body><img src='logo.gif'/>"
                + "<p><xsl:value-of select='aviso/texto'/></p></body></html></xsl:template></xsl:stylesheet>";
        // The folder path ends with the separator, so an image src becomes cid: followed by the
        // full file path.
        XslMailTransformer transformer = new XslMailTransformer(folder.getRoot().getPath() + File.separator,
                new StringReader(xsl), new StringReader("<aviso><texto>Documento custodiado</texto></aviso>"));
        String body = transformer.getTransformedDocument();
        assertTrue(body, body.contains("<p>Documento custodiado</p>"));
        assertTrue(body, body.contains("cid:" + logo.getPath()));

        // The image paths collected by the transformer are passed with the HTML body, and the
        // message they produce is multipart/related.
        EmailUtils.sendMail("emisor@example.org", new String[] {"destino@example.org"}, new String[0],
                new String[0], "Aviso", body, transformer.getAllImages(), EmailUtils.HTML, true);

        MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        assertTrue(parts.getContentType().startsWith("multipart/related"));
        assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
        // The image part's Content-ID is expected to be the bare file path, matching the cid:
        // reference in the body.
        assertEquals(logo.getPath(), parts.getBodyPart(1).getHeader("Content-ID")[0]);
    }

    @Test
    public void buildsHtmlBodyFromTagTemplate() throws Exception {
        TagMailTransformer transformer = new TagMailTransformer("/plantillas/", new StringReader(
                "<html><body><img src='cabecera.png'/><p>Hola <nombre/>, su <enlace>documento</enlace></p></body></html>"));
        transformer.replaceStrToStr("nombre", "Ana");
        transformer.replaceStrToStr("enlace", "a", Collections.singletonMap("href", "documento.html"));

        String body = transformer.getTransformedDocument();
        // The output is expected with double-quoted attributes and no self-closing slash on img.
        assertTrue(body, body.contains("<img src=\"cid:/plantillas/cabecera.png\">"));
        assertTrue(body, body.contains("Hola Ana, su <a href=\"documento.html\">documento</a>"));
        assertArrayEquals(new String[] {"/plantillas/cabecera.png"}, transformer.getAllImages());
    }

    @Test
    public void rejectsInvalidAddresses() throws Exception {
        assertTrue(EmailUtils.isValidEmailAddress("ana.gil@correo.example.org"));
        // The rejected forms include a leading digit, dots next to the @, a missing or one-letter
        // top-level domain, a double @ and a space.
        for (String address : new String[] {null, "", "1ana@example.org", "ana.@example.org", "ana@.example.org",
                "ana@example", "ana@example.o", "ana@@example.org", "ana gil@example.org"}) {
            assertFalse(address, EmailUtils.isValidEmailAddress(address));
        }
        try {
            // A malformed sender is rejected with a specific type before anything is sent.
            EmailUtils.sendMail("emisor@@example.org", "destino@example.org", "Asunto", "Texto");
            fail();
        } catch (EmailException ex) {
            assertEquals(EmailException.FROM_ADDRESS_FORMAT, ex.getType());
        }
        try {
            EmailUtils.sendMail("emisor@example.org", "destino@@example.org", "Asunto", "Texto");
            fail();
        } catch (EmailException expected) {
            // its type depends on the mail implementation: the server's parses the recipients when sending
        }
        // No message reaches the server in either failed case.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
