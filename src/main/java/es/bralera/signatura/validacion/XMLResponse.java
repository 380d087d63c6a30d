/*
 * Builds an XML response from a list of certificate validation results, serializes it, and can
 * append a CMS signature of the serialized document. A static initializer reads configuration once
 * per class load. If signing is on, it loads the signing key, certificate, CRLs and chain
 * certificates into static fields that every instance shares. Any setup failure is kept in a
 * static exception, which the constructor rethrows. Callers construct an instance, may call
 * setUTF8, call buildXML, and then read getXML or getXMLBytes.
 */
package es.bralera.signatura.validacion;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Clase que genera un documento XML de respuesta con el resultado 
 * de la validación. Introduce el resultado detallado de varios cerificados 
 * si así lo deseamos.
 */
public class XMLResponse {

	/**
	 * Created by the constructor and used by buildXML to make a fresh document on each call.
	 */
	private DocumentBuilderFactory domFact = null;
	private Document doc = null;
	/**
	 * Elements are cast to ResultadoValidacionCertificado in buildXML and turned into nodes in
	 * list order.
	 */
	private ArrayList listResultadosValidacion;
	/**
	 * Both outputs are assigned only at the end of a buildXML call that succeeds, so they stay
	 * null before that.
	 */
	private String xmlDoc = null;
	private byte[] xmlDocBytes = null;	
	/**
	 * The signing material below is static and shared by all instances; it is loaded only when
	 * firmarXML is true, and otherwise it stays null and sign is never reached.
	 */
	private static PrivateKey privateKey;
	private static X509Certificate publicCertificate;
	private static X509CRL[] crls = null;
	private static boolean firmarXML;
	private static X509Certificate[] certsPath = null;
	/**
	 * Holds the exception caught by the static initializer; the constructor checks it and rethrows
	 * it on every construction.
	 */
	private static BitException bex;
	private boolean isUTF8 = false;
	
    static {
        try {
        	// The configured value must be non-null because toUpperCase is called on it; the
        	// comparison ignores case, so "s" or "S" enables signing and any other value disables
        	// it.
        	String firmaXML = ConfigDAO.getValue(ConfigDAO.FIRMAR_XML_VALIDADOR);
			firmarXML = "S".equals(firmaXML.toUpperCase());
        	if (firmarXML){
				String pathKeyStore = ConfigDAO.getValue(ConfigDAO.PATH_KEY_STORE_VALIDADOR);
				String passwordKeyStore = ConfigDAO.getValue(ConfigDAO.PASSWORD_KEY_STORE_VALIDADOR);
				String pathCrlsValidador = ConfigDAO.getValue(ConfigDAO.PATH_CRLS_VALIDADOR);
				String pathCertsPath = ConfigDAO.getValue(ConfigDAO.PATH_CERTSPATH_VALIDADOR);	    	

				FileInputStream fis;
				fis = new FileInputStream(pathKeyStore);
				// The provider must be registered before KeyStore.getInstance names "BC"; without
				// it that call throws NoSuchProviderException, which is caught below as
				// ERROR_CRIPTO.
				Security.addProvider(new BouncyCastleProvider());
				
				KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
				keyStore.load(fis, passwordKeyStore.toCharArray());
				// Only the first alias from the store's enumeration is used for both the key and
				// the certificate.
				String aliasCertificado = keyStore.aliases().nextElement();
				
				privateKey = (PrivateKey)keyStore.getKey(aliasCertificado, null);			
				publicCertificate = (X509Certificate) keyStore.getCertificate(aliasCertificado);

				// Paths are separated by semicolons and an empty setting skips CRL loading; for
				// example "a.crl;;b.crl" gives countTokens 2, because StringTokenizer skips empty
				// tokens, and the array is filled in order.
				if (!"".equals(pathCrlsValidador)){
					StringTokenizer stk = new StringTokenizer(pathCrlsValidador,";");
					crls=new X509CRL[stk.countTokens()];
					int i= 0;
					while (stk.hasMoreTokens()){
						fis = new FileInputStream((String)stk.nextElement());
				    	// The buffer is sized from available() and filled with a single read call.
				    	byte [] b = new byte[fis.available()];
				    	fis.read(b);
						crls[i++]=CertificadoFactory.getCrl(b); 	    			
					}
				}
				
				// Chain certificates are loaded the same way as the CRLs, from a
				// semicolon-separated list of paths.
				if (!"".equals(pathCertsPath)){
					StringTokenizer stk = new StringTokenizer(pathCertsPath,";");
					certsPath=new X509Certificate[stk.countTokens()];
					int i= 0;
					while (stk.hasMoreTokens()){
						fis = new FileInputStream((String)stk.nextElement());
				    	byte [] b = new byte[fis.available()];
				    	fis.read(b);
				    	certsPath[i++]=CertificadoFactory.getCertificate(b);	    			
					}			
				}            
        	}

		} catch (FileNotFoundException fox) {
			// A static initializer cannot throw checked exceptions, so each failure is wrapped and
			// stored; file and I/O errors map to ERROR_DESCONOCIDO and key store or crypto errors
			// map to ERROR_CRIPTO.
			bex =new BitException("BIT-UNK001",fox, fox.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
		} catch (NoSuchProviderException sux) {
			bex =new BitException("BIT-UNK001",sux, sux.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (KeyStoreException keyx) {
			bex =new BitException("BIT-UNK001",keyx, keyx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (IOException iox) {
			bex =new BitException("BIT-UNK001",iox, iox.getMessage(),ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
		} catch (NoSuchAlgorithmException nsx) {
			bex =new BitException("BIT-UNK001",nsx, nsx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (CertificateException cex) {
			bex =new BitException("BIT-UNK001",cex, cex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (UnrecoverableKeyException ux) {
			bex =new BitException("BIT-UNK001",ux, ux.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
	}    
	
	/**
	 * 
	 * @param listResultadosValidacion Lista de ResultadoValidacionCertificado. Cada elemento de la 
	 * lista contendrá los datos relativos al resultado de validación de un certificado.
	 * @throws BitException Si falló la inicialización estática o no se pudo leer la configuración.
	 */
	public XMLResponse(ArrayList listResultadosValidacion) throws BitException {

		try {
			// A failed static setup prevents any instance from being created; the stored exception
			// is printed and rethrown on each attempt.
			if (bex != null) {
				bex.printStackTrace();
				throw bex;
			}
			this.listResultadosValidacion = listResultadosValidacion;

			// For the "OC4J" server setting, a process-wide system property is set before
			// newInstance, so this and all later DocumentBuilderFactory.newInstance calls in the
			// JVM use that implementation.
			if (ConfigDAO.getValue(ConfigDAO.SERVER).equals("OC4J")) {
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
					"oracle.xml.jaxp.JXDocumentBuilderFactory");
			}
			domFact = DocumentBuilderFactory.newInstance();
		} catch (RemoteException rex){
			// A RemoteException from reading the configuration is reported as ERROR_FACTORIA.
			throw new BitException("BIT-UNK001", rex, rex.getMessage(), ResultadoValidacionCertificado.ERROR_FACTORIA);
		}
	}
	
	/**
	 * Marca si se desea que el XML de salida se genere en UTF-8
	 * @param valor
	 */
	public void setUTF8(boolean valor){
		// Takes effect only if called before buildXML, which reads the flag when it configures the
		// transformer.
		this.isUTF8=valor;
	}
	
	
	/**
	 * Emits one validacion element per result with numeroSerie, subjectName, idPeticion, url and
	 * validado, followed by either the causes of non-validation or a valido flag with an optional
	 * single cause. It then serializes the document. When signing is enabled, it signs the
	 * serialized bytes, appends firma and serializes again, so the signature covers the document
	 * without the firma element.
	 */
	public void buildXML() throws BitException {
		    ResultadoValidacionCertificado resultado = null;
		    int ir, i;
		    try {
		    	    
		    	    BitLog.debug("XMLResponse: Inicio de la construccion del XML de respuesta con el resultado de la validacion ");
		    	    // A new document is built on every call, so repeated calls rebuild the
		    	    // response rather than append to an earlier one.
		    	    doc = domFact.newDocumentBuilder().newDocument();

		    	    BitLog.debug("XMLResponse: Creamos tag <response> ");
				    // The response element is attached to the document only after the loop has
				    // filled it.
				    Element nodeResponse = doc.createElement("response");

			     for(ir = 0; ir < listResultadosValidacion.size(); ir++){
				    resultado = (ResultadoValidacionCertificado) listResultadosValidacion.get(ir);
				    
				    BitLog.debug("XMLResponse: Creamos tag <validacion> dentro de <response> ");
				    Element nodeValidacion = doc.createElement("validacion");
				    nodeResponse.appendChild(nodeValidacion);

				    Element nodeNumeroSerie = doc.createElement("numeroSerie");
				    nodeValidacion.appendChild(nodeNumeroSerie);
				    // Each text node is created empty and then given the result's value; the same
				    // variable t is reused for each field.
				    Text t = doc.createTextNode("");

				    // nivel <numeroSerie>
				    t.setNodeValue(resultado.getNumeroSerie());
				    nodeNumeroSerie.appendChild(t);

				    Element nodeSubjectName = doc.createElement("subjectName");
				    nodeValidacion.appendChild(nodeSubjectName);
				    t = doc.createTextNode("");
				    t.setNodeValue(resultado.getSubjectName());
				    nodeSubjectName.appendChild(t);

				    Element nodeIdPeticion = doc.createElement("idPeticion");
				    nodeValidacion.appendChild(nodeIdPeticion);
				    t = doc.createTextNode("");
				    t.setNodeValue(resultado.getIdPeticion());
				    nodeIdPeticion.appendChild(t);

				    Element nodeUrl = doc.createElement("url");
				    nodeValidacion.appendChild(nodeUrl);
				    t = doc.createTextNode("");
				    t.setNodeValue(resultado.getUrl());
				    nodeUrl.appendChild(t);

	
		    	    BitLog.debug("XMLResponse: Creamos tag <validado> dentro de <validacion> ");
		    	    Element nodeValidado = doc.createElement("validado");
				    nodeValidacion.appendChild(nodeValidado);
				    
				    // The placeholder text is always overwritten with "true" or "false" in one of
				    // the two branches below.
				    Text resultadoValidado = doc.createTextNode("res");
					nodeValidado.appendChild(resultadoValidado);				    
				    				    
				    // When the certificate could not be validated, every entry of the cause list
				    // gets its own causa element; an empty list yields validado false with no
				    // causa.
				    if (!resultado.getValidado()){ 		// El certificado no se ha podido validar
						resultadoValidado.setNodeValue("false");
						ArrayList causas = resultado.getListaCausasNoValidado();
						for (i=0; i< causas.size(); i++){
							// Entries are cast to Exception, so any element of another type throws
							// ClassCastException.
							Throwable causa = (Exception)causas.get(i);
							
				    	    BitLog.debug("XMLResponse: Creamos tag <causa> dentro de <validacion> ");
				     	    Element nodeCausa = doc.createElement("causa");
						    nodeValidacion.appendChild(nodeCausa);						    
						    
				    	    BitLog.debug("XMLResponse: Creamos tag <codigo> dentro de <causa> ");
							Element codigo = doc.createElement("codigo");
							Text textCodigo = doc.createTextNode("");
							textCodigo.setNodeValue(ResultadoValidacionCertificado.getCodigoCausa(causa));
							codigo.appendChild(textCodigo);
							
				    	    BitLog.debug("XMLResponse: Creamos tag <nombre> dentro de <causa> ");
							Element nombre = doc.createElement("nombre");
							Text textNombre = doc.createTextNode("");
							textNombre.setNodeValue(ResultadoValidacionCertificado.getMensajeCausa(causa));
							nombre.appendChild(textNombre);
							
							// The description element exists only when the description is
							// non-empty, so a causa has two or three children.
							Element desc = null;
							
							// Si tenemos informacion adicional a la descripcion del error, se añade
							if (!BitCadena.esCadenaVacia(ResultadoValidacionCertificado.getDescripcionCausa(causa))){
								BitLog.debug("XMLResponse: Creamos tag <descripcion> dentro de <causa> ");
								desc = doc.createElement("descripcion");
								Text textDesc = doc.createTextNode("");
								textDesc.setNodeValue(ResultadoValidacionCertificado.getDescripcionCausa(causa));
								desc.appendChild(textDesc);								
							}
														
							// Children are appended only after all of them are built, which keeps
							// the order codigo, nombre and then descripcion.
							nodeCausa.appendChild(codigo);
							nodeCausa.appendChild(nombre);
							if (desc != null) nodeCausa.appendChild(desc);
						}
				    } else {		// El certificado se ha validado
						// Only a result that validado reports as true gets a valido element, so
						// the two flags never contradict each other.
						resultadoValidado.setNodeValue("true");
					    BitLog.debug("XMLResponse: Creamos tag <valido> dentro de <validacion> ");
					    Element nodeValido = doc.createElement("valido");
					    nodeValidacion.appendChild(nodeValido);
    
					    Text resultadoValido = doc.createTextNode("resu");
					    nodeValido.appendChild(resultadoValido);
					    // getValido is unboxed here and again below, so a null value would throw
					    // NullPointerException.
					    resultadoValido.setNodeValue(resultado.getValido().booleanValue() ? "true" : "false");
					    
						if (!resultado.getValido()){	// El certificado no es válido
							// An invalid certificate carries exactly one cause, taken from
							// getCausaNoValido rather than from a list.
							Throwable causa = (Exception)resultado.getCausaNoValido();
			     	    	Element nodeCausa = doc.createElement("causa");
						    nodeValidacion.appendChild(nodeCausa);						    
						    
				    	    BitLog.debug("XMLResponse: Creamos tag <codigo> dentro de <causa> ");
							Element codigo = doc.createElement("codigo");
							Text textCodigo = doc.createTextNode("");
							textCodigo.setNodeValue(ResultadoValidacionCertificado.getCodigoCausa(causa));
							codigo.appendChild(textCodigo);
							
				    	    BitLog.debug("XMLResponse: Creamos tag <nombre> dentro de <causa> ");
							Element nombre = doc.createElement("nombre");
							Text textNombre = doc.createTextNode("");
							textNombre.setNodeValue(ResultadoValidacionCertificado.getMensajeCausa(causa));
							nombre.appendChild(textNombre);							
							
							Element desc = null;
							// Si tenemos informacion adicional a la descripcion del error, se añade
							if (!BitCadena.esCadenaVacia(ResultadoValidacionCertificado.getDescripcionCausa(causa))){
								BitLog.debug("XMLResponse: Creamos tag <descripcion> dentro de <causa> ");
								desc = doc.createElement("descripcion");
								Text textDesc = doc.createTextNode("");
								textDesc.setNodeValue(ResultadoValidacionCertificado.getDescripcionCausa(causa));
								desc.appendChild(textDesc);								
							}
														
							nodeCausa.appendChild(codigo);
							nodeCausa.appendChild(nombre);
							if (desc != null) nodeCausa.appendChild(desc);
						}				    	
				    }
					
				    
				    
	  	  	     }
			    
			    // Se añade el nodo <response> al documento
	    	    doc.appendChild(nodeResponse);

	    	    TransformerFactory tranFactory = TransformerFactory.newInstance();
	    	    Transformer aTransformer = tranFactory.newTransformer();
	    	    if (isUTF8){
	    	    	BitLog.debug("XMLResponse: Indicamos XML parser en UTF-8");
	    	    	aTransformer.setOutputProperty("encoding", "UTF-8");   	    	
	    	    }
	    	    DOMSource src = new DOMSource(doc);
				
			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    
			    StreamResult dest = new StreamResult(bos);
			    // The first serialization is of the unsigned document, and these bytes are what
			    // gets signed.
			    aTransformer.transform(src, dest);
			   
			    if (firmarXML){
		    	    BitLog.debug("XMLResponse: Firmamos la respuesta XML ");
			    	String firma = this.sign(bos.toByteArray());
			    	Element nodeFirma = doc.createElement("firma");
			    	Text valorFirma = doc.createTextNode("");
			    	nodeFirma.appendChild(valorFirma);
			    	valorFirma.setNodeValue(firma);
			    	
		    	    BitLog.debug("XMLResponse: Creamos tag <firma> con el resultado de la firma dentro de <response> ");
			    	// The firma element becomes the last child of response, after every validacion
			    	// element.
			    	nodeResponse.appendChild(nodeFirma);
			    	
				    // reset discards the unsigned serialization, so bos holds only the second
				    // pass; src wraps the same document, which now includes firma.
				    bos.flush();
				    bos.reset();
				    
				    aTransformer.transform(src, dest);
			    }
			    // The bytes are decoded with the transformer's reported output encoding, so the
			    // string and the byte array describe the same text.
			    xmlDoc  = bos.toString(aTransformer.getOutputProperty("encoding"));
			    xmlDocBytes = bos.toByteArray();

		    } catch (TransformerConfigurationException tcex) {
		    		// Transformer setup and parser setup errors map to ERROR_FACTORIA, while
		    		// transformation and I/O errors map to XML_ERROR.
		    		throw new BitException("BIT-UNK001", tcex, tcex.getMessage(), ResultadoValidacionCertificado.ERROR_FACTORIA);
		    } catch (TransformerException tex) {
					throw new BitException("BIT-UNK001", tex, tex.getMessage(), ResultadoValidacionCertificado.XML_ERROR);		    	
		    } catch (IOException ioex) {
					throw new BitException("BIT-UNK001", ioex, ioex.getMessage(), ResultadoValidacionCertificado.XML_ERROR);				    	
			} catch (ParserConfigurationException pex) {
				throw new BitException("BIT-UNK001", pex, pex.getMessage(), ResultadoValidacionCertificado.ERROR_FACTORIA);	
			}
    }
    
    /**
     * Firmamos un array de bytes con nuestro certificado y lo codificamos en base64
     */
    private synchronized String sign(byte[] data) throws BitException{
    	
		// Builds a CMS SignedData with a SHA-1 digest over data, embeds the signing certificate
		// together with the loaded CRLs and chain certificates, and returns the DER encoding in
		// Base64; the method is synchronized on the instance.
		try {
			CMSProcessable msg = new CMSProcessableByteArray(data);
	        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				
			gen.addSigner(privateKey, publicCertificate, CMSSignedDataGenerator.DIGEST_SHA1);
			
			// A HashSet removes duplicate entries, and the single collection holds both
			// certificates and CRLs, which the Collection CertStore accepts.
			Set certSet = new HashSet();
		    certSet.add(publicCertificate);
		    
		    if (crls != null){
				for (int i=0;i<crls.length;i++) certSet.add(crls[i]);	    	    	
		    }
		    if (certsPath != null){
				for (int i=0;i<certsPath.length;i++) certSet.add(certsPath[i]);	    	    	
		    }		    
			
		    CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certSet);
			CertStore certStore = CertStore.getInstance("Collection",storeParams);
		    gen.addCertificatesAndCRLs(certStore);
			// Passing true encapsulates the signed bytes inside the SignedData structure, and the
			// "BC" provider must already be registered by the static initializer.
			CMSSignedData s =gen.generate(msg,true,"BC");
			
			return(Base64.encodeBytes(s.getEncoded()));
			
		} catch (NoSuchProviderException nsex) {
			throw new BitException("BIT-UNK001",nsex, nsex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (NoSuchAlgorithmException nsaex) {
			throw new BitException("BIT-UNK001",nsaex, nsaex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (CMSException cex) {
			throw new BitException("BIT-UNK001",cex, cex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (CertStoreException cex) {
			throw new BitException("BIT-UNK001",cex, cex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (InvalidAlgorithmParameterException iapx) {
			throw new BitException("BIT-UNK001",iapx, iapx.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		} catch (IOException ioex) {
			throw new BitException("BIT-UNK001",ioex, ioex.getMessage(),ResultadoValidacionCertificado.ERROR_CRIPTO);
		}
    }
    
    /**
     * Devuelve el XML con el resultado de la validación
     */
    public String getXML(){
    	// Returns null until buildXML has completed successfully.
    	return (xmlDoc);
    }

    /**
     * Devuelve el XML con el resultado de la validación 
     */
    public byte[] getXMLBytes(){
    	// The bytes are in the transformer's output encoding and match the text returned by
    	// getXML.
    	return (xmlDocBytes);
    }    
}
