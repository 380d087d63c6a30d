/*
 * Replaces chosen elements of the parsed mail document, by tag name, either with a plain text node
 * or with a new element that takes over their children. The first request for a tag name snapshots
 * its matching elements into tagTable. Each replacement writes the new node back into that
 * snapshot, so a later request for the same name acts on those replacement nodes rather than
 * searching the document again.
 */
package com.pelravex.utils.email;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TagMailTransformer extends MailTransformer {
	/**
	 * Maps a tag name to a Vector of the nodes that currently stand in for that tag's original
	 * elements.
	 */
	private Hashtable tagTable = new Hashtable();
	private Hashtable getTagTable()
	{
		return tagTable;
	}
	public TagMailTransformer(String basePath, String filePath) throws FileNotFoundException,SAXException,IOException, ParserConfigurationException{
		this(basePath, new FileReader(filePath));
	}
	public TagMailTransformer(String basePath, InputStream input) throws SAXException,IOException, ParserConfigurationException{
		super(basePath, input);
			
	}
	public TagMailTransformer(String basePath, Reader input) throws SAXException,IOException, ParserConfigurationException{
		super(basePath, input);
			
	}
	/**
	 * Copies into a Vector because the NodeList from getElementsByTagName is live and would shrink
	 * as elements are replaced.
	 */
	private void collectTags(String tagname)
	{
		Hashtable result = new Hashtable();
		Vector valuetags = new Vector();
		NodeList tags = docXml.getElementsByTagName(tagname);
		
		for (int i = 0; i < tags.getLength(); i++) {			
			valuetags.add(tags.item(i));
		}
		getTagTable().put(tagname, valuetags);
		

	}
	/**
	 * Each element, together with all its children, becomes one text node; the string is inserted
	 * as literal text, not parsed as markup.
	 */
	private void replaceTags(String srcTag, String textnode)
	{
		Vector values = (Vector)getTagTable().get(srcTag);
		for (int i = 0; i < values.size(); i++) {			
			Node n = (Node)values.get(i);
			Node nodetext = docXml.createTextNode(textnode);
			n.getParentNode().replaceChild(nodetext, n);
			values.setElementAt(nodetext,i);
		}
		

	}
	/**
	 * Renames each element to newTagName with the given attributes, keeping its children; attrs must
	 * hold String keys and values.
	 */
	private void replaceTags(String srcTag, String newTagName, Map attrs)
	{
		Vector values = (Vector)getTagTable().get(srcTag);
		for (int i = 0; i < values.size(); i++) {
			Node n = (Node)values.get(i);
			
			Element newElement = docXml.createElement(newTagName);
			
			for (Iterator attrsIt = attrs.keySet().iterator(); attrsIt.hasNext();) {
				String attrName = (String)attrsIt.next();
				String attrValue =  (String)attrs.get(attrName);
				newElement.setAttribute(attrName, attrValue);					
			}
			n.getParentNode().replaceChild(newElement, n);
			// appendChild moves the child, so always take the first remaining one
			while (n.getFirstChild() != null) {
				newElement.appendChild(n.getFirstChild());
			}
			values.setElementAt(newElement,i);
		}

	}
	/**
	 * Example: replaceStrToStr("name", "Ana") turns every <name> element into the text Ana; with
	 * no such elements the cached Vector is empty and nothing changes.
	 */
	public void replaceStrToStr(String original, String newstr)
	{
		Vector tagVector = (Vector)getTagTable().get(original);
		if(tagVector == null)
			collectTags(original);
		replaceTags(original, newstr);
	}
	public void replaceStrToStr(String original, String newstr,Map attribs)
	{
		Vector tagVector = (Vector)getTagTable().get(original);
		if(tagVector == null)
			collectTags(original);
		replaceTags(original, newstr,attribs);
	}	
}
