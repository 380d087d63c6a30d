/*
 * Parses an XML mail body into a DOM and, during construction, rewrites every img element's src to
 * a cid: reference built from basePath plus the original value, recording each basePath-prefixed
 * path in a set. Callers then read getTransformedDocument for the serialized, rewritten markup and
 * getAllImages for the collected paths. Subclasses work on the same docXml and basePath.
 */
package com.pelravex.utils.email;

import com.pelravex.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MailTransformer {
	protected static final String TAG_IMG = "img";
	protected static final String ATT_SRC = "src";
	protected static final String CID = "cid:";	
	protected String basePath = "";
	protected Document docXml;	
	protected HashSet images = new HashSet();	
	
	/**
	 * loadDocument must run before replaceImages, which reads docXml; calling loadDocument again
	 * later replaces the DOM without rewriting its images.
	 */
	public MailTransformer(String basePath, Reader input) throws SAXException,IOException, ParserConfigurationException{
		this.basePath = basePath;
		loadDocument(input);
		
		replaceImages();
	}
	
	/**
	 * InputStreamReader here decodes the stream with the platform default charset.
	 */
	public MailTransformer(String basePath, InputStream input) throws SAXException,IOException, ParserConfigurationException{
		this(basePath, new InputStreamReader(input));
	}
	public void loadDocument(Reader input) throws SAXException,IOException, ParserConfigurationException{
	
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// do not resolve external entities
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	DocumentBuilder builder = factory.newDocumentBuilder();
        docXml = builder.parse(new InputSource(input));
		
	}
	public String[] getAllImages()
    {
        String[] attach_images = new String[images.size()];
        images.toArray(attach_images);
        return attach_images;
    }

	/**
	 * Returns null, after printing the stack trace, if serialization fails.
	 */
	public String getTransformedDocument(){
		try{
			StringWriter strWriter = new StringWriter();
			XmlUtils.serializeNode(docXml, strWriter);
			
			return strWriter.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}	
	/**
	 * Example: basePath "mail/" and src "logo.png" give src "cid:mail/logo.png" and add
	 * "mail/logo.png" to images; a source that repeats is stored only once in the set.
	 */
	protected void replaceImages(){
		NodeList tags = docXml.getElementsByTagName(TAG_IMG);
		for (int i = 0; i < tags.getLength(); i++) {
			Node n_img = tags.item(i);
			Node attrNode = n_img.getAttributes().getNamedItem(ATT_SRC);
			String pathRelativeImage = attrNode.getNodeValue();
			attrNode.setNodeValue(CID + basePath + pathRelativeImage);
			images.add(basePath + pathRelativeImage);
		}
	}
	
}
