/*
 * Builds the XML reply bodies of the custodia service and returns them as UTF-8 bytes, with one
 * public build method per kind of result (consulta, reserva, informe, verificación, operación,
 * custodia). Each build method creates a fresh DOM Document in the shared document field and adds
 * a root element that declares its own prefix through an xmlns attribute. It then appends the
 * common dss:Result block and the result-specific children, and serialises the tree with an
 * identity Transformer. The private helpers write through that same document field, so they only
 * work while a build is in progress. Element names are plain qualified strings passed to
 * createElement, not createElementNS, so any prefix a helper uses must match one declared on the
 * current root. Any exception raised while building is rethrown as XMLBuilderException.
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
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Constructor del XML normal de respuesta para el servicio de
 * Custodia 
 * 
 */
public class CustodiaResponseBuilderV2 {

	/**
	 * Replaced with a new factory at the start of every build; nothing reads it between builds.
	 */
	private DocumentBuilderFactory documentBuilderFactory = null;
	/**
	 * The tree being built, which every private helper writes into. Each public build method
	 * overwrites it, so one build on an instance must finish before another starts, or the helpers
	 * would add nodes to the wrong tree.
	 */
	private Document document=null;


	/**
	 * Removing this system property makes DocumentBuilderFactory.newInstance ignore any
	 * implementation class named in it and fall back to the rest of its lookup. The change applies
	 * to the whole JVM, not only to this builder.
	 */
	public CustodiaResponseBuilderV2(){
		System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
	}

	/**
	 * Método que informa el elemento Result
	 * 
	 * @param resultado información sobre la extracción de la firma
	 */
	private Element getResult(Resultado resultado){
		// Each Result block declares xmlns:dss itself, so it stays well formed wherever it is
		// nested, including inside roots that use other prefixes.
		Element eResult = document.createElement("dss:Result");
		Attr namespaceDss =document.createAttribute("xmlns:dss");
		namespaceDss.setValue("urn:oasis:names:tc:dss:1.0:core:schema");
		eResult.setAttributeNode(namespaceDss );
		Element resultMajor= document.createElement("dss:ResultMajor");
		Text t = document.createTextNode("");
		// isSucces is tested first, so a result flagged as both success and request error reports
		// Success. Anything that is neither becomes ResponderError.
		if (resultado.isSucces())
			t.setNodeValue("Success");
		else if (resultado.isRequestError())
			t.setNodeValue("RequesterError");
		else 
			t.setNodeValue("ResponderError");

		resultMajor.appendChild(t);
		eResult.appendChild(resultMajor);
		Element resultMinor= document.createElement("dss:ResultMinor");		
		t = document.createTextNode("");
		// ResultMinor gives the custody mode only for a successful ResultadoCustodia. In every
		// other case, including successful results of other types, it carries getTipoError.
		if (resultado.isSucces()&&resultado instanceof ResultadoCustodia){
			ResultadoCustodia resultadoCustodia=(ResultadoCustodia)resultado;
			// For example, an archived custody yields Archive, and a non-archived one yields
			// Safekeeping.
			String tipoCustodia=(resultadoCustodia.isArchivado())? "Archive" : "Safekeeping";
			t.setNodeValue(tipoCustodia);
		}else
			t.setNodeValue(resultado.getTipoError());

		resultMinor.appendChild(t);
		eResult.appendChild(resultMinor);

		Element resultMessage= document.createElement("dss:ResultMessage");
		t = document.createTextNode("");
		// The message text is whatever getStackTrace returns for this result, placed verbatim in a
		// text node that the serialiser escapes.
		t.setNodeValue(resultado.getStackTrace());
		resultMessage.appendChild(t);
		eResult.appendChild(resultMessage);				

		// xml:lang is created as a plain attribute named by its qualified name, like the elements,
		// and marks the message as Spanish.
		Attr xmlLang = document.createAttribute("xml:lang");
		xmlLang.setNodeValue("es");
		resultMessage.setAttributeNode(xmlLang);				

		return eResult;
	}

	/**
	 * Método que informa un elemento con el resultado de la validación del firmante
	 * 
	 * @param resultadoValidacion información sobre el resultado de la validación.
	 * @param namespace identificador del espacio de nombre ("cus", "inf", "ver")
	 */
	private Element getResultadoValidacion(ResultadoValidacionCertificado resultadoValidacion, String namespace){
		// Builds one ValidacionCertificado element with serial number and subject name, followed
		// by a verificado flag whose companions depend on the outcome. Validated and valid adds
		// url. Validated but not valid adds one causa from getCausaNoValido. Not validated adds
		// one causa per Throwable in getListaCausasNoValidado. The three tests together cover all
		// four combinations of the two flags, so verificado is always written.
		Element validacionCertificado = document.createElement(namespace+":ValidacionCertificado");
		Element numeroSerie = document.createElement(namespace+":numeroSerie");
		Text t = document.createTextNode("");
		t.setNodeValue(resultadoValidacion.getNumeroSerie());
		numeroSerie.appendChild(t);
		validacionCertificado.appendChild(numeroSerie);
		Element subjectName = document.createElement(namespace+":subjectName");
		t = document.createTextNode("");
		t.setNodeValue(resultadoValidacion.getSubjectName());
		subjectName.appendChild(t);
		validacionCertificado.appendChild(subjectName);
		Element verificado = document.createElement(namespace+":verificado");
		t = document.createTextNode("");


		// Only in this branch is verificado true, and only here is the url element written.
		if (resultadoValidacion.getValidado() && resultadoValidacion.getValido()){
			t.setNodeValue("true");
			verificado.appendChild(t);
			validacionCertificado.appendChild(verificado);
			Element url = document.createElement(namespace+":url");
			t = document.createTextNode("");
			t.setNodeValue(resultadoValidacion.getUrl());
			url.appendChild(t);				
			validacionCertificado.appendChild(url);
		} else if (resultadoValidacion.getValidado() && ! resultadoValidacion.getValido()){
			t.setNodeValue("false");
			verificado.appendChild(t);
			validacionCertificado.appendChild(verificado);
			Element causa = document.createElement(namespace+":causa");
			t = document.createTextNode("");
			t.setNodeValue(ResultadoValidacionCertificado.
					getMensajeCausa(resultadoValidacion.getCausaNoValido()));
			causa.appendChild(t);
			validacionCertificado.appendChild(causa);				
		} else if (!resultadoValidacion.getValidado()){
			t.setNodeValue("false");
			verificado.appendChild(t);
			validacionCertificado.appendChild(verificado);
			// The list is raw, and each entry is cast to Throwable below, so an entry of any other
			// type throws ClassCastException, which reaches the caller's catch-all.
			ArrayList listCausas=resultadoValidacion.getListaCausasNoValidado();
			// A null list is treated as empty: the element then holds verificado false with no
			// causa children.
			if (listCausas == null)
				listCausas=new ArrayList();
			for (int ic=0;ic<listCausas.size();ic++){
				Throwable causa=(Throwable)listCausas.get(ic);
				Element eCausa = document.createElement(namespace+":causa");
				t = document.createTextNode("");
				t.setNodeValue(ResultadoValidacionCertificado.
						getMensajeCausa(causa));

				eCausa.appendChild(t);
				validacionCertificado.appendChild(eCausa);		
			}

		}

		return validacionCertificado;
	}

	/**
	 * Método que informa un elemento con el resultado de la verificación de las firmas,
	 * verificación de las firmas de custodia(CustodiaResponse), verificación de una firma
	 * (VerificacionResponse), verificación de las firmas.
	 * 
	 * @param namespace identificador del espacio de nombre ("cus", "inf", "ver")
	 * @param resultadoVerificacionJerarquiaFirmas información con el resultado de la verificación de las firmas.
	 */
	private Element getResultadoFirmas(String namespace, ResultadoVerificacionJerarquiaFirmas 
			resultadoVerificacionJerarquiaFirmas){
		// The versionJerarquiaFirmas attribute is the hierarchy version as decimal text. For
		// example, a version of 2 becomes versionJerarquiaFirmas="2".
		Element eResultadoFirmas = document.createElement(namespace+":ResultadoFirmas");
		Attr aVersion = document.createAttribute("versionJerarquiaFirmas");
		aVersion.setValue(String.valueOf(resultadoVerificacionJerarquiaFirmas.getVersionJerarquiaFirmas()));
		eResultadoFirmas.setAttributeNode(aVersion);
		// A null listing is replaced with an empty one, so the result is an empty ResultadoFirmas
		// carrying only the version attribute.
		ResultadoFirmaListadoData resultadoFirmas=resultadoVerificacionJerarquiaFirmas.getResultadoFirmasEnListado();
		if (resultadoFirmas==null)
			resultadoFirmas=new ResultadoFirmaListadoData();
		// For each signature the children are written in a fixed order: nivel, orden, verificada,
		// then one ValidacionCertificado per certificate check, one ResultadoRegla per rule, and
		// one Sello per timestamp.
		for (int ir=0;ir<resultadoFirmas.getNumeroFilas();ir++){
			ResultadoFirmaData resultadoFirma =(ResultadoFirmaData)resultadoFirmas.getData(ir);
			Element eResultadoFirma = document.createElement(namespace+":ResultadoFirma");
			eResultadoFirmas.appendChild(eResultadoFirma);
			Element nivel = document.createElement(namespace+":nivel");
			Text t = document.createTextNode("");
			t.setNodeValue(String.valueOf(resultadoFirma.getFirma().getNivel()));
			nivel.appendChild(t);
			eResultadoFirma.appendChild(nivel);
			Element orden = document.createElement(namespace+":orden");
			t = document.createTextNode("");
			t.setNodeValue(String.valueOf(resultadoFirma.getFirma().getOrden()));
			orden.appendChild(t);
			eResultadoFirma.appendChild(orden);
			Element verificada = document.createElement(namespace+":verificada");
			t = document.createTextNode("");
			t.setNodeValue((resultadoFirma.isCumple())?"true":"false");
			verificada.appendChild(t);
			eResultadoFirma.appendChild(verificada);
			// A null list of certificate validations simply adds no ValidacionCertificado
			// children.
			ArrayList listResultadoValidacion = resultadoFirma.getResultadosValidacion();
			if (listResultadoValidacion!=null)
				for (int iv=0;iv<listResultadoValidacion.size();iv++){
					ResultadoValidacionCertificado resultadoValidacion =(ResultadoValidacionCertificado)listResultadoValidacion.get(iv);
					// The same prefix is passed down, so the nested elements share the caller's
					// namespace.
					Element validacionCertificado = getResultadoValidacion(resultadoValidacion, namespace);
					eResultadoFirma.appendChild(validacionCertificado);
				}

			// A null rule listing becomes an empty one, so the loop below adds nothing.
			ResultadoReglaListadoData resultadoReglas=resultadoFirma.getResultadosReglas();
			if (resultadoReglas==null)
				resultadoReglas=new ResultadoReglaListadoData();

			// Each ResultadoRegla records where the rule applies (ubicacion), which field (campo),
			// the expected value (valor) and whether it was met (cumple).
			for (int ig=0;ig<resultadoReglas.getNumeroFilas();ig++){
				ResultadoReglaData rre=(ResultadoReglaData)resultadoReglas.getData(ig);
				Element resultadoRegla = document.createElement(namespace+":ResultadoRegla");
				eResultadoFirma.appendChild(resultadoRegla);
				Element ubicacion = document.createElement(namespace+":ubicacion");
				t = document.createTextNode("");
				t.setNodeValue(rre.getRegla().getCampo().getUbicacion().getNombre());
				ubicacion.appendChild(t);
				resultadoRegla.appendChild(ubicacion);
				Element campo = document.createElement(namespace+":campo");
				t = document.createTextNode("");
				// The field's OID replaces its name whenever the value returned by BitCadena.NVL,
				// with "null" given as the fallback, equals "null". This covers a field whose name
				// is literally "null" as well as whatever NVL maps to the fallback.
				String nombreCampo = BitCadena.NVL(rre.getRegla().getCampo().getNombre(),"null");
				if ("null".equals(nombreCampo))
					nombreCampo = rre.getRegla().getCampo().getOid();
				t.setNodeValue(nombreCampo);
				campo.appendChild(t);
				resultadoRegla.appendChild(campo);
				Element valor = document.createElement(namespace+":valor");
				t = document.createTextNode("");
				t.setNodeValue(rre.getRegla().getValor());
				valor.appendChild(t);
				resultadoRegla.appendChild(valor);
				Element cumple = document.createElement(namespace+":cumple");
				t = document.createTextNode("");
				t.setNodeValue((rre.isCumple())?"true":"false");
				cumple.appendChild(t);
				resultadoRegla.appendChild(cumple);
			}
			// The timestamps are read from the signature itself, not from the verification result.
			SelloListadoData sellos=resultadoFirma.getFirma().getSellos();
			// Both a null listing and one with zero rows add no Sello elements.
			if (sellos != null && sellos.getNumeroFilas()!=0)
				for (int is=0;is<sellos.getNumeroFilas();is++){
					SelloData sel=(SelloData)sellos.getData(is);
					Element eSello=getResultadoSello(sel, namespace);
					eResultadoFirma.appendChild(eSello);
				}
		
			// eResultadoFirma is already the last child of eResultadoFirmas from the earlier
			// appendChild. Appending it again moves it to the same position rather than copying
			// it, so each signature appears once.
			eResultadoFirmas.appendChild(eResultadoFirma);
		}
		return eResultadoFirmas;
	}

	/**
	 * Método que informa un elemento con la información de un sello de tiempo
	 * 
	 * @param sel información del sello de tiempo
	 * @param namespace identificador del espacio de nombre ("cus", "inf", "ver")
	 */
	private Element getResultadoSello(SelloData sel, String namespace){
		// Builds one Sello element. Its fecha and tipo are attributes, and each certificate
		// validation of the timestamp becomes a ValidacionCertificado child.
		Element eSello = document.createElement(namespace+":Sello");
		// fecha joins the standard date and time formats from BitFecha with a single space, both
		// computed from the same getFechaSellado value.
		Attr atFecha = document.createAttribute("fecha");
		atFecha.setValue(BitFecha.getFechaFormateadaEstandar(sel.getFechaSellado())+" "+
				BitFecha.getHoraFormateadaEstandar(sel.getFechaSellado()));
		eSello.setAttributeNode(atFecha);
		Attr atTipo = document.createAttribute("tipo");
		atTipo.setValue(sel.getTipo());
		eSello.setAttributeNode(atTipo);
		// A null list yields a Sello that has only its two attributes.
		ArrayList listResultadosValidacion=sel.getResultadosValidacion();
		if (listResultadosValidacion!=null){
		for (int iv=0;iv<listResultadosValidacion.size();iv++){
			ResultadoValidacionCertificado resultadoValidacion =(ResultadoValidacionCertificado)listResultadosValidacion.get(iv);
			Element resultadoValidacionSello=getResultadoValidacion(resultadoValidacion, namespace);
			eSello.appendChild(resultadoValidacionSello);
			}
		}
		return eSello;
	}

	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio Consulta : resultadoConsulta)
	 * 
	 * @param resultadoConsulta información de la consulta del documento.
	 */
	public byte[] buildConsultaReponseXML (ResultadoConsulta resultadoConsulta)
	  throws CustodiaException{

		// Every step, including the helpers, runs inside this try, so any exception, checked or
		// not, leaves through one of the catch clauses below.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// con is declared on the root below, and the nested Result declares its own dss
			// prefix.
			Element consultaResponse = document.createElement("con:ConsultaResponse");
			Attr namespace=document.createAttribute("xmlns:con");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			consultaResponse.setAttributeNode(namespace);

			// The Result block is always written; the document payload follows it only on success.
			Element result=getResult(resultadoConsulta);
			consultaResponse.appendChild(result);

			// Se informa la información del documento
			if (resultadoConsulta.isSucces() ){ 
				// Documento is present only for a successful query; a failed one carries just the
				// Result.
				Element eDocumento= document.createElement("con:Documento");
				Text t = document.createTextNode("");
				byte[] b = resultadoConsulta.getDatos();
				// The raw bytes are passed through Base64.toBase64 over their full length and
				// wrapped in a String, so the payload can sit in a text node. A null getDatos
				// throws here and is rethrown as XMLBuilderException.
				String datos=new String(Base64.toBase64(b, 0, b.length));
				t.setNodeValue(datos);
				eDocumento.appendChild(t);
				consultaResponse.appendChild(eDocumento);
			}

			// The root is attached to the document only after all its children are built, and
			// before serialising.
			document.appendChild(consultaResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			// A Transformer with no stylesheet copies the DOM unchanged to the output stream.
			Transformer transformer = tf.newTransformer();
			// The encoding set here is used both in the XML declaration and for the bytes returned
			// below.
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult stResult = new StreamResult(bos);
			// Serialises the whole document into the in-memory stream; its bytes are the method's
			// result.
			transformer.transform(source, stResult);
			return bos.toByteArray();

		}catch (ParserConfigurationException pcex){
			// TransformerConfigurationException is a subclass of TransformerException, so it has
			// to be caught before it. The final Exception clause also wraps runtime failures such
			// as NullPointerException and ClassCastException raised while building.
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}

	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio Reserva : resultadoReserva)
	 * 
	 * @param resultadoReserva información de la reserva hecha del documento.
	 */
	public byte[] buildReservaReponseXML (ResultadoReserva resultadoReserva)
	throws CustodiaException{

		// Same build, serialise and wrap sequence as the consulta reply, with hash and code
		// children in place of the document payload.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// The reserva reply reuses the con prefix and the same namespace value as the consulta
			// reply.
			Element reservaResponse = document.createElement("con:ReservaResponse");
			Attr namespace=document.createAttribute("xmlns:con");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			reservaResponse.setAttributeNode(namespace);

			// As in every reply, the Result block comes before any result-specific content.
			Element result=getResult(resultadoReserva);
			reservaResponse.appendChild(result);

			// Se informa la información del documento
			if (resultadoReserva.isSucces() ){ 
				// Hash and Codigo are written only for a successful reservation, in that order.
				Element eHash= document.createElement("con:Hash");
				Text t = document.createTextNode("");
				byte[] b = resultadoReserva.getHash();
				// new String(byte[]) decodes with the platform default charset, so the text
				// written depends on the JVM's charset setting.
				String hash=new String(b);
				t.setNodeValue(hash);
				eHash.appendChild(t);
				reservaResponse.appendChild(eHash);
				Element eCodigo= document.createElement("con:Codigo");
				Text t2 = document.createTextNode("");
				byte[] b2 = resultadoReserva.getCodigo();
				// The reservation code is decoded the same way as the hash, and a null array
				// throws and is wrapped.
				String codigo=new String(b2);
				t2.setNodeValue(codigo);
				eCodigo.appendChild(t2);
				reservaResponse.appendChild(eCodigo);
			}

			// The root is attached only after its optional children are in place.
			document.appendChild(reservaResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult stResult = new StreamResult(bos);
			transformer.transform(source, stResult);
			return bos.toByteArray();

		}catch (ParserConfigurationException pcex){
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}


	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio Informe : resultadoInforme )
	 * 
	 * @param resultadoInforme
	 */
	public byte[] buildInformeResponseXML(ResultadoInforme resultadoInforme)
	throws CustodiaException{
		// Builds an informe reply: the Result block, then, for a successful report with a
		// document, the document's descriptive fields and a list of the actions recorded on it.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// The inf prefix declared here must match the "inf" passed to getResultadoFirmas
			// below.
			Element informeResponse = document.createElement("inf:InformeResponse");
			Attr namespace=document.createAttribute("xmlns:inf");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			informeResponse.setAttributeNode(namespace);

			Element result=getResult(resultadoInforme);
			informeResponse.appendChild(result);

			// A missing document or a failed report leaves the reply with only the Result block.
			DocumentoData doc=resultadoInforme.getDocumento();
			// Documento holds CodigoExterno, Nombre, Clase, Tipo, AplicacionCustodia and
			// RutaFichero, in that order, each as a text child.
			if (doc!=null && resultadoInforme.isSucces() ){ 
				Element eDocumento= document.createElement("inf:Documento");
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
				// Se genera la salida de las operaciones
				ArrayList listResult=resultadoInforme.getResultadosInformeAccion();
				// ResultadosInformeAccion is added even when the action list is empty. A null list
				// throws at size() and is rethrown as XMLBuilderException.
				Element eResultadosInformeAccion = document.createElement("inf:ResultadosInformeAccion");
				informeResponse.appendChild(eResultadosInformeAccion);
				// For each action, the reply records the action's LOV value, date and time, user,
				// document name, external code and its own nested Result.
				for (int i=0;i<listResult.size();i++){
					ResultadoInformeAccion resultadoInformeAccion=(ResultadoInformeAccion)listResult.get(i);
					Element eResultadoInformeAccion = document.createElement("inf:ResultadoInformeAccion");
					eResultadosInformeAccion.appendChild(eResultadoInformeAccion);
					Element eAccion=document.createElement("inf:Accion");
					eResultadoInformeAccion.appendChild(eAccion);
					t = document.createTextNode("");
					t.setNodeValue(resultadoInformeAccion.getAccion().getValorLOV());
					eAccion.appendChild(t);
					Element eFecha = document.createElement("inf:Fecha");
					eResultadoInformeAccion.appendChild(eFecha);
					t = document.createTextNode("");
					t.setNodeValue(BitFecha.getFechaFormateadaEstandar(resultadoInformeAccion.getFecha())+" "+
							BitFecha.getHoraFormateadaEstandar(resultadoInformeAccion.getFecha()));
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
					// Each action's nested Result uses the same ResultMajor and ResultMinor rules
					// as the top-level one, so a successful CUSTODIA action reports Archive or
					// Safekeeping.
					Element resultAccion=getResult(resultadoInformeAccion.getResultado());
					eResultadoInformeAccion.appendChild(resultAccion);
					// Only CUSTODIA actions can carry signature details. Other actions stop after
					// their Result.
					if (resultadoInformeAccion.getAccion().equals(Accion.CUSTODIA)){
						// The cast assumes every CUSTODIA action holds a ResultadoCustodia; any
						// other type throws ClassCastException, which the catch-all wraps.
						ResultadoCustodia resultadoCustodia=(ResultadoCustodia)resultadoInformeAccion.getResultado();
						if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas()!=null){
							// Signature details for a custody action are nested inside that
							// action's element, using the inf prefix declared on the root.
							Element eResultadoFirmas = getResultadoFirmas("inf"	,resultadoCustodia.getResultadoVerificacionJerarquiaFirmas());
							eResultadoInformeAccion.appendChild(eResultadoFirmas);
						}
					}

				}
			}
			// The root is attached only after every optional branch has run.
			document.appendChild(informeResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult stResult = new StreamResult(bos);
			transformer.transform(source, stResult);
			return bos.toByteArray();		
		} catch (ParserConfigurationException pcex){
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}

	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio verificación : resultadoVerificacion)
	 * 
	 * @param resultadoVerificacion
	 */
	public byte[] buildVerificacionResponseXML(ResultadoVerificacion resultadoVerificacion)
	throws CustodiaException{
		// Builds a verificación reply: the overall Result and, when a hierarchy result exists, a
		// block describing the last custody's signatures.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// The ver prefix declared here must match the "ver" passed to getResultadoFirmas
			// below.
			Element verificacionResponse = document.createElement("ver:VerificacionResponse");
			Attr namespace=document.createAttribute("xmlns:ver");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			verificacionResponse.setAttributeNode(namespace);

			Element eResult=getResult(resultadoVerificacion);
			verificacionResponse.appendChild(eResult);
			// Without a hierarchy result, the reply contains only the overall Result.
			if (resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas()!=null){
				// VerificacionUltimaCustodia groups a second Result with the per-signature
				// details.
				Element verificacionUltimaCustodia= document.createElement("ver:VerificacionUltimaCustodia");
				verificacionResponse.appendChild(verificacionUltimaCustodia);
				// The hierarchy result is passed to getResult, so it gets its own ResultMajor,
				// ResultMinor and message, separate from the overall outcome above.
				Element eResultVerificacionUltimaCustodia=getResult(resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas());
				verificacionUltimaCustodia.appendChild(eResultVerificacionUltimaCustodia);
				// The signature list follows its Result inside the same block.
				Element eResultFirmasUltimaCustodia=getResultadoFirmas("ver",resultadoVerificacion.getResultadoVerificacionJerarquiaFirmas());
				verificacionUltimaCustodia.appendChild(eResultFirmasUltimaCustodia);
			}
			// The root is attached after its children, just before serialising.
			document.appendChild(verificacionResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(bos);
			transformer.transform(source, result);
			return bos.toByteArray();		
		} catch (ParserConfigurationException pcex){
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}


	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio operación : resultadoOperación)
	 * 
	 * @param resultadoOperacion
	 */
	public byte[] buildOperacionResponseXML(ResultadoOperacion resultadoOperacion)
	throws CustodiaException{
		// Builds the reply for purge, recovery or deletion operations, which carry only a Result
		// under a root named after the action.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// Remains null unless the action is PURGADO, RECUPERACION or ELIMINACION.
			Element operacionResponse = null;
			// The action alone decides the root element's name. For example, RECUPERACION gives
			// ope:RecuperacionResponse.
			Accion accion=resultadoOperacion.getAccion();
			// equals is called on the constants, so a null action falls through all three tests
			// without throwing here.
			if (Accion.PURGADO.equals(accion))
				operacionResponse = document.createElement("ope:PurgadoResponse");
			else if (Accion.RECUPERACION.equals(accion))
				operacionResponse =  document.createElement("ope:RecuperacionResponse");
			else if (Accion.ELIMINACION.equals(accion))
				operacionResponse = document.createElement("ope:EliminacionResponse");
			// The ope prefix is declared on the chosen root.
			Attr namespace=document.createAttribute("xmlns:ope");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			// For any other action the root is still null and this call throws
			// NullPointerException, which the catch-all rethrows as XMLBuilderException.
			operacionResponse.setAttributeNode(namespace);

			// The Result is the only child of an operation reply.
			Element eResult=getResult(resultadoOperacion);
			operacionResponse.appendChild(eResult);
			document.appendChild(operacionResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(bos);
			transformer.transform(source, result);
			return bos.toByteArray();		
		} catch (ParserConfigurationException pcex){
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}

	/**
	 * Método que construye el XML con la respuesta de una operación 
	 * (Servicio Custodia : resultadoCustodia)
	 * 
	 * @param resultadoCustodia
	 */
	public byte[] buildCustodiaResponseXML(ResultadoCustodia resultadoCustodia)
	throws CustodiaException{
		// Builds a custodia reply: a cus root that wraps a dss:VerifyResponse with the CAdES
		// profile, its Result, and an OptionalOutputs block holding the signature details.
		try {
			DocumentBuilder documentBuilder = null;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			// cus is declared on this root, and dss on the VerifyResponse below and again on its
			// Result.
			Element custodiaResponse = document.createElement("cus:CustodiaResponse");
			Attr namespace=document.createAttribute("xmlns:cus");
			namespace.setValue("http://www.caib.es.signatura.custodia");
			custodiaResponse.setAttributeNode(namespace);
			// VerifyResponse declares xmlns:dss because the cus root does not, and its
			// OptionalOutputs child uses that prefix.
			Element verifyResponse = document.createElement("dss:VerifyResponse");
			Attr namespaceDss =document.createAttribute("xmlns:dss");
			namespaceDss.setValue("urn:oasis:names:tc:dss:1.0:core:schema");
			verifyResponse.setAttributeNode(namespaceDss );
			custodiaResponse.appendChild(verifyResponse);
			// Profile is set on VerifyResponse after it has been attached; DOM allows attributes
			// to be added at any point before serialising.
			Attr profile = document.createAttribute("Profile");
			profile.setNodeValue("urn:oasis:names:tc:dss:1.0:profiles:CAdES");
			verifyResponse.setAttributeNode(profile);
			// For a successful custody, ResultMinor states Archive or Safekeeping, taken from
			// isArchivado.
			Element eResult=getResult(resultadoCustodia);
			verifyResponse.appendChild(eResult);
			// OptionalOutputs is always written, and is left empty when there is no hierarchy
			// result.
			Element optionalOutputs = document.createElement("dss:OptionalOutputs");
			verifyResponse.appendChild(optionalOutputs);
			// The signature details use the cus prefix declared on the outer root, which is in
			// scope inside VerifyResponse.
			if (resultadoCustodia.getResultadoVerificacionJerarquiaFirmas()!=null){
				Element eResultadoFirmas=getResultadoFirmas("cus",resultadoCustodia.getResultadoVerificacionJerarquiaFirmas());
				optionalOutputs.appendChild(eResultadoFirmas);
			}

			// The root is attached only once the whole VerifyResponse subtree is complete.
			document.appendChild(custodiaResponse);

			// Se crea un objeto transformer para generar el XML
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource source = new DOMSource(document);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(bos);
			transformer.transform(source, result);
			return bos.toByteArray();		
		} catch (ParserConfigurationException pcex){
			// Failures are wrapped the same way as in the other build methods, with false as the
			// second constructor argument.
			throw new XMLBuilderException(pcex,false);
		}catch (TransformerConfigurationException tcex){
			throw new XMLBuilderException(tcex,false);
		}catch (TransformerException tex){
			throw new XMLBuilderException(tex,false);
		}catch (Exception ex){
			throw new XMLBuilderException(ex,false);
		}

	}


}
