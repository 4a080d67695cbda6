/*
 * Loads a template XML resource with a SAX parser and returns its card and cover layout data
 * wrapped in a new TemplateManager. getTemplateManagerData calls parse_file, which runs
 * XmlReadHandler over the resource and stores the handler's results in the two loader fields. The
 * getters then read those fields, which keep the results of the last parse that created a handler.
 */
package com.jaldetec.babycard_free.io;

import android.content.Context;

import com.jaldetec.babycard_free.TemplateManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TemplateLoader {
	
	/**
	 * Stay null until a parse runs, and stay null if the document has no Covers or Cards element.
	 */
	private CoverTemplateData mLoaderCoverTemplateData=null;		
	private CardTemplateData mLoaderCardTemplateData=null;
	
	public TemplateLoader(Context context) {
		
	}
	
	/**
	 * Returns null for a null or empty path. Otherwise it returns a TemplateManager whose card or
	 * cover part may be null if the XML lacked that section or failed to parse.
	 */
	public TemplateManager getTemplateManagerData(String pathName ){
		
		if(pathName == null || pathName.equals(""))
			return null;
		
		parse_file(pathName);
        
        TemplateManager templateManager = new TemplateManager();        
        templateManager.mTemplateManagerCardData = getCardTemplate();       
        templateManager.mTemplateManagerCoverData = getCoverTemplate();
        return templateManager;
	}
	
	public CoverTemplateData getCoverTemplate(){
		return mLoaderCoverTemplateData;
	}
	
	public CardTemplateData getCardTemplate(){
		return mLoaderCardTemplateData;
	}
	
	private boolean parse_file(String xmlFilePath) {
		boolean rtn = false;
	
		// Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
		// package, and returns null when the resource is not found.
		InputStream inputStream = this.getClass().getResourceAsStream(xmlFilePath);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// XmlReadHandler matches elements by local name, which only a namespace-aware parser fills in.
		spf.setNamespaceAware(true);
		
		XmlReadHandler handler = null;
		
		try {
                 SAXParser sp = spf.newSAXParser();
                 XMLReader xr = sp.getXMLReader();		    
                 handler = new XmlReadHandler();		    
                 // Set the ContentHandler of the XMLReader
                 xr.setContentHandler(handler);		    
                 // Parse the xml-data from the class resource
                 xr.parse(new InputSource(inputStream));		          		    
               }
        catch(Exception e) {
		     // Parser setup errors and exceptions thrown from the handler, such as a bad number in
		     // an attribute, are only printed. The method then continues with whatever the handler
		     // had collected.
		     e.printStackTrace();
        }
        // The close comes after the try/catch, so the stream is released on both the success path
        // and the caught-failure path.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
         
        // handler is non-null whenever the parser was created, even if parse then failed. In that
        // case data from elements read before the error is kept, and rtn is true.
        if(handler!=null){
        	mLoaderCardTemplateData = handler.getCarddata();
        	mLoaderCoverTemplateData = handler.getCoverdata();
        	rtn = true;
        }

		return rtn;
	}

}
