/*
 * Validates XAdES signatures, from bytes or from a parsed DOM, and groups the validated signatures
 * into countersignature levels. It also extends an existing signature in place by appending
 * unsigned properties for the T, C, X, X-L and A forms. The level builders work on the caller's
 * Document and find their target through the SigValueId held in a ResultadoValidacion, climbing
 * from it to the Signature and then to Object, QualifyingProperties and
 * UnsignedSignatureProperties. Only buildXAdEST creates the UnsignedProperties containers when
 * they are absent; the C, X, X-L and A builders expect UnsignedSignatureProperties to exist
 * already, so buildXAdEST must run on that signature first. Private helpers format dates as UTC
 * xsd:dateTime, request RFC 3161 time stamps over HTTP or an RFC3161Connection, and run a core
 * XMLDSig check.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.afirma.rfc3161.AFirmaURLStreamHandlerFactoryImpl;
import es.bralera.signatura.afirma.rfc3161.RFC3161Connection;
import es.bralera.signatura.afirma.rfc3161.TsaOutputStream;
import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DigestException;
import es.bralera.signatura.error.DocumentoXAdESException;
import es.bralera.signatura.error.GeneracionSelloException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.CRL;
import es.mityc.firmaJava.libreria.utilidades.UtilidadTratarNodo;
import es.mityc.firmaJava.libreria.xades.DatosFirma;
import es.mityc.firmaJava.libreria.xades.ResultadoEnum;
import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;
import es.mityc.firmaJava.libreria.xades.ValidarFirmaXML;
import es.mityc.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XAdESUtil {
	
	
	/**
	 * Namespace for every ds: element the builders create (DigestMethod, DigestValue,
	 * X509IssuerName, CanonicalizationMethod and so on), and the namespace that getSignatureValues
	 * searches.
	 */
	private String ds = "http://www.w3.org/2000/09/xmldsig#";
	
	/**
	 * Namespace for every etsi: element the builders create. The only constructor overwrites this
	 * initial value, so the namespace written always comes from the caller.
	 */
	private String etsi = "http://uri.etsi.org/01903/v1.2.2#";
	
	
	public static final String OID_SHA1 = "1.3.14.3.2.26";
	
	
	/**
	 * Fixes the ETSI namespace for all build methods of this instance; getNamespace hands it back
	 * unchanged.
	 */
	public XAdESUtil(String etsi){
		this.etsi = etsi;
	}
	
	public String getNamespace(){
		return this.etsi;
	}
	
	
	/**
	 * Valida la firma dado un XML XADeS
	 * @param datos documento XAdES con firma
	 * @return resultado de la validacion.
	 */
	public static List<ResultadoValidacion> validarXAdES(byte[] datos) throws CustodiaException{
		//Validamos que sea un documento XML valido
		if(esXMLValido(datos)==false){
			// Well-formedness is checked first, so malformed bytes fail with their own message
			// before the signature library sees them.
			BitLog.debug("XAdESUtil No es un documento XML valido");
			throw new DocumentoXAdESException("Error durante la validación del documento XAdES. El documento XAdES no es un XML valido");
		}
		//Validamos la firma
	    ValidarFirmaXML vXML = new ValidarFirmaXML();
	    List<ResultadoValidacion> resultadosValidacion;
		try {
			// Any FirmaXMLError from the library becomes a DocumentoXAdESException that carries
			// the error's text.
			resultadosValidacion = vXML.validar(datos,".",null);
		} catch (FirmaXMLError ex) {
			throw new DocumentoXAdESException("Error durante la validación del documento XAdES:"+ex.toString());
		}
		//Miramos la validez de las firmas de manera extensa
		for (ResultadoValidacion resultVal : resultadosValidacion) {
			// A signature fails when either flag says so: isValidate is false, or the result is
			// anything other than VALID. The first failing signature aborts the whole call, so a
			// returned list holds only valid signatures. An empty list passes straight through.
			if (!resultVal.isValidate() || !resultVal.getResultado().equals(ResultadoEnum.VALID)) {
				BitLog.debug("XAdESUtil. Error durante la validación del documento XAdES. La firma "+resultVal.getDatosFirma().getSigValueId()+" no valida");
				throw new DocumentoXAdESException("Error durante la validación del documento XAdES. La firma "+resultVal.getDatosFirma().getSigValueId()+" no valida");
			}
		}
		return resultadosValidacion;
	}
	
	
	/**
	 * Valida la firma dado un XML XADeS
	 * @param dom documento XAdES con firma
	 * @return resultado de la validacion.
	 */
	public static List<ResultadoValidacion> validarXAdES(Document dom) throws CustodiaException{		
		//Validamos la firma
	    ValidarFirmaXML vXML = new ValidarFirmaXML();
	    List<ResultadoValidacion> resultadosValidacion;
		try {
			// Same flow as the byte[] overload, but without the parse check, because the input is
			// already a Document.
			resultadosValidacion = vXML.validar(dom,".",null);
		} catch (FirmaXMLError ex) {
			throw new DocumentoXAdESException("Error durante la validación del documento XAdES:"+ex.toString());
		}
		//Miramos la validez de las firmas de manera extensa
		for (ResultadoValidacion resultVal : resultadosValidacion) {
			// Rejects on the first signature that is not fully VALID, exactly like the byte[]
			// overload.
			if (!resultVal.isValidate() || !resultVal.getResultado().equals(ResultadoEnum.VALID)) {
				BitLog.debug("XAdESUtil. Error durante la validación del documento XAdES. La firma "+resultVal.getDatosFirma().getSigValueId()+" no valida");
				throw new DocumentoXAdESException("Error durante la validación del documento XAdES. La firma "+resultVal.getDatosFirma().getSigValueId()+" no valida");
			}
		}
		return resultadosValidacion;
	}
	
	
	public static boolean esXMLValido(byte[] datos){
		// The factory serves only as a well-formedness test; the Document it builds is discarded.
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		//No se resuelven entidades externas al parsear
		try{
			// With external general and parameter entities switched off, parsing the input does
			// not load outside resources that it references.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(ParserConfigurationException pce){
			// If the parser does not support these features, the check still runs with the
			// parser's default entity handling.
			BitLog.debug("XAdESUtil. No se pueden desactivar las entidades externas:"+pce.toString());
		}
		boolean isOk = false;
		try{
			BitLog.debug("XAdESUtil. parseando XML para detectar si es valido");
			// Any failure lands in the catch and yields false. That includes an empty array and a
			// null array, because ByteArrayInputStream rejects null with an exception inside this
			// try.
			dbf.newDocumentBuilder().parse(new ByteArrayInputStream(datos));
			isOk = true;
		}catch(Exception ex){
			ex.printStackTrace();
			isOk = false;
		}
		BitLog.debug("XAdESUtil. datos conforman XML válido = "+isOk);
		return isOk;
	}
	
	
	public static int obtenerNivelFirmaXAdES(byte[] datos) throws CustodiaException{
		// Full validation runs first, so any invalid signature throws instead of returning a
		// count. The count is the number of levels getNivelesFirma builds; for example, one
		// signature plus one countersignature over it gives 2.
		List<ResultadoValidacion> resultadosValidacion = validarXAdES(datos);
		int nivelesFirma = getNivelesFirma(resultadosValidacion).size();
		BitLog.debug("XAdESUtil. Se detectan "+nivelesFirma+" niveles de firma");
		return nivelesFirma;
	}
	
	/**
	 * Devuelve si el resultado de validación valida pertenece a una firma root o a una contrafirma
	 * @param resultVal
	 * @return
	 */
	public static String getContraFirmaId(ResultadoValidacion resultVal){
		// Builds the grouping key. It is NivelFirmaXAdES.root when no signature countersigns this
		// one (the list is null or empty). Otherwise it is the SigValueIds of the countersigners,
		// in list order, joined with NivelFirmaXAdES.separador. Example: countersigned by S2 and
		// S3 gives S2, separador, S3, with no trailing separator.
		StringBuffer contraFirmaId = new StringBuffer();
	    //Vemos que firmas contrafirman a otras
	    ArrayList<ResultadoValidacion> resulContraFirmadoPor = resultVal.getContrafirmadoPor();
	    //Comprobamos si la firma es root 
	    if (resulContraFirmadoPor != null) {
	        if (resulContraFirmadoPor.size()==0){
	        	BitLog.debug("XAdESUtil. La firma "+resultVal.getDatosFirma().getSigValueId()+" es root");
	        	return NivelFirmaXAdES.root;
	        }else{
	            //Concatenamos los identificadores de las firmas que la contrafirman
	            for(int i=0; i<resulContraFirmadoPor.size(); i++){
	            	DatosFirma firmaPor = resulContraFirmadoPor.get(i).getDatosFirma();
	            	contraFirmaId.append(firmaPor.getSigValueId());
	            	// The separator goes only between ids, so a single countersigner yields its
	            	// bare id.
	            	if(i<resulContraFirmadoPor.size()-1){
	            		contraFirmaId.append(NivelFirmaXAdES.separador);
	            	}
	            }
	            BitLog.debug("XAdESUtil. La firma "+resultVal.getDatosFirma().getSigValueId()+" esta contrafirmada por "+contraFirmaId);
	            return contraFirmaId.toString();
	        }
	    }else{
	    	BitLog.debug("XAdESUtil. La firma "+resultVal.getDatosFirma().getSigValueId()+" es root");
    		return NivelFirmaXAdES.root;
	    }
	}
	
	
	/**
	 * Devuelve una lista de nodos (ordenada) representando los niveles de firma 
	 * @param resultadosValidacion
	 * @return Los niveles ordenados de firma detectados en el documento XAdES
	 */
	public static ArrayList<NivelFirmaXAdES> getNivelesFirma(List<ResultadoValidacion> resultadosValidacion){
		// Signatures that share the same countersigner key are grouped into one NivelFirmaXAdES,
		// and the groups are then chained into an ordered list.
		ArrayList<NivelFirmaXAdES> niveles = new ArrayList<NivelFirmaXAdES>();
		String contraFirmaId;
		HashMap<String,NivelFirmaXAdES> hashNiveles = new HashMap<String, NivelFirmaXAdES>();
		//Para cada nivel
		for (ResultadoValidacion resultVal : resultadosValidacion) {
			contraFirmaId = getContraFirmaId(resultVal);
			// The first signature seen with a key creates the level; later ones with the same key
			// are added to it. So all signatures countersigned by the same set end up on one
			// level.
			NivelFirmaXAdES nivelActual = hashNiveles.get(contraFirmaId);
			//Preparamos el HashMap de los niveles
			if(nivelActual==null){
				nivelActual = new NivelFirmaXAdES(resultVal);
				BitLog.debug("XAdESUtil. Firma encontrada en nuevo nivel de firma:"+nivelActual.getIdFirmaNivel());
				//Metemos el nivel en el HashMap
				hashNiveles.put(contraFirmaId, nivelActual);
			}else{
				BitLog.debug("XAdESUtil. Firma encontrada en nivel existente:"+nivelActual.getIdFirmaNivel());
				nivelActual.addFirma(resultVal);
			}
		}
		//Empezamos a poner orden extrayendo el primer nivel
		int numNiveles = hashNiveles.size();
		BitLog.debug("XAdESUtil. Se procede a poner orden en los niveles");
		// An empty validation list produces an empty result.
		if(numNiveles>0){
			// Ordering starts at the level keyed root, which holds the signatures that no other
			// signature countersigns.
			NivelFirmaXAdES nivelActual = hashNiveles.get(NivelFirmaXAdES.root);
			niveles.add(nivelActual);
			BitLog.debug("XAdESUtil. Empezamos por firmas de root:"+nivelActual.getIdFirmaNivel());
			//Buscamos los niveles siguientes
			for(int i=0; i<numNiveles-1;i++){
				// Each next level is the one keyed by the current level's getIdFirmaNivel(), so
				// the chain relies on that id matching the key format built by getContraFirmaId.
				// The numNiveles-1 steps give one entry per key. Example: B countersigns A, so B
				// is keyed root and A is keyed by B's id; if B's level reports B's id, the list is
				// [B's level, A's level].
				nivelActual = hashNiveles.get(nivelActual.getIdFirmaNivel());
				niveles.add(nivelActual);
				BitLog.debug("XAdESUtil. Siguientes firmas de nivel:"+nivelActual.getIdFirmaNivel());
			}
		}
		return niveles;
	}
	
	/**
	 * Devuelve el valor de la firma de un resultado de validacion
	 * @param resultVal
	 * @return
	 */
	public static String getValorFirma(ResultadoValidacion resultVal){
		String valorFirma = null;
		// The id is resolved with getElementById inside the document held by the validation result
		// itself.
		String idNodoFirma = resultVal.getDatosFirma().getSigValueId();
		BitLog.debug("XAdESUtil: idNodoFirma:"+idNodoFirma);
		//Buscamos el valor de la firma con el identificador proporcionado
		Element eleFirma = UtilidadTratarNodo.getElementById(resultVal.getDoc(), idNodoFirma);
		if(eleFirma!=null){
			// The text of the element's first child is taken as the signature value; if no element
			// carries the id, the method returns null.
			valorFirma = eleFirma.getFirstChild().getNodeValue();
			BitLog.debug("XAdESUtil: Valor firma:"+valorFirma);
		}
		return valorFirma;
	}
	
	/**
	 * Obtiene el nodo Object de una firma dado el SignatureValueId
	 * @param doc
	 * @param idSignatureValue
	 * @return
	 */
	public static Node getObjectNode(Document doc, String idSignatureValue){
		try{
			// Resolves the SignatureValue element by its Id, then treats that element's parent as
			// the Signature whose direct children are scanned.
			Element signatureValueElement = UtilidadTratarNodo.getElementById(doc, idSignatureValue);
			if (signatureValueElement == null) {
				BitLog.debug("XAdESUtil: No se ha encontrado ningun nodo de firma con id:"+idSignatureValue );
				return null;
			}
			Node signatureNode = signatureValueElement.getParentNode();
			NodeList childs = signatureNode.getChildNodes();
			boolean find = false;
			Node childNode = null;
			// Matches the first direct child whose local name is Object, in any namespace. When
			// there are several Object children only the first counts, and childNode keeps that
			// match once the loop exits.
			for (int i = 0; i < childs.getLength() && !find; i++) {
				childNode = childs.item(i);
				find = "Object".equals(childNode.getLocalName());
			}
			if (!find) {
				BitLog.debug("XAdESUtil: No se ha encontrado el nodo Object de la firma con id:"+idSignatureValue );
				return null;
			}
			BitLog.debug("XAdESUtil: Nodo encontrado "+childNode.getNodeName());
			return childNode;
		}catch(Exception e){
			BitLog.debug("XAdESUtil: Error inesperado buscando el nodo Object de la firma con id:"+idSignatureValue +" Error:"+e.toString());
			return null;
		}
	}
	
	/**
	 * Obtiene el nodo Signature de una firma dado el SignatureValueId
	 * @param doc
	 * @param idSignatureValue
	 * @return
	 */
	public static Node getSignatureNode(Document doc, String idSignatureValue){
		try{
			Element signatureValueElement = UtilidadTratarNodo.getElementById(doc, idSignatureValue);
			if (signatureValueElement == null) {
				BitLog.debug("XAdESUtil: No se ha encontrado ningun nodo de firma con id:"+idSignatureValue );
				return null;
			}
			// Returns the parent of the SignatureValue element, which the other lookups and
			// buildXAdESA treat as the Signature element.
			return signatureValueElement.getParentNode();
		}catch(Exception e){
			BitLog.debug("XAdESUtil: Error inesperado buscando el nodo Signature de la firma con id:"+idSignatureValue +" Error:"+e.toString());
			return null;
		}
	}
	
	/**
	 * Obtiene el nodo KeyInfo de una firma dado el SignatureValueId
	 * @param doc
	 * @param idSignatureValue
	 * @return
	 */
	public static Node getKeyInfoNode(Document doc, String idSignatureValue){
		try{
			Element signatureValueElement = UtilidadTratarNodo.getElementById(doc, idSignatureValue);
			if (signatureValueElement == null) {
				BitLog.debug("XAdESUtil: No se ha encontrado ningun nodo de firma con id:"+idSignatureValue );
				return null;
			}
			Node signatureNode = signatureValueElement.getParentNode();
			NodeList childs = signatureNode.getChildNodes();
			boolean find = false;
			Node childNode = null;
			// Same first-match scan as getObjectNode, but matching the local name KeyInfo.
			for (int i = 0; i < childs.getLength() && !find; i++) {
				childNode = childs.item(i);
				find = "KeyInfo".equals(childNode.getLocalName());
			}
			if (!find) {
				BitLog.debug("XAdESUtil: No se ha encontrado el nodo KeyInfo de la firma con id:"+idSignatureValue );
				return null;
			}
			BitLog.debug("XAdESUtil: Nodo encontrado "+childNode.getNodeName());
			return childNode;
		}catch(Exception e){
			BitLog.debug("XAdESUtil: Error inesperado buscando el nodo KeyInfo de la firma con id:"+idSignatureValue +" Error:"+e.toString());
			return null;
		}
	}
	
	/** 
	 * Recorre el nodo buscando un nodo hijo por su nombre y 
	 * lo devuelve en caso de que lo encuentre
	*/
	public static Node getNodeByName(Node parent, String nodeName) {
		// Only direct children are compared, and by local name, so any prefix matches. The first
		// match wins, null means none, and parent must not be null.
		NodeList listNodes = parent.getChildNodes();
		Node item = null;
		boolean findUnsigned = false;
		for (int i = 0; i < listNodes.getLength() && !findUnsigned; i++) {
			item = listNodes.item(i);
			if (nodeName.equals(item.getLocalName())) {
				BitLog.debug("XAdESUtil: Nodo encontrado por nombre:"+item.getNodeName());
				findUnsigned = true;
			}
		}
		return findUnsigned ? item : null;
	}
	
	/**
	 * Construye la estructura basica de un XAdES
	 * 
	 * @param doc
	 * @param signingTime
	 * @param digestMethod
	 * @param digestValue
	 * @param issuerName
	 * @param serialNumber
	 * @return
	 */
	public DOMStructure buildXAdES(Document doc,
			String signingTime, String digestMethod, String digestValue,
			String issuerName, String serialNumber){
		
		// Builds QualifyingProperties > SignedProperties > SignedSignatureProperties, holding
		// SigningTime, SigningCertificate/Cert (CertDigest, IssuerSerial) and
		// SignaturePolicyIdentifier, in that child order. The nodes are created by doc but never
		// attached to it; the caller places the returned DOMStructure.
		Node qualifyingPropertiesNode =  doc.createElementNS (etsi, "etsi:QualifyingProperties");
		
		Element signedPropertiesNode = doc.createElementNS (etsi, "etsi:SignedProperties");
		// Gives SignedProperties a fixed Id that a signature Reference can point to. Declaring it
		// an ID attribute lets getElementById resolve it inside the DOM.
		signedPropertiesNode.setAttributeNS(null, "Id", "idSignedProperties");
		signedPropertiesNode.setIdAttributeNS(null, "Id", true);
		qualifyingPropertiesNode.appendChild(signedPropertiesNode);
		
		Node signedSignaturePropertiesNode = doc.createElementNS (etsi, "etsi:SignedSignatureProperties");
		signedPropertiesNode.appendChild(signedSignaturePropertiesNode);
		
		Node signingTimeNode = doc.createElementNS (etsi, "etsi:SigningTime");
		signingTimeNode.appendChild(doc.createTextNode(signingTime));
		signedSignaturePropertiesNode.appendChild(signingTimeNode);
		
		Node signingCertificateNode = doc.createElementNS (etsi, "etsi:SigningCertificate");
		signedSignaturePropertiesNode.appendChild(signingCertificateNode);
		
		Node certNode = doc.createElementNS (etsi, "etsi:Cert");
		signingCertificateNode.appendChild(certNode);
		
		Node certDigestNode = doc.createElementNS (etsi, "etsi:CertDigest");
		certNode.appendChild(certDigestNode);
		
		Element digestMethodNode =  doc.createElementNS (ds, "ds:DigestMethod");
		// The Algorithm URI and the digest text are both written exactly as supplied. Nothing here
		// computes the certificate digest, so digestValue must already match digestMethod.
		digestMethodNode.setAttribute("Algorithm", digestMethod);
		certDigestNode.appendChild(digestMethodNode);
		
		Node digestValueNode =  doc.createElementNS (ds, "ds:DigestValue");
		digestValueNode.appendChild(doc.createTextNode(digestValue));
		certDigestNode.appendChild(digestValueNode);
		
		Node issuerSerialNode = doc.createElementNS (etsi, "etsi:IssuerSerial");
		certNode.appendChild(issuerSerialNode);
		
		Node x509IssuerNameNode = doc.createElementNS (ds, "ds:X509IssuerName");
		x509IssuerNameNode.appendChild(doc.createTextNode(issuerName));
		issuerSerialNode.appendChild(x509IssuerNameNode);
		
		Node x509SerialNumberNode = doc.createElementNS (ds, "ds:X509SerialNumber");
		// Issuer name and serial number are copied as given, so the caller decides their text
		// form.
		x509SerialNumberNode.appendChild(doc.createTextNode(serialNumber));
		issuerSerialNode.appendChild(x509SerialNumberNode);
		
		Node signaturePolicyIdentifierNode = doc.createElementNS (etsi, "etsi:SignaturePolicyIdentifier");
		signedSignaturePropertiesNode.appendChild(signaturePolicyIdentifierNode);
		
		Node signaturePolicyImpliedNode = doc.createElementNS (etsi, "etsi:SignaturePolicyImplied");
		// An empty SignaturePolicyImplied element states that no explicit signature policy is
		// referenced.
		signaturePolicyIdentifierNode.appendChild(signaturePolicyImpliedNode);
		
		return new DOMStructure(qualifyingPropertiesNode);
	}
	
	/*
	  	Para la construccion de los XAdES se recuperan los nodos del XAdES con firmas enveloped y,
	 	aprovechando la estructura DOM, se van incluyendo los nodos requeridos para cada nivel.

	  XAdES-T
	  
		Los parametros necesarios son:
		
			- documento XAdES
			- lista de sellos
			- firma (resultadoValidacion)
	 */
	
	public void buildXAdEST(Document doc, SelloListadoData sellos, ResultadoValidacion resultVal){
		//Navegamos hasta la firma correcta
		Node signatureNode = getObjectNode(doc,resultVal.getDatosFirma().getSigValueId());
		//Navegamos hasta el nodo UnsignedSignatureProperties
		Node qualifyingPropertiesNode = getNodeByName(signatureNode, "QualifyingProperties");
		// Expects the signature to have an Object holding QualifyingProperties; both must be
		// present for this navigation to work.
		Node unsignedPropertiesNode = getNodeByName(qualifyingPropertiesNode, "UnsignedProperties");
		Node unsignedSignaturePropertiesNode;
		// Creates UnsignedProperties together with UnsignedSignatureProperties when the first is
		// absent. When UnsignedProperties exists without UnsignedSignatureProperties, only the
		// latter is created. Either way, the later builders find the container.
		if(unsignedPropertiesNode==null){
			//Si no hay nodo UnsignedProperties, hay que crearlo
			BitLog.debug("XAdESUtil: La firma no contiene un nodo UnsignedProperties");
			unsignedPropertiesNode = doc.createElementNS(etsi,"etsi:UnsignedProperties");
			qualifyingPropertiesNode.appendChild(unsignedPropertiesNode);
			unsignedSignaturePropertiesNode = doc.createElementNS(etsi,"etsi:UnsignedSignatureProperties");
			unsignedPropertiesNode.appendChild(unsignedSignaturePropertiesNode);
		}else{
			BitLog.debug("XAdESUtil: La firma contiene un nodo UnsignedProperties");
			unsignedSignaturePropertiesNode = getNodeByName(unsignedPropertiesNode,"UnsignedSignatureProperties");
			if(unsignedSignaturePropertiesNode==null){
				BitLog.debug("XAdESUtil: La firma no contiene un nodo UnsignedSignatureProperties");
				unsignedSignaturePropertiesNode = doc.createElementNS(etsi,"etsi:UnsignedSignatureProperties");
				unsignedPropertiesNode.appendChild(unsignedSignaturePropertiesNode);
			}
		}
		BitLog.debug("XAdESUitl: Se procede a incluir en el XML los sellos de firmante en el nodo UnsignedSignatureProperties");
		// Appends one SignatureTimeStamp per seal, in list order, after any existing children.
		// Nothing is removed, so a second call adds further stamps. An empty list leaves just the
		// containers.
		for(int i=0; i<sellos.getNumeroFilas(); i++){
			SelloData sello = (SelloData)sellos.getData(i);
			BitLog.debug("XAdESUtil: Sello de firmante:"+i);
			//Nodo de sello
			Node signatureTimeStampNode = doc.createElementNS(etsi,"etsi:SignatureTimeStamp");
			unsignedSignaturePropertiesNode.appendChild(signatureTimeStampNode);
			//Contenido del sello en el nodo
			Node encapsulatedTimeStampNode = doc.createElementNS(etsi,"etsi:EncapsulatedTimeStamp");
			// The token bytes stored in SelloData are written as Base64 text inside
			// EncapsulatedTimeStamp.
			encapsulatedTimeStampNode.appendChild(doc.createTextNode(Base64.toBase64(sello.getEncoded())));
			signatureTimeStampNode.appendChild(encapsulatedTimeStampNode);
			BitLog.debug("XAdESUtil: Sello de firmante:"+i+" adherido");
		}
	}
	
	/*
	  Componer un XAdES-C implica los mismos pasos que una firma XAdES-T pero con nodos en el documento 
	  algo distintos. Por parametros disponemos de:
	  	
	  - El documento a enriquecer
	  - La lista de certificados con cadena de confianza de la firma
	  -	La lista de CRL's/Respuestas OCSP
	  - La firma resultadoValidacion
	 */
	
	public void buildXAdESC(Document doc, List<X509Certificate> certs, List<CRL> crls, List<BasicOCSPResp> ocsps, PeticionData pet, ResultadoValidacion resultVal) throws CertificateEncodingException, NoSuchAlgorithmException, CRLException, IOException{
		//Navegamos hasta la firma correcta
		Node objectNode = getObjectNode(doc,resultVal.getDatosFirma().getSigValueId());
		
		//Navegamos hasta el nodo UnsignedSignatureProperties
		objectNode = getNodeByName(objectNode, "QualifyingProperties");
		// Walks Object > QualifyingProperties > UnsignedProperties > UnsignedSignatureProperties
		// by local name and creates nothing on the way. That path must already exist, for example
		// from buildXAdEST.
		objectNode = getNodeByName(objectNode, "UnsignedProperties");
		objectNode = getNodeByName(objectNode, "UnsignedSignatureProperties");
		
		//Grupo - CompleteCertificateRefs
		//Nodo de referencias a certificados
		BitLog.debug("XAdESUitl: Se procede a incluir en el XML las referencias a certificados del firmante");
		Node completeCertificateRefs = doc.createElementNS(etsi,"etsi:CompleteCertificateRefs");
		objectNode.appendChild(completeCertificateRefs);
		//Certificados recuperados del firmante
		Node certRefs = doc.createElementNS(etsi, "etsi:CertRefs");
		completeCertificateRefs.appendChild(certRefs);
		//Bucle que descarga en el XML los distintos certificados necesarios para obtener el XAdES-C
		for(X509Certificate cert: certs){
			// Each certificate reference carries a SHA-1 digest of the certificate's DER encoding,
			// declared with the matching xmldsig sha1 URI, plus the issuer DN and the serial in
			// decimal. There is one Cert per list entry, in list order.
			String digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
			String digestValue = Base64.toBase64(java.security.MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
			String issuer = cert.getIssuerDN().getName();
			String serial = cert.getSerialNumber().toString();
			BitLog.debug("XAdESUitl: Añadiendo certificado "+issuer+" / "+serial);
			Node certDigest = doc.createElementNS(etsi, "etsi:CertDigest");
			Element tmp_e = doc.createElementNS(ds, "ds:DigestMethod");
			tmp_e.setAttribute("Algorithm", digestMethod);
			certDigest.appendChild(tmp_e);
			Node tmp_n = doc.createElementNS(ds,"ds:DigestValue");
			tmp_n.appendChild(doc.createTextNode(digestValue));
			certDigest.appendChild(tmp_n);
			Node issuerSerial = doc.createElementNS(etsi, "etsi:IssuerSerial");
			tmp_n = doc.createElementNS(ds,"ds:X509IssuerName");
			tmp_n.appendChild(doc.createTextNode(issuer));
			issuerSerial.appendChild(tmp_n);
			tmp_n = doc.createElementNS(ds,"ds:X509SerialNumber");
			tmp_n.appendChild(doc.createTextNode(serial));
			issuerSerial.appendChild(tmp_n);
			Node certNode = doc.createElementNS(etsi, "etsi:Cert");
			certNode.appendChild(certDigest);
			certNode.appendChild(issuerSerial);
			certRefs.appendChild(certNode);
		}
		//Grupos CRLRefs/OCSPRefs
		//Nodo de la información sobre revocaciones
		BitLog.debug("XAdESUitl: Se procede a incluir en el XML la información de estados de revocación del firmante");
		Node completeRevocationRefs = doc.createElementNS(etsi,"etsi:CompleteRevocationRefs");
		// CompleteRevocationRefs is always appended, even when both lists are empty; only its
		// CRLRefs and OCSPRefs children depend on the lists.
		objectNode.appendChild(completeRevocationRefs);
		//Subgrupo CRLRefs
		if(!crls.isEmpty()){
			Node crlRefs = doc.createElementNS(etsi, "etsi:CRLRefs");
			completeRevocationRefs.appendChild(crlRefs);
			BitLog.debug("XAdESUitl: Existen estados de revocación en forma de CRL, creando contenedor.");
			for(CRL crlItem: crls){
				X509CRL crl = crlItem.getX509CRL();
				String digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
				// The digest covers the whole DER-encoded CRL.
				String digestValue = Base64.toBase64(java.security.MessageDigest.getInstance("SHA-1").digest(crl.getEncoded()));
				String issuer = crl.getIssuerDN().getName();
				// IssueTime is the CRL's thisUpdate, written as UTC xsd:dateTime by toXsdDateTime.
				String issueTime = toXsdDateTime(crl.getThisUpdate());
				BitLog.debug("XAdESUitl: Añadiendo CRL "+issuer);
				Node crlDigest =  doc.createElementNS(etsi, "etsi:DigestAlgAndValue");
				Element tmp_e = doc.createElementNS(ds,"ds:DigestMethod");
				tmp_e.setAttribute("Algorithm", digestMethod);
				crlDigest.appendChild(tmp_e);
				Node tmp_n = doc.createElementNS(ds,"ds:DigestValue");
				tmp_n.appendChild(doc.createTextNode(digestValue));
				crlDigest.appendChild(tmp_n);
				Element crlIdentifier = doc.createElementNS(etsi, "etsi:CRLIdentifier");
				// Every CRLRef and OCSPRef gets the same URI, the single one held in PeticionData,
				// rather than a source per item.
				crlIdentifier.setAttribute("URI", pet.getUrl());
				tmp_n = doc.createElementNS(etsi,"etsi:Issuer");
				tmp_n.appendChild(doc.createTextNode(issuer));
				crlIdentifier.appendChild(tmp_n);
				tmp_n = doc.createElementNS(etsi,"etsi:IssueTime");
				tmp_n.appendChild(doc.createTextNode(issueTime));
				crlIdentifier.appendChild(tmp_n);
				Node crlNode = doc.createElementNS(etsi, "etsi:CRLRef");
				// Inside CRLRef the digest comes before the identifier, whereas OCSPRef below puts
				// the identifier first.
				crlNode.appendChild(crlDigest);
				crlNode.appendChild(crlIdentifier);
				crlRefs.appendChild(crlNode);
			}
		}else{
			BitLog.debug("XAdESUitl: No existen estados de revocación en forma de CRL, se omite el contenedor.");
		}
		//Subgrupo OCSPRefs
		if(!ocsps.isEmpty()){
			Node ocspRefs = doc.createElementNS(etsi, "etsi:OCSPRefs");
			completeRevocationRefs.appendChild(ocspRefs);
			BitLog.debug("XAdESUitl: Existen estados de revocación en forma de respuesta OCSP, creando contenedor.");
			for(BasicOCSPResp ocsp: ocsps){
				String responderId = null;
				String tipoResponder = null;
				//El respondedor puede identificarse por nombre o por clave
				ASN1TaggedObject tagged = (ASN1TaggedObject)ocsp.getResponderId().toASN1Object().toASN1Object();
				switch(tagged.getTagNo()){
				case 1:
					responderId = X509Name.getInstance(tagged.getObject()).toString();
					// The name is passed through X509Principal's DER form into X500Principal, so
					// getName() returns it as an RFC 2253 string.
					X509Principal certX509Principal = new X509Principal(responderId);
					X500Principal cerX500Principal = new X500Principal(certX509Principal.getDEREncoded());
					responderId = cerX500Principal.getName();
					tipoResponder = "ByName";
					break;
				case 2:
				    ASN1OctetString octect = (ASN1OctetString)tagged.getObject();
				    // For byKey, the key hash octets are written as Base64 text.
				    responderId = new String(Base64.toBase64(octect.getOctets()));
				    tipoResponder = "ByKey";
				    break;
				}
				//Fecha de respuesta (producto)
				String producedAt = toXsdDateTime(ocsp.getProducedAt());
				String digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
				// The digest covers the whole encoded BasicOCSPResp.
				String digestValue = Base64.toBase64(java.security.MessageDigest.getInstance("SHA-1").digest(ocsp.getEncoded()));
				BitLog.debug("XAdESUitl: Añadiendo respuesta OCSP "+producedAt);
				Element ocspIdentifier = doc.createElementNS(etsi, "etsi:OCSPIdentifier");
				ocspIdentifier.setAttribute("URI", pet.getUrl());
				Node tmp_n = doc.createElementNS(etsi, "etsi:ResponderID");
				// The child element is named after the choice, giving etsi:ByName or etsi:ByKey.
				Node tmp_n2 = doc.createElementNS(etsi, "etsi:"+tipoResponder);
				tmp_n2.appendChild(doc.createTextNode(responderId));
				tmp_n.appendChild(tmp_n2);
				ocspIdentifier.appendChild(tmp_n);
				tmp_n = doc.createElementNS(etsi, "etsi:ProducedAt");
				tmp_n.appendChild(doc.createTextNode(producedAt));
				ocspIdentifier.appendChild(tmp_n);
				Node ocspDigest =  doc.createElementNS(etsi, "etsi:DigestAlgAndValue");
				Element tmp_e = doc.createElementNS(ds,"ds:DigestMethod");
				tmp_e.setAttribute("Algorithm", digestMethod);
				ocspDigest.appendChild(tmp_e);
				tmp_n = doc.createElementNS(ds,"ds:DigestValue");
				tmp_n.appendChild(doc.createTextNode(digestValue));
				ocspDigest.appendChild(tmp_n);
				Node ocspNode = doc.createElementNS(etsi, "etsi:OCSPRef");
				ocspNode.appendChild(ocspIdentifier);
				ocspNode.appendChild(ocspDigest);
				ocspRefs.appendChild(ocspNode);
			}
		}else{
			BitLog.debug("XAdESUitl: No existen estados de revocación en forma de respuesta OCSP, se omite el contenedor.");
		}
	}

	/**
	 * Incrusta un sello en un XAdES-C y lo convierte en un XAdES-X
	 * 
	 * Se navega por el árbol DOM hasta el nodo UnsignedSignatureProperties y se incluye el 
	 * nodo "SigAndRefsTimeStamp" con su método de canonicalización y el sello encapsulado.
	 * 
	 * @param doc
	 * @param sello
	 * @param resultVal 
	 * @throws FirmaXMLError 
	 */

	public void buildXAdESX(Document doc, SelloData sello, ResultadoValidacion resultVal) throws FirmaXMLError{
		BitLog.debug("XAdESUtil: incrustando sello de custodia en XAdES-C para que sea un XAdES-X");
		// Only this canonicalizer's URI is used, to label the time stamp with C14N 1.1 without
		// comments.
		Canonicalizer11_OmitComments c14n = new Canonicalizer11_OmitComments();
		BitLog.debug("XAdESUtil: localizando UnsignedSignatureProperties para firmante "+resultVal.getDatosFirma().getSigValueId());
		Node objectNode = getObjectNode(doc, resultVal.getDatosFirma().getSigValueId());
		// obtenerNodos searches objectNode with argument 3, and the first
		// UnsignedSignatureProperties it returns is used; that element must already exist.
		Node unsignedSignaturePropertiesNode = (Node) UtilidadTratarNodo.obtenerNodos((Element) objectNode, 3, "UnsignedSignatureProperties").get(0);
		BitLog.debug("XAdESUtil: creando nodo SigAndRefsTimeStamp"); 
		Node sigAndRefsTimeStampNode = doc.createElementNS(etsi,"etsi:SigAndRefsTimeStamp");
		BitLog.debug("XAdESUtil: creando nodo CanonizalizationMethod"); 
		Element canonizalizationMethodNode = doc.createElementNS(ds, "ds:CanonicalizationMethod");
		canonizalizationMethodNode.setAttribute("Algorithm", c14n.engineGetURI());
		BitLog.debug("XAdESUtil: creando nodo EncapsulatedTimeStamp"); 
		Node encapsulatedTimeStampNode = doc.createElementNS(etsi,"etsi:EncapsulatedTimeStamp");
		// The seal is embedded exactly as given. This method neither hashes the signature and
		// references nor checks what the token covers, so the caller must stamp the right
		// canonicalized data.
		encapsulatedTimeStampNode.appendChild(doc.createTextNode(Base64.toBase64(sello.getEncoded())));
		sigAndRefsTimeStampNode.appendChild(canonizalizationMethodNode);
		sigAndRefsTimeStampNode.appendChild(encapsulatedTimeStampNode);
		// SigAndRefsTimeStamp is appended after whatever properties are already present.
		unsignedSignaturePropertiesNode.appendChild(sigAndRefsTimeStampNode);	
	}
	
	/*
	 Creación de un XAdES-X-L (XAdES-XL) desde un XAdES-X
	 */
	
	public void buildXAdESXL(Document doc, List<X509Certificate> certs, List<CRL> crls, List<BasicOCSPResp> ocsps, ResultadoValidacion resultVal) throws CertificateEncodingException, CRLException, IOException, FirmaXMLError{
		BitLog.debug("XAdESUtil: incrustando valores de certificados, CRL y OCSP para obtener un XAdES-XL");
		String sigValueID = resultVal.getDatosFirma().getSigValueId();
		BitLog.debug("XAdESUtil: localizando UnsignedSignatureProperties para firmante "+sigValueID);
		Node objectNode = getObjectNode(doc, resultVal.getDatosFirma().getSigValueId());
		// Same lookup as buildXAdESX, so UnsignedSignatureProperties must already exist.
		Node unsignedSignaturePropertiesNode = (Node) UtilidadTratarNodo.obtenerNodos((Element) objectNode, 3, "UnsignedSignatureProperties").get(0);
		//Lista de valores de certificados
		BitLog.debug("XAdESUtil: creando contenedor CertificateValues"); 
		Node certificateValuesNode = doc.createElementNS(etsi,"etsi:CertificateValues");
		// Certificates are embedded as Base64 of their DER encoding, in list order.
		// CertificateValues is appended even when the list is empty.
		for(int i=0; i<certs.size();i++){
			BitLog.debug("XAdESUtil: incrustando valor de certificado "+(i+1)+" de "+certs.size()); 
			Node nodoCertificado = doc.createElementNS(etsi,"etsi:EncapsulatedX509Certificate");
			nodoCertificado.appendChild(doc.createTextNode(Base64.toBase64(certs.get(i).getEncoded())));
			certificateValuesNode.appendChild(nodoCertificado);
		}
		unsignedSignaturePropertiesNode.appendChild(certificateValuesNode);
		//Revocaciones (OCSP/CRL)
		BitLog.debug("XAdESUtil: creando contenedor RevocationValues"); 
		Node revocationValuesNode = doc.createElementNS(etsi,"etsi:RevocationValues");
		//Lista de valores de CRL
		if(crls.size()>0){
			BitLog.debug("XAdESUtil: creando contenedor CRLValues");
			Node CRLValuesNode = doc.createElementNS(etsi, "etsi:CRLValues");
			for(int i=0; i<crls.size();i++){
				BitLog.debug("XAdESUtil: incrustando valor de CRL "+(i+1) + " de "+crls.size()); 
				Node nodoCRL = doc.createElementNS(etsi,"etsi:EncapsulatedCRLValue");
				nodoCRL.appendChild(doc.createTextNode(Base64.toBase64(crls.get(i).getX509CRL().getEncoded())));
				CRLValuesNode.appendChild(nodoCRL);
			}
			revocationValuesNode.appendChild(CRLValuesNode);
		}
		//Lista de valores de OCSP
		if(ocsps.size()>0){
			BitLog.debug("XAdESUtil: creando contenedor OCSPValues"); 
			Node OCSPValuesNode = doc.createElementNS(etsi, "etsi:OCSPValues");
			for(int i=0; i<ocsps.size();i++){
				BitLog.debug("XAdESUtil: incrustando valor de respuesta OCSP "+(i+1)+" de "+ocsps.size());
				Node nodoOCSP = doc.createElementNS(etsi, "etsi:EncapsulatedOCSPValue");
				nodoOCSP.appendChild(doc.createTextNode(Base64.toBase64(ocsps.get(i).getEncoded())));
				OCSPValuesNode.appendChild(nodoOCSP);
			}
			revocationValuesNode.appendChild(OCSPValuesNode);
		}
		unsignedSignaturePropertiesNode.appendChild(revocationValuesNode);
	}
	
	
	/*
	 XAdES-A (o XAdES permanente)
	 */
	
	public void buildXAdESA(Document doc, SelloListadoData listaSellos, ResultadoValidacion resultVal) throws FirmaXMLError, XMLSecurityException{
		BitLog.debug("XAdESUtil: incrustando sellos de archivo para obtener un XAdES-XL");
		String sigValueID = resultVal.getDatosFirma().getSigValueId();
		BitLog.debug("XAdESUtil: localizando UnsignedSignatureProperties para firmante "+sigValueID);
		Node objectNode = getObjectNode(doc, resultVal.getDatosFirma().getSigValueId());
		Node unsignedSignaturePropertiesNode = (Node) UtilidadTratarNodo.obtenerNodos((Element) objectNode, 3, "UnsignedSignatureProperties").get(0);
		//Buscamos el metodo de canonicalizacion usado en el XML
		Element signature = (Element) getSignatureNode(doc, sigValueID);
		// ArchiveTimestamp reuses the canonicalization URI declared in this signature's
		// SignedInfo. The URI is read by parsing the Signature element with the Apache
		// XMLSignature class and a null base URI.
		String c14n = new XMLSignature(signature,null).getSignedInfo().getCanonicalizationMethodURI();
		//Un nodo ArchiveTimestamp por cada sello de archivo
		BitLog.debug("XAdESUtil: creando contenedores ArchiveTimestamp para cada sello de archivado"); 
		// Adds one ArchiveTimestamp per seal, in list order, each with its own copy of
		// CanonicalizationMethod.
		for(int i=0; i<listaSellos.getNumeroFilas();i++){
			BitLog.debug("XAdESUtil: incrustando valor de sello "+(i+1)+" de "+listaSellos.getNumeroFilas());
			SelloData sello = (SelloData) listaSellos.getData(i);
			Node nodoSello = doc.createElementNS(etsi, "etsi:ArchiveTimestamp");
			Element canonizalizationMethodNode = doc.createElementNS(ds, "ds:CanonicalizationMethod");
			canonizalizationMethodNode.setAttribute("Algorithm", c14n);
			Node encapsulatedTimeStampNode = doc.createElementNS(etsi,"etsi:EncapsulatedTimeStamp");
			encapsulatedTimeStampNode.appendChild(doc.createTextNode(Base64.toBase64(sello.getEncoded())));
			nodoSello.appendChild(canonizalizationMethodNode);
			nodoSello.appendChild(encapsulatedTimeStampNode);
			unsignedSignaturePropertiesNode.appendChild(nodoSello);
		}
	}
	
	public List<String> getSignatureValues(Document doc){
		List<String> signatureValues = new ArrayList<String>();

		// Collects the text of every ds:SignatureValue in document order, countersignatures
		// included. The lookup is namespace-qualified, so it needs a namespace-aware DOM to match
		// anything.
		NodeList signatureValueNodes = doc.getElementsByTagNameNS(ds, "SignatureValue");
		for (int i=0; i<signatureValueNodes.getLength(); i++){
			Node signatureValueNode = signatureValueNodes.item(i);
			// Reads the text of the first child node only.
			signatureValues.add(signatureValueNode.getFirstChild().getNodeValue());
		}
		return signatureValues;
	}
	
	
	
///***************** 
//* Metodos Privados
//***************** */
	
	private static String toXsdDateTime(java.util.Date fecha){
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// literal Z with the UTC zone gives, for example, 1970-01-01T00:00:00Z for new Date(0).
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(fecha);
	}
	
	private static TimeStampResponse getRFC3161TimeStamp(RFC3161Connection conn, TimeStampRequest req) throws IOException, TSPException, CMSException{
		// Writes the DER request to the connection's TSA stream, flushes it, then reads one
		// response object and parses it as a TimeStampResp. Both streams are closed only after
		// parsing.
		TsaOutputStream dataoutputstream = conn.getTsaOutputStream();
		dataoutputstream.write(req.getEncoded());
		dataoutputstream.flush();
		TimeStampResponse tsr = new TimeStampResponse(TimeStampResp.getInstance(conn.getTsaInputStream().readObject()));
		dataoutputstream.close();
		conn.getTsaInputStream().close();
		return tsr;
	}
	
	private static TimeStampResponse getHTTPTimestamp(HttpURLConnection httpUrlConnection, TimeStampRequest tspReq) throws GeneracionSelloException, IOException, TSPException{
		
		TimeStampResponse tspRsp = null;

		BufferedOutputStream bos = null;

		// RFC 3161 HTTP transport: the body is the DER TimeStampReq, sent and answered with these
		// media types.
		httpUrlConnection.setRequestProperty("Content-Type", "application/timestamp-query");

		httpUrlConnection.setRequestProperty("Accept", "application/timestamp-reply");

		httpUrlConnection.setDoOutput(true); 

		httpUrlConnection.setConnectTimeout(10 * 1000); // 10 segundos de timeout de conexión

		httpUrlConnection.setReadTimeout(10 * 1000); // 10 segundos de timeout de lectura


		// getOutputStream opens the connection. The request must be written and flushed before
		// getResponseCode, which sends it and waits for the reply.
		bos = new BufferedOutputStream(httpUrlConnection.getOutputStream());

		bos.write(tspReq.getEncoded());

		bos.flush();
		int httpStatus = httpUrlConnection.getResponseCode(); 
		// Only HTTP 200 is parsed, reading the body directly as a TimeStampResponse. Any other
		// status becomes a GeneracionSelloException that names the status and the URL.
		if (httpStatus == HttpURLConnection.HTTP_OK) {
			tspRsp = new TimeStampResponse(httpUrlConnection.getInputStream());
			return tspRsp;
		} 
		else { 
			throw new GeneracionSelloException(" Error " + httpStatus + " conectando con URL: " + httpUrlConnection.getURL().toExternalForm(), false);
		
		}

	}
	
	private static byte[] getDigestSignature (SignerInformation signer, String algoritmo) throws CustodiaException, NoSuchProviderException {
		try {
			MessageDigest sha1 = null;
			// Hashes the TSA signer's raw signature bytes with the requested algorithm from the BC
			// provider. A missing provider or algorithm is wrapped in a DigestException.
			sha1 = MessageDigest.getInstance(algoritmo, "BC");
			sha1.update(signer.getSignature());
			return sha1.digest();
		} catch (NoSuchProviderException nspx) {
			throw new DigestException(nspx);
		} catch (NoSuchAlgorithmException nsax) {
			throw new DigestException(nsax);
		}
	}
	
	private static SelloData sellar(byte[] digest, String digestAlgorithm) throws CustodiaException, NoSuchProviderException {
		SelloData sel = null;
		CustodiaException cux = null;
		TimeStampRequestGenerator tspReqGen = null;
		TimeStampRequest tspReq = null;
		TimeStampResponse tspRsp = null;
		TimeStampToken tspToken = null;
		URL url = null;
		SignerInformation signerSello = null;
		try {
			tspReqGen = new TimeStampRequestGenerator();
			// Asks the TSA to include its certificate in the token; the token validation further
			// down takes the signer certificate from there.
			tspReqGen.setCertReq(true);
			// The nonce is the current time in milliseconds, and the response must echo it.
			// digestAlgorithm must name the hash that produced digest, since both go into the
			// message imprint.
			BigInteger nonceReq = BigInteger.valueOf(System.currentTimeMillis());
			tspReq = tspReqGen.generate(digestAlgorithm, digest, nonceReq);
		
			// The TSA address is fixed here and is also stored in the seal's url field.
			String urlNombre = "http://timestamping.edelweb.fr/service/tsp";
			
			try {
				try {
					url = new URL(urlNombre);
					BitLog.debug("Vamos a sellar con la URL de sellado: " + url);
				} catch (MalformedURLException urle) {
					// Protocolo no estandar: se usa el manejador propio
					String protocol = urlNombre.substring(0, urlNombre.indexOf(":"));
					url = new URL(null, urlNombre, new AFirmaURLStreamHandlerFactoryImpl().createURLStreamHandler(protocol));
					
					BitLog.debug("Ha ocrrido un eror de MalformdedURLException. Nueva URL de sellado: " + url);
				}

				URLConnection conn = url.openConnection();
				
				// The connection type picks the transport: any HttpURLConnection, HTTPS included,
				// goes to getHTTPTimestamp; an RFC3161Connection uses its TSA streams; anything
				// else fails.
				if (conn instanceof HttpURLConnection) {						
					tspRsp = getHTTPTimestamp((HttpURLConnection)conn, tspReq);
				} 
				else if (conn instanceof RFC3161Connection) {
					tspRsp = getRFC3161TimeStamp((RFC3161Connection)conn, tspReq);
				} 
				else{
					throw new GeneracionSelloException("El protocolo utilizado para la peticion del timestamp es desconocido. " + url.toExternalForm(), false);
				}
				// 0: sello concedido
				if (tspRsp.getStatus() == 0) {
					BitLog.debug("Sello obtenido con exito");
					tspToken = tspRsp.getTimeStampToken();
					BigInteger nonceRsp = tspToken.getTimeStampInfo().getNonce();
					// A nonce mismatch drops the token and throws, and the catch below records
					// that error, so the seal fails.
					if (!nonceRsp.equals(nonceReq)) {
						tspToken = null;
						throw new GeneracionSelloException("El nonce del la respuesta del TSA no coincide con el nonce enviado en la peticion ", false);
					}
					// The token must cover the digest sent and be signed by the TSA certificate it carries.
					tspRsp.validate(tspReq);
					// Uses the first certificate in the token's store that matches its signer id.
					// This throws if there is none or if the signature does not verify, and the
					// catch records that as a failure.
					tspToken.validate((X509Certificate) tspToken.getCertificatesAndCRLs("Collection", "BC").getCertificates(tspToken.getSID()).iterator().next(), "BC");
					CMSSignedData contentInfo = new CMSSignedData(tspToken.getEncoded());
					// The signer info is kept so getDigestSignature can hash its signature bytes.
					signerSello = contentInfo.getSignerInfos().get(tspToken.getSID());
					
				} else {
					String error = tspRsp.getStatusString();
					BitLog.debug("Sello no obtenido con exito:" + error);
					// A rejected request only records the error with the TSA's status text; the
					// error is thrown after the catch blocks.
					cux = new GeneracionSelloException(" Error " + error + " generando sello en el TSA: " + urlNombre, false); 
				}
			} catch (MalformedURLException mux) {
				cux = new GeneracionSelloException(mux, false);
			} catch (IOException iox) {
				cux = new GeneracionSelloException(iox, false);
			} catch (GeneracionSelloException gsx) {
				cux = gsx;
			} catch (Exception ex) {
				cux = new GeneracionSelloException(ex, false);
			}
			// Any recorded error fails the seal, even after a token was read; a null token with no
			// recorded error gets the generic message.
			if (tspToken == null || cux != null) {
				if (cux == null)
					cux = new GeneracionSelloException(" No existe ninguna URL de sellado activa ", false);
				throw cux;
			} else {
				sel = new SelloData();
				sel.setEncoded(tspToken.getEncoded());
				sel.setMessageDigest(digest);
				// The stored signature digest uses the same algorithm as the message digest.
				byte[] digestSignature = getDigestSignature(signerSello, digestAlgorithm);
				sel.setSignaturaDigest(digestSignature);
				sel.setAlgoritmo(digestAlgorithm);
				sel.setUrl(urlNombre);
				// The seal date is the TSA's genTime, not the local clock.
				Timestamp fechaSellado = new Timestamp(tspToken.getTimeStampInfo().getGenTime().getTime());
				sel.setFechaSellado(fechaSellado);
			}
			return sel;
		} catch (IOException iox) {
			throw new GeneracionSelloException(cux,false);
		}
	}
	
	
	private static boolean validate(Element signature)
	throws MarshalException, XMLSignatureException {
		// Create a DOM XMLSignatureFactory that will be used to unmarshal the
		// document containing the XMLSignature

		DOMValidateContext validationContext = new DOMValidateContext(new X509KeySelector(), signature);
		
		// Asks for the DOM mechanism from the XMLDSigRI provider explicitly, so the result does
		// not depend on which XMLSignatureFactory the JVM picks by default.
		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
		
		// unmarshal the XMLSignature
		javax.xml.crypto.dsig.XMLSignature sig = signatureFactory
				.unmarshalXMLSignature(validationContext);

		// Validate the XMLSignature
		boolean validMessage = sig.validate(validationContext);

		// Check core validation status
		if (validMessage) {
			BitLog.debug("Validación con libreria XMLDSIG: OK");
		} else {
			BitLog.debug("Validación con libreria XMLDSIG: ERROR");
		}
		// Check the signature value state
			BitLog.debug("    Firma RSA valida: " + sig.getSignatureValue().validate(validationContext));

		// Check the validation status of each Reference.

		Iterator i = sig.getSignedInfo().getReferences().iterator();
		// Each Reference is validated and logged with its index. These results do not change the
		// return value, which is core validation alone.
		for (int j = 0; i.hasNext(); j++) {
			Reference ref = (Reference) i.next();
			String refURI = ref.getURI();
			boolean refValid = ref.validate(validationContext);	
			BitLog.debug("    Hash SHA-1 de referencia " + j + " a la "
					+ "URI='" + refURI + "' valida: " + refValid);
			
		}
		return validMessage;
	}
}
