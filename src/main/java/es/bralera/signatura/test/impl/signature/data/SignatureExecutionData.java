/*
 * Holds the settings for a signature test run, parsed from an XML node: parseData reads the child
 * elements unactiveproviders, filetosignurl and apiproperties as strings by XPath and stores each
 * through its setter. Every accessor is synchronized on the instance, so each field read sees the
 * latest write from any thread, though the three writes in parseData are not one atomic step.
 */
package es.bralera.signatura.test.impl.signature.data;

import es.bralera.signatura.test.core.ExecutionData;
import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class SignatureExecutionData extends ExecutionData {
	private String unactiveProviders = "";
	private String fileToSignURL;
	private String properties = null;

	public SignatureExecutionData () {}
	public void parseData (ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			this.setUnactiveProviders ((String) xpath.evaluate ("./unactiveproviders", item, XPathConstants.STRING));
			this.setFileToSignURL (
					(String) xpath.evaluate("./filetosignurl", item, XPathConstants.STRING));
			this.setProperties(
					(String) xpath.evaluate("./apiproperties", item, XPathConstants.STRING));
		} catch (Throwable t) {
			// Any Throwable, including runtime errors from the XPath engine, is rethrown as
			// ExecutionDataParseException with the original as cause.
			throw new ExecutionDataParseException (t.getMessage(), t);
		}
	}

	public synchronized String getUnactiveProviders () {
		return unactiveProviders;
	}
	public synchronized void setUnactiveProviders (String unactiveProviders) {
		this.unactiveProviders = unactiveProviders;
	}

	public synchronized String getFileToSignURL() {
		return fileToSignURL;
	}

	public synchronized void setFileToSignURL(String fileToSignURL) {
		this.fileToSignURL = fileToSignURL;
	}
	public synchronized String getProperties() {
		return properties;
	}
	public synchronized void setProperties(String properties) {
		this.properties = properties;
	}
}
