package es.bralera.signatura.custodia;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.dominio.Proposito;
import es.bralera.signatura.ejb.Validacion;
import es.bralera.signatura.ejb.ValidacionHome;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DigestException;
import es.bralera.signatura.error.DocumentoSMIMEException;
import es.bralera.signatura.error.ValidadorCertificadosException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.cliente.XML;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.util.CRLFOutputStream;

/**
 * Funcionalidad para gestionar utilidades para la custodia y validacion de certificados
 *
 */
public class UtilCustodia {
	
	private static Validacion validacion;
	private static ValidacionHome validacionHome;
	
	static {
		try {
			InitialContext context = new InitialContext();
			validacionHome = (ValidacionHome)PortableRemoteObject.narrow(
					context.lookup("java:comp/env/ejb/Validacion"),
						ValidacionHome.class);
			validacion = validacionHome.create();
			
		}catch (Exception ex) {
			// A static initializer can throw only unchecked exceptions. If the lookup or create
			// fails, the class fails to initialize, and every later use of UtilCustodia fails with
			// NoClassDefFoundError.
			throw new ValidadorCertificadosException(ex);
		}
	}
	
	/** Metodo para la obtencion de la cadena de certificacion.
	 * El certificado del firmante es decir el que realizo la firma ya lo tenemos.
	 * Con este metodo lo que conseguimos es obtener todos los certificados hasta llegar al 
	 * certificado raiz.
	 *
	 * @param certStore
	 * @return ArrayList
	 * @throws CertStoreException
	 **/	
	public static ArrayList obtenerCadenaCertificacion(CertStore certStore, SignerId sid)
		throws CertStoreException {
		
		ArrayList cadenaCertificacion = new ArrayList();
		Collection c = certStore.getCertificates(sid);
		// Throws NoSuchElementException when the store holds no certificate for sid.
		X509Certificate certificate = (X509Certificate)c.iterator().next();
			
		while (certificate != null) {
			// Self-signed certificates, where subject and issuer match, are left out, so the root
			// never enters the list.
			if (!certificate.getSubjectDN().equals(certificate.getIssuerDN())) {
				cadenaCertificacion.add(certificate);
			}
			// The next certificate is the first one the store returns for the selector built from
			// the current certificate; an empty result ends the walk.
			c = certStore.getCertificates(new CertificateSelector(certificate));
			if (c.size() > 0)	{
				X509Certificate childCertificate = (X509Certificate)c.iterator().next();
				// The walk ends when the lookup returns a certificate with the same serial number
				// as the current one. This is what stops it at a self-signed root that finds
				// itself.
				if (childCertificate.getSerialNumber().equals(certificate.getSerialNumber())) {
					childCertificate = null;
				}
				certificate = childCertificate;
			}else{
				certificate = null;
			}
		}
		return cadenaCertificacion;
	}
	
	
	/** Metodo para la obtencion del hash de los bytes que se le pasan
	 *
	 * @param b
	 * @param algoritmo
	 * @return byte[]
	 * @throws DigestException
	 **/	
	public static byte[] getDigest(byte[] b, String algoritmo) throws CustodiaException{
		try {
			MessageDigest sha1 = null;
			// The "BC" provider must be registered; otherwise the call fails with DigestException.
			// sha1 holds whatever algorithm the caller names.
			sha1 = MessageDigest.getInstance(algoritmo, "BC");
			sha1.update(b);
			return sha1.digest();
			
		}catch(NoSuchProviderException nspx) {
			throw new DigestException(nspx);
		}catch(NoSuchAlgorithmException nsax) {
			throw new DigestException(nsax);
		}
	}
	
		
	/** Metodo para la obtencion del hash de la firma indicada en el signer pasado.
	 *
	 * @param signer
	 * @param algoritmo
	 * @return byte[]
	 * @throws DigestException
	 **/	
	public static byte[] getDigestSignature(SignerInformation signer, String algoritmo) throws CustodiaException{
		try {
			MessageDigest sha1 = null;
			sha1 = MessageDigest.getInstance(algoritmo, "BC");
			sha1.update(signer.getSignature());
			return sha1.digest();
			
		}catch(NoSuchProviderException nspx) {
			throw new DigestException(nspx);
		}catch(NoSuchAlgorithmException nsax) {
			throw new DigestException(nsax);
		}
	}
	
	
	/** Metodo para la obtencion del hash de la firma indicada 
	 *
	 * @param signer
	 * @param algoritmo
	 * @return byte[]
	 * @throws DigestException
	 **/	
	public static byte[] getDigestSignature(String signer, String algoritmo) throws CustodiaException{
		try {
			MessageDigest sha1 = null;
			sha1 = MessageDigest.getInstance(algoritmo, "BC");
			// getBytes() uses the JVM default charset, so the same string can hash differently on
			// hosts with different defaults.
			sha1.update(signer.getBytes());
			return sha1.digest();
			
		}catch(NoSuchProviderException nspx) {
			throw new DigestException(nspx);
		}catch(NoSuchAlgorithmException nsax) {
			throw new DigestException(nsax);
		}
	}
	
	
	/**
	 * Invoca al servicio de validacion de certificados para validar la lista de certificados (sin obtener el id de peticion)
	 * 
	 * @param cerCollection
	 * @return Resultado de validacion de certificados
	 * @throws CustodiaException
	 */
	public static ArrayList<ResultadoValidacionCertificado> validarCertificados(Collection cerCollection) throws CustodiaException {
		return validarCertificadosInterno(cerCollection, null);
	}
	
	/**
	 * Invoca al servicio de validacion de certificados para validar la lista de certificados obteniendo el id de peticion
	 * 
	 * @param cerCollection
	 * @return Resultado de validacion de certificados y id de peticion
	 * @throws CustodiaException
	 */
	public static ArrayList<ResultadoValidacionCertificado> validarCertificados(Collection cerCollection,Integer idPeticion)	throws CustodiaException {
		return validarCertificadosInterno(cerCollection, idPeticion);
	}

	/**
	 * Invoca al servicio de validacion de certificados para validar la lista de certificados
	 * 
	 * @param cerCollection
	 * @param idPeticion: Obtiene el id de peticion
	 * @return Resultado de validacion de certificados y id de peticion (si idPeticion != null)
	 * @throws CustodiaException
	 */
	private static ArrayList<ResultadoValidacionCertificado> validarCertificadosInterno(Collection cerCollection, Integer idPeticion) throws CustodiaException {
		
		String xmlRequest = null;
		byte[] xmlResponse = null;
		ArrayList<ResultadoValidacionCertificado> listResultadosValidacion = null;
		
		try{

			String entorno = ConfigDAO.getValue(ConfigDAO.ENTORNO_CUSTODIA);
			String proposito = Proposito.PROPOSITO_FIRMA.getCodigoLOV();
			// A null collection raises NullPointerException here, which is wrapped below. An empty
			// one makes get(0) throw IndexOutOfBoundsException, which is not caught.
			ArrayList<X509Certificate> listCertificados = new ArrayList(cerCollection);
			
			// With one certificate no chain element is sent. Otherwise the first element is the
			// certificate being checked, and the rest go inside the chain in collection order.
			if (listCertificados.size() == 1){
				X509Certificate certificado = listCertificados.get(0);
				BitLog.debug("UtilCustodia: Se procede a validar el certificado de " + certificado.getSubjectDN().getName() );

				xmlRequest = new StringBuilder()
				 .append("<request><uso><entorno>")
				 .append(entorno)
				 .append("</entorno>")
				 .append("<proposito>")
				 .append(proposito)
				 .append("</proposito></uso>")
				 .append("<certificate>")
				 .append(new String(es.bralera.signatura.utils.Base64.encodeBytes(certificado.getEncoded())))
				 .append("</certificate>")
				 .toString();
			}
			else {
				
				//Recorremos todos los certificados de la lista
				//El primer certificado es el del usuario que se comprueba
				//Los demas certificados pertenecen a la cadena de certificacion
				//Posteriormente se invoca al servicio web
				X509Certificate certificado = listCertificados.get(0);
				xmlRequest = new StringBuilder()
				 .append("<request><uso><entorno>")
				 .append(entorno)
				 .append("</entorno><proposito>")
				 .append(proposito)
				 .append("</proposito></uso>")
				 .append("<certificate>")
				 .append(new String(es.bralera.signatura.utils.Base64.encodeBytes(certificado.getEncoded())))
				 .append("</certificate>")
				 .append("<chain>")
				 .toString();
				
				for(int i=1; i<listCertificados.size(); i++) {
					X509Certificate certChain = listCertificados.get(i);
					xmlRequest = xmlRequest
						 	    +  "<certificate>"
								+  new String(es.bralera.signatura.utils.Base64.encodeBytes(certChain.getEncoded()))
								+  "</certificate>";
				}
	
				xmlRequest = xmlRequest + "</chain>";
			}
			
			// The request id goes after the certificates and before the closing request tag.
			if( idPeticion != null )
			{
				xmlRequest = xmlRequest + "<peticion>" + idPeticion + "</peticion>" ;
			}
			
			// Closes the root element opened at the start; the request then goes out as UTF-8
			// bytes.
			xmlRequest = xmlRequest + "</request>" ;
			
			//Se invoca al servicio web de validacion
			xmlResponse = validacion.validate_v3(xmlRequest.getBytes("UTF-8"));
			
			//Se procesan las respuestas que ha devuelto el servidor
			listResultadosValidacion = XML.getResultadosValidacion(xmlResponse);
			return listResultadosValidacion;

		} catch (NullPointerException nex) {
			// Any NullPointerException inside the try, including one from a null collection, is
			// reported as a validation error.
			throw new ValidadorCertificadosException(nex);
		} catch (UnsupportedEncodingException ex) {
			throw new ValidadorCertificadosException(ex);
		} catch (RemoteException rex) {
			throw new ValidadorCertificadosException(rex);
		} catch (CertificateEncodingException cex) {
			throw new ValidadorCertificadosException(cex);
		}			
	}
	
	
	/**
	 * Reemplaza los datos firmados del documento original (documento) por el nuevo CMSSignedData (bytesNewCMSSignedData)
	 * dentro de la estructura del mimemessage original
	 * 
	 * @param documento Documento original
	 * @param bytesNewCMSSignedData Nuevos CMSSignedData
	 * @return
	 * @throws CustodiaException
	 */
	public static byte[] replaceCMSSignedDataInSMIME(
													DocumentoData documento,
													byte[] bytesNewCMSSignedData)
													throws CustodiaException {

		try {
		    // The new signed data is parsed first, so malformed bytes fail with CMSException
		    // before the message is read.
		    CMSSignedData newCMSSignedData = new CMSSignedData(bytesNewCMSSignedData);
		    Session session = javax.mail.Session.getDefaultInstance(System.getProperties(), null);
		    MimeMessage mimeMessage = new MimeMessage(session, new ByteArrayInputStream(documento.getBytes()));
		     
		    //Obtenemos una referencia al multipart del mimemessage
		    Multipart multipart = (Multipart)mimeMessage.getContent();
	
		    //Obtenemos la parte de los datos firmados
		    MimeBodyPart partSignedData = (MimeBodyPart)multipart.getBodyPart(1);
		     
		    //Obtenemos todas las cabeceras de la parte de los datos firmados
		    Enumeration signdDataHeaders = partSignedData.getAllHeaders();
		    InternetHeaders internetHeaders = new InternetHeaders();
		    while (signdDataHeaders.hasMoreElements()) {
		    	Header header = (Header)signdDataHeaders.nextElement();
		    	// The headers of the old signature part are copied, so the new body keeps its
		    	// content type and transfer encoding and is written as base64 text.
		    	internetHeaders.addHeader(header.getName(), header.getValue());
		    }
	
		    //Creamos un nuevo multipart
		    MimeMultipart newMultipart = new MimeMultipart();
		     
		    // Creamos un nuevo cuerpo (datos firmados) con los datos nuevos
		    MimeBodyPart newBodyPart = new MimeBodyPart(internetHeaders,
		    	  es.bralera.signatura.utils.Base64.encodeBytes(newCMSSignedData.getEncoded()).getBytes());
	
		    //Ponemos el cuerpo original (que seguro que es el mensaje)
		    //TODO: Comprobar si el primer cuerpo es el aplication/pkcs7 pero no se si va a ser fijo
		    newMultipart.addBodyPart(multipart.getBodyPart(0));
		      
		    // Ponemos la informacion
		    newMultipart.addBodyPart(newBodyPart, 1);
		 
		    //Cogemos todas las cabeceras del mime message
		    Enumeration headers = mimeMessage.getAllHeaders();
		    String allHeader = "";
		    // Starts with the two hyphens that every part delimiter line needs; the boundary value
		    // is appended to it below.
		    String boundary = "--"; 
		     
		    while (headers.hasMoreElements()) {
		    	Header header = (Header)headers.nextElement();
		    	// All original top-level headers are copied unchanged, including the Content-Type
		    	// that holds the boundary, so the rebuilt body must use that same boundary.
		    	allHeader += header.getName() + ": " + header.getValue() + "\r\n";
		        StringTokenizer stk = new StringTokenizer(header.getValue(), ";");
		         
		        while (stk.hasMoreTokens()) {
		        	String token = stk.nextToken();

		        	if (token.trim().startsWith("boundary=")) {
		        		// Only a token that starts with boundary= (after the spaces that follow the
		        		// ";") and has its value in double quotes is used. An unquoted value makes
		        		// substring throw StringIndexOutOfBoundsException. For boundary="abc" the delimiter
		        		// becomes "--abc" and the closing line "--abc--".
		        		boundary += token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
		        	}
		        }
		    }
		     
		    allHeader += "\r\n";
		     
		    //Vamos a recomponer el mime message
		    byte[][] bytesPart = new byte[newMultipart.getCount()][];
		    int longParts = 0;
		      
		    // Cada parte		 
		    for (int im = 0; im < newMultipart.getCount(); im++) {
		    	MimeBodyPart childPart = (MimeBodyPart)newMultipart.getBodyPart(im);	      
		        //Formamos las cabeceras
		        Enumeration headersPart = childPart.getAllHeaders();
		        String allHeaderPart =  boundary + "\r\n";
	
		        while (headersPart.hasMoreElements()) {
		        	Header header = (Header)headersPart.nextElement();
		        	allHeaderPart += header.getName() + ": " + header.getValue()  + "\r\n";
		         }
		         
		         allHeaderPart += "\r\n";
		         
		         //Obtenemos el cuerpo
		         byte[] contentPart = new byte[childPart.getSize()];
		         // The raw stream gives the body still in its transfer encoding, so the base64
		         // text of the new signature is copied as it is.
		         childPart.getRawInputStream().read(contentPart); 
	
		         //Guadamos la parte entera
		         ByteArrayOutputStream bos = new ByteArrayOutputStream(allHeaderPart.length() + contentPart.length);
		         // CRLFOutputStream turns line endings into CRLF, which multipart header lines and
		         // delimiters require.
		         CRLFOutputStream crlos = new CRLFOutputStream(bos);
		         crlos.write(allHeaderPart.getBytes());
		         crlos.write(contentPart);
		         // Each part ends with CRLF so that the next delimiter starts on its own line.
		         crlos.write("\r\n".getBytes());
		         crlos.close();
		         bytesPart[im] = bos.toByteArray();
		         longParts += bytesPart[im].length;
		    }
		    
		    //Guadamos todo en un ouput stream
		    ByteArrayOutputStream bos = new ByteArrayOutputStream(allHeader.length() + longParts);
		    CRLFOutputStream crlos = new CRLFOutputStream(bos);
		    crlos.write(allHeader.getBytes());
	
		    for (int ib = 0; ib < bytesPart.length; ib++) {
		    	crlos.write(bytesPart[ib]);
		    }
	
		    // The closing delimiter is the boundary followed by "--", on its own line.
		    crlos.write("\r\n".getBytes());
		    crlos.write(boundary.getBytes());
		    crlos.write("--".getBytes());
		    crlos.write("\r\n".getBytes());
		    crlos.close();
		     
		    return bos.toByteArray();                      		
		} catch (MessagingException mex) {
			throw new DocumentoSMIMEException(mex);
		} catch (IOException ioex) {
			throw new DocumentoSMIMEException(ioex);
		} catch (CMSException cmx) {
			throw new DocumentoSMIMEException(cmx);
		}
	}
	
	/**
	 * Obtiene el signerInfo para un signerId (sid) como key en un signersInfos
	 * El signerInfos es una lista en la que se guardan los SignerInformation de todos los firmantes
	 * 
	 * @param signerInfos
	 * @param sid
	 * @return El signerInfo para un sid
	 */
	public static SignerInfo getSignerInfo(ASN1Set signerInfos, SignerId sid)
		throws IOException{
		
		SignerInfo signerInfo = null;
		
		for (int i = 0; i < signerInfos.size(); i++) {
			signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));	
			// Returns the first signer whose rebuilt identifier equals sid, so sid must carry the
			// same fields that getSignerIdFromSignerInfo fills. Returns null when nothing matches
			// or the set is empty.
			if (sid.equals(UtilCustodia.getSignerIdFromSignerInfo(signerInfo))){
				return signerInfo;
			}
		}
		
		return null;
	}

	/**
	 * Obtiene el sid de un SignerInformation
	 * 
	 * @param signerInfo 
	 * @return El sid de un SignerInformation
	 */
	public static SignerId getSignerIdFromSignerInfo(SignerInfo signerInfo)
		throws IOException {
		
    	//Recuperamos el signerID apartir del SignerInfo
		SignerId sid = new SignerId();
    	SignerIdentifier signeridentifier = signerInfo.getSID();

        // A tagged identifier carries a subject key identifier; an untagged one carries issuer and
        // serial number.
        if (signeridentifier.isTagged()){ 
            ASN1OctetString asn1octetstring = 
                ASN1OctetString.getInstance(signeridentifier.getId());
            sid.setSubjectKeyIdentifier(asn1octetstring.getOctets());
        }else{ 
            IssuerAndSerialNumber issuerandserialnumber = 
                IssuerAndSerialNumber.getInstance(signeridentifier.getId());
            
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            ASN1OutputStream asn1outputstream = 
                new ASN1OutputStream(bytearrayoutputstream);
            
            // The issuer name is stored in its ASN.1 encoded form, together with the serial number
            // below.
            asn1outputstream.writeObject(issuerandserialnumber.getName()); 
            sid.setIssuer(bytearrayoutputstream.toByteArray());
            sid.setSerialNumber(issuerandserialnumber.getSerialNumber().getValue());
        }

        return sid;
	}

}
