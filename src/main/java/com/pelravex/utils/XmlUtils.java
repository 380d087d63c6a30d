package com.pelravex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Assorted methods for handling XML documents
 */
public class XmlUtils {

    /**
     * It reads an XML document from a InputStream returning a DOM Document object.
     */
    public static Document readDOMDocument(InputStream input) throws ParserConfigurationException ,FactoryConfigurationError, SAXException, IOException{
        // The factory defaults are used apart from the three features below, so the parser is not
        // namespace aware and element names keep their prefixes.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities and DTDs are not loaded while parsing
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Turning off external parameter entities together with external DTD loading stops the
        // parser from fetching anything outside the input while it reads the document.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        return docBuilder.parse(input);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput InputStream with the XML document to be transformed.
     * @param xslInput InputStream with the XSL document with the transformation.
     * @param outputData OutputStream where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(InputStream xmlInput, 
                                 InputStream xslInput,
                                 OutputStream outputData) 
                throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlInput, xslInput, outputData, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput InputStream with the XML document to be transformed.
     * @param xslInput InputStream with the XSL document with the transformation.
     * @param outputData OutputStream where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(InputStream xmlInput, 
                                 InputStream xslInput,
                                 OutputStream outputData, 
                                 URIResolver uriResolver) 
                throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlInput, xslInput, outputData, uriResolver, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput InputStream with the XML document to be transformed.
     * @param xslInput InputStream with the XSL document with the transformation.
     * @param outputData OutputStream where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(InputStream xmlInput, 
                                 InputStream xslInput, 
                                 OutputStream outputData, 
                                 URIResolver uriResolver,
                                 Map parameters) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        StreamSource xmlData = new StreamSource(xmlInput);
        StreamSource xslData = new StreamSource(xslInput);
        StreamResult resultData = new StreamResult(outputData);
        transform(xmlData, xslData, resultData, uriResolver, parameters);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput Reader with the XML document to be transformed.
     * @param xslInput Reader with the XSL document with the transformation.
     * @param outputData Writer where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Reader xmlInput, 
                                 Reader xslInput, 
                                 Writer outputData) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlInput, xslInput, outputData, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput Reader with the XML document to be transformed.
     * @param xslInput Reader with the XSL document with the transformation.
     * @param outputData Writer where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Reader xmlInput, 
                                 Reader xslInput, 
                                 Writer outputData,
                                 URIResolver uriResolver) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlInput, xslInput, outputData, uriResolver, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlInput Reader with the XML document to be transformed.
     * @param xslInput Reader with the XSL document with the transformation.
     * @param outputData Writer where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Reader xmlInput, 
                                 Reader xslInput, 
                                 Writer outputData,
                                 URIResolver uriResolver,
                                 Map parameters)
                    throws TransformerException, TransformerFactoryConfigurationError {
        StreamSource xmlData = new StreamSource(xmlInput);
        StreamSource xslData = new StreamSource(xslInput);
        StreamResult resultData = new StreamResult(outputData);
        transform(xmlData, xslData, resultData, uriResolver, parameters);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlNode The Node with the XML document to be transformed.
     * @param xslNode The Node with the XSL document with the transformation.
     * @param outputNode The Node where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Node xmlNode, 
                                 Node xslNode, 
                                 Node outputNode) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlNode, xslNode, outputNode, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlNode The Node with the XML document to be transformed.
     * @param xslNode The Node with the XSL document with the transformation.
     * @param outputNode The Node where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Node xmlNode, 
                                 Node xslNode, 
                                 Node outputNode,
                                 URIResolver uriResolver) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlNode, xslNode, outputNode, uriResolver, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlNode The Node with the XML document to be transformed.
     * @param xslNode The Node with the XSL document with the transformation.
     * @param outputNode The Node where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Node xmlNode, 
                                 Node xslNode, 
                                 Node outputNode,
                                 URIResolver uriResolver,
                                 Map parameters) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        DOMSource xmlData = new DOMSource(xmlNode);
        DOMSource xslData = new DOMSource(xslNode);
        DOMResult resultData = new DOMResult(outputNode);
        transform(xmlData, xslData, resultData, uriResolver, parameters);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlData Source with the XML document to be transformed.
     * @param xslData Source with the XSL document with the transformation.
     * @param resultData Result where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Source xmlData, 
                                 Source xslData, 
                                 Result resultData) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlData, xslData, resultData, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlData Source with the XML document to be transformed.
     * @param xslData Source with the XSL document with the transformation.
     * @param resultData Result where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Source xmlData, 
                                 Source xslData, 
                                 Result resultData,
                                 URIResolver uriResolver) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        transform(xmlData, xslData, resultData, uriResolver, null);
    }
    
    /**
     * It transforms a xml source document using a XSL transformation.
     * 
     * @param xmlData Source with the XML document to be transformed.
     * @param xslData Source with the XSL document with the transformation.
     * @param resultData Result where the transformation result will be written.
     * 
     * @throws javax.xml.transform.TransformerException If the transformation fails.
     * @throws javax.xml.transform.TransformerFactoryConfigurationError
     */
    public static void transform(Source xmlData, 
                                 Source xslData, 
                                 Result resultData,
                                 URIResolver uriResolver,
                                 Map parameters) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        // A new factory is made on every call, so a resolver set here applies only to this
        // transformation. Setting the resolver before the templates are compiled also lets
        // xsl:include and xsl:import in the stylesheet use it.
        TransformerFactory tfactory = TransformerFactory.newInstance();
        if (uriResolver != null) {
            tfactory.setURIResolver(uriResolver);
        }
        Transformer transformer = tfactory.newTransformer(xslData);
        // Every key must be a String or the cast fails with ClassCastException. A null map means
        // no stylesheet parameters are set.
        if (parameters != null) {
            Iterator keysIt = parameters.keySet().iterator();
            while (keysIt.hasNext()) {
                String key = (String) keysIt.next();
                transformer.setParameter(key, parameters.get(key));
            }
        }
        transformer.transform(xmlData, resultData);
    }

    /**
     * Serializes a XML document into a Writer.
     */
    public static void serializeNode(Node node, Writer output) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        // When no encoding is given, ISO-8859-1 is used both for the declaration and for the
        // output.
        serializeNode(node, output, "ISO-8859-1");
    }
    
    /**
     * Serializes a XML document into a Writer using a specified encoding
     * for the XML document
     */
    public static void serializeNode(Node node, Writer output, String encoding) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer transformer = tfactory.newTransformer();
        DOMSource source = new DOMSource(node);
        StreamResult result = new StreamResult(output);
        // Only the encoding written in the XML declaration is set here. The characters themselves
        // are encoded by the Writer, so the two can disagree if the Writer uses a different
        // charset.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.transform(source, result);
    }
    
    /**
     * Serializes a XML document onto a OutputStream using a specified encoding
     * for the XML document
     */
    public static void serializeNode(Node node, OutputStream output, String encoding) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        // The writer uses the encoding argument, so the declared encoding and the bytes written
        // match. The writer is flushed but not closed here, so the stream stays open.
        try {
            OutputStreamWriter writer = new OutputStreamWriter(output, encoding);
            serializeNode(node, writer, encoding);
            writer.flush();
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }
    
    /**
     * Serializes a XML document onto a OutputStream using the ISO-8859-1 encoding
     * for the XML document
     */
    public static void serializeNode(Node node, OutputStream output) 
                    throws TransformerException, TransformerFactoryConfigurationError {
        serializeNode(node, output, "ISO-8859-1");
    }
    
    /**
     * Gets the first child element node from an element
     *
     * @param elem The element you want to get his first element node
     * @return The first element of the node, notice that the node I
     *  was originally passed is not included if it's also an element
     */
    public static Element getFirstChildElement(Element elem) {
        Node node = elem.getFirstChild();
        while (node != null) {
            if (node instanceof Element) {
                return (Element)node;
            }
            node = node.getNextSibling();
        }
        // Reached only when no element was found, so node is null and the method returns null.
        return (Element) node;
    }
    
    /**
     * Gets the first sibling element node from an element
     */
    public static Element getFirstSiblingElement(Element elem) {
        // The search starts after elem and moves forward only; earlier siblings are never checked.
        Node node = elem.getNextSibling();
        while (node != null) {
            if (node instanceof Element) {
                return (Element)node;
            }
            node = node.getNextSibling();
        }
        // Null when no later sibling is an element.
        return (Element)node;
    }
    
    /**
     * Replaces the content of an Element.
     */
    public static void replaceContent(Element elem, String value) {
        // Only the first child changes. If that child is an element, setNodeValue has no effect
        // under DOM rules, and any further children are left in place.
        if (elem.getFirstChild() != null) {
            elem.getFirstChild().setNodeValue(value);
        } else {
            Text txtNode = elem.getOwnerDocument().createTextNode(value);
            elem.appendChild(txtNode);
        }
    }
    
    /**
     * Returns the first direct child whose node name, including any prefix, equals childName, or
     * null if none does. The loop stops at the first match because foundNode is also part of its
     * condition.
     */
    public static Node getChildNodeWithName(Node parent, String childName) {
        //create the return object
        Node soughtNode = null;
          
        /*get the child nodes of the passed in parent node*/
        NodeList childNodes = parent.getChildNodes();

        /*Flag to identify whether if a node was found or not
         returned as part of a for loop iteration */
        boolean foundNode = false;

       /*traverse through the list until a node is found
        or until it reaches the end of the list*/
        for (int i = 0; !foundNode && i < childNodes.getLength(); i++) {            
            //get a node to check
            Node currNode = childNodes.item(i);
 
            //get its name
            String nodeName = currNode.getNodeName();
            
            //check if currNode has the sought name
            foundNode = childName.equals(nodeName);
          
            if (foundNode) {
                soughtNode = currNode;
            }
        }
        return soughtNode;
    }
    
    /**
     * Determines if two xml documents are equivalent
     */
    public static boolean equal(Node xml1, Node xml2) {
        // The comparison is structural and in order. Whitespace text nodes count as children, so
        // the same content with different indentation is not equal.
        if (xml1.getNodeType() != xml2.getNodeType()) {
            return false;
        }
        if (!ObjectUtils.equals(xml1.getNodeName(), xml2.getNodeName())) {
            return false;
        }
        // Values are compared with a null-safe equals, since elements and documents have a null
        // node value.
        if (!ObjectUtils.equals(xml1.getNodeValue(), xml2.getNodeValue())) {
            return false;
        }
        if (!compareAttributes(xml1, xml2)) {
            return false;
        }
        //Compara nodos hijo
        return compareChildNodes(xml1, xml2);
    }
    
    /*
     * Auxiliary function to determine if nodes attributes are equivalent
     */
    private static boolean compareAttributes(Node xml1, Node xml2) {
        NamedNodeMap attrs1, attrs2;
        attrs1 = xml1.getAttributes();
        attrs2 = xml2.getAttributes();
        // Only elements carry an attribute map, so one null map and one non-null map mean the
        // nodes differ. After this check both maps are either null or present.
        if ((attrs1 == null) ^ (attrs2 == null)) {
            return false;
        }
        if (attrs1 != null) {
            // Equal counts together with every name from the first map being found in the second
            // give the same set of attribute names, whatever their order.
            if (attrs1.getLength() != attrs2.getLength()) {
                return false;
            }
            for (int i = 0; i < attrs1.getLength(); i++) {
                Node attrFrom1 = attrs1.item(i);
                String attrName = attrFrom1.getNodeName();
                Node attrFrom2 = attrs2.getNamedItem(attrName);
                if (attrFrom2 == null) {
                    return false;
                }
                if (!attrFrom1.getNodeValue().equals(
                    attrFrom2.getNodeValue())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /*
     * Compara nodos hijo
     */
    private static boolean compareChildNodes(Node xml1, Node xml2) {
        NodeList children1 = xml1.getChildNodes();
        NodeList children2 = xml2.getChildNodes();
        // Children must match one by one at the same position, so reordered siblings make the
        // documents unequal.
        if (children1.getLength() != children2.getLength()) {
            return false;
        }
        for (int i = 0; i < children1.getLength(); i++) {
            Node childFrom1 = children1.item(i);
            Node childFrom2 = children2.item(i);
            if (!equal(childFrom1, childFrom2)) {
                return false;
            }
        }
        return true;
    }
}
