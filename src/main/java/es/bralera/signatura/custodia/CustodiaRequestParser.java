/*
 * Reads a custody request XML, given as a string or as bytes, and extracts the document name,
 * external code, document type code, user, password and the Base64-decoded document. The
 * constructor prepares one DocumentBuilderFactory that refuses DOCTYPE declarations and, when
 * configuration asks for it, validates against a configured XML Schema. Each parse builds a DOM,
 * lets the shared CustodiaErrorHandler report problems through veriry, strips whitespace-only text
 * nodes and then walks children by position. The getters return null until a parse succeeds.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.XMLParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustodiaRequestParser {

    private DocumentBuilderFactory documentBuilderFactory = null;
    private Document document = null;

    private String usuario = null;
    private String password = null;
    private String nombreDocumento = null;
    private String codigoExterno = null;
    private String codigoExternoTipoDocumento = null;
    private byte[] datosDocumento = null;

    private CustodiaErrorHandler custodiaErrorHandler = null;

    /**
     * Set once by the static block; a configuration failure there is kept in initException and
     * thrown by each constructor call.
     */
    private static String schemaSource = null;
    private static CustodiaException initException = null;
    private static Boolean validarRequest = null;

    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    static {
        try {
            schemaSource = ConfigDAO.getValue(ConfigDAO.CUSTODIA_REQUEST_SCHEMA);
            // Only the exact value S turns validation on; any other value, or null, leaves it off.
            validarRequest = new Boolean("S".equals(ConfigDAO.getValue(ConfigDAO.VALIDAR_REQUEST)));
        } catch (RemoteException rex) {
            initException = new XMLParserException(rex, false);
        }
    }

    /**
     * Constructor de la clase por defecto
     * 
     */
    public CustodiaRequestParser() throws CustodiaException {
        if (initException != null)
            throw (initException);

        // This is a JVM-wide system property, so it also fixes the factory class for later
        // DocumentBuilderFactory.newInstance calls elsewhere in the process.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // No se admiten DOCTYPE para evitar entidades externas en las peticiones
        try {
            this.documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException pex) {
            throw (new XMLParserException(pex.getMessage(), false));
        }

        // Schema validation needs both the validating flag and namespace awareness; the language
        // and source attributes make the parser check against the XSD at schemaSource rather than
        // a DTD.
        if (validarRequest) {
            this.documentBuilderFactory.setValidating(true);
            this.documentBuilderFactory.setNamespaceAware(true);
            this.documentBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            this.documentBuilderFactory.setAttribute(JAXP_SCHEMA_SOURCE, schemaSource);
        }

        // One handler per parser object. It keeps the last error, warning or fatal error it
        // received, and veriry throws whatever is stored, including on later parses with this
        // object.
        this.custodiaErrorHandler = new CustodiaErrorHandler();
    }

    /**
     * Devuelve el usuario
     * 
     * @return String
     */
    public String getUsuario() {
        return (this.usuario);
    } // getUsuario

    /**
     * Devuelve el password
     * 
     * @return String
     */
    public String getPassword() {
        return (this.password);
    } // getPassword

    /**
     * Devuelve el nombre del documento recibido
     * 
     * @return String
     */
    public String getNombreDocumento() {
        return (this.nombreDocumento);
    } // getNombreDocumento

    /**
     * Devuelve el c&oacute;digo externo del documento recibido
     * 
     * @return String
     */
    public String getCodigoExterno() {
        return (this.codigoExterno);
    } // getCodigoExterno

    /**
     * Devuelve el c&oacute;digo externo del tipo de documento recibido
     * 
     * @return String
     */
    public String getCodigoExternoTipoDocumento() {
        return (this.codigoExternoTipoDocumento);
    } // getCodigoExternoTipoDocumento

    /**
     * Devuelve los datos del documento decodificado
     * 
     * @return byte[]
     */
    public byte[] getDatosDocumento() {
        return (this.datosDocumento);
    } // getDatosDocumento

    /**
     * Parsea el XML recibido
     * 
     * @param xmlDoc
     *            XML que contiene los datos para la verificaci&oacute;n
     * @throws CustodiaException
     *             en caso de producirse algún error, lanza una objeto de tipo
     *             <b>CustodiaException </b>
     * @see CustodiaException
     */
    public void parse(String xmlDoc) throws CustodiaException {
        // Children are read by index, so the whitespace that indents the elements is removed first.
        try {
            DocumentBuilder documentBuilder = null;

            documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
            documentBuilder.setErrorHandler(this.custodiaErrorHandler);
            // The string is read as characters, so no byte encoding step applies to it.
            this.document = documentBuilder.parse(new InputSource(new StringReader(xmlDoc)));
            // Throws if the handler recorded anything, warnings included, before any field is
            // read.
            this.custodiaErrorHandler.veriry();
            quitarBlancos(this.document.getDocumentElement());

            // Expected shape: the root's first child holds the name, code and type elements in
            // that order. Its second child holds optional inputs, whose supporting info has the
            // user and then an element wrapping the password, followed by a signature object whose
            // first child's text is the Base64 document.
            Element custodiaRequest = this.document.getDocumentElement();
            NodeList childCustodiaRequest = custodiaRequest.getChildNodes();

            // A missing or reordered child gives a null or a non-Element here, and the resulting
            // NullPointerException or ClassCastException is not caught by this method.
            Element datosDocumento = (Element) childCustodiaRequest.item(0);

            String nombre = datosDocumento.getChildNodes().item(0).getFirstChild().getNodeValue();
            String codigo = datosDocumento.getChildNodes().item(1).getFirstChild().getNodeValue();
            String tipo = datosDocumento.getChildNodes().item(2).getFirstChild().getNodeValue();

            Element verifyRequest = (Element) childCustodiaRequest.item(1);

            Element optionalInputs = (Element) verifyRequest.getChildNodes().item(0);
            Element signatureObject = (Element) verifyRequest.getChildNodes().item(1);

            Element supportingInfo = (Element) optionalInputs.getChildNodes().item(0);

            String usuario = supportingInfo.getChildNodes().item(0).getFirstChild().getNodeValue();
            // The password sits one level deeper than the user: it is the text of the first child
            // of the second supporting-info child.
            String password = supportingInfo.getChildNodes().item(1).getFirstChild().getFirstChild()
                    .getNodeValue();

            String documento = signatureObject.getFirstChild().getFirstChild().getNodeValue();

            this.nombreDocumento = nombre;
            this.codigoExterno = codigo;
            this.codigoExternoTipoDocumento = tipo;
            this.datosDocumento = org.bouncycastle.util.encoders.Base64.decode(documento.getBytes());

            // Fields are assigned only after every read succeeded, so a parse that throws leaves
            // values from an earlier parse in place.
            this.usuario = usuario;
            this.password = password;
        } catch (SAXException sax) {
            throw (new XMLParserException(sax.getMessage(), true));
        } // try-catch
        catch (IOException ioex) {
            throw (new XMLParserException(ioex.getMessage(), false));
        } // try-catch
        catch (ParserConfigurationException pex) {
            throw (new XMLParserException(pex.getMessage(), false));
        } // try-catch
    } // parse

    /**
     * Same extraction as parse, but from bytes; the XML parser works out the character encoding
     * from the declaration or byte order mark, defaulting to UTF-8.
     */
    public void parse_v2(byte[] xmlDoc) throws CustodiaException {
        try {
            DocumentBuilder documentBuilder = null;

            documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
            documentBuilder.setErrorHandler(this.custodiaErrorHandler);
            this.document = documentBuilder.parse(new ByteArrayInputStream(xmlDoc));
            this.custodiaErrorHandler.veriry();
            quitarBlancos(this.document.getDocumentElement());

            Element custodiaRequest = this.document.getDocumentElement();
            NodeList childCustodiaRequest = custodiaRequest.getChildNodes();

            Element datosDocumento = (Element) childCustodiaRequest.item(0);

            String nombre = datosDocumento.getChildNodes().item(0).getFirstChild().getNodeValue();
            String codigo = datosDocumento.getChildNodes().item(1).getFirstChild().getNodeValue();
            String tipo = datosDocumento.getChildNodes().item(2).getFirstChild().getNodeValue();

            Element verifyRequest = (Element) childCustodiaRequest.item(1);

            Element optionalInputs = (Element) verifyRequest.getChildNodes().item(0);
            Element signatureObject = (Element) verifyRequest.getChildNodes().item(1);

            Element supportingInfo = (Element) optionalInputs.getChildNodes().item(0);

            String usuario = supportingInfo.getChildNodes().item(0).getFirstChild().getNodeValue();
            String password = supportingInfo.getChildNodes().item(1).getFirstChild().getFirstChild()
                    .getNodeValue();

            String documento = signatureObject.getFirstChild().getFirstChild().getNodeValue();

            this.nombreDocumento = nombre;
            this.codigoExterno = codigo;
            this.codigoExternoTipoDocumento = tipo;

            this.datosDocumento = org.bouncycastle.util.encoders.Base64.decode(documento.getBytes());

            this.usuario = usuario;
            this.password = password;
        } catch (SAXException sax) {
            throw (new XMLParserException(sax.getMessage(), true));
        } // try-catch
        catch (IOException ioex) {
            throw (new XMLParserException(ioex.getMessage(), false));
        } // try-catch
        catch (ParserConfigurationException pex) {
            throw (new XMLParserException(pex.getMessage(), false));
        } // try-catch
    }

    /**
     * Quita los textos en blanco que separan elementos, como los de un XML indentado.
     */
    private static void quitarBlancos(Node nodo) {
        Node hijo = nodo.getFirstChild();
        while (hijo != null) {
            // The next sibling is taken before any removal, because a removed node no longer links
            // to the rest of the list.
            Node siguiente = hijo.getNextSibling();
            // Whitespace text is removed only when it has a sibling, so an element whose whole
            // content is spaces keeps its value. For example, an element a holding a line break,
            // element b and another line break loses both line-break texts, and b becomes item 0.
            if (hijo.getNodeType() == Node.TEXT_NODE && hijo.getNodeValue().trim().length() == 0
                    && (siguiente != null || hijo.getPreviousSibling() != null))
                nodo.removeChild(hijo);
            else
                quitarBlancos(hijo);
            hijo = siguiente;
        }
    }
} // Clase CustodiaRequestParser
