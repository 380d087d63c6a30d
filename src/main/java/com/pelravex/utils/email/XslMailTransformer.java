/*
 * Produces a mail body by applying an XSL stylesheet to a separate XML data document. The
 * superclass parses the stylesheet into docXml and rewrites its img sources to cid: references, so
 * images the stylesheet emits literally are already rewritten and collected. The data document is
 * parsed here into docData with external entities disabled. getTransformedDocument runs the
 * transformation and returns its text.
 */
package com.pelravex.utils.email;

import com.pelravex.utils.XmlUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XslMailTransformer extends MailTransformer {
	/**
	 * Input document for the transformation; the stylesheet itself lives in the inherited docXml.
	 */
	Document docData;
	
	public XslMailTransformer(String basePath, String xslFilePath,String xmlFilePath) throws FileNotFoundException,SAXException,IOException, ParserConfigurationException{
		this(basePath, new FileReader(xslFilePath), new FileReader(xmlFilePath));
	}	
	
	public XslMailTransformer(String basePath, InputStream xslInput, InputStream xmlInput) throws SAXException,IOException, ParserConfigurationException{
		// Both readers decode with the platform default charset.
		this(basePath, new InputStreamReader(xslInput), new InputStreamReader(xmlInput));		
	}
	
	public XslMailTransformer(String basePath, Reader xslInput, Reader xmlInput) throws SAXException,IOException, ParserConfigurationException{
		super(basePath, xslInput);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();		
	    	
		docData = docBuilder.parse(new InputSource(xmlInput));
			
		
	}
	public String getTransformedDocument(){
		try{
			// wrap the data document as source
			DOMSource xmlSource = new DOMSource(docData);
			
			// serialize the stylesheet document into a stream source
			StringWriter strWriterXSL = new StringWriter();
			// The stylesheet is re-serialized from the DOM so the transformer sees the cid:
			// rewrites rather than the source as first read.
			XmlUtils.serializeNode(docXml, strWriterXSL);			
			Source xslSource = new StreamSource(new StringReader(strWriterXSL.toString()));			
			
			// prepare result output stream
			StringWriter strWriterResult = new StringWriter();
			Result result = new StreamResult(strWriterResult);
			
			// do transformation
			XmlUtils.transform(xmlSource, xslSource, result);
			
			// On any failure the stack trace is printed and null is returned.
			return strWriterResult.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}	
}
