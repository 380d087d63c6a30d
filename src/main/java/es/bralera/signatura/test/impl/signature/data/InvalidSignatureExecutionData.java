/*
 * Holds the two URLs for an invalid-signature test case, read from its XML node: parseData
 * evaluates the child elements invalidsignaturefileurl and originalfileurl relative to that node
 * and stores their text through the setters. It replaces the superclass parseData without calling
 * it, so inherited settings keep their defaults.
 */
package es.bralera.signatura.test.impl.signature.data;

import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class InvalidSignatureExecutionData extends SignatureExecutionData {
	private String InvalidSignatureFileURL;
	private String originalFileURL;

	public void parseData (ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// A STRING evaluation yields an empty string, not null, when the element is missing;
			// any failure is wrapped in ExecutionDataParseException.
			this.setInvalidSignatureFileURL (
					(String) xpath.evaluate("./invalidsignaturefileurl", item, XPathConstants.STRING));
			this.setOriginalFileURL (
					(String) xpath.evaluate ("./originalfileurl", item, XPathConstants.STRING));
		} catch (Throwable t) {
			throw new ExecutionDataParseException (t.getMessage(), t);
		}
	}

	public void setInvalidSignatureFileURL(String invalidSignatureFileURL) {
		InvalidSignatureFileURL = invalidSignatureFileURL;
	}

	public String getInvalidSignatureFileURL() {
		return InvalidSignatureFileURL;
	}

	public void setOriginalFileURL(String originalFileURL) {
		this.originalFileURL = originalFileURL;
	}

	public String getOriginalFileURL() {
		return originalFileURL;
	}

}
