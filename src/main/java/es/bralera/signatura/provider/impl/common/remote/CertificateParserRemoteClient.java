/*
 * Sends a DER or PEM certificate to a remote parsing service over HTTP and turns the XML reply
 * into a parsed-certificate object. queryRemoteParse posts the raw certificate bytes and returns
 * the response stream, which parseResponse reads fully, parses with external entities disabled,
 * and maps onto a set of local values. The certificate itself is rebuilt locally from the same
 * bytes, and whether a cargo element was present decides which of the two result classes is
 * returned. Every failure is logged and rethrown unchanged.
 */
package es.bralera.signatura.provider.impl.common.remote;

import es.bralera.signatura.impl.InternalParsedCertificateInterface;
import es.bralera.signatura.impl.ServiceProviderInterface;
import es.bralera.signatura.impl.util.SigDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Remote certificate parsing client.
 */

public class CertificateParserRemoteClient {

    /**
     * Passed to each result object it builds, so both result classes share this client's provider.
     */
    private ServiceProviderInterface serviceProvider = null;

    public CertificateParserRemoteClient(ServiceProviderInterface serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
	 * Queries the remote parser service and returns the generated InternalParsedCertificate.
	 * @param parsingServiceURL
	 * @param encodedcert
	 * @param securedevice
	 * @param alias
	 * @return
	 * {@link RemoteParserInternalParsedCertificte}
	 * {@link RemoteParserFuncionariInternalParsedCertificte}
	 * @throws Exception
	 */
    public InternalParsedCertificateInterface parseCertificateRemote(
    		String parsingServiceURL, 
    		byte[] encodedcert, 
    		boolean securedevice,
    		String alias
    ) throws Exception {    	

    	InputStream is = queryRemoteParse(parsingServiceURL, encodedcert);
    	    	
    	// The original bytes are passed on because the certificate object is built locally from
    	// them, not from anything in the response.
    	return parseResponse(is, encodedcert , securedevice, alias);

    }

    /**
     * Queries the parsing service
     * @param parsingServiceURL
     * @param encodedcert
     * @return
     * @throws Exception
     */
	private InputStream queryRemoteParse(String parsingServiceURL, byte[] encodedcert) throws Exception {
		InputStream is = null;
		try {
			// The URL is taken as given; the request carries no content type or other headers
			// besides what HttpURLConnection adds.
			URL url = new URL(parsingServiceURL);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			// Output must be enabled before getOutputStream is called; asking for it on a GET
			// connection makes HttpURLConnection send the request as a POST.
			con.setDoOutput(true);
			con.connect();
			OutputStream os = con.getOutputStream();
			// The request body is exactly the certificate bytes, with no wrapping or encoding.
			os.write(encodedcert);
			os.close();
			os.flush();
			is = con.getInputStream();			
		}catch(Exception e) {
			// Logged and rethrown unchanged, so callers see the original connection or I/O
			// exception type.
			SigDebug.error(e);
			throw e;
		}
		return is;		
	}


	/**
	 * Parses the input stream (supposed to be XML response)
	 * into an object described by a binding model, depending on whether the response carries a cargo.
	 * @param is
	 * @param encodedcert
	 * @param securedevice
	 * @param alias
	 * @return
	 * {@link RemoteParserInternalParsedCertificte}
	 * {@link RemoteParserFuncionariInternalParsedCertificte}
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	protected InternalParsedCertificateInterface parseResponse(
			InputStream is, 
			byte[] encodedcert, 
			boolean securedevice, 
			String alias) throws Exception {

		// parsed vars
		String dateFormat = null;
		// Each value stays null, or false for the flags, unless the matching element appears with
		// content in the response.
		String personaJuridica = null;
		boolean isPersonaJuridica = false;
		String personaFisica = null;
		boolean isPersonaFisica = false;
		String validUntil = null;
		Date validUntilDate = null;
		String validSince = null;
		Date validSinceDate = null;
		String nifResponsable = null;
		String nif = null;
		String name = null;
		String fullName = null;
		String commonName = null;
		String cargo = null;
		String localidad = null;
		String centroDirectivo = null;
		String consejeria = null;
		String apellidos = null;
		String subjectName = null;
		
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities from the remote response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			// Read the input stream

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// readed starts at 0, so the first pass writes nothing; each later pass writes the
			// chunk from the previous read. A 700-byte reply reads 512, then 188, then -1, so 0,
			// 512 and 188 bytes are written.
			int readed = 0;
			byte[] b = new byte[512];
			do {
				baos.write(b, 0, readed);
				readed = is.read(b);
			} while (readed != -1);
			
			// The whole response is logged as UTF-8 text at info level before it is parsed.
			SigDebug.info(baos.toString("UTF-8"));

			// retrieve the document

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

			// Parsing the buffered copy lets the response be logged first and then read a second
			// time.
			Document doc = factory.newDocumentBuilder().parse(
					bais);

			// Only the first certificate-parse-response element is used; if there is none,
			// nl.item(0) is null and the loop throws NullPointerException, which the catch below
			// logs and rethrows.
			NodeList nl = doc.getElementsByTagName("certificate-parse-response");

			Node cNode = null;
			String nName = null;
			// Every certificate child is scanned, so if there are several, values from later ones
			// overwrite earlier ones.
			for (int i = 0; i < nl.item(0).getChildNodes().getLength(); i++) {
				if (nl.item(0).getChildNodes().item(i).getNodeName() != null &&
						"certificate".equals(nl.item(0).getChildNodes().item(i).getNodeName())	) {
					cNode = nl.item(0).getChildNodes().item(i);					
					for(int j = 0; j< cNode.getChildNodes().getLength(); j ++) {
						nName = cNode.getChildNodes().item(j).getNodeName();
						// An element is read only when it has a first child, whose node value
						// (normally its text) is taken; an empty element leaves the value null,
						// and a repeated element keeps its last value.
						if(nName != null && "date-format".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							dateFormat = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "personaJuridica".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							personaJuridica = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "personaFisica".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							personaFisica = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "validUntil".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							validUntil = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "validSince".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							validSince = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "nifResponsable".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							nifResponsable = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "nif".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							nif = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "name".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							name = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "fullName".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							fullName = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "commonName".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							commonName = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "cargo".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							cargo = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "localidad".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							localidad = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "centroDirectivo".equals(nName) && 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							centroDirectivo = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "consejeria".equals(nName)&& 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							consejeria = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "apellidos".equals(nName)&& 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							apellidos = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}else if(nName != null && "subjectName".equals(nName)&& 
								cNode.getChildNodes().item(j).getFirstChild()!=null) {
							subjectName = cNode.getChildNodes().item(j).getFirstChild().getNodeValue();
						}
					}					
				}
			}			
			
			// parseBoolean yields true only for "true" in any letter case, so a missing or other
			// value becomes false.
			isPersonaJuridica = Boolean.parseBoolean(personaJuridica);
			isPersonaFisica = Boolean.parseBoolean(personaFisica);
			// The response supplies both the date pattern and the date strings, so they must
			// agree; a missing pattern or date makes these calls throw, which fails the whole
			// parse.
			validUntilDate = new SimpleDateFormat(dateFormat).parse(validUntil);
			validSinceDate = new SimpleDateFormat(dateFormat).parse(validSince);			

		} catch (Exception e) {
			SigDebug.error(e);
			throw e;
		}
		
		//generate certificate out of the encoded stream.
		try {				
			// The "BC" provider must be registered, otherwise getInstance throws; the chain holds
			// only the one certificate that was sent.
			CertificateFactory fac = CertificateFactory.getInstance("X509","BC");
			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = (X509Certificate) fac.generateCertificate(new ByteArrayInputStream(encodedcert));
			
			// An empty cargo element also leaves cargo null, so it counts as absent and the plain
			// result is chosen.
			if(cargo == null) {
				return new RemoteParserInternalParsedCertificte(serviceProvider, chain, securedevice, 
						isPersonaJuridica, isPersonaFisica, validUntilDate, validSinceDate, nifResponsable,
						nif, name, fullName, commonName, alias);
			}else {
				return new RemoteParserFuncionariInternalParsedCertificte(serviceProvider, chain, securedevice, 
						isPersonaJuridica, isPersonaFisica, validUntilDate, validSinceDate, nifResponsable,
						nif, name, fullName, commonName, alias, // instantiate funcionari parse
						cargo, localidad, centroDirectivo, consejeria, apellidos, subjectName);
			}				
		}catch (Exception e) {
			SigDebug.error(e);
			throw e;
		}
	}

}
