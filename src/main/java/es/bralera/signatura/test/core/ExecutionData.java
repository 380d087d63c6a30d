package es.bralera.signatura.test.core;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Per-execution settings read from the configuration XML; serializable so it can travel inside a
 * remote verification request.
 */
public class ExecutionData implements Serializable{

	private static final long serialVersionUID = 1L;
	String remoteVerificationClassName = null;
	
	public synchronized String getRemoteVerificationClassName() {
		return remoteVerificationClassName;
	}

	public synchronized void setRemoteVerificationClass(String remoteVerificationClassName) {
		this.remoteVerificationClassName = remoteVerificationClassName;
	}

	/**
	 * Reads the data of an execution node.
	 * The remote verification class name is taken from the
	 * <remoteverificationclassname> child of the node.
	 * 
	 * @param executionDirector
	 * @param item
	 * @throws ExecutionDataParseException
	 */
	public void parseData(ExecutionDirector executionDirector, Node item) throws ExecutionDataParseException {	
		try {
			XPathFactory factory = XPathFactory.newInstance();
	    		XPath xpath = factory.newXPath();
	    		// A missing child evaluates to an empty string, not null.
	    		setRemoteVerificationClass((String)xpath.evaluate("./remoteverificationclassname", item, XPathConstants.STRING));
		}
		catch (Throwable t) {
			// Any failure, including XPath setup errors, is rethrown as a checked parse exception
			// with the original as cause.
			throw new ExecutionDataParseException(t.getMessage(), t);
		}
	}	
}
