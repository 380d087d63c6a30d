/*
 * Turns the result objects of the custody web services (consulta, reserva, informe, verificacion,
 * the purgado/recuperacion/eliminacion operations and custodia) into XML response strings. Each
 * public build method creates a new DOM document in the shared document field. It adds a root
 * element that declares its own prefix and then fills it through the private helpers. getResult
 * writes the status block. getResultadoFirmas writes the signature hierarchy, calling
 * getResultadoValidacion and getResultadoSello for each certificate check and each seal. The
 * finished tree is then serialized to a string with a default Transformer.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.data.ResultadoFirmaListadoData;
import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.data.ResultadoReglaListadoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.dominio.Accion;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.XMLBuilderException;
import es.bralera.signatura.resultado.Resultado;
import es.bralera.signatura.resultado.ResultadoConsulta;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoInforme;
import es.bralera.signatura.resultado.ResultadoInformeAccion;
import es.bralera.signatura.resultado.ResultadoOperacion;
import es.bralera.signatura.resultado.ResultadoReserva;
import es.bralera.signatura.resultado.ResultadoVerificacion;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The only state is the document field: each public method replaces it before building, and every
 * private helper creates its nodes from it, so calls on one instance must not overlap, or one
 * response's nodes would land in another response's tree.
 */
public class CustodiaResponseBuilder {

    /**
     * Reassigned at the start of every public build method; it is not reused from one call to the
     * next.
     */
    private DocumentBuilderFactory documentBuilderFactory = null;
    /**
     * The tree being built by the current call. DOM refuses to append a node created by a
     * different Document, so all helpers must create their nodes from this same field while one
     * build is running.
     */
    private Document document = null;
    /**
     * Constructor.
     */
    public CustodiaResponseBuilder() {
        // Se quita la propiedad del sistema para que se use el DocumentBuilderFactory por defecto.
        System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
    }
   
    
    /**
     * Rellena el XML con los datos del resultado.
     *
     * @param resultado Datos con el resultado.
     * @return Devuelve nodo del XML con los datos del resultado de una
     *         operacion.
     */
    private Element getResult(Resultado resultado) {
        // Builds the status block common to every response: ResultMajor, then ResultMinor, then
        // ResultMessage, in that order.
        Element eResult = document.createElement("dss:Result");
        // The dss prefix is declared on the Result element itself, so the block is valid whichever
        // root it is appended to; in the custodia response the enclosing VerifyResponse declares
        // the same prefix again.
        Attr namespaceDss = document.createAttribute("xmlns:dss");
        namespaceDss.setValue("urn:oasis:names:tc:dss:1.0:core:schema");
        eResult.setAttributeNode(namespaceDss);
        Element resultMajor = document.createElement("dss:ResultMajor");
        Text t = document.createTextNode("");
        // Success wins over the error kind: a result that reports success is written as "Succes"
        // even if isRequestError is also true, and only a failed result is split into
        // RequesterError or ResponderError.
        if (resultado.isSucces()) {
            t.setNodeValue("Succes");
        } else {
            if (resultado.isRequestError()) {
                t.setNodeValue("RequesterError");
            } else {
                t.setNodeValue("ResponderError");
            }
        }
        resultMajor.appendChild(t);
        eResult.appendChild(resultMajor);
        Element resultMinor = document.createElement("dss:ResultMinor");
        t = document.createTextNode("");
        // The minor code carries the error type text as given, with no mapping.
        t.setNodeValue(resultado.getTipoError());
        resultMinor.appendChild(t);
        eResult.appendChild(resultMinor);
        Element resultMessage = document.createElement("dss:ResultMessage");
        t = document.createTextNode("");
        // The message element holds the result's stack trace text, and it is tagged with xml:lang
        // "es" just after.
        t.setNodeValue(resultado.getStackTrace());
        resultMessage.appendChild(t);
        eResult.appendChild(resultMessage);
        Attr xmlLang = document.createAttribute("xml:lang");
        xmlLang.setNodeValue("es");
        resultMessage.setAttributeNode(xmlLang);
        return eResult;
    }

    
    /**
     * Rellena el XML con los resultados de la validacion del certificado.
     *
     * @param resultadoValidacion Datos con el resultado.
     * @param namespace           Nameespape utilizado.
     * @return Devuelve nodo del XML con los datos del resultado de las validaciones del certificado.
     */
    private Element getResultadoValidacion(ResultadoValidacionCertificado resultadoValidacion, String namespace) {
        // Writes one certificate check as numeroSerie, subjectName and verificado, followed by
        // either a url or one or more causa elements, all under the prefix given by the caller.
        Element validacionCertificado = document.createElement(namespace + ":ValidacionCertificado");

        Element numeroSerie = document.createElement(namespace + ":numeroSerie");
        Text t = document.createTextNode("");
        t.setNodeValue(resultadoValidacion.getNumeroSerie());
        numeroSerie.appendChild(t);
        validacionCertificado.appendChild(numeroSerie);

        Element subjectName = document.createElement(namespace +":subjectName");
        t = document.createTextNode("");
        t.setNodeValue(resultadoValidacion.getSubjectName());
        subjectName.appendChild(t);
        validacionCertificado.appendChild(subjectName);

        Element verificado = document.createElement(namespace + ":verificado");
        t = document.createTextNode("");
        // The three branches cover every combination, so verificado is always written once. A
        // certificate that was checked and found valid gets "true" plus its url, and only in that
        // case is a url element written.
        if ((resultadoValidacion.getValidado()) && (resultadoValidacion.getValido())) {
            t.setNodeValue("true");
            verificado.appendChild(t);
            validacionCertificado.appendChild(verificado);
            Element url = document.createElement(namespace + ":url");
            t = document.createTextNode("");
            t.setNodeValue(resultadoValidacion.getUrl());
            url.appendChild(t);
            validacionCertificado.appendChild(url);
        } else if ((resultadoValidacion.getValidado()) && (!resultadoValidacion.getValido())) {
            t.setNodeValue("false");
            verificado.appendChild(t);
            validacionCertificado.appendChild(verificado);
            Element causa = document.createElement(namespace + ":causa");
            t = document.createTextNode("");
            t.setNodeValue(ResultadoValidacionCertificado.getMensajeCausa(resultadoValidacion.getCausaNoValido()));
            causa.appendChild(t);
            validacionCertificado.appendChild(causa);
        } else if (!resultadoValidacion.getValidado()) {
            t.setNodeValue("false");
            verificado.appendChild(t);
            validacionCertificado.appendChild(verificado);
            ArrayList listCausas = resultadoValidacion.getListaCausasNoValidado();
            // A null list is treated as empty, which leaves verificado "false" with no causa
            // element after it.
            if (listCausas == null) listCausas = new ArrayList();
            for (int ic = 0; ic < listCausas.size(); ic++) {
                Throwable causa = (Throwable) listCausas.get(ic);
                Element eCausa = document.createElement(namespace + ":causa");
                t = document.createTextNode("");
                t.setNodeValue(ResultadoValidacionCertificado.getMensajeCausa(causa));
                eCausa.appendChild(t);
                validacionCertificado.appendChild(eCausa);
            }
        }
        return validacionCertificado;
    }

    
    /**
     * Rellena el XML con los datos del resultado la verificacion de las firmas.
     *
     * @param namespace                           Nameespape utilizado.
     * @param resultadoVerificacionJerarquiaFirmas resultado de la verificacion de jerarquia de firmas.
     * @return Devuelve nodo del XML con los datos del resultado de las firmas.
     */
    private Element getResultadoFirmas(String namespace, ResultadoVerificacionJerarquiaFirmas resultadoVerificacionJerarquiaFirmas) {
        // Writes the signature hierarchy under the prefix of the calling response ("cus", "inf" or
        // "ver"). It makes one ResultadoFirma per row, in list order.
        Element eResultadoFirmas = document.createElement(namespace + ":ResultadoFirmas");
        // The attribute has no prefix and holds the hierarchy version turned into text with
        // String.valueOf.
        Attr aVersion = document.createAttribute("versionJerarquiaFirmas");
        aVersion.setValue(String.valueOf(resultadoVerificacionJerarquiaFirmas.getVersionJerarquiaFirmas()));
        eResultadoFirmas.setAttributeNode(aVersion);

        ResultadoFirmaListadoData resultadoFirmas = resultadoVerificacionJerarquiaFirmas.getResultadoFirmasEnListado();
        // A null list is replaced by an empty one, so the result is a ResultadoFirmas element with
        // only its version attribute.
        if (resultadoFirmas == null) resultadoFirmas = new ResultadoFirmaListadoData();
        for (int ir = 0; ir < resultadoFirmas.getNumeroFilas(); ir++) {
            ResultadoFirmaData resultadoFirma = (ResultadoFirmaData) resultadoFirmas.getData(ir);
            Element eResultadoFirma = document.createElement(namespace + ":ResultadoFirma");
            // Inside each ResultadoFirma the children always come in this order: nivel, orden,
            // verificada, then the certificate checks, then the rule results, then the seals.
            // Anyone reading the output by position depends on this order.
            eResultadoFirmas.appendChild(eResultadoFirma);
            Element nivel = document.createElement(namespace + ":nivel");
            Text t = document.createTextNode("");
            t.setNodeValue(String.valueOf(resultadoFirma.getFirma().getNivel()));
            nivel.appendChild(t);
            eResultadoFirma.appendChild(nivel);
            Element orden = document.createElement(namespace + ":orden");
            t = document.createTextNode("");
            t.setNodeValue(String.valueOf(resultadoFirma.getFirma().getOrden()));
            orden.appendChild(t);
            eResultadoFirma.appendChild(orden);
            Element verificada = document.createElement(namespace + ":verificada");
            t = document.createTextNode("");
            // verificada reflects isCumple of the signature result, written as the literal "true"
            // or "false".
            t.setNodeValue((resultadoFirma.isCumple()) ? "true" : "false");
            verificada.appendChild(t);
            eResultadoFirma.appendChild(verificada);
            ArrayList listResultadoValidacion = resultadoFirma.getResultadosValidacion();
            // Unlike the lists around it, a null list of certificate checks is skipped by this
            // guard rather than replaced, and either way no ValidacionCertificado is written.
            if (listResultadoValidacion != null) {
                for (int iv = 0; iv < listResultadoValidacion.size(); iv++) {
                    ResultadoValidacionCertificado resultadoValidacion = (ResultadoValidacionCertificado) listResultadoValidacion.get(iv);
                    Element validacionCertificado =  getResultadoValidacion(resultadoValidacion,namespace);
                    eResultadoFirma.appendChild(validacionCertificado);
                }
            }
            ResultadoReglaListadoData resultadoReglas = resultadoFirma.getResultadosReglas();
            // A null rule list becomes empty, so the signature then has no ResultadoRegla
            // children.
            if (resultadoReglas == null) resultadoReglas = new ResultadoReglaListadoData();
            for (int ig = 0; ig < resultadoReglas.getNumeroFilas(); ig++) {
                ResultadoReglaData rre = (ResultadoReglaData) resultadoReglas.getData(ig);
                Element resultadoRegla = document.createElement(namespace + ":ResultadoRegla");
                eResultadoFirma.appendChild(resultadoRegla);
                Element ubicacion = document.createElement(namespace + ":ubicacion");
                t = document.createTextNode("");
                // Each rule result holds ubicacion, campo, valor and cumple, read through the
                // rule's field and its location; the chain assumes the rule, field and location
                // are all present.
                t.setNodeValue(rre.getRegla().getCampo().getUbicacion().getNombre());
                ubicacion.appendChild(t);
                resultadoRegla.appendChild(ubicacion);
                Element campo = document.createElement(namespace + ":campo");
                t = document.createTextNode("");
                // The field's name is preferred; when NVL yields the text "null", the field's OID
                // is written instead. A field with no name but an OID therefore shows the OID in
                // campo.
                String nombreCampo = BitCadena.NVL(rre.getRegla().getCampo().getNombre(), "null");
                if ("null".equals(nombreCampo)) {
                    nombreCampo = rre.getRegla().getCampo().getOid();
                }
                t.setNodeValue(nombreCampo);
                campo.appendChild(t);
                resultadoRegla.appendChild(campo);
                Element valor = document.createElement(namespace + ":valor");
                t = document.createTextNode("");
                t.setNodeValue(rre.getRegla().getValor());
                valor.appendChild(t);
                resultadoRegla.appendChild(valor);
                Element cumple = document.createElement(namespace + ":cumple");
                t = document.createTextNode("");
                // cumple is the rule-level outcome, separate from the signature-level verificada
                // above.
                t.setNodeValue((rre.isCumple()) ? "true" : "false");
                cumple.appendChild(t);
                resultadoRegla.appendChild(cumple);
            }
            SelloListadoData sellos = resultadoFirma.getFirma().getSellos();
            // Seals are read from the signature inside the result, not from the result itself; a
            // null seal list or one with zero rows writes no Sello element.
            if ((sellos != null) && (sellos.getNumeroFilas() != 0)) {
                for (int is = 0; is < sellos.getNumeroFilas(); is++) {
                    SelloData sel = (SelloData) sellos.getData(is);
                    Element eSello = getResultadoSello(sel,namespace);
                    eResultadoFirma.appendChild(eSello);
                }
            }
            eResultadoFirmas.appendChild(eResultadoFirma);
        }
        return eResultadoFirmas;
    }

    
    /**
     * Rellena el XML con las propiedades del sello e informacion de certificado.
     *
     * @param sel       datos del sello.
     * @param namespace nameespace empleado en el xml.
     * @return Devuelve nodo del XML con los datos del sello.
     */
    private Element getResultadoSello(SelloData sel, String namespace) {
        // Writes one seal as a Sello element with fecha and tipo attributes, followed by one
        // ValidacionCertificado for each certificate check made on the seal.
        Element eSello = document.createElement(namespace + ":Sello");
        Attr atFecha = document.createAttribute("fecha");
        // fecha joins the standard date format and the standard time format of the same sealing
        // instant with a single space.
        atFecha.setValue(BitFecha.getFechaFormateadaEstandar(sel.getFechaSellado()) + " " + BitFecha.getHoraFormateadaEstandar(sel.getFechaSellado()));
        eSello.setAttributeNode(atFecha);
        Attr atTipo = document.createAttribute("tipo");
        atTipo.setValue(sel.getTipo());
        eSello.setAttributeNode(atTipo);

        ArrayList listResultadosValidacion = sel.getResultadosValidacion();
        // A null list of checks leaves the Sello with only its two attributes.
        if (listResultadosValidacion != null) {
            for (int iv = 0; iv < listResultadosValidacion.size(); iv++) {
                ResultadoValidacionCertificado resultadoValidacion = (ResultadoValidacionCertificado) listResultadosValidacion.get(iv);
                Element resultadoValidacionSello = getResultadoValidacion(resultadoValidacion,namespace);
                eSello.appendChild(resultadoValidacionSello);
            }        
        }
        return eSello;
    }

    
    /**
     * Respuesta del web service de consulta, con el documento en Base64.
     *
     * @param resultadoConsulta Resultado de la operacion.
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildConsultaReponseXML(ResultadoConsulta resultadoConsulta) throws CustodiaException {
        // Every handler below wraps its exception the same way, so any failure comes out as an
        // XMLBuilderException, including runtime ones such as a null byte array.
        try {
            DocumentBuilder documentBuilder = null;

            // A new factory and document are created on every call, so the document field never
            // keeps nodes from an earlier response.
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element consultaResponse = document.createElement("con:ConsultaResponse");
            // The root declares the con prefix for itself and its children; the Result child
            // declares dss separately.
            Attr namespace = document.createAttribute("xmlns:con");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            consultaResponse.setAttributeNode(namespace);
            // The status block is always present, whatever the outcome.
            Element result = getResult(resultadoConsulta);
            consultaResponse.appendChild(result);

            // The document content is added only on success; a failed consulta holds just the
            // Result.
            if (resultadoConsulta.isSucces()) {
                Element eDocumento = document.createElement("con:Documento");
                Text t = document.createTextNode("");
                byte[] b = resultadoConsulta.getDatos();
                // The whole byte array, from offset 0 to its length, is encoded with
                // Base64.toBase64 so that binary content can travel as XML text.
                String datos = new String(Base64.toBase64(b, 0, b.length));
                t.setNodeValue(datos);
                eDocumento.appendChild(t);
                consultaResponse.appendChild(eDocumento);
            }
            // The root is attached to the document only after its children are built; the
            // serializer needs it attached in order to output it.
            document.appendChild(consultaResponse);

            // A Transformer created with no stylesheet copies the DOM tree as it is into the byte
            // stream.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult stResult = new StreamResult(bos);
            transformer.transform(source, stResult);
            // The bytes are turned back into a String as UTF-8, the transformer's default output encoding.
            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            // TransformerConfigurationException extends TransformerException, so Java requires it
            // to be caught first. The final Exception handler catches everything else, such as
            // runtime errors from missing data.
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }

    
    /**
     * Respuesta del web service de reserva, con el codigo y el hash.
     *
     * @param resultadoReserva Resultado de la operacion.
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildReservaReponseXML(ResultadoReserva resultadoReserva) throws CustodiaException {
        // Follows the same construction and serialization steps as the consulta response, but uses
        // the ReservaResponse root.
        try {
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element reservaResponse = document.createElement("con:ReservaResponse");
            Attr namespace = document.createAttribute("xmlns:con");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            reservaResponse.setAttributeNode(namespace);
            Element result = getResult(resultadoReserva);
            reservaResponse.appendChild(result);

            // Hash and Codigo are written only on success, Hash first; a failed reserva holds only
            // the Result.
            if (resultadoReserva.isSucces()) {
                Element eHash = document.createElement("con:Hash");
                Text t = document.createTextNode("");
                byte[] b = resultadoReserva.getHash();
                // The bytes are turned into text with the platform's default charset, not Base64,
                // so the hash and code must already be printable text for the XML to carry them.
                String hash = new String(b);
                t.setNodeValue(hash);
                eHash.appendChild(t);
                reservaResponse.appendChild(eHash);
                Element eCodigo = document.createElement("con:Codigo");
                Text t2 = document.createTextNode("");
                byte[] b2 = resultadoReserva.getCodigo();
                // The reservation code bytes are decoded the same way as the hash, with the
                // default charset.
                String codigo = new String(b2);
                t2.setNodeValue(codigo);
                eCodigo.appendChild(t2);
                reservaResponse.appendChild(eCodigo);
            }
            document.appendChild(reservaResponse);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult stResult = new StreamResult(bos);
            transformer.transform(source, stResult);
            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }

    
    /**
     * Respuesta del web service de informe, con los datos del documento y las acciones realizadas.
     *
     * @param resultadoInforme Resultado de la operacion.
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildInformeResponseXML(ResultadoInforme resultadoInforme) throws CustodiaException {
        // Builds an InformeResponse with the Result, then the document's data and the list of
        // actions recorded on it.
        try {
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element informeResponse = document.createElement("inf:InformeResponse");
            Attr namespace = document.createAttribute("xmlns:inf");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            informeResponse.setAttributeNode(namespace);
            Element result = getResult(resultadoInforme);
            informeResponse.appendChild(result);

            // The document section and the action list appear only when a document is present and
            // the result is a success; in any other case the response carries only the Result.
            DocumentoData doc = resultadoInforme.getDocumento();
            if (doc != null) {
                if (resultadoInforme.isSucces()) {
                    // Documento holds CodigoExterno, Nombre, Clase, Tipo, AplicacionCustodia and
                    // RutaFichero in that order. Tipo shows the document type's name, and
                    // AplicacionCustodia shows the application's name.
                    Element eDocumento = document.createElement("inf:Documento");
                    informeResponse.appendChild(eDocumento);
                    Element eCodigoExterno = document.createElement("inf:CodigoExterno");
                    eDocumento.appendChild(eCodigoExterno);
                    Text t = document.createTextNode("");
                    t.setNodeValue(doc.getCodigoExterno());
                    eCodigoExterno.appendChild(t);
                    Element eNombre = document.createElement("inf:Nombre");
                    eDocumento.appendChild(eNombre);
                    t = document.createTextNode("");
                    t.setNodeValue(doc.getNombre());
                    eNombre.appendChild(t);
                    Element eClaseDocumento = document.createElement("inf:Clase");
                    eDocumento.appendChild(eClaseDocumento);
                    t = document.createTextNode("");
                    t.setNodeValue(doc.getClase());
                    eClaseDocumento.appendChild(t);
                    Element eTipo = document.createElement("inf:Tipo");
                    eDocumento.appendChild(eTipo);
                    t = document.createTextNode("");
                    t.setNodeValue(doc.getNombreTipoDocumento());
                    eTipo.appendChild(t);
                    Element eAplicacionCustodia = document.createElement("inf:AplicacionCustodia");
                    eDocumento.appendChild(eAplicacionCustodia);
                    t = document.createTextNode("");
                    t.setNodeValue(doc.getNombreAplicacion());
                    eAplicacionCustodia.appendChild(t);
                    Element eRutaFichero = document.createElement("inf:RutaFichero");
                    eDocumento.appendChild(eRutaFichero);
                    t = document.createTextNode("");
                    t.setNodeValue(doc.getRutaFichero());
                    eRutaFichero.appendChild(t);

                    // The action list is read without a null check, so when a document is present
                    // on success the list must not be null. An empty list gives an empty
                    // ResultadosInformeAccion.
                    ArrayList listResult = resultadoInforme.getResultadosInformeAccion();
                    Element eResultadosInformeAccion = document.createElement("inf:ResultadosInformeAccion");
                    // ResultadosInformeAccion is a sibling of Documento under the root, not a
                    // child of it.
                    informeResponse.appendChild(eResultadosInformeAccion);
                    for (int i = 0; i < listResult.size(); i++) {
                        ResultadoInformeAccion resultadoInformeAccion = (ResultadoInformeAccion) listResult.get(i);
                        Element eResultadoInformeAccion = document.createElement("inf:ResultadoInformeAccion");
                        eResultadosInformeAccion.appendChild(eResultadoInformeAccion);
                        Element eAccion = document.createElement("inf:Accion");
                        eResultadoInformeAccion.appendChild(eAccion);
                        t = document.createTextNode("");
                        // Accion is written as its LOV value, and Fecha as the date and time
                        // joined by a space, just like a seal's fecha attribute.
                        t.setNodeValue(resultadoInformeAccion.getAccion().getValorLOV());
                        eAccion.appendChild(t);
                        Element eFecha = document.createElement("inf:Fecha");
                        eResultadoInformeAccion.appendChild(eFecha);
                        t = document.createTextNode("");
                        t.setNodeValue(BitFecha.getFechaFormateadaEstandar(resultadoInformeAccion.getFecha()) + " " + BitFecha.getHoraFormateadaEstandar(resultadoInformeAccion.getFecha()));
                        eFecha.appendChild(t);
                        Element eUsuario = document.createElement("inf:Usuario");
                        eResultadoInformeAccion.appendChild(eUsuario);
                        t = document.createTextNode("");
                        t.setNodeValue(resultadoInformeAccion.getUsuario());
                        eUsuario.appendChild(t);
                        Element eNombreDocumento = document.createElement("inf:NombreDocumento");
                        eResultadoInformeAccion.appendChild(eNombreDocumento);
                        t = document.createTextNode("");
                        t.setNodeValue(resultadoInformeAccion.getNombreDocumento());
                        eNombreDocumento.appendChild(t);
                        Element eCodigoExternoDocumento = document.createElement("inf:CodigoExternoDocumento");
                        eResultadoInformeAccion.appendChild(eCodigoExternoDocumento);
                        t = document.createTextNode("");
                        t.setNodeValue(resultadoInformeAccion.getCodigoExterno());
                        eCodigoExternoDocumento.appendChild(t);

                        // Each action carries its own Result block built from that action's
                        // result, separate from the one at the head of the response.
                        Element resultAccion = getResult(resultadoInformeAccion.getResultado());
                        eResultadoInformeAccion.appendChild(resultAccion);
                        // Only custody actions get a signature section; the cast below assumes
                        // that the result of a CUSTODIA action is a ResultadoCustodia.
                        if (resultadoInformeAccion.getAccion().equals(Accion.CUSTODIA)) {
                            ResultadoCustodia resultadoCustodia = (ResultadoCustodia) resultadoInformeAccion.getResultado();
                            if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null) {
                                // The signature section of an action uses the inf prefix declared
                                // on this response's root.
                                Element eResultadoFirmas = getResultadoFirmas("inf",resultadoCustodia.getResultadoVerificacionJerarquiaFirmas());
                                eResultadoInformeAccion.appendChild(eResultadoFirmas);
                            }
                        }
                    }
                }
            }
            // The document section and the actions are all attached to the root before the root is
            // added to the document for serialization.
            document.appendChild(informeResponse);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult stResult = new StreamResult(bos);
            transformer.transform(source, stResult);
            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }

    
    /**
     * Respuesta del web service de verificacion.
     *
     * @param resultadoVerificacion resultado de la operacion.
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildVerificacionResponseXML(ResultadoVerificacion resultadoVerificacion) throws CustodiaException {
        // Builds a VerificacionResponse: the overall Result, plus a VerificacionUltimaCustodia
        // section when a signature hierarchy is present.
        try {
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element verificacionResponse = document.createElement("ver:VerificacionResponse");
            Attr namespace = document.createAttribute("xmlns:ver");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            verificacionResponse.setAttributeNode(namespace);
            Element eResult = getResult(resultadoVerificacion);
            verificacionResponse.appendChild(eResult);


            // With no hierarchy, the response holds only the overall Result.
            if (resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas() != null) {
                Element verificacionUltimaCustodia = document.createElement("ver:VerificacionUltimaCustodia");
                verificacionResponse.appendChild(verificacionUltimaCustodia);

                // The hierarchy is itself a Resultado, so it gets its own Result block inside the
                // section, apart from the overall one above.
                Element eResultVerificacionUltimaCustodia = getResult(resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas());
                verificacionUltimaCustodia.appendChild(eResultVerificacionUltimaCustodia);

                // The signature details follow that inner Result, under the ver prefix.
                Element eResultFirmasUltimaCustodia =  getResultadoFirmas("ver",resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas());
                verificacionUltimaCustodia.appendChild(eResultFirmasUltimaCustodia);
            }
            document.appendChild(verificacionResponse);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);

            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }

    
    /**
     * Respuesta del web service de purgado, recuperacion o eliminacion.
     *
     * @param resultadoOperacion resultado de la operacion
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildOperacionResponseXML(ResultadoOperacion resultadoOperacion) throws CustodiaException {
        try {
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            // The root element's name depends on the action: purgado, recuperacion or eliminacion.
            Element operacionResponse = null;
            Accion accion = resultadoOperacion.getAccion();
            // If the action matches none of the three, no root is created, and the
            // setAttributeNode call below throws; the generic handler then turns this into an
            // XMLBuilderException.
            if (Accion.PURGADO.equals(accion)) {
                operacionResponse = document.createElement("ope:PurgadoResponse");
            } else if (Accion.RECUPERACION.equals(accion)) {
                operacionResponse = document.createElement("ope:RecuperacionResponse");
            } else if (Accion.ELIMINACION.equals(accion)) {
                operacionResponse = document.createElement("ope:EliminacionResponse");
            }
            Attr namespace = document.createAttribute("xmlns:ope");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            operacionResponse.setAttributeNode(namespace);

            // These responses carry only the Result block, with no payload.
            Element eResult = getResult(resultadoOperacion);
            operacionResponse.appendChild(eResult);
            document.appendChild(operacionResponse);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);
            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }

    
    /**
     * Respuesta del web service de custodia.
     *
     * @param resultadoCustodia  Resultado de la operacion.
     * @return Devuelve cadena XML con la respuesta.
     */
    public String buildCustodiaResponseXML(ResultadoCustodia resultadoCustodia) throws CustodiaException {
        // Builds a CustodiaResponse wrapping a dss VerifyResponse that holds the Result and an
        // OptionalOutputs element.
        try {
            DocumentBuilder documentBuilder = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element custodiaResponse = document.createElement("cus:CustodiaResponse");
            Attr namespace = document.createAttribute("xmlns:cus");
            namespace.setValue("http://www.caib.es.signatura.custodia");
            custodiaResponse.setAttributeNode(namespace);
            // VerifyResponse declares the dss prefix again inside the cus root. The Result block
            // inside it also declares dss.
            Element verifyResponse = document.createElement("dss:VerifyResponse");
            Attr namespaceDss = document.createAttribute("xmlns:dss");
            namespaceDss.setValue("urn:oasis:names:tc:dss:1.0:core:schema");
            verifyResponse.setAttributeNode(namespaceDss);
            custodiaResponse.appendChild(verifyResponse);
            // The Profile attribute is set on VerifyResponse, not on the outer root.
            Attr profile = document.createAttribute("Profile");
            profile.setNodeValue("urn:oasis:names:tc:dss:1.0:profiles:CAdES");
            verifyResponse.setAttributeNode(profile);
            Element eResult = getResult(resultadoCustodia);
            verifyResponse.appendChild(eResult);
            // OptionalOutputs is always written; it stays empty when there is no signature
            // hierarchy.
            Element optionalOutputs = document.createElement("dss:OptionalOutputs");
            verifyResponse.appendChild(optionalOutputs);
            // The signature section uses the cus prefix declared on the outer root, so it is valid
            // inside the dss element.
            if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas() != null) {
                Element eResultadoFirmas = getResultadoFirmas("cus",resultadoCustodia.getResultadoVerificacionJerarquiaFirmas());
                optionalOutputs.appendChild(eResultadoFirmas);
            }

            // The root is attached to the document last, after its whole subtree is complete.
            document.appendChild(custodiaResponse);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);

            // Decoded as UTF-8, the default output encoding of the transformer, as in the other
            // responses.
            return bos.toString("UTF-8");
        } catch (javax.xml.parsers.ParserConfigurationException pcex) {
            throw new XMLBuilderException(pcex, false);
        } catch (javax.xml.transform.TransformerConfigurationException tcex) {
            throw new XMLBuilderException(tcex, false);
        } catch (javax.xml.transform.TransformerException tex) {
            throw new XMLBuilderException(tex, false);
        } catch (Exception ex) {
            throw new XMLBuilderException(ex, false);
        }
    }
}
