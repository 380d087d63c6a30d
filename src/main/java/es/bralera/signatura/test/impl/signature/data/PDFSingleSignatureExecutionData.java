/*
 * Adds the checkpadesbes child of the execution's node to the single-signature data, read in the
 * same pass that fills the inherited fields.
 */
package es.bralera.signatura.test.impl.signature.data;

import es.bralera.signatura.test.core.ExecutionDataParseException;
import es.bralera.signatura.test.core.ExecutionDirector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Test data of one signature of a PDF document: adds whether the signature must be PAdES-BES
 * ("true"/"false", or a #{global} holding it).
 */
public class PDFSingleSignatureExecutionData extends SingleSignatureExecutionData {

	private static final long serialVersionUID = 1L;
	private String checkPAdESBES;

	public PDFSingleSignatureExecutionData () {}

	public void parseData (ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {
		// The inherited fields come first, so a failure there stops parsing before the flag is
		// read.
		super.parseData(executionDirector, item);
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// XPath string evaluation gives an empty string for a missing element. The value is
			// kept raw, with any global reference unresolved.
			this.setCheckPAdESBES((String) xpath.evaluate("./checkpadesbes", item, XPathConstants.STRING));
		} catch (Throwable t) {
			// Any Throwable from the XPath API is wrapped, keeping its message and cause.
			throw new ExecutionDataParseException (t.getMessage(), t);
		}
	}

	public synchronized String getCheckPAdESBES() {
		return checkPAdESBES;
	}

	public synchronized void setCheckPAdESBES(String checkPAdESBES) {
		this.checkPAdESBES = checkPAdESBES;
	}
}
