package es.bralera.signatura.cliente;

import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.validacion.ResultadoValidacion;

import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *	<P>Clase de utilidad para gestionar los mensajes de respuesta del servicio de validación
 *	   que se reciben en formato XML.</P>
 *
 */
public class XML 
{
	/**	Factoria para creación de documentos XML.	*/
	private static DocumentBuilderFactory domFact = null;

	/**	Constructor de documentos XML */
	private static DocumentBuilder domBuild = null;

	/**
	 * Inicialización del proveedor de seguridad de Bouncy Castle y de las clases 
	 * necesarias para crear documentos XML. 
	 */
	static
	{
		// Provider registration and parser setup share one try. An exception here is only printed,
		// so the class still loads, but domBuild stays null.
		try
		{
			/* Inicializar el proveedor de seguridad BouncyCastle */
			Security.addProvider(new BouncyCastleProvider());

			/* Instanciar el campo DocumentFactory */
			domFact = DocumentBuilderFactory.newInstance();

			/* No resolver entidades ni DTD externas de las respuestas recibidas */
			domFact.setExpandEntityReferences(false);
			// The features get their own try so that a parser rejecting one still yields a
			// DocumentBuilder. A feature that throws skips the ones after it, while earlier ones
			// stay applied.
			try
			{
				domFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception featureEx)
			{
				/* El analizador no soporta alguna de las características */
			}

			/* Instanciar el campo DocumentBuilder */
			domBuild = domFact.newDocumentBuilder();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recupera la lista de resultados de validación de un documento XML. 
	 * 
	 * @param xmlDoc Es el XML del cual queremos obtener los resultados.
	 * @return Devuelve un ArrayList de objetos ResultadoValidacion.
	 * @throws BitException
	 * @see #parseResponse(String)
	 * @see #verificaFirma(String)
	 */
	public static ArrayList getResultadosValidacion(String xmlDoc) 
		throws BitException
	{
		// Only direct children of the root named "validacion" are read. A response with none gives
		// an empty list, not an exception.
		ArrayList listResultadoValidacion = new ArrayList();
		try
		{
			Document doc;

			// One DocumentBuilder is shared by every caller, and JAXP builders are not
			// thread-safe. Each parse in this class therefore locks on it, so parses run one at a
			// time.
			synchronized (domBuild) { doc = domBuild.parse(new InputSource(new StringReader(xmlDoc))); }

			Element eleResponse = null;
			/* Recupero el nodo principal */
			eleResponse = doc.getDocumentElement();
			
			/* Recupero la lista de hijos del nodo principal */
			NodeList listValidacion = eleResponse.getChildNodes();
			
			/* Recorremos la lista de nodos, porque podemos tener tantas repeticiones del 
			   nodo validación como quisieramos */
			for (int i=0;i<listValidacion.getLength();i++) {

				/* Obtenemos el nodo validación */
				Node eleResultadoValidacion = listValidacion.item(i);
				/* Comprobamos que se trate efectivamente del nodo validación */
				if ("validacion".equals(eleResultadoValidacion.getNodeName())) {
					/* Lo parseamos como lo venimos haciendo hasta ahora */
					listResultadoValidacion.add(XML.getResultadoValidacion(eleResultadoValidacion));
				}
				
				
			}
			
		}
		catch (SAXException sax)
		{
			// SAX and I/O failures are both wrapped as BitException "BIT-UNK001", keeping the
			// original message.
			throw new BitException("BIT-UNK001",sax,sax.getMessage());
		}
		catch (IOException ioex)
		{
			throw new BitException("BIT-UNK001",ioex,ioex.getMessage());
		}
		return listResultadoValidacion;
	}
		
	/**
	 * Esta función nos devuelve el resultado de un elemento nodoValidacion
	 * de una respuesta XML.
	 * @param nodeValidacion objeto Node Validación
	 * @return objeto ResultadoValidacion
	 */
	private static ResultadoValidacion getResultadoValidacion(Node nodeValidacion){
		// Fields are read by the position of element children, not by name. Positions 0 to 4 are
		// serial number, subject name, request id, url and the validated flag. Position 5 holds
		// the validity flag only when validated is true, and the causes follow.
		ResultadoValidacion resultadoValidacion = new ResultadoValidacion ();
		
		// elementoHijo skips text and comment nodes, so indentation in the response does not shift
		// these positions.
		Node eleNumSerie = elementoHijo(nodeValidacion, 0); 
		Text t = (Text)eleNumSerie.getChildNodes().item(0);
		if (t!=null) 
			resultadoValidacion.setNumeroSerie(t.getNodeValue());

		Node eleSubjectName = elementoHijo(nodeValidacion, 1); 
		t = (Text)eleSubjectName.getChildNodes().item(0);
		if (t!=null) 
			resultadoValidacion.setSubjectName(t.getNodeValue());

		Node eleIdPeticion = elementoHijo(nodeValidacion, 2); 
		t = (Text)eleIdPeticion.getChildNodes().item(0);
		// The request id text must be a decimal int. Anything else throws NumberFormatException,
		// which is not wrapped as BitException.
		if (t!=null) 
			resultadoValidacion.setIdPeticion(Integer.parseInt(t.getNodeValue()));

		Node eleUrl = elementoHijo(nodeValidacion, 3); 
		t = (Text)eleUrl.getChildNodes().item(0);
		if (t!=null) 
			resultadoValidacion.setUrl(t.getNodeValue());

		// j is the index of the first element after the validated flag. With validated true,
		// valido is at 5 and causes start at 6; with false, causes start at 5.
		int j = 5;
		Node eleValidado = elementoHijo(nodeValidacion, 4); 
		t = (Text)eleValidado.getChildNodes().item(0);
		if (t!=null)
			resultadoValidacion.setValidado(new Boolean("true".equals(t.getNodeValue())));

		if (resultadoValidacion.getValidado()) { // ha sido validado: viene el elemento valido.
			
			Node eleValido = elementoHijo(nodeValidacion, j++);
			t = (Text)eleValido.getChildNodes().item(0);
			if (t!=null)
				resultadoValidacion.setValido(new Boolean("true".equals(t.getNodeValue())));
		} 
		
		// The bound counts all child nodes, including text. Indexes past the last element give
		// null from elementoHijo and are skipped.
		for (int i = j; i < nodeValidacion.getChildNodes().getLength(); i++) { // recuperamos los elementos causa.
			Element eleCausa = (Element)elementoHijo(nodeValidacion, i);
			if (eleCausa != null)
				if (resultadoValidacion.getValidado()) // validado: causa de no validez; si no, causa de no validación.
					resultadoValidacion.setCausaNoValido(XML.getCausa(eleCausa));
				else
					resultadoValidacion.addCausaNoValidado(XML.getCausa(eleCausa));
		} 
		return resultadoValidacion;
	}

	/**
	 * Devuelve el hijo elemento n-esimo (ignorando texto y comentarios), o null si no existe
	 */
	private static Node elementoHijo(Node padre, int n) {
		NodeList hijos = padre.getChildNodes();
		for (int k = 0; k < hijos.getLength(); k++) {
			// n drops only on element nodes, and the post-decrement tests the old value. For
			// children [text, A, text, B], n=1 returns B.
			if (hijos.item(k).getNodeType() == Node.ELEMENT_NODE && n-- == 0)
				return hijos.item(k);
		}
		// Reached when there are fewer than n+1 element children.
		return null;
	}

	/**
	 * Recupera el resultado de la validación de un XML.
	 * 
	 * @param xmlDoc XML con la respuesta de la validación.
	 * @return Devuelve el resultado de la validación.
	 * @throws BitException
	 * @see #getResultadosValidacion(String)
	 * @see #verificaFirma(String)
	 */
	public static ResultadoValidacion parseResponse(String xmlDoc) 
		throws BitException
	{
		try
		{
			ResultadoValidacion resultado = new ResultadoValidacion();
			Document doc;

			synchronized (domBuild) { doc = domBuild.parse(new InputSource(new StringReader(xmlDoc))); }

			Element eleResponse = null;

			eleResponse = doc.getDocumentElement();
			// Unlike getResultadosValidacion, fields are looked up by tag name anywhere in the
			// document and the first match wins. With several validacion elements, only the first
			// one's fields are read, yet causa elements from all of them are collected below.
			NodeList listNumeroSerie = doc.getElementsByTagName("numeroSerie");
			Element eleNumeroSerie = (Element) listNumeroSerie.item(0);
			// The response must contain numeroSerie with text. The other scalar fields are
			// optional.
			if (eleNumeroSerie.getFirstChild() != null)
				resultado.setNumeroSerie(eleNumeroSerie.getFirstChild().getNodeValue());
			
			NodeList listSubjectName = doc.getElementsByTagName("subjectName");
			Element eleSubjectName = (Element) listSubjectName.item(0);
			if (eleSubjectName != null && eleSubjectName.getFirstChild() != null)
				resultado.setSubjectName(eleSubjectName.getFirstChild().getNodeValue());
			
			NodeList listIdPeticion = doc.getElementsByTagName("idPeticion");
			Element eleIdPeticion = (Element) listIdPeticion.item(0);
			if (eleIdPeticion != null && eleIdPeticion.getFirstChild() != null)
				resultado.setIdPeticion(Integer.parseInt(eleIdPeticion.getFirstChild().getNodeValue()));

			NodeList listUrl = doc.getElementsByTagName("url");
			Element eleUrl = (Element) listUrl.item(0);
			if (eleUrl != null && eleUrl.getFirstChild() != null)
				resultado.setUrl(eleUrl.getFirstChild().getNodeValue());
			
			NodeList listValidado = doc.getElementsByTagName("validado");
			// validado is mandatory; without it, BIT-XML001 with XML_ERROR is thrown. Only the
			// exact text "true" counts as true.
			if (listValidado.getLength() < 1)
		        throw new BitException("BIT-XML001",ResultadoValidacion.XML_ERROR,"No enconttrado <validado>");
			Element eleValidado = (Element) listValidado.item(0);
			resultado.setValidado((eleValidado.getFirstChild().getNodeValue()).equals("true")?Boolean.TRUE:Boolean.FALSE);

			// valido is looked for only when validado is true, and then it is mandatory.
			if (resultado.getValidado()) { // ha sido validado: viene el elemento valido.
				NodeList listValido = doc.getElementsByTagName("valido");
				if (listValido.getLength() < 1)
			        throw new BitException("BIT-XML001",ResultadoValidacion.XML_ERROR,"No enconttrado <valido>");
				Element eleValido = (Element) listValido.item(0);
				resultado.setValido((eleValido.getFirstChild().getNodeValue()).equals("true")?Boolean.TRUE:Boolean.FALSE);
			} 
	
			NodeList listCausas = doc.getElementsByTagName("causa");
			for (int i = 0; i < listCausas.getLength(); i++) {
				Element eleCausa = (Element)listCausas.item(i);
					if (resultado.getValidado()) // validado: causa de no validez; si no, causa de no validación.
						resultado.setCausaNoValido(XML.getCausa(eleCausa));
					else
						resultado.addCausaNoValidado(XML.getCausa(eleCausa));
			} 
			return resultado;
		}
		catch (SAXException sax)
		{
			throw new BitException("BIT-UNK001",sax,sax.getMessage());
		}
		catch (IOException ioex)
		{
			throw new BitException("BIT-UNK001",ioex,ioex.getMessage());
		}
	}

	/**
	 * Comprobación previa 
	 * 
	 * @param xmlDoc
	 * @return true si xmlDoc contiene el elemento firma.
	 * @throws BitException
	 */
	public static boolean isFirmado(String xmlDoc) throws BitException
	{
		// Parses the whole document just to test for a firma element. verificaFirma parses it
		// again.
		String firma = getSignedData(xmlDoc);

		if ( firma == null )
			return false;
		else
			return true;
	}

	/**
	 * Verifica la CMS asociada al documento XML como el resultado de la validación y comprueba
	 * si han sido modificados o mandado por la validación de este sistema
	 * 
	 * @param xmlDoc XML con la CMS de la respuesta.
	 * @return true si el documento CMS firmado no ha sido modificado o si no hay firma.
	 * @throws BitException
	 */
	public static boolean verificaFirma(String xmlDoc) throws BitException {
		try {
			String signedData = getSignedData(xmlDoc);

			// A response without firma counts as verified. Callers that require a signature must
			// check isFirmado first.
			if ( signedData == null )
				return true;
			
			// The firma text is Base64 of a CMS SignedData structure.
			CMSSignedData cmsSignedData = new CMSSignedData(
									Base64.decode(signedData));
		
			// "BC" needs the Bouncy Castle provider registered in the static block.
			CertStore certStore = cmsSignedData.getCertificatesAndCRLs("Collection","BC");
		    ArrayList listCer = new ArrayList(certStore.getCertificates(null));
		    // Verification uses only the first embedded certificate and the first signer.
		    X509Certificate publicKeyCertificate = 	(X509Certificate) listCer.get(0);
		    
		    SignerInformationStore  signerInfoStore = cmsSignedData.getSignerInfos();

		    SignerInformation signer = (SignerInformation)signerInfoStore.getSigners().iterator().next();
		    
		    // An expired or not-yet-valid certificate surfaces as an exception wrapped as
		    // BIT-UNK001, not as false.
		    return(signer.verify(publicKeyCertificate, "BC"));
		    
		} catch (CMSException cmse) {
			throw new BitException("BIT-UNK001",cmse,cmse.getMessage());
		} catch (CertStoreException cex) {
			throw new BitException("BIT-UNK001",cex,cex.getMessage());
		} catch (NoSuchAlgorithmException nsax) {
			throw new BitException("BIT-UNK001",nsax,nsax.getMessage());
		} catch (NoSuchProviderException nspex) {
			throw new BitException("BIT-UNK001",nspex,nspex.getMessage());
		} catch (CertificateExpiredException cex) {
			throw new BitException("BIT-UNK001",cex,cex.getMessage());
		} catch (CertificateNotYetValidException cnyex) {
			throw new BitException("BIT-UNK001",cnyex,cnyex.getMessage());
		}
	}

	/**
	 * Obtiene el CMS de la respuesta firmada por este sistema de validación.
	 * 
	 * @param xmlDoc XML con la CMS de la respuesta
	 * @throws BitException
	 * @return CMS de la firma, o null si no hay elemento firma
	 */
	public static String getSignedData(String xmlDoc) throws BitException
	{
		try
		{
			Document doc = null;
	
			synchronized (XML.domBuild) { doc = XML.domBuild.parse(new InputSource(new StringReader(xmlDoc))); }
	
			// Takes the first firma element anywhere in the document. Its first child must be
			// text.
			NodeList listFirma = doc.getElementsByTagName("firma");
			Element eleFirma = (Element)listFirma.item(0);
			
			if ( eleFirma == null )
				return null;
				
			return eleFirma.getFirstChild().getNodeValue();
		}
		catch (SAXException sax)
		{
			throw new BitException("BIT-UNK001",sax,sax.getMessage());
		}
		catch (IOException ioex)
		{
			throw new BitException("BIT-UNK001",ioex,ioex.getMessage());
		}
	}

	/**
	 * Método que devuelve un objeto causa.
	 * @param eleCausa elemento causa del XML
	 * @return excepción con el código, la causa y la descripción recibidos
	 */
	private static BitException getCausa(Element eleCausa) {
		// Only direct children named codigo and descripcion are read. codigo must come before
		// descripcion, because the description is set on the exception that codigo creates.
		NodeList listHijos = eleCausa.getChildNodes();
		BitException bex = null;
		
		for (int i=0;i< listHijos.getLength(); i++) {

			Node ele = listHijos.item(i);
			
			if ("codigo".equals(ele.getNodeName())) {
				/* Se crea la excepción con el código de error y se le asigna su causa */
				String valor = ele.getFirstChild().getNodeValue();
				bex = new BitException(valor);
				// The received code is mapped to a known cause through
				// ResultadoValidacion.buscaCausa.
				bex.setCausa(ResultadoValidacion.buscaCausa(valor));
			} else if ("descripcion".equals(ele.getNodeName())) {
				/* Se ha recibido una descripción del error */
				String valor = ele.getFirstChild().getNodeValue();
				bex.setTextoAdicional(valor);
			}
		}
		// null when the causa element has no codigo child.
		return bex;
	}
}
