/*
 * Parses an XML configuration stream into one ConfigData that is then shared for the life of the
 * JVM. setConfig creates the handler on its first call. The constructor parses the document, and
 * start walks it only when the root element is named MelratroGDI. The recursive walk turns each
 * leaf element that has attributes into a GDIPrinter. It also copies the text of ExcludeFile and
 * MelratroGDIPath elements into the data. Once a parse succeeds, later calls ignore their stream
 * and return the same ConfigData.
 */
package com.melratro.printer;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigHandler {

	private Document document;
	private ConfigData data;
	private static ConfigHandler config;

	private ConfigHandler (InputStream file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Nao resolve entidades externas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Together with the two features above, this keeps entity references as unexpanded nodes
		// in the tree.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(file);
		start();
	}
	private void start() {

		Node root = document.getDocumentElement();
		NodeList records = root.getChildNodes();
		// The data is created before the root check, so a document with another root name yields
		// an empty ConfigData rather than null.
		data = new ConfigData();
		
		if (root.getNodeName().equals("MelratroGDI")){
			getRecordValues(records);
		}
		
	}
	
	private void getRecordValues(NodeList record) {

	    for ( int i = 0; i < record.getLength(); i++ ) {
	      // Any node with children is descended into, so only leaf nodes reach the branches below;
	      // an empty element carrying attributes is such a leaf.
	      if ( record.item(i).hasChildNodes() ) {
	        getRecordValues( record.item(i).getChildNodes() );
	      }
	      else if ( record.item(i).getNodeType() == Node.TEXT_NODE || record.item(i).getNodeType() == Node.ELEMENT_NODE) {
	      Node node = record.item(i);
			if (record.item(i).hasAttributes()){
				GDIPrinter printer = new GDIPrinter();
				NamedNodeMap atributos = record.item(i).getAttributes() ;
				Node port = atributos.getNamedItem("port") ;
				printer.setPort(port.getNodeValue());
				Node name = atributos.getNamedItem("name") ;
				printer.setName(name.getNodeValue());
				Node useGDI = atributos.getNamedItem("useGDI") ;
				// A missing useGDI attribute means true; a present value gives true only if it
				// equals "true" ignoring case, so "yes" gives false.
				if (useGDI == null) {
					printer.setUseGDI(new Boolean("true"));
				} else {
					printer.setUseGDI(new Boolean(useGDI.getNodeValue() == null ? "true" : useGDI.getNodeValue()));					
				}
				data.setGdiPrinter(printer);				
			} else {
				// Text nodes carry no attributes, so the parent element's name picks the field; a
				// later matching element overwrites an earlier value.
				if (node.getParentNode().getNodeName().equals("ExcludeFile")){
					data.setExcludeFile(node.getNodeValue());
				} 
				if (node.getParentNode().getNodeName().equals("MelratroGDIPath")){
					data.setMelratroGDIPath(node.getNodeValue());
				} 				
			}		
	      }
	    }
	}
	
	/**
	 * Parse errors are only printed, which leaves config null; this call then returns null and a
	 * later call can try again with a new stream.
	 */
	public static ConfigData setConfig (InputStream file) {
		if (config == null) {
			try {
				config = new ConfigHandler (file);
			} catch (ParserConfigurationException e) {
				System.out.println("Formato do arquivo XML inv\u00e1lido");
			} catch (SAXException e) {
				System.out.println("Formato do arquivo XML inv\u00e1lido");
			} catch (IOException e) {
				System.out.println("Formato do arquivo XML inv\u00e1lido");
			}
		}
		return config == null ? null : config.getConfig ();
	}
	
	private ConfigData getConfig(){
		return this.data;
	}
}
