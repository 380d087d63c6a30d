/*
 * Holds HTML text and answers questions about its meta tags by scanning it with a PageScraper,
 * element by element, until readElement returns null. Every search method first calls initialize
 * to build a fresh scraper over content, so each scan starts at the beginning and the methods can
 * be called in any order. A meta tag matches when its lowercased tag name is meta and its name
 * attribute equals the requested string exactly. Results return the tag, decode its content, or
 * rebuild the page text with tags added or removed.
 */
package com.pelravex.utils.html;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.io.CopyUtils;
import org.bouncycastle.util.encoders.Base64;

import webscraper.Element;
import webscraper.PageScraper;
import webscraper.Tag;

public class ParseHTML {
	
	/**
	 * Raw page text; stays empty if the stream constructor fails, and loadFromFile replaces it
	 * without rebuilding scraper.
	 */
	private String content = "";
	private PageScraper scraper;
	
	public ParseHTML() {
		super();
	}
	public ParseHTML(String content) {
		super();
		this.content = content;
		initialize();
		
	}
	public ParseHTML(InputStream input) {
		super();
		try{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			CopyUtils.copy(input, bOut);
			
			
			// Bytes are decoded with the platform default charset.
			content = new String(bOut.toByteArray());
			initialize();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	public PageScraper GetParser()
	{
		return scraper;
	}
	/**
	 * If PageScraper construction throws, the error is ignored and scraper keeps its previous
	 * value, which is null at first.
	 */
	public void initialize()
	{
		 try
		   {
		       scraper= new PageScraper(content);
		   }
		   catch (Exception ex)
		   {
		   }
	}
	
	public void loadFromFile(String filename)
	{
		try{
			FileInputStream fi = new FileInputStream(filename);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			CopyUtils.copy(fi, bOut);
			
			
			content = new String(bOut.toByteArray());
		}catch(Exception ex){
			
		}
	}
	/**
	 * Writes the Base64-decoded content attribute of the last meta tag named name into oStream and
	 * returns true; returns false if no tag matches or any exception occurs.
	 */
	public boolean searchMetaContentBase64(String name,OutputStream oStream)
	{
		boolean resultado = false;
		try{

			Tag tag = searchMeta(name);
			if(tag!=null)
			{
				String txtEncoded = tag.getAttributes().get("content");
				Base64.decode(txtEncoded, oStream);
				resultado=true;
			}
			else
				resultado=false;
		}catch(Exception ioe)
		{
			resultado=false;
		}
		return resultado;	
		
	}
	/**
	 * The loop does not stop at a match, so with several meta tags of the same name the last one
	 * is returned; null means none matched or reading failed.
	 */
	public Tag searchMeta(String name)
	{
		Tag tagresult = null;
		try{
			initialize();
			
			Element e;
	       
	       while ((e = scraper.readElement()) != null) 
	       {
	           if(e instanceof Tag)
	           {
	        	   Tag tag = (Tag)e;
	 	           
		           String theTypeTag =tag.getName().toLowerCase();
	
		           if(theTypeTag.equals("meta"))
		           {
		           	String thename = tag.getAttributes().get("name");
		           	if(null!=thename)
		           	{
		           		if(thename.equals(name))
		           		{
		           			tagresult=tag;
		           		}
		           	}
		           	
		           }
	           }
	           
	       }
		}catch(IOException ioe)
		{
			
		}
		return tagresult;	
		
	}
	/**
	 * Copies every element's text into the result and, right after each meta tag whose name equals
	 * nameSearch, appends a new meta tag built from name and value. Example: nameSearch "a", name
	 * "b" and value "y" put <meta name="b" content="y"> just after the page's <meta name="a" ...>
	 * tag.
	 */
	public String addmetasearchMeta(String nameSearch,String name,String value)
	{
		
		StringBuffer resultado = new StringBuffer();
		try{
			initialize();
			
			Element e;
	       
	       while ((e = scraper.readElement()) != null) 
	       {
	    	   resultado.append(e.toString());
	    	   if(e instanceof Tag)
	           {
	        	   Tag tag = (Tag)e;
	 	           
		           String theTypeTag =tag.getName().toLowerCase();
	
		           if(theTypeTag.equals("meta"))
		           {
		           	String thename = tag.getAttributes().get("name");
		           	if(null!=thename)
		           	{
		           		if(thename.equals(nameSearch))
		           		{
		           			resultado.append("<meta name=\"" + name + "\" content=\""+value + "\">");
		           		}
		           	}
		           	
		           }
	           }
	           
	       }	     
	       
		}catch(IOException ioe)
		{
			
		}
		return  resultado.toString();	
		
	}
	/**
	 * Rebuilds the page text from each element, leaving out every meta tag whose name equals name.
	 */
	public String extractmetasearchMeta(String name)
	{
		Tag tagresult = null;
		String resultado = "";
		try{
			initialize();
			
			Element e;
			boolean excludetag=false;
			
	       while ((e = scraper.readElement()) != null) 
	       {
	    	   
	    	   // Reset for each element so only the matched meta tag itself is dropped.
	    	   excludetag = false;
	           if(e instanceof Tag)
	           {
	        	   Tag tag = (Tag)e;
	 	           
		           String theTypeTag =tag.getName().toLowerCase();
	
		           if(theTypeTag.equals("meta"))
		           {
		           	String thename = tag.getAttributes().get("name");
		           	if(null!=thename)
		           	{
		           		if(thename.equals(name))
		           		{
		           			tagresult=tag;
		           			excludetag=true;
		           		}
		           	}
		           	
		           }
	           }
	           if(!excludetag)
	        	   resultado = resultado + e.toString(); 
	           
	       }
		}catch(IOException ioe)
		{
			
		}
		return resultado;	
		
	}
	/**
	 * Same as the single-name version, but drops a meta tag when names contains its name
	 * attribute, so matching follows the collection's contains.
	 */
	public String extractmetasearchMeta(Collection names)
	{
		Tag tagresult = null;
		String resultado = "";
		try{
			initialize();
			
			Element e;
			boolean excludetag=false;
			
	       while ((e = scraper.readElement()) != null) 
	       {
	    	   
	    	   excludetag = false;
	           if(e instanceof Tag)
	           {
	        	   Tag tag = (Tag)e;
	 	           
		           String theTypeTag =tag.getName().toLowerCase();
	
		           if(theTypeTag.equals("meta"))
		           {
		           	String thename = tag.getAttributes().get("name");
		           	if(null!=thename)
		           	{
		           		if(names.contains(thename))
		           		{
		           			tagresult=tag;
		           			excludetag=true;
		           		}
		           	}
		           	
		           }
	           }
	           if(!excludetag)
	        	   resultado = resultado + e.toString(); 
	           
	       }
		}catch(IOException ioe)
		{
			
		}
		return resultado;	
		
	}
	/**
	 * Demo run: decodes one meta tag's content to a file, writes a copy of the page with an extra
	 * meta tag after it, then reparses that copy and writes it again without the searched tag; any
	 * exception is silently ignored.
	 */
	public static void main(String[] args) {
		try{
			String filename = "F:\\proyects\\Java\\HTMLParserTest\\docTest\\invoice_hgfdhgf.xml.HTML";
			String filename2 = "F:\\proyects\\Java\\HTMLParserTest\\docTest\\invoice_hgfdhgf2.xml.HTML";
			String filename3 = "F:\\proyects\\Java\\HTMLParserTest\\docTest\\invoice_hgfdhgf3.xml.HTML";
			
			FileInputStream fInput = new FileInputStream(filename);
			ParseHTML parser = new ParseHTML(fInput);
			
			FileOutputStream bOut = new FileOutputStream("F:\\proyects\\Java\\HTMLParserTest\\docTest\\invoice_hgfdhgf.xml.slc");
			boolean resultado = parser.searchMetaContentBase64("1.3.6.1.4.1.18332.39.1", bOut);
			System.out.println("Resultado : " + resultado);
			bOut.close();
			
			String elresultado = parser.addmetasearchMeta("1.3.6.1.4.1.18332.39.1", "1.3.6.1.4.1.18332.39.2","hola");
			System.out.println("elresultado : " + elresultado);
			FileOutputStream bOut2 = new FileOutputStream(filename2);
			bOut2.write(elresultado.getBytes());
			bOut2.close();
			
			fInput.close();
			
			fInput = new FileInputStream(filename2);
			
			parser = new ParseHTML(fInput);
			 elresultado = parser.extractmetasearchMeta("1.3.6.1.4.1.18332.39.1");
			 
			 
				
				FileOutputStream bOut3 = new FileOutputStream(filename3);
				bOut3.write(elresultado.getBytes());
				bOut3.close();
			 fInput.close();
			
		}catch(Exception ioe){
			
		}
	}

}
