/*
 * JUnit checks of IOUtils and XmlUtils: CSV writing, recursive folder copy and the temp directory,
 * XSLT with parameters, DOM reading, navigation, serializing and comparison, and that DTD external
 * entities are not loaded. Files are made in a JUnit temporary folder that is removed after each
 * test.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** CSV and folder copy, XML transform, serialize and compare. */
public class IOAndXmlUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesCsvAndCopiesFolders() throws Exception {
        StringWriter csv = new StringWriter();
        IOUtils.writeCSV(Arrays.asList(Arrays.asList("id", "nombre")),
                Arrays.asList(Arrays.asList(1, "acta"), Arrays.asList(2, "factura")), ';', csv);
        // Header rows and data rows come out in order, joined by the given separator with a
        // newline after each row, and numbers are written by value.
        assertEquals("id;nombre\n1;acta\n2;factura\n", csv.toString());

        File source = folder.newFolder("origen");
        Files.write(new File(source, "a.txt").toPath(), "uno".getBytes(StandardCharsets.US_ASCII));
        File sub = new File(source, "sub");
        sub.mkdir();
        Files.write(new File(sub, "b.txt").toPath(), "dos".getBytes(StandardCharsets.US_ASCII));
        // The destination does not exist yet, so copyFiles is expected to create it and its
        // subfolder.
        File destination = new File(folder.getRoot(), "destino");
        IOUtils.copyFiles(source, destination);
        assertEquals("uno", new String(Files.readAllBytes(new File(destination, "a.txt").toPath()), StandardCharsets.US_ASCII));
        assertEquals("dos", new String(Files.readAllBytes(new File(destination, "sub/b.txt").toPath()), StandardCharsets.US_ASCII));
        // getTempDir is expected to be the java.io.tmpdir folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir")), IOUtils.getTempDir());
    }

    @Test
    public void transformsWithParameters() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:param name='saludo'/>"
                + "<xsl:template match='/'><xsl:value-of select='$saludo'/>, <xsl:value-of select='persona/@nombre'/></xsl:template>"
                + "</xsl:stylesheet>";
        StringWriter result = new StringWriter();
        // The map supplies the stylesheet parameter saludo, and the text output method gives the
        // plain result without an XML declaration.
        XmlUtils.transform(new StringReader("<persona nombre='Ana'/>"), new StringReader(xsl), result, null,
                Collections.singletonMap("saludo", "Hola"));
        assertEquals("Hola, Ana", result.toString());
    }

    @Test
    public void readsSerializesAndComparesDocuments() throws Exception {
        String xml = "<acta id='7'><titulo>Alta</titulo><firma/></acta>";
        Document document = XmlUtils.readDOMDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element title = XmlUtils.getFirstChildElement(document.getDocumentElement());
        assertEquals("titulo", title.getNodeName());
        // getFirstSiblingElement gives the next sibling element after titulo.
        assertEquals("firma", XmlUtils.getFirstSiblingElement(title).getNodeName());
        assertEquals(title, XmlUtils.getChildNodeWithName(document.getDocumentElement(), "titulo"));

        StringWriter serialized = new StringWriter();
        XmlUtils.serializeNode(document, serialized, "UTF-8");
        // The serialized form starts with a declaration naming the requested encoding, and reading
        // it back gives a document equal to the original.
        assertTrue(serialized.toString(), serialized.toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        Document copy = XmlUtils.readDOMDocument(new ByteArrayInputStream(serialized.toString().getBytes(StandardCharsets.UTF_8)));
        assertTrue(XmlUtils.equal(document, copy));

        XmlUtils.replaceContent(title, "Baja");
        // Changing one title makes the documents differ; after the copy gets the same title, the
        // different id attribute still makes them unequal, so attributes are compared too.
        assertFalse(XmlUtils.equal(document, copy));
        copy.getDocumentElement().setAttribute("id", "8");
        XmlUtils.replaceContent(XmlUtils.getFirstChildElement(copy.getDocumentElement()), "Baja");
        assertFalse(XmlUtils.equal(document, copy));
    }

    @Test
    public void doesNotLoadExternalEntities() throws Exception {
        File secret = folder.newFile("secreto.txt");
        Files.write(secret.toPath(), "secreto".getBytes(StandardCharsets.US_ASCII));
        String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>";
        Document document = XmlUtils.readDOMDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The entity points at a temporary file, and the empty text shows its contents were not
        // read into the document.
        assertEquals("", document.getDocumentElement().getTextContent());
    }
}
