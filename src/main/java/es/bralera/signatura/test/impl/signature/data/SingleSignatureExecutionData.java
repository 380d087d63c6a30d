package es.bralera.signatura.test.impl.signature.data;

import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Test data of one signature of a document: the common signature fields plus the certificate to
 * sign with, its password, the content type of the document and the class that verifies the
 * result on the server. Values may hold #{global} references, resolved when the execution runs.
 */
public class SingleSignatureExecutionData extends SignatureExecutionData {

	private static final long serialVersionUID = 1L;
	private String certificateName;
	private String password;
	private String contentType;

	public SingleSignatureExecutionData () {}

	/**
	 * Missing child elements give an empty string, not null.
	 */
	public void parseData (ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		// The base class fields are read first.
		super.parseData(executionDirector, item);
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// Each value is kept raw, #{...} references included, and resolved against the globals
			// only when used.
			this.setCertificateName((String) xpath.evaluate("./certificatename", item, XPathConstants.STRING));
			this.setPassword((String) xpath.evaluate("./password", item, XPathConstants.STRING));
			this.setContentType((String) xpath.evaluate("./contenttype", item, XPathConstants.STRING));
			// Stored through an inherited setter. It names the class the server uses for remote
			// verification.
			this.setRemoteVerificationClass((String) xpath.evaluate("./remoteverificationclassname", item, XPathConstants.STRING));
		} catch (Throwable t) {
			// Any failure, XPath errors included, becomes an ExecutionDataParseException that
			// keeps the cause.
			throw new ExecutionDataParseException (t.getMessage(), t);
		}
	}

	public synchronized String getCertificateName() {
		return certificateName;
	}

	public synchronized void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getContentType() {
		return contentType;
	}

	public synchronized void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
