/*
 * Reads a certificate-validation request from XML bytes, supplied either to the constructor or
 * through setXmlDocBytes before parse is called. The root must be <request>. It must contain
 * exactly one <uso> with recognised entorno and proposito codes, and at least one Base64
 * <certificate>. An optional single <chain> of certificates and an optional single integer
 * <peticion> are also read. parse fills the fields that the getters return. Malformed input
 * becomes a BitException with category XML_ERROR.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.dominio.Entorno;
import es.bralera.signatura.dominio.Proposito;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p> Clase encargada de analizar el XML con la peticion para validar.
 * 
 *
 */
public class XMLRequest
{
	private DocumentBuilderFactory domFact = null;
	
	private Document doc = null;
	
	private UsoData uso = null;
	
	private CertificadoX509 certificado;
	
	/**
	 * Stays null unless the request has exactly one <chain>. When it is set, it holds
	 * CertificadoX509 objects in document order.
	 */
	private ArrayList chainCertificates = null;

	private byte[] xmlDocBytes;
	/**
	 * Null when <peticion> is absent or appears more than once.
	 */
	private Integer idPeticion = null;

	/**
	 * Constructor de la clase. 
	 */
	public XMLRequest() throws BitException
	{
		domFact = DocumentBuilderFactory.newInstance();
		configurarParser();
	}
	
	/**
	 * Constructor de la clase. 
	 */
	public XMLRequest(String xmlDoc)  throws BitException
	{
		// String.getBytes uses the platform default charset, so the parser reads the text in that
		// encoding.
		this.xmlDocBytes=xmlDoc.getBytes();
		domFact = DocumentBuilderFactory.newInstance();
		configurarParser();
	}

	//Impide la carga de entidades y DTD externos al analizar el XML
	private void configurarParser()
	{
		try
		{
			// If the parser rejects one of these features, the exception skips the features after
			// it, and the failure is only logged.
			domFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			BitLog.debug("XMLRequest: El parser no admite desactivar las entidades externas " + e.getMessage());
		}
	}
	
	/**
	 * Establece el XML a analizar.
	 */
	public void setXmlDocBytes(byte[] xmlDocBytes)
	{
		this.xmlDocBytes=xmlDocBytes;
	}

	//Getters & Setters
	public UsoData getUso()
	{
		return uso;
	}

	public CertificadoX509 getCertificadoX509() {
		return certificado;
	}
		
	public ArrayList getChainCertificate()
	{
		return chainCertificates;
	}

	public Integer getIdPeticion() {
		return idPeticion;
	}


	/**
	 * Analiza el XML a partir donde se obtienen los datos de uso y certificado.
	 * @throws BitException
	 */
	public void parse() throws BitException
	{
		try
		{
			// The factory is not namespace-aware, so getNodeName returns the qualified name. A
			// prefixed root such as <x:request> therefore fails the check below.
			doc = domFact.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDocBytes));

			/////////EXISTE <request>....Recuperamos el elemento
			Element eleRequest=null;
			
			eleRequest=doc.getDocumentElement();
			
			BitLog.debug("XMLRequest: Analisis del tag <request> ");
			if(!"request".equals(eleRequest.getNodeName()))
			{
				throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"No enconttrado <request>");	
			}
			//////////Obtiene USO por elemento <uso>
			BitLog.debug("XMLRequest: Analisis del tag <uso> ");
			// getElementsByTagName searches all descendants, not only direct children. Exactly one
			// <uso> may appear anywhere under the root.
			NodeList listUso = eleRequest.getElementsByTagName("uso");
			if(listUso.getLength()!=1)
			{
				throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"No enconttrado <uso>");	
			}
			Element eleUso = (Element)listUso.item(0);

			uso = getUsoFromElement(eleUso);
			
			////////////Obtiene CERTIFICADO por elemento <certificate>
			BitLog.debug("XMLRequest: Analisis del tag <certificate> ");
			NodeList listCer = eleRequest.getElementsByTagName("certificate");
			if(listCer.getLength()<1)
			{				
				throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"No enconttrado <certificate>");	
			}
			// This search also matches <certificate> elements inside <chain>, and item(0) is
			// whichever comes first in document order.
			Element eleCer = (Element)listCer.item(0);
			
			certificado = new CertificadoX509(getCertificateFromElement(eleCer));
			
			//////////////// Obtiene CHAIN mediante un elemento <chain>
			BitLog.debug("XMLRequest: Analisis del tag <chain> ");
			NodeList listChain = eleRequest.getElementsByTagName("chain");
			// A <chain> is read only when exactly one exists. Zero chains, or more than one, leave
			// chainCertificates as it was.
			if(listChain.getLength()==1)
			{
				chainCertificates= new ArrayList();
				Element eleChain =(Element)listChain.item(0);
				
				//Tambien contiene elementos <certificate> dentro del CHAIN
				BitLog.debug("XMLRequest: Analisis del tag <certificate> dentro de <chain> ");
				NodeList listCertif = eleChain.getElementsByTagName("certificate");
				if(listCertif.getLength()<1)
				{	
					throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"No enconttrado <certificate> en <chain>");	
				}

				//Obtenemos todos los certificados en el <chain>
				for (int i=0;i<listCertif.getLength();i++)
				{
					Element ele = (Element)listCertif.item(i);
					
					CertificadoX509 certificadoChain = new CertificadoX509(getCertificateFromElement(ele));
					chainCertificates.add(certificadoChain);
				}
			}

			//Se lee de manera opcional un tag <peticion> con un numero dentro
			BitLog.debug("XMLRequest: An\u00ef\u00bf\u0153lisis del tag <peticion>" );

			NodeList listPeticion = eleRequest.getElementsByTagName("peticion");
			if(listPeticion.getLength()==1)
			{
				BitLog.debug("XMLRequest: hay 1 tag <peticion>, intentamos leer contenido e interpretarlo como n\u00ef\u00bf\u0153mero");
				try
				{
					// The first child's text is parsed as a decimal integer. For example, "42"
					// gives 42, while " 42" or "4.2" throws NumberFormatException and is reported
					// as XML_ERROR.
					idPeticion = new Integer(listPeticion.item(0).getFirstChild().getNodeValue());
				}
				catch(NumberFormatException nfe)
				{
					throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"El valor de <peticion> no es un entero");
				}
				catch(DOMException de)
				{
					throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"Error accediendo al valor de <peticion>");
				}
				BitLog.debug("XMLRequest: extraido valor del tag <peticion>, idPeticion = " + idPeticion);
			}
			else		
				BitLog.debug("XMLRequest: no hay 1 tag <peticion>; ok, es opcional; idPeticion = null");

		}
		//El caso de EXCEPCIONES
		catch (BitException bex)
		{
			throw bex;
		}
		catch(IOException ioe)
		{
			// Read errors are reported as ERROR_DESCONOCIDO, while malformed XML (SAXException) is
			// reported as XML_ERROR.
			throw new BitException("BIT-UNK001",ResultadoValidacionCertificado.ERROR_DESCONOCIDO,ioe.getMessage());
		}
		catch (SAXException sax)
		{
			throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,sax.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			throw new BitException("BIT-UNK001",e,e.getMessage());
		}
	}

	//Saca un UsoData a partir de un Elemento Dom de tipo USO
	private UsoData getUsoFromElement(Element eleUso) throws BitException
	{
		uso = new UsoData();
		boolean entorno =false;
		boolean proposito =false;
		
		NodeList listUso = eleUso.getChildNodes();
		for(int i=0;i<listUso.getLength();i++)
		{	
			Node ele = listUso.item(i);

			BitLog.debug("XMLRequest: Analisis del tag <"+ele.getNodeName()+"> ");
			if("entorno".equals(ele.getNodeName()))
			{
				String valor= ele.getFirstChild().getNodeValue();
				
				if(Entorno.ENTORNO_DESARROLLO.getCodigoLOV().equals(valor) || Entorno.ENTORNO_PRODUCCION.getCodigoLOV().equals(valor))
				{
					uso.setIdEntorno(valor);
					entorno=true;
				}
			}
			else if ("proposito".equals(ele.getNodeName()))
			{
				String valor = ele.getFirstChild().getNodeValue();
				if(Proposito.PROPOSITO_FIRMA.getCodigoLOV().equals(valor) ||  Proposito.PROPOSITO_AUTENTICACION.getCodigoLOV().equals(valor))
				{
					uso.setIdProposito(valor);
					proposito =true;
				}
			}
		}
		
		// A single & on booleans gives the same result as &&; the method returns only when both
		// flags are true.
		if(entorno &proposito)
			return uso;
		else
			throw new BitException("BIT-XML001", ResultadoValidacionCertificado.XML_ERROR,"Uso mal definido");	

	}

	//Si el <certificate> no es correcto no se puede seguir.
	private X509Certificate getCertificateFromElement(Element eleCer) throws  BitException
	{
		BitLog.debug("XMLRequest: Extraccion del certificado del XML tag <certificate> ");
		// The element's first child must be the Base64 text of the DER certificate; it is decoded,
		// then parsed by CertificadoFactory.
		return CertificadoFactory.getCertificate(Base64.decode(eleCer.getFirstChild().getNodeValue()));
	}
		

}
